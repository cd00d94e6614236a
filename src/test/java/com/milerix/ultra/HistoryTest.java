package com.milerix.ultra;

import static com.milerix.ultra.HomeDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.AbsListView;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.ManagedPlayerActivity;
import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioPlaylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class HistoryTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** J18: playing records history; "Verlauf verwalten" deletes selected entries, the last one, all, and switches saving. */
    @Test public void playingRecordsAndDialogDeletes() throws Exception {
        ManagedHomeActivity a = library();
        StudioCatalog db = StudioCatalog.get(a);
        play(a, "Sommer", "Sommer am See");
        play(a, "KiKA", "KiKA");
        play(a, "Deep", "Deep Ocean 4K");
        assertEquals(List.of("Deep Ocean 4K", "KiKA", "Sommer am See"), names(db.historyRows()));

        click(a, "⌂  Start"); tile(a, "history");
        assertEquals("Verlauf & Privatsphäre", title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Deep Ocean 4K", "KiKA", "Sommer am See"), items());
        choose("KiKA"); press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Deep Ocean 4K", "Sommer am See"), names(db.historyRows()));

        tile(a, "history"); press(DialogInterface.BUTTON_NEUTRAL);
        choose("Letzte Wiedergabe löschen");
        assertEquals(List.of("Sommer am See"), names(db.historyRows()));
        press(DialogInterface.BUTTON_NEUTRAL);
        choose("Verlauf speichern: AN");
        play(a, "Deep", "Deep Ocean 4K");
        assertEquals(List.of("Sommer am See"), names(db.historyRows()));

        click(a, "⌂  Start"); tile(a, "history"); press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Verlauf speichern: AUS", items().get(2));
        choose("Gesamten Verlauf löschen"); press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kein gespeicherter Verlauf.", ShadowToast.getTextOfLatestToast());
    }

    /** Progress is kept between 1 s and 96 %, continue watching needs 15 s and no live; adult items and switched-off saving record nothing; child mode hides history rows. */
    @Test public void progressAndHistoryRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestAccess.servers();
        StudioCatalog db = StudioCatalog.get(app); db.refresh(StubServer.base() + "/provider/list.m3u");
        Map<String, String> id = new HashMap<>();
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT name,id FROM library", null)) { while (c.moveToNext()) id.put(c.getString(0), c.getString(1)); }
        db.progress(id.get("Sommer am See"), 500, 0);
        assertArrayEquals(new long[]{0, 0}, db.progress(id.get("Sommer am See")));
        db.progress(id.get("Sommer am See"), 20_000, 100_000);
        assertArrayEquals(new long[]{20_000, 100_000}, db.progress(id.get("Sommer am See")));
        db.progress(id.get("Deep Ocean 4K"), 20_000, 100_000); db.progress(id.get("Deep Ocean 4K"), 97_000, 100_000);
        db.progress(id.get("Nachtjagd"), 10_000, 100_000);
        db.progress(id.get("KiKA"), 30_000, 0);
        assertEquals(List.of("Sommer am See"), names(db.recent(true, 8)));

        db.played(id.get("Nachtclub XXX")); db.progress(id.get("Nachtclub XXX"), 20_000, 100_000);
        db.getWritableDatabase().execSQL("INSERT INTO history VALUES(?,1)", new Object[]{id.get("Nachtclub XXX")});
        assertEquals(List.of("KiKA", "Nachtjagd", "Sommer am See"), sorted(db.historyRows()));
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "history", "item_id=?", new String[]{id.get("Nachtclub XXX")}));

        app.getSharedPreferences("parental", Context.MODE_PRIVATE).edit().putBoolean("child", true).commit();
        db.setParentalGroupAge("live", "DE Kinder", 0);
        assertEquals(List.of("KiKA"), names(db.historyRows()));
        app.getSharedPreferences("parental", Context.MODE_PRIVATE).edit().putBoolean("child", false).commit();

        db.setHistoryEnabled(false);
        db.played(id.get("Deep Ocean 4K")); db.progress(id.get("Deep Ocean 4K"), 20_000, 100_000);
        assertEquals(List.of(), names(db.recent(false, 8)));
        db.setHistoryEnabled(true);
        assertEquals(List.of("KiKA", "Nachtjagd", "Sommer am See"), sorted(db.historyRows()));
        assertArrayEquals(new long[]{0, 0}, db.progress(id.get("Deep Ocean 4K")));
    }

    /** Searches the item and plays it the way the screen does: live at once, films from their details. */
    private static void play(ManagedHomeActivity a, String query, String name) throws Exception {
        AbsListView results = search(a, query, name);
        open(results, 0);
        if (!name.equals("KiKA")) { assertEquals(name, title()); press(DialogInterface.BUTTON_POSITIVE); }
        assertEquals(ManagedPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
    private static List<String> names(List<StudioPlaylist.Item> items) { ArrayList<String> r = new ArrayList<>(); for (StudioPlaylist.Item i : items) r.add(i.name); return r; }
    private static List<String> sorted(List<StudioPlaylist.Item> items) { List<String> r = names(items); r.sort(null); return r; }
}
