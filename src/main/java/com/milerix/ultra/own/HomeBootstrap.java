/*
 * Looks up a home layout by resource name at run time, trying a fallback name if the first one is
 * missing. It sets the layout on the given HomeActivity and then calls initView and
 * changeStringsInApp, in that order. A missing layout or any error only produces a warning log.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.util.Log;

import com.milerix.ultra.activities.HomeActivity;

/**
 * Baut die Startansicht der HomeActivity auf.
 */
public final class HomeBootstrap {

    private static final String TAG = "HomeBootstrap";

    private HomeBootstrap() {}

    /** Setzt das erste vorhandene Home-Layout und initialisiert die Ansicht. */
    public static void create(HomeActivity activity) {
        if (activity == null) return;
        try {
            int layoutId = layoutId(activity, "activity_home");
            // getIdentifier returns 0 when no such resource exists, and here that zero triggers
            // the lookup of the fallback name.
            if (layoutId == 0) {
                layoutId = layoutId(activity, "activity_home_2");
            }
            if (layoutId == 0) {
                Log.w(TAG, "Kein Menue-Layout gefunden.");
                return;
            }
            // initView and changeStringsInApp run only after a layout has been set. If
            // setContentView throws, the catch below skips both.
            activity.setContentView(layoutId);
            activity.initView();
            activity.changeStringsInApp();
        } catch (Throwable e) {
            Log.w(TAG, "Startbildschirm konnte nicht aufgebaut werden: " + e);
        }
    }

    /**
     * Returns 0 both when the resource does not exist and when the lookup itself throws, so
     * callers treat both cases the same way.
     */
    private static int layoutId(Context context, String name) {
        try {
            return context.getResources().getIdentifier(name, "layout",
                    context.getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

}
