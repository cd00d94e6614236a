package com.milerix.ultra;

import static com.milerix.ultra.HomeDriver.*;
import static com.milerix.ultra.own.StudioParental.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.ManagedPlayerActivity;
import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioParental;
import com.milerix.ultra.own.StudioPlaylist;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
public class ParentalTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); clearPermits(); }

    /** J17: child mode on without PIN, off with it; default 0000, wrong PIN, 30 s lockout, PIN change; Menu key asks the PIN. */
    @Test public void childModePinAndLockout() {
        ManagedHomeActivity a = home();
        click(a, "♧ Kindermodus AUS");
        assertTrue(child(a));
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("Einstellungen entsperren", title());
        type("0000");
        click(a, "Jugendschutz öffnen"); type("0000");
        choose("PIN ändern");
        type("1234", "1243"); press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(says("Bitte zweimal dieselben vier Ziffern eingeben."));
        type("4321", "4321"); press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("PIN gespeichert.", ShadowToast.getTextOfLatestToast());

        click(a, "✓ Kindermodus AN");
        assertEquals("Kindermodus ausschalten", title());
        type("0000");
        assertTrue(says("PIN stimmt nicht."));
        for (int i = 0; i < 3; i++) type("1111");
        long before = System.currentTimeMillis();
        type("1111");
        assertTrue(says("Zu viele Versuche. Bitte 30 Sekunden warten."));
        type("4321");
        assertTrue(child(a));
        SharedPreferences prefs = a.getSharedPreferences("parental", Context.MODE_PRIVATE);
        lasts(30_000, before, prefs.getLong("locked_until", 0));
        prefs.edit().putLong("locked_until", System.currentTimeMillis() - 1).commit();
        type("4321");
        assertFalse(child(a));
        assertTrue(shows(a, "♧ Kindermodus AUS"));
    }

    /** J17: a protected age asks for the PIN before playing and then permits the item for 2 minutes; a package age raises an item's age. */
    @Test public void protectedAgesAndPackageAges() throws Exception {
        ManagedHomeActivity a = library();
        click(a, "⚙  Einstellungen"); click(a, "Jugendschutz öffnen"); type("0000");
        choose("FSK-Stufen mit PIN schützen"); choose("FSK 16"); press(DialogInterface.BUTTON_POSITIVE);
        AbsListView results = search(a, "Nacht", "Nachtjagd");
        assertTrue(shows(a, "FSK 16 · PIN geschützt"));
        open(results, 0);
        assertEquals("Geschützter Inhalt", title());
        long before = System.currentTimeMillis();
        type("0000");
        assertEquals("Nachtjagd", title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ManagedPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        open(results, 0);
        assertTrue(dialog().isShowing() && title().equals("Nachtjagd"));
        String id = ((StudioPlaylist.Item) results.getAdapter().getItem(0)).id;
        lasts(120_000, before, permits().get(id));
        permits().put(id, System.currentTimeMillis() - 1);
        open(results, 0);
        assertEquals("Geschützter Inhalt", title());

        click(a, "⚙  Einstellungen"); click(a, "Jugendschutz öffnen"); type("0000");
        choose("Altersfreigaben der Pakete"); choose("Filme"); choose("Filme Familie"); choose("FSK 16");
        search(a, "Drache", "Der kleine Drache (2019) FSK 6");
        assertTrue(shows(a, "FSK 16 · PIN geschützt"));
    }

    /** J17: the adult folder needs the PIN and stays open 10 minutes, Back leaves it; child mode hides what its ages do not allow. */
    @Test public void adultFolderAndChildMode() throws Exception {
        ManagedHomeActivity a = library();
        click(a, "◉  Live-TV");
        ListView folders = find(a.findViewById(android.R.id.content), "", ListView.class);
        results(a, "Das Erste HD", "ZDF HD", "arte", "KiKA", "BBC One FHD");
        folders.performItemClick(null, folders.getCount() - 1, 0); idle();
        assertEquals("Adult / XXX", title());
        long before = System.currentTimeMillis();
        type("0000");
        lasts(600_000, before, adultUntil(null));
        AbsListView adult = results(a, "Nachtclub XXX");
        AlertDialog pin = dialog();
        open(adult, 0);
        assertSame(pin, dialog());
        adultUntil(System.currentTimeMillis() - 1);
        open(adult, 0);
        assertEquals("Geschützter Inhalt", title());
        press(DialogInterface.BUTTON_NEGATIVE);
        a.onBackPressed(); idle();
        results(a, "Das Erste HD", "ZDF HD", "arte", "KiKA", "BBC One FHD");

        StudioCatalog.get(a).setParentalGroupAge("live", "DE Kinder", 0);
        click(a, "⌂  Start"); tile(a, "child");
        search(a, "", "KiKA", "Der kleine Drache (2019) FSK 6");
        click(a, "◉  Live-TV");
        results(a, "KiKA");
        assertEquals(List.of("Alle Inhalte", "DE Kinder"), List.of(folders(a)));
    }

    /** The age and adult rules, and childSql against the imported rows agreeing with visible() and locked(). */
    @Test public void ageRulesAndChildSql() throws Exception {
        assertEquals(16, parseAge("16")); assertEquals(-1, parseAge("15")); assertEquals(12, parseAge("FSK 12"));
        assertEquals(16, parseAge("ab 16")); assertEquals(18, parseAge("18+")); assertEquals(-1, parseAge(null));
        assertEquals(12, age("Film FSK 6", "", Map.of("fsk", "12")));
        assertEquals(16, age("Film", "ab 16", Map.of()));
        assertEquals(-1, age(null, null, Map.of("tvg-rating", "15")));
        assertTrue(adult("XXX Kino", "", Map.of())); assertFalse(adult("Adultswim", "", Map.of()));
        assertTrue(adult("Film", " Sex ", Map.of())); assertTrue(adult("Film", "", Map.of("tvg-adult", "TRUE")));

        Context app = RuntimeEnvironment.getApplication();
        TestAccess.servers();
        StudioCatalog db = StudioCatalog.get(app); db.refresh(StubServer.base() + "/provider/list.m3u");
        SharedPreferences prefs = app.getSharedPreferences("parental", Context.MODE_PRIVATE);
        assertEquals("", childSql(app));
        prefs.edit().putBoolean("child", true).commit();
        assertEquals(List.of("Der kleine Drache (2019) FSK 6"), visible(db, app));
        db.setParentalGroupAge("live", "DE Kinder", 0); db.setParentalGroupAge("movies", "Filme Action", 0);
        assertEquals(List.of("KiKA", "Der kleine Drache (2019) FSK 6"), visible(db, app));
        prefs.edit().putStringSet("allowed", Set.of("16", "18")).commit();
        assertEquals(List.of("Nachtjagd"), visible(db, app));
        prefs.edit().putStringSet("allowed", Set.of()).commit();
        assertEquals(List.of(), visible(db, app));

        prefs.edit().putBoolean("child", false).putStringSet("protected", Set.of("16")).commit();
        for (StudioPlaylist.Item item : items(db))
            assertEquals(item.name, item.adult || item.name.equals("Nachtjagd"), locked(app, item));
    }

    /** verify(): a correct PIN clears the failures, only five failures in a row lock it. */
    @Test public void verifyCountsFailuresInARow() {
        Context app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 4; i++) assertFalse(verify(app, "1111"));
            assertTrue(verify(app, "0000"));
        }
        for (int i = 0; i < 5; i++) assertFalse(verify(app, "1111"));
        assertFalse(verify(app, "0000"));
    }

    /** The rows that childSql lets through; each agrees with visible(). */
    private static List<String> visible(StudioCatalog db, Context app) {
        ArrayList<String> sql = new ArrayList<>();
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM library WHERE 1" + childSql(app) + " ORDER BY seq", null)) { while (c.moveToNext()) sql.add(c.getString(0)); }
        for (StudioPlaylist.Item item : items(db)) assertEquals(item.name, sql.contains(item.name), StudioParental.visible(app, item));
        return sql;
    }
    private static List<StudioPlaylist.Item> items(StudioCatalog db) {
        ArrayList<StudioPlaylist.Item> r = new ArrayList<>();
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM library", null)) { while (c.moveToNext()) r.add(db.item(c.getString(0))); }
        return r;
    }
    private static String[] folders(ManagedHomeActivity a) {
        ListView l = find(a.findViewById(android.R.id.content), "", ListView.class); String[] r = new String[l.getAdapter().getCount()];
        for (int i = 0; i < r.length; i++) r[i] = l.getAdapter().getItem(i).toString();
        return r;
    }
    /** The deadline lies ms after a moment between before and now. */
    private static void lasts(long ms, long before, long deadline) { assertTrue(deadline >= before + ms && deadline <= System.currentTimeMillis() + ms); }
    @SuppressWarnings("unchecked")
    private static Map<String, Long> permits() throws Exception { Field f = StudioParental.class.getDeclaredField("permits"); f.setAccessible(true); return (Map<String, Long>) f.get(null); }
    /** Reads the adult unlock deadline, or sets it when a value is given. */
    private static long adultUntil(Long value) throws Exception {
        Field f = StudioParental.class.getDeclaredField("adultUntil"); f.setAccessible(true);
        if (value != null) f.set(null, value);
        return f.getLong(null);
    }
}
