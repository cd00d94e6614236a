/*
 * Robolectric tests for the settings screen and the storage, skin and version rules behind it.
 * HomeDriver's helpers start the home screen, click, choose dialog items, type and press dialog
 * buttons. The results are read back from dialogs, preferences, StudioCatalog, files in the cache
 * directory and view backgrounds. storageRules and skinAndVersionRules call StudioStorage,
 * StudioSkin and StudioUpdates directly, without any screen.
 */
package com.milerix.ultra;

import static android.content.DialogInterface.*;
import static com.milerix.ultra.HomeDriver.*;
import static com.milerix.ultra.own.StudioStorage.error;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.graphics.*;
import android.graphics.drawable.*;
import android.view.ViewGroup;
import android.widget.ListView;

import com.milerix.ultra.own.*;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class SettingsTest {
    private static final long MB = 1024 * 1024;

    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** The skin picker applies each of the five skins at once and keeps the choice; the cinema skin draws its picture. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void skinPickerAppliesAndKeepsEachSkin() {
        ManagedHomeActivity a = home();
        click(a, "⚙  Einstellungen");
        // For each skin, picks it by name and checks the stored id, the "Aktuell" label and the
        // rail colour. The first skin's rail is a fixed colour instead of its palette's.
        for (int i = 0; i < StudioSkin.IDS.length; i++) {
            click(a, "Skin auswählen"); choose(StudioSkin.NAMES[i]);
            assertEquals(StudioSkin.IDS[i], StudioSkin.selected(a));
            assertTrue(shows(a, "Aktuell: " + StudioSkin.NAMES[i]));
            assertEquals(i == 0 ? 0xFF101827 : StudioSkin.palette(StudioSkin.IDS[i]).rail, rail(a));
        }
        // A new home screen shows the last skin picked, cinema, so the choice is kept.
        ManagedHomeActivity again = home();
        assertEquals(StudioSkin.palette("cinema").rail, rail(again));
        Drawable backdrop = ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0).getBackground();
        // Real drawing, enabled by the native graphics mode, puts the backdrop into a 160×90
        // bitmap. Its centre pixel must be reddish: its red must be more than 30 above both green
        // and blue.
        Bitmap shot = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888); backdrop.setBounds(0, 0, 160, 90); backdrop.draw(new Canvas(shot));
        int pixel = shot.getPixel(80, 45);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.green(pixel) + 30 && Color.red(pixel) > Color.blue(pixel) + 30);
    }

    /** The Menu key opens settings; "Speicher verwalten" shows the summary, "Cache bereinigen" frees the image cache and stale updates; sleep timer. */
    @Test public void storageAndSleepTimer() throws Exception {
        ManagedHomeActivity a = home();
        // 2 MB of cached images plus two update files of 1 MB each.
        File cache = a.getCacheDir(), art = file(new File(cache, "studio-art/a.jpg"), 2 * MB, 0);
        File stale = file(new File(cache, "updates/update-0.9.0.apk"), MB, 0), newer = file(new File(cache, "updates/update-2.0.0.apk"), MB, 0);
        menuKey(a);
        click(a, "Speicher verwalten");
        assertTrue(message(), message().contains("Bildcache: 2 MB\nUpdate-Dateien: 2 MB"));
        press(BUTTON_POSITIVE);
        TestAccess.settle(() -> title().equals("Cache bereinigt"));
        // Cleaning frees 3 MB, the 2 MB of images and the 1 MB of update-0.9.0, and keeps
        // update-2.0.0, so 1 MB of updates remains.
        assertTrue(message(), message().startsWith("3 MB freigegeben.") && message().contains("Bildcache: 0 MB\nUpdate-Dateien: 1 MB"));
        assertFalse(art.exists()); assertFalse(stale.exists()); assertTrue(newer.exists());

        click(a, "Timer einstellen");
        long before = System.currentTimeMillis();
        choose("60 Minuten");
        long at = a.getSharedPreferences("studio", Context.MODE_PRIVATE).getLong("sleep_at", 0);
        // The timer is stored as an absolute time 3 600 000 ms after the moment it was chosen.
        assertTrue(at >= before + 3_600_000 && at <= System.currentTimeMillis() + 3_600_000);
    }

    /** Folder order editor and provider order, visible packages per kind (search, save, "Alle einblenden"), film filter. */
    @Test public void orderPackagesAndFilters() throws Exception {
        ManagedHomeActivity a = library();
        StudioCatalog db = StudioCatalog.get(a);
        click(a, "⚙  Einstellungen");
        // The film folders in the order the M3U lists them.
        List<String> order = List.of("Filme Action", "Filme Familie", "Movies English", "Filme Komödie");
        click(a, "Ordner-Reihenfolge ändern"); choose("Filme");
        assertEquals(order, items());
        choose("Filme Familie"); choose("Nach oben verschieben");
        // Waits until the still-open dialog shows "Filme Familie" moved to the top.
        TestAccess.settle(() -> dialog().isShowing() && items().equals(List.of("Filme Familie", "Filme Action", "Movies English", "Filme Komödie")));
        press(BUTTON_NEGATIVE);
        click(a, "M3U-Reihenfolge verwenden");
        // "M3U-Reihenfolge verwenden" brings back the playlist order.
        assertEquals(order, db.choices("grp", "movies"));

        click(a, "Filmpakete auswählen"); type("Filme");
        ListView packages = find(dialog().getWindow().getDecorView(), "", ListView.class);
        // Typing "Filme" leaves three packages and filters out "Movies English".
        assertEquals(3, packages.getAdapter().getCount());
        packages.performItemClick(null, 0, 0); press(BUTTON_POSITIVE);
        // Clicking the first filtered row and confirming leaves "Filme Action" as the only hidden
        // film package.
        assertEquals(Set.of("Filme Action"), db.hidden("movies"));
        click(a, "Filmfilter & Sortierung"); choose("Sortierung"); choose("Titel Z–A");
        click(a, "▣  Filme");
        results(a, "Sommer am See", "Der kleine Drache (2019) FSK 6", "Deep Ocean 4K");
        click(a, "⚙  Einstellungen"); click(a, "Filmpakete auswählen"); press(BUTTON_NEUTRAL);
        // The neutral button, "Alle einblenden", empties the hidden set again.
        assertEquals(Set.of(), db.hidden("movies"));
    }

    /** trim() keeps 16 MB, cuts down to 12 MB oldest first, spares files being written and subfolders; forced, it takes every idle file. */
    @Test public void storageRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File art = new File(app.getCacheDir(), "studio-art"), busy = new File(art, "f0"), kept = file(new File(art, "sub/x"), MB, 0);
        // f0 to f16 are 1 MB each with rising modification times, so f0 is the oldest. sub/x keeps
        // its current time.
        for (int i = 0; i < 17; i++) file(new File(art, "f" + i), MB, 1_000 + i * 1_000L);
        StudioStorage.begin(busy);
        // The numbers add up with the subfolder file counted: 18 MB is cut to 12 MB, freeing 6 MB.
        // f0 is being written and is skipped, so f1 to f6 go and f7 stays.
        assertEquals(6 * MB, StudioStorage.trim(app, false));
        assertTrue(busy.exists()); assertFalse(new File(art, "f6").exists()); assertTrue(new File(art, "f7").exists());
        // At 12 MB the cache is within its limit, so nothing is removed.
        assertEquals(0, StudioStorage.trim(app, false));
        StudioStorage.end(busy);
        // Once f0 is finished, a forced trim removes every top-level file, f0 and f7 to f16 (11
        // MB), and still leaves sub/x.
        assertEquals(11 * MB, StudioStorage.trim(app, true));
        assertTrue(kept.exists()); assertFalse(busy.exists());

        // Each case pairs a failure with the start of its message. A cause inside a wrapping
        // exception is found as well, and an IOException with no message gets the general text.
        Object[][] errors = {{new SQLiteFullException(), "Der Gerätespeicher ist voll."}, {new Exception(new IOException("write failed: ENOSPC")), "Der Gerätespeicher ist voll."},
            {new Exception(new OutOfMemoryError()), "Der Arbeitsspeicher"}, {new IOException("Ein Eintrag ist zu lang."), "Ein Eintrag der M3U"},
            {new IOException("Quelle ist zu gross."), "Die Liste überschreitet"}, {new IOException("keine M3U"), "Die Adresse liefert keine"}, {new IOException(), "Die Liste oder der Freischaltdienst"}};
        for (Object[] e : errors) assertTrue(String.valueOf(e[0]), error(app, (Throwable) e[0]).startsWith((String) e[1]));
    }

    /** Skin ids are normalised, unknown ones refused, a wrongly typed value reads as classic; versions compare by number. */
    @Test public void skinAndVersionRules() {
        Context app = RuntimeEnvironment.getApplication();
        // null and unknown ids become classic. The lookup is case-sensitive, so "Gold" is unknown
        // while "gold" is kept.
        assertEquals("classic", StudioSkin.normalize(null)); assertEquals("classic", StudioSkin.normalize("Gold")); assertEquals("gold", StudioSkin.normalize("gold"));
        // save accepts only an id that is already in normal form.
        assertThrows(IllegalArgumentException.class, () -> StudioSkin.save(app, "Gold"));
        assertTrue(StudioSkin.save(app, "gold")); assertEquals(3, StudioSkin.index(app));
        // An int stored under "skin", where the id is expected, reads back as classic.
        app.getSharedPreferences("studio", Context.MODE_PRIVATE).edit().putInt("skin", 3).commit();
        assertEquals("classic", StudioSkin.selected(app));

        // Versions compare part by part as numbers, so 10 is above 9. Missing parts count as 0,
        // and the "-beta" suffix doesn't count.
        assertTrue(StudioUpdates.compare("1.2.10", "1.2.9") > 0); assertTrue(StudioUpdates.compare("1.9", "1.10") < 0);
        assertEquals(0, StudioUpdates.compare("1.0", "1.0.0")); assertEquals(0, StudioUpdates.compare("2.0-beta", "2.0"));
    }

    /**
     * The rail is the first child of the content root's first view, and its colour is read from
     * its ColorDrawable background.
     */
    private static int rail(ManagedHomeActivity a) { return ((ColorDrawable) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).getBackground()).getColor(); }
    private static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }
    private static File file(File f, long length, long modified) throws IOException {
        f.getParentFile().mkdirs();
        // setLength gives the file its size without writing any content. A modification time of 0
        // leaves the file's current time as it is.
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) { out.setLength(length); }
        if (modified > 0) f.setLastModified(modified);
        return f;
    }
}
