package com.milerix.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.StudioPlaylist;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: drives ManagedHomeActivity and its dialogs by the texts on screen. */
final class HomeDriver {
    private HomeDriver() {}

    static ManagedHomeActivity home() { ManagedHomeActivity a = Robolectric.buildActivity(ManagedHomeActivity.class).setup().get(); idle(); return a; }

    /** Behind the access check with the shared list, once the library is imported. */
    static ManagedHomeActivity library() throws Exception {
        TestAccess.approve("list.m3u", false);
        ManagedHomeActivity a = home();
        TestAccess.settle(() -> find(a.getWindow().getDecorView(), "Bibliothek aktuell", View.class) != null || find(a.getWindow().getDecorView(), "Bibliothek bereit", View.class) != null);
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The first view of that type whose text starts with text ("" for any). */
    static <T extends View> T find(View view, String text, Class<T> type) {
        if (type.isInstance(view) && (text.isEmpty() || view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = find(((ViewGroup) view).getChildAt(i), text, type); if (found != null) return found; }
        return null;
    }
    static boolean shows(Activity a, String text) { return find(a.getWindow().getDecorView(), text, View.class) != null; }
    static void click(Activity a, String text) { find(a.getWindow().getDecorView(), text, View.class).performClick(); idle(); }
    static void tile(Activity a, String id) { a.getWindow().getDecorView().findViewWithTag("tile_" + id).performClick(); idle(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }
    static boolean says(String text) { return dialog().isShowing() && find(dialog().getWindow().getDecorView(), text, View.class) != null; }
    static List<String> items() { ArrayList<String> r = new ArrayList<>(); ListView l = dialog().getListView(); for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(l.getAdapter().getItem(i).toString()); return r; }
    /** Clicks the list row of the latest dialog that starts with label. */
    static void choose(String label) {
        List<String> all = items(); for (int i = 0; i < all.size(); i++) if (all.get(i).startsWith(label)) { dialog().getListView().performItemClick(null, i, i); idle(); return; }
        throw new AssertionError(label + " fehlt in " + all);
    }
    static void press(int which) { dialog().getButton(which).performClick(); idle(); }
    /** Types into the EditTexts of the latest dialog, in order. */
    static void type(String... values) {
        ArrayList<EditText> fields = new ArrayList<>(); collect(dialog().getWindow().getDecorView(), fields, EditText.class);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]); idle();
    }
    private static <T extends View> void collect(View view, List<T> out, Class<T> type) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, type);
    }

    /** Goes to the search section and types the query; returns once the results are shown. */
    static AbsListView search(Activity a, String query, String... expected) throws Exception {
        click(a, "⌕  Suche"); find(a.getWindow().getDecorView(), "", EditText.class).setText(query); later(300);
        return results(a, expected);
    }
    /** The result list of the section (after the folder sidebar), once it shows these names. */
    static AbsListView results(Activity a, String... expected) throws Exception {
        ArrayList<AbsListView> lists = new ArrayList<>(); collect(a.findViewById(android.R.id.content), lists, AbsListView.class);
        AbsListView results = lists.get(lists.size() - 1);
        try { TestAccess.settle(() -> names(results).equals(List.of(expected))); } catch (AssertionError e) { throw new AssertionError("Gezeigt: " + names(results)); }
        return results;
    }
    static List<String> names(AbsListView list) { ArrayList<String> r = new ArrayList<>(); for (int i = 0; i < list.getAdapter().getCount(); i++) r.add(((StudioPlaylist.Item) list.getAdapter().getItem(i)).name); return r; }
    static void open(AbsListView list, int index) { list.performItemClick(null, index, index); idle(); }
}
