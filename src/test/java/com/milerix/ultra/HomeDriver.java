/*
 * Static helpers shared by the tests: they build and idle ManagedHomeActivity, import the stub
 * list straight into the catalog, and find views by type and leading text. They also drive the
 * latest AlertDialog through its list rows, buttons and text fields. The action helpers end with
 * idle, so main-looper work posted by a click runs before the next check.
 */
package com.milerix.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.milerix.ultra.own.*;

import java.time.Duration;
import java.util.*;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: drives ManagedHomeActivity and its dialogs by the texts on screen. */
final class HomeDriver {
    private HomeDriver() {}

    /**
     * Runs the main looper idle once setup returns, so work the screen posted while starting is
     * done.
     */
    static ManagedHomeActivity home() { ManagedHomeActivity a = Robolectric.buildActivity(ManagedHomeActivity.class).setup().get(); idle(); return a; }
    /** Behind the access check with the shared list, once it is imported. */
    static ManagedHomeActivity library() throws Exception {
        TestAccess.approve("list.m3u", false);
        ManagedHomeActivity a = home();
        TestAccess.settle(() -> shows(a, "Bibliothek aktuell") || shows(a, "Bibliothek bereit"));
        return a;
    }
    static StudioCatalog imported() throws Exception {
        // Imports the stub provider list directly through the catalog, without any screen.
        TestAccess.servers(); StudioCatalog db = StudioCatalog.get(org.robolectric.RuntimeEnvironment.getApplication());
        db.refresh(stubs.StubServer.base() + "/provider/list.m3u"); return db;
    }
    static Map<String, StudioPlaylist.Item> rows(StudioCatalog db) {
        Map<String, StudioPlaylist.Item> r = new LinkedHashMap<>();
        // Rows come in seq order and are keyed by name; a repeated name overwrites the earlier
        // item but keeps its first position.
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM library ORDER BY seq", null)) { while (c.moveToNext()) { StudioPlaylist.Item i = db.item(c.getString(0)); r.put(i.name, i); } }
        return r;
    }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Advances the main looper's clock by ms and runs what falls due, unlike idle, which runs only
     * what is due now.
     */
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Whether the view is of that type and its text starts with text ("" for any view). */
    static boolean matches(View v, Class<?> type, String text) { return type.isInstance(v) && (text.isEmpty() || v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)); }
    /** Every such view under view, parents first: the search goes on past each match. */
    static <T extends View> List<T> all(View view, Class<T> type, String text, List<T> out) { Screen.find(view, v -> { if (matches(v, type, text)) out.add(type.cast(v)); return false; }); return out; }
    /**
     * The first match or null; casting null gives null.
     */
    static <T extends View> T find(View view, String text, Class<T> type) { return type.cast(Screen.find(view, v -> matches(v, type, text))); }
    static boolean shows(Activity a, String text) { return find(a.getWindow().getDecorView(), text, View.class) != null; }
    static void click(Activity a, String text) { find(a.getWindow().getDecorView(), text, View.class).performClick(); idle(); }
    /**
     * Section tiles are found by the tag tile_ plus the id.
     */
    static void tile(Activity a, String id) { a.getWindow().getDecorView().findViewWithTag("tile_" + id).performClick(); idle(); }
    static void menuKey(Activity a) { a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)); idle(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }
    static boolean says(String text) { return dialog().isShowing() && find(dialog().getWindow().getDecorView(), text, View.class) != null; }
    /**
     * Row texts are the toString of each adapter item in the latest dialog's list.
     */
    static List<String> items() { ArrayList<String> r = new ArrayList<>(); Adapter l = dialog().getListView().getAdapter(); for (int i = 0; i < l.getCount(); i++) r.add(l.getItem(i).toString()); return r; }
    /** Clicks the first row of the latest dialog's list that starts with label. */
    static void choose(String label) {
        // The click is made with a null view at the row's position.
        List<String> rows = items(); for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(label)) { dialog().getListView().performItemClick(null, i, i); idle(); return; }
        throw new AssertionError(label + " fehlt in " + rows);
    }
    static void press(int which) { dialog().getButton(which).performClick(); idle(); }
    static void type(String... values) {
        List<EditText> fields = all(dialog().getWindow().getDecorView(), EditText.class, "", new ArrayList<>());
        // Values fill the dialog's text fields in screen order; leftover fields keep their text,
        // and more values than fields throws.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]); idle();
    }

    static AbsListView search(Activity a, String query, String... expected) throws Exception {
        // 300 ms of looper time passes the typing pause before the results are read.
        click(a, "⌕  Suche"); find(a.getWindow().getDecorView(), "", EditText.class).setText(query); later(300);
        return results(a, expected);
    }
    /** The section's result list (after the folder sidebar), once it shows these names. */
    static AbsListView results(Activity a, String... expected) throws Exception {
        List<AbsListView> lists = all(a.findViewById(android.R.id.content), AbsListView.class, "", new ArrayList<>());
        // The last list found in the content view is taken as the results, with the folder sidebar
        // coming before it.
        AbsListView results = lists.get(lists.size() - 1);
        // A timeout is rethrown with the names actually shown, so the failure is readable.
        try { TestAccess.settle(() -> names(results).equals(List.of(expected))); } catch (AssertionError e) { throw new AssertionError("Gezeigt: " + names(results)); }
        return results;
    }
    static List<String> names(AbsListView list) { ArrayList<StudioPlaylist.Item> r = new ArrayList<>(); for (int i = 0; i < list.getAdapter().getCount(); i++) r.add((StudioPlaylist.Item) list.getAdapter().getItem(i)); return names(r); }
    static List<String> names(List<StudioPlaylist.Item> items) { ArrayList<String> r = new ArrayList<>(); for (StudioPlaylist.Item i : items) r.add(i.name); return r; }
    static void open(AbsListView list, int index) { list.performItemClick(null, index, index); idle(); }
}
