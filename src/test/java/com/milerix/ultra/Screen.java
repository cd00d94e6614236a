package com.milerix.ultra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.ultra.own.ManagedHomeActivity;

import org.robolectric.Robolectric;

/** Test helper: finds views by the start of their text and opens the home screen with its library. */
final class Screen {
    private Screen() {}

    /** The first text view under root whose text starts with start, else null. */
    static TextView find(View root, String start) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the start screen's tile once it is laid out. */
    static void tile(View root, String id) throws InterruptedException {
        TestAccess.settle(() -> root.findViewWithTag("tile_" + id) != null);
        root.findViewWithTag("tile_" + id).performClick();
    }

    /** Starts the home screen (access approved beforehand) and waits until its status line reports the library. */
    static ManagedHomeActivity home() throws InterruptedException {
        ManagedHomeActivity home = Robolectric.buildActivity(ManagedHomeActivity.class).setup().get();
        TestAccess.settle(() -> find(home.getWindow().getDecorView(), "Bibliothek ") != null);
        return home;
    }
}
