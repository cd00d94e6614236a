/*
 * Tests StudioParental through the home screen and directly: child mode, the PIN with lockout,
 * protected ages, package ages, the adult folder and the SQL filter. UI steps use HomeDriver's
 * statically imported helpers. State is shared through the "parental" SharedPreferences keys
 * child, allowed, protected and locked_until. It is also shared through StudioParental's private
 * static fields permits and adultUntil. Instead of waiting out a deadline, the tests move it into
 * the past, either in the preferences or through reflection.
 */
package com.milerix.ultra;

import static android.content.DialogInterface.*;
import static com.milerix.ultra.HomeDriver.*;
import static com.milerix.ultra.own.StudioParental.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.widget.*;

import com.milerix.ultra.own.*;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class ParentalTest {
    /**
     * Live channels expected in the list once the adult folder has been left.
     */
    private static final String[] LIVE = {"Das Erste HD", "ZDF HD", "arte", "KiKA", "BBC One FHD"};
    @Before public void setUp() throws Exception { TestAccess.fresh(); clearPermits(); }

    /** Child mode on without PIN, off with it; 0000 at first, wrong PIN, 30 s lockout, PIN change; the Menu key asks the PIN. */
    @Test public void childModePinAndLockout() {
        ManagedHomeActivity a = home();
        // Turning child mode on needs no PIN.
        click(a, "♧ Kindermodus AUS");
        assertTrue(child(a));
        // While child mode is on, the Menu key asks for the PIN before the settings open.
        menuKey(a);
        assertEquals("Einstellungen entsperren", title());
        type("0000");
        click(a, "Jugendschutz öffnen"); type("0000");
        choose("PIN ändern");
        // The two entries differ, so the new PIN is refused with the message below.
        type("1234", "1243"); press(BUTTON_POSITIVE);
        assertTrue(says("Bitte zweimal dieselben vier Ziffern eingeben."));
        type("4321", "4321"); press(BUTTON_POSITIVE);
        assertEquals("PIN gespeichert.", ShadowToast.getTextOfLatestToast());

        click(a, "✓ Kindermodus AN");
        assertEquals("Kindermodus ausschalten", title());
        // The old default 0000 no longer matches after the change to 4321.
        type("0000");
        assertTrue(says("PIN stimmt nicht."));
        // With 0000 this makes four wrong PINs in a row. The fifth wrong PIN below shows the
        // lockout.
        for (int i = 0; i < 3; i++) type("1111");
        long before = System.currentTimeMillis();
        type("1111");
        assertTrue(says("Zu viele Versuche. Bitte 30 Sekunden warten."));
        // While locked, even the right PIN is refused and child mode stays on.
        type("4321");
        assertTrue(child(a));
        SharedPreferences prefs = a.getSharedPreferences("parental", Context.MODE_PRIVATE);
        lasts(30_000, before, prefs.getLong("locked_until", 0));
        // Moving locked_until back to the recorded time ends the lockout without waiting 30
        // seconds.
        prefs.edit().putLong("locked_until", before).commit();
        type("4321");
        assertFalse(child(a));
        assertTrue(shows(a, "♧ Kindermodus AUS"));
    }

    /** A protected age asks the PIN before playing, then permits the item for 2 minutes; a package age raises an item's age. */
    @Test public void protectedAgesAndPackageAges() throws Exception {
        ManagedHomeActivity a = library();
        click(a, "⚙  Einstellungen"); click(a, "Jugendschutz öffnen"); type("0000");
        // Marks FSK 16 as protected, so items rated 16 need the PIN before playing.
        choose("FSK-Stufen mit PIN schützen"); choose("FSK 16"); press(BUTTON_POSITIVE);
        AbsListView results = search(a, "Nacht", "Nachtjagd");
        assertTrue(shows(a, "FSK 16 · PIN geschützt"));
        open(results, 0);
        assertEquals("Geschützter Inhalt", title());
        long before = System.currentTimeMillis();
        type("0000");
        // After the right PIN the item's own dialog opens, and its positive button starts the
        // player.
        assertEquals("Nachtjagd", title());
        press(BUTTON_POSITIVE);
        assertEquals(ManagedPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        open(results, 0);
        // A second open within the permit skips the PIN, so the item's dialog shows at once.
        assertTrue(dialog().isShowing() && title().equals("Nachtjagd"));
        Map<String, Long> permits = (Map<String, Long>) field("permits").get(null);
        String id = permits.keySet().iterator().next();
        lasts(120_000, before, permits.get(id));
        // Setting the permit's deadline back to the recorded time makes it expired, so the PIN is
        // asked again.
        permits.put(id, before);
        open(results, 0);
        assertEquals("Geschützter Inhalt", title());

        click(a, "⚙  Einstellungen"); click(a, "Jugendschutz öffnen"); type("0000");
        // Rates the package "Filme Familie" FSK 16, which raises the FSK 6 film inside it to 16.
        // That age is protected, so the film now shows as PIN protected.
        choose("Altersfreigaben der Pakete"); choose("Filme"); choose("Filme Familie"); choose("FSK 16");
        search(a, "Drache", "Der kleine Drache (2019) FSK 6");
        assertTrue(shows(a, "FSK 16 · PIN geschützt"));
    }

    /** The adult folder needs the PIN, stays open 10 minutes and Back leaves it; child mode hides what its ages do not allow. */
    @Test public void adultFolderAndChildMode() throws Exception {
        ManagedHomeActivity a = library();
        click(a, "◉  Live-TV");
        ListView folders = find(a.findViewById(android.R.id.content), "", ListView.class);
        // The last entry in the folder list is the adult folder, and opening it asks for the PIN.
        folders.performItemClick(null, folders.getCount() - 1, 0); idle();
        assertEquals("Adult / XXX", title());
        long before = System.currentTimeMillis();
        type("0000");
        // The adult folder stays unlocked for 600000 ms, ten minutes from the PIN entry.
        lasts(600_000, before, field("adultUntil").getLong(null));
        AbsListView adult = results(a, "Nachtclub XXX");
        AlertDialog pin = dialog();
        open(adult, 0);
        // While adultUntil lies ahead, opening an item asks no PIN, so the PIN dialog is still the
        // latest one.
        assertSame(pin, dialog());
        // Moving adultUntil back to the recorded time ends the unlock, so the next item asks for
        // the PIN.
        field("adultUntil").set(null, before);
        open(adult, 0);
        assertEquals("Geschützter Inhalt", title());
        press(BUTTON_NEGATIVE);
        a.onBackPressed(); idle();
        results(a, LIVE);

        // Age 0 allows the "DE Kinder" group in child mode, so KiKA shows beside the FSK 6 film.
        StudioCatalog.get(a).setParentalGroupAge("live", "DE Kinder", 0);
        click(a, "⌂  Start"); tile(a, "child");
        search(a, "", "KiKA", "Der kleine Drache (2019) FSK 6");
        click(a, "◉  Live-TV");
        results(a, "KiKA");
        // In child mode the live group choices shrink to the allowed group.
        assertEquals(List.of("DE Kinder"), StudioCatalog.get(a).choices("grp", "live"));
    }

    /** Ages and adult marks; childSql on the imported rows agrees with visible(); locked() follows protected ages; a right PIN clears failures. */
    @Test public void ageRulesChildSqlAndVerify() throws Exception {
        // Only the listed stages count, so 15 gives -1. A prefix such as "FSK " or a trailing "+"
        // is ignored.
        assertEquals(16, parseAge("16")); assertEquals(-1, parseAge("15")); assertEquals(12, parseAge("FSK 12")); assertEquals(18, parseAge("18+"));
        // The fsk attribute 12 wins over "FSK 6" in the name, an age in the group text is read,
        // and an unknown age gives -1.
        assertEquals(12, age("Film FSK 6", "", Map.of("fsk", "12"))); assertEquals(16, age("Film", "ab 16", Map.of())); assertEquals(-1, age(null, null, Map.of("age", "15")));
        // "XXX" in the name, the word "Sex" in the group and tvg-adult "TRUE" in any case mark an
        // item as adult, but "Adultswim" does not.
        assertTrue(adult("XXX Kino", "", Map.of())); assertFalse(adult("Adultswim", "", Map.of())); assertTrue(adult("Film", " Sex ", Map.of())); assertTrue(adult("Film", "", Map.of("tvg-adult", "TRUE")));

        StudioCatalog db = imported(); Map<String, StudioPlaylist.Item> rows = rows(db);
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("parental", Context.MODE_PRIVATE);
        // With child mode off, childSql adds no condition.
        assertEquals("", childSql(app));
        prefs.edit().putBoolean("child", true).commit();
        assertEquals(List.of("Der kleine Drache (2019) FSK 6"), visible(db, app));
        db.setParentalGroupAge("live", "DE Kinder", 0); db.setParentalGroupAge("movies", "Filme Action", 0);
        assertEquals(List.of("KiKA", "Der kleine Drache (2019) FSK 6"), visible(db, app));
        // With ages 16 and 18 allowed, only Nachtjagd passes and the age-0 groups no longer do.
        prefs.edit().putStringSet("allowed", Set.of("16", "18")).commit();
        assertEquals(List.of("Nachtjagd"), visible(db, app));
        prefs.edit().putStringSet("allowed", Set.of()).commit();
        assertEquals(List.of(), visible(db, app));
        prefs.edit().putBoolean("child", false).putStringSet("protected", Set.of("16")).commit();
        // With child mode off and 16 protected, exactly the adult items and Nachtjagd are locked.
        for (StudioPlaylist.Item item : rows.values()) assertEquals(item.name, item.adult || item.name.equals("Nachtjagd"), locked(app, item));

        // Four wrong PINs and then the right one succeed twice in a row. A right PIN therefore
        // resets the failure count before a fifth failure could lock.
        for (int i = 0; i < 9; i++) assertEquals(i == 4 || i == 8, verify(app, i == 4 || i == 8 ? "0000" : "1111"));
    }

    /** The names that childSql lets through, checking that visible() agrees on every row. */
    private static List<String> visible(StudioCatalog db, Context app) {
        ArrayList<String> sql = new ArrayList<>();
        // "WHERE 1" keeps the query valid when childSql is empty, and it lets a non-empty fragment
        // be appended as a further condition.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM library WHERE 1" + childSql(app) + " ORDER BY seq", null)) { while (c.moveToNext()) sql.add(c.getString(0)); }
        // Each imported row must pass visible() exactly when the SQL returned its name.
        for (StudioPlaylist.Item item : rows(db).values()) assertEquals(item.name, sql.contains(item.name), StudioParental.visible(app, item));
        return sql;
    }
    /**
     * Opens a private static field of StudioParental so a test can read or move its deadline.
     */
    private static Field field(String name) throws Exception { Field f = StudioParental.class.getDeclaredField(name); f.setAccessible(true); return f; }
    /** The deadline lies ms after a moment between before and now. */
    private static void lasts(long ms, long before, long deadline) { assertTrue(deadline >= before + ms && deadline <= System.currentTimeMillis() + ms); }
}
