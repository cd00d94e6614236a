package com.milerix.ultra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.ultra.own.ManagedHomeActivity;

import java.util.function.Predicate;

import org.robolectric.Robolectric;

/** Test helper: finds views by a test or by the start of their text and opens the home screen with its library. */
final class Screen {
    private Screen() {}

    /** The first view under root, parents first, that matches, else null. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The first text view under root whose text starts with start, else null. */
    static TextView find(View root, String start) { return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)); }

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
