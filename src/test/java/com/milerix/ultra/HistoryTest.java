/*
 * Robolectric tests for the playback history. Items are played through the search screen, then the
 * history dialog's buttons and list options delete entries and switch saving off. Direct catalog
 * calls then check that adult items leave no trace, and that the list follows hidden groups and
 * child mode.
 */
package com.milerix.ultra;

import static android.content.DialogInterface.*;
import static com.milerix.ultra.HomeDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;

import com.milerix.ultra.own.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class HistoryTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** Playing records history (never adult items); "Verlauf verwalten" deletes selected entries, the last one or all, and switches saving; it hides what the library hides. */
    @Test public void playingRecordsAndDialogDeletes() throws Exception {
        ManagedHomeActivity a = library();
        StudioCatalog db = StudioCatalog.get(a);
        // Played in this order, the dialog later lists them newest first.
        play(a, "Sommer", "Sommer am See"); play(a, "KiKA", "KiKA"); play(a, "Deep", "Deep Ocean 4K");
        click(a, "⌂  Start"); tile(a, "history");
        assertEquals("Verlauf & Privatsphäre", title());
        press(BUTTON_POSITIVE);
        assertEquals(List.of("Deep Ocean 4K", "KiKA", "Sommer am See"), items());
        choose("KiKA"); press(BUTTON_POSITIVE);
        assertEquals(List.of("Deep Ocean 4K", "Sommer am See"), names(db.historyRows()));

        // The neutral button opens the list of history options.
        tile(a, "history"); press(BUTTON_NEUTRAL);
        choose("Letzte Wiedergabe löschen");
        assertEquals(List.of("Sommer am See"), names(db.historyRows()));
        // Saving is switched off here, so the next play adds no row.
        press(BUTTON_NEUTRAL); choose("Verlauf speichern: AN");
        play(a, "Deep", "Deep Ocean 4K");
        assertEquals(List.of("Sommer am See"), names(db.historyRows()));

        click(a, "⌂  Start"); tile(a, "history"); press(BUTTON_NEUTRAL);
        // The third option now reports saving as off.
        assertEquals("Verlauf speichern: AUS", items().get(2));
        choose("Gesamten Verlauf löschen"); press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertEquals("Kein gespeicherter Verlauf.", ShadowToast.getTextOfLatestToast());
        String adult = rows(db).get("Nachtclub XXX").id;
        // The played mark and the progress of the adult item are both written directly; the query
        // sums its rows in history and progress, binding ?1 twice to the one id.
        db.played(adult); db.progress(adult, 20_000, 100_000);
        assertEquals(0, DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT (SELECT COUNT(*) FROM history WHERE item_id=?1)+(SELECT COUNT(*) FROM progress WHERE item_id=?1)", new String[]{adult}));
        // The dialog lists no item of a hidden group, and in child mode only what its ages allow.
        db.setHistoryEnabled(true);
        for (String name : List.of("Nachtjagd", "Sommer am See", "Der kleine Drache (2019) FSK 6")) db.played(rows(db).get(name).id);
        // Hiding the group of Sommer am See removes it from the rows.
        db.setHidden("movies", Set.of("Filme Komödie"));
        assertEquals(Set.of("Nachtjagd", "Der kleine Drache (2019) FSK 6"), new HashSet<>(names(db.historyRows())));
        a.getSharedPreferences("parental", 0).edit().putBoolean("child", true).commit();
        assertEquals(List.of("Der kleine Drache (2019) FSK 6"), names(db.historyRows()));
    }

    /** Plays as the screen does: a live result at once, a film from its details. */
    private static void play(ManagedHomeActivity a, String query, String name) throws Exception {
        // Opens the first search result; only the KiKA channel starts at once, and every other
        // name first shows its details dialog, which the positive button plays.
        open(search(a, query, name), 0);
        if (!name.equals("KiKA")) { assertEquals(name, title()); press(BUTTON_POSITIVE); }
        assertEquals(ManagedPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
