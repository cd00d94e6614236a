package com.milerix.ultra.apps;

import android.content.Context;

import com.milerix.ultra.own.EpgGuard;
import com.milerix.ultra.own.StudioCatalog;

/**
 * Runs the app's startup preparation steps; each step's failure is ignored.
 */
public final class AppInit {

    private AppInit() {
        // no instances
    }

    /** Initializer entry; does nothing for a null context. */
    public static void mainrun(Context ctx) {
        if (ctx == null) return;
        // Each step has its own try, so a failure in EpgGuard.ensure still lets
        // the playlist store be created or migrated.
        try { EpgGuard.ensure(ctx); } catch (Throwable ignored) { }
        try { StudioCatalog.get(ctx).getWritableDatabase(); } catch (Throwable ignored) { }
    }
}
