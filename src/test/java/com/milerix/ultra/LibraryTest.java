/*
 * Robolectric tests for the library sections of ManagedHomeActivity. Each test passes the access
 * check with a stub or generated M3U list and waits for the import. It then clicks through the
 * start screen, live list, film and series pages, search, favourite lists and details dialogs by
 * their visible labels. start attaches a watcher to the status line before the activity starts, so
 * lines records every status text in order, and ready waits for the final library status. Helpers
 * find views by text or content description and pick dialog entries by prefix once the app's
 * worker has opened them.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioParental;
import com.milerix.ultra.own.StudioPlaylist;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** The library behind the access check, run through ManagedHomeActivity on a TV-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class LibraryTest {
    /**
     * Set by start for the one home screen a test uses.
     */
    private ManagedHomeActivity home;
    /**
     * The last child of the start screen body, which reports loading and library state.
     */
    private TextView status;
    /**
     * Every text the status line took, in order, filled by the watcher that start adds.
     */
    private final ArrayList<String> lines = new ArrayList<>();

    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** Assigned list with the running count; broken and empty own lists keep it; a good own list replaces it. */
    @Test public void importsAssignedAndOwnLists() throws Exception {
        start("list.m3u", true);
        // The running-count line must name exactly the number of rows the library ends with.
        assertTrue(lines.contains("Senderliste wird geladen: " + DatabaseUtils.queryNumEntries(StudioCatalog.get(home).getReadableDatabase(), "library") + " Einträge"));
        // The film count of the assigned list is the baseline the failed own lists must leave
        // unchanged.
        int films = count("movies");
        for (String list : new String[]{"broken.m3u", "empty.m3u"}) {
            own(StubServer.base() + "/provider/" + list);
            // Both the broken and the empty list end on the same refusal text.
            TestAccess.settle(() -> status.getText().toString().startsWith("Die Adresse liefert keine abspielbare M3U-Liste."));
            assertEquals(films, count("movies"));
        }
        own(films()); ready();
        // The generated list has 150 films and no live channels, so the assigned list is fully
        // replaced.
        assertEquals(150, count("movies")); assertEquals(0, count("live"));
    }

    /** The app icon on top and every tile and link of the start screen. */
    @Test public void startScreenOpensEverySection() throws Exception {
        start("list.m3u", false);
        Bitmap icon = ((BitmapDrawable) ((ImageView) Screen.find(home.getWindow().getDecorView(), v -> v instanceof ImageView && "IPTV Studio".equals(v.getContentDescription()))).getDrawable()).getBitmap();
        // The pixel at the icon's centre must be the opaque ARGB colour 0xFFFF9800.
        assertEquals(0xFFFF9800, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        String[][] tiles = {{"Live-TV", "Live. Jetzt. Für dich."}, {"Filme", "Großes Kino."}, {"Serien", "Noch eine Folge."}, {"Favoriten", "Alles, was du liebst."},
            {"Einstellungen", "So, wie du es magst."}, {"Entdecken", "Ein Klick. Mittendrin."}, {"Suche", "Was möchtest du sehen?"}};
        // Each tile must show its section's slogan, then ‹ Start leads back for the next tile.
        for (String[] tile : tiles) { click(tile[0]); assertNotNull(tile[0], view(tile[1])); click("‹ Start"); }
        click("Konto"); assertNotNull(dialogShows("Freigeschaltet"));
        click("Playlist wechseln"); assertEquals("Deine Playlist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click("Verlauf verwalten"); assertEquals("Verlauf & Privatsphäre", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Neu laden runs the import again, so a second loading line appears.
        click("Neu laden"); TestAccess.settle(() -> lines.stream().filter(line -> line.startsWith("Senderliste wird geladen")).count() == 2);
        // The click sets the child flag at once, while the label updates later.
        click("Kindermodus AUS"); assertTrue(StudioParental.child(home)); TestAccess.settle(() -> view("Kindermodus AN") != null);
    }

    /** Channel rows with now/next, package chooser and moving a channel. */
    @Test public void liveListPackagesGuideAndMoves() throws Exception {
        start("list.m3u", false);
        long now = System.currentTimeMillis();
        // Tagesschau started a minute ago and runs four more minutes, and Tatort follows, so the
        // row shows one as now and the other as next.
        programme("daserste.de", "Tagesschau", now - 60_000, now + 240_000); programme("daserste.de", "Tatort", now + 240_000, now + 1_800_000);
        click("Live-TV"); TestAccess.settle(() -> view("Das Erste HD") != null);
        // The next-programme line is the start time in HH:mm, two spaces, then the title.
        assertNotNull(view("Tagesschau")); assertNotNull(view(time(now + 240_000) + "  Tatort"));
        assertEquals("asset://channel-logos/daserste.png", view("Senderlogo Das Erste HD").getTag());
        TestAccess.settle(() -> ((ImageView) view("Senderlogo Das Erste HD")).getDrawable() != null);
        // Choosing a package narrows the list: ZDF HD disappears and KiKA stays.
        click("Alle Senderpakete ▾"); pick("DE Kinder"); TestAccess.settle(() -> view("ZDF HD") == null);
        assertNotNull(view("KiKA"));
        click("DE Kinder ▾"); pick("Alle Pakete"); TestAccess.settle(() -> view("ZDF HD") != null);
        // ZDF HD moves down to row 2 and arte up to row 0; BBC One FHD, typed to position 2, lands
        // in row 1, so typed positions count from one.
        item("ZDF HD", true); pick("Nach unten verschieben"); TestAccess.settle(() -> row("ZDF HD") == 2);
        item("arte", true); pick("Nach oben verschieben"); TestAccess.settle(() -> row("arte") == 0);
        item("BBC One FHD", true); pick("An Position verschieben"); type("2"); TestAccess.settle(() -> row("BBC One FHD") == 1);
    }

    /** Films in pages of 100, each filter, each sort, reset; folder sidebar with favourite folders and order; series. */
    @Test public void filmsAndSeriesPagesFiltersSortsAndFolders() throws Exception {
        // The custom address is stored before start, so the own-list import fetches the 150
        // generated films.
        RuntimeEnvironment.getApplication().getSharedPreferences("managed_access", 0).edit().putString("custom_url", films()).commit();
        start("list.m3u", true);
        // 150 items in pages of 100 give two pages, the second holding 50.
        click("Filme"); pageShows("Seite 1 / 2  ·  150 Inhalte");
        click("Nächste Seite ›"); pageShows("Seite 2 / 2  ·  150 Inhalte"); assertEquals(50, grid().getCount());
        // Expected counts follow from films(): group B is i % 3 == 1 (50), EN is the odd i (75),
        // 2001 is i % 5 == 1 (30), 4K is i % 4 == 0 for 0 to 148 (38), and Ab 8 means ratings 8
        // and 9 (30).
        String[][] filters = {{"Kategorie / Genre", "Filme B", "50"}, {"Sprache", "EN", "75"}, {"Jahr", "2001", "30"}, {"Bildqualität", "4K", "38"}, {"Bewertung", "Ab 8", "30"}};
        for (String[] filter : filters) {
            click("Filter & Sortierung ▾"); pick(filter[0]); pick(filter[1]); pageShows("Seite 1 / 1  ·  " + filter[2] + " Inhalte");
            click("Filter & Sortierung ▾"); pick("Alle Filter zurücksetzen"); pageShows("·  150 Inhalte");
        }
        // Each sort is checked by its first tile; for example, among the year-2004 films (i % 5 ==
        // 4) Film 104 4K is the alphabetically first title, and Film 109 is first among those
        // rated 9.
        String[][] sorts = {{"Titel A–Z", "Film 0 4K"}, {"Titel Z–A", "Film 99"}, {"Neueste Jahrgänge", "Film 104 4K"}, {"Beste Bewertung", "Film 109"}};
        for (String[] sort : sorts) {
            click("Filter & Sortierung ▾"); pick("Sortierung"); pick(sort[0]);
            TestAccess.settle(() -> grid().getCount() > 0 && ((StudioPlaylist.Item) grid().getItemAtPosition(0)).name.equals(sort[1]));
        }
        // Clicking the folder's favourite button stores the flag in the catalog.
        click("Ordner Filme A zu Favoriten"); assertTrue(StudioCatalog.get(home).folderFavorite("movies", "Filme A"));
        item("▱ Filme C   50", true); pick("Nach oben verschieben");
        // After moving up, Filme C sits at sidebar position 2 and Filme B at 3.
        TestAccess.settle(() -> "Filme C".equals(folders().getItemAtPosition(2)) && "Filme B".equals(folders().getItemAtPosition(3)));
        // A short click on the folder filters the grid to its 50 films.
        item("▱ Filme C   50", false); pageShows("·  50 Inhalte"); assertEquals("Filme C", ((StudioPlaylist.Item) grid().getItemAtPosition(0)).group);
        click("‹ Start"); click("Serien"); pageShows("·  1 Inhalte"); assertNotNull(view("Show S01E01"));
    }

    /** Search across all kinds, results once typing has paused for 250 ms. */
    @Test public void searchAfterTypingPauses() throws Exception {
        start("list.m3u", false);
        click("Suche"); pageShows("Inhalte"); String all = page();
        // lines is cleared, so the first line after typing can be checked on its own.
        lines.clear(); ((EditText) Screen.find(home.getWindow().getDecorView(), EditText.class::isInstance)).setText("er");
        // After 249 ms no status line has come; one more millisecond reaches the 250 ms pause, and
        // loading starts.
        HomeDriver.later(249); assertTrue(lines.isEmpty());
        HomeDriver.later(1); assertEquals("Deine Auswahl wird geladen …", lines.get(0));
        TestAccess.settle(() -> !page().equals(all));
        for (String name : new String[]{"Das Erste HD", "Sommer am See", "Kommissar Berg S01E01"}) assertNotNull(name, view(name));
    }

    /** Favourites, a new list with an item, removing it, rename and delete, the favourite folder strip. */
    @Test public void listsFavouritesAndFolderStrip() throws Exception {
        start("list.m3u", false);
        click("Filme"); TestAccess.settle(() -> view("Favorit Nachtjagd") != null);
        // Favouriting the film and its folder feeds the Favoriten page and the folder strip
        // checked at the end.
        click("Favorit Nachtjagd"); click("Ordner Filme Action zu Favoriten"); click("‹ Start");
        click("Favoriten"); pageShows("·  1 Inhalte"); assertNotNull(view("Nachtjagd"));
        // The new list opens showing Nachtjagd, so creating it from the long-click menu also adds
        // the item.
        item("Nachtjagd", true); pick("＋ Neue Liste anlegen"); type("Filmabend"); TestAccess.settle(() -> view("Filmabend ▾") != null); pageShows("·  1 Inhalte");
        // Picking the ticked entry removes the item, leaving the list empty.
        item("Nachtjagd", true); pick("✓  Filmabend"); pageShows("Keine Treffer");
        click("Filmabend ▾"); pick("Aktuelle Liste umbenennen"); type("Sonntag"); TestAccess.settle(() -> view("Sonntag ▾") != null);
        click("Sonntag ▾"); pick("Aktuelle Liste löschen"); ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the deletion the page is back on Favoriten and the catalog keeps one list.
        TestAccess.settle(() -> view("Favoriten ▾") != null); assertEquals(1, StudioCatalog.get(home).lists().size());
        click("★ ▱ Filme Action"); pageShows("Inhalte");
        // Every tile shown for the folder strip entry belongs to Filme Action.
        for (int i = 0; i < grid().getCount(); i++) assertEquals("Filme Action", ((StudioPlaylist.Item) grid().getItemAtPosition(i)).group);
    }

    /** Live details list the channel's programme. */
    @Test public void liveDetailsShowProgramme() throws Exception {
        start("list.m3u", false);
        long now = System.currentTimeMillis(); programme("zdf.de", "heute journal", now - 60_000, now + 1_800_000);
        click("Live-TV"); TestAccess.settle(() -> view("ZDF HD") != null);
        item("ZDF HD", true); pick("Favoriten & Informationen"); pick("Information & Programm");
        assertEquals("ZDF HD", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The dialog line is start – stop in HH:mm, two spaces and the title, then on the next
        // line the description written by programme.
        assertNotNull(dialogShows(time(now - 60_000) + " – " + time(now + 1_800_000) + "  heute journal\nMit heute journal"));
    }

    private void start(String m3u, boolean custom) throws Exception {
        TestAccess.approve(m3u, custom);
        // Only create runs here, so the watcher is attached before start and resume can change the
        // status text.
        ActivityController<ManagedHomeActivity> controller = Robolectric.buildActivity(ManagedHomeActivity.class).create();
        home = controller.get();
        // The status line is the last child of the body that holds the slogan's parent.
        ViewGroup body = (ViewGroup) view("DEIN FERNSEHEN. DEIN MOMENT.").getParent().getParent();
        status = (TextView) body.getChildAt(body.getChildCount() - 1);
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { lines.add(s.toString()); }
        });
        controller.start().postCreate(null).resume().visible(); ready();
    }

    /** Waits for the end of the access check and its import (the access thread ends right after its last post). */
    private void ready() throws Exception { TestAccess.settle(() -> status.getText().toString().startsWith("Bibliothek")); Thread.sleep(100); }

    /** Enters an own list on the start screen, or on the waiting panel after a failed import. */
    private void own(String url) throws Exception {
        // The start screen offers Playlist wechseln; after a failed import only the waiting
        // panel's Eigene M3U eingeben is present.
        click(view("Playlist wechseln") != null ? "Playlist wechseln" : "Eigene M3U eingeben"); type(url);
    }

    /** A generated own list of 150 films in three folders and one episode, served by a server of the test's own. */
    private static String films() throws Exception {
        // One series episode comes first, then 150 films: folder A, B or C by i % 3, DE for even i
        // and EN for odd, year 2000 + i % 5, rating i % 10, and 4K added when i % 4 == 0.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXTINF:-1 group-title=\"Serien X\",Show S01E01\nhttp://127.0.0.1/s/1.mp4\n");
        for (int i = 0; i < 150; i++) m3u.append(String.format("#EXTINF:-1 group-title=\"Filme %c\" tvg-language=\"%s\" year=\"%d\" rating=\"%d\",Film %d%s\nhttp://127.0.0.1/m/%d.mp4\n",
            "ABC".charAt(i % 3), i % 2 == 0 ? "DE" : "EN", 2000 + i % 5, i % 10, i, i % 4 == 0 ? " 4K" : "", i));
        byte[] body = m3u.toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free loopback port, which the returned address reads
        // back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/films.m3u";
    }

    private int count(String kind) { StudioCatalog.Filter f = new StudioCatalog.Filter(); f.kind = kind; return StudioCatalog.get(home).count(f); }

    private void programme(String channel, String title, long start, long stop) {
        // The description is Mit plus the title, which liveDetailsShowProgramme expects in the
        // details dialog.
        ContentValues v = new ContentValues(); v.put("channel", channel); v.put("start", start); v.put("stop", stop); v.put("title", title); v.put("description", "Mit " + title);
        StudioCatalog.get(home).getWritableDatabase().insert("programmes", null, v);
    }

    private View view(String label) { return view(home.getWindow().getDecorView(), label); }
    private static View dialogShows(String label) { return view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label); }

    /** The first view, parents first, whose text or content description is the label. */
    private static View view(View root, String label) { return Screen.find(root, v -> label.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView && label.equals(((TextView) v).getText().toString())); }

    /**
     * Waits until the label is shown, clicks it, then settles once more with a condition that
     * holds at once.
     */
    private void click(String label) throws Exception { TestAccess.settle(() -> view(label) != null); view(label).performClick(); TestAccess.settle(() -> true); }

    /** The list row or grid tile that shows the label. */
    private View tile(String label) { View v = view(label); while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent(); return v; }

    private void item(String label, boolean longClick) throws Exception {
        // The row is the view whose parent is the AdapterView; its position comes from that list.
        View v = tile(label); AdapterView<?> list = (AdapterView<?>) v.getParent(); int position = list.getPositionForView(v);
        // A long click calls the list's item long-click listener directly; a short click goes
        // through performItemClick.
        if (longClick) list.getOnItemLongClickListener().onItemLongClick(list, v, position, position); else list.performItemClick(v, position, position);
        TestAccess.settle(() -> true);
    }

    /** Clicks the entry of the latest list dialog that starts with the label. */
    private void pick(String label) throws Exception {
        // Some list dialogs open only after the app's worker has answered.
        TestAccess.settle(() -> entry(label) >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry(label)); TestAccess.settle(() -> true);
    }

    /**
     * Index of the first row in the latest alert dialog's list that starts with label, or -1 when
     * there is no dialog, no list or no such row.
     */
    private static int entry(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; dialog != null && dialog.getListView() != null && i < dialog.getListView().getCount(); i++)
            if (String.valueOf(dialog.getListView().getItemAtPosition(i)).startsWith(label)) return i;
        return -1;
    }

    /** Types into the latest input dialog and confirms it. */
    private void type(String value) throws Exception {
        // Some input dialogs open only after the app's worker has answered.
        TestAccess.settle(() -> Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class::isInstance) != null);
        // The first text field of the latest dialog receives the value, then the positive button
        // confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog(); ((EditText) Screen.find(dialog.getWindow().getDecorView(), EditText.class::isInstance)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestAccess.settle(() -> true);
    }

    /**
     * Formats a time as HH:mm with the German locale, the form the assertions expect on screen.
     */
    private static String time(long value) { return new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(value)); }

    /**
     * The first grid in the window, the page of tiles.
     */
    private GridView grid() { return (GridView) Screen.find(home.getWindow().getDecorView(), GridView.class::isInstance); }
    /**
     * The first list in the window, which the folder checks use as the folder sidebar.
     */
    private ListView folders() { return (ListView) Screen.find(home.getWindow().getDecorView(), ListView.class::isInstance); }

    private int row(String name) { return ((AdapterView<?>) tile(name).getParent()).getPositionForView(tile(name)); }

    /**
     * Text of the view tagged page, which ends with the page and item count.
     */
    private String page() { return ((TextView) home.getWindow().getDecorView().findViewWithTag("page")).getText().toString(); }
    private void pageShows(String text) throws Exception { TestAccess.settle(() -> page().endsWith(text)); }
}
