/*
 * Robolectric tests that drive the home screen and the player through button clicks, list clicks
 * and D-pad keys on a fixed landscape screen. Each test loads a playlist through library(), which
 * approves it and waits for the library status line, then navigates the way a user would. The
 * helpers find views by walking the window's view tree through Screen.find, click buttons by the
 * end of their label, send key-down events and move the main looper's clock forward in whole
 * seconds. TestAccess.settle polls a condition until it holds. Guide rows go straight into the
 * catalog's programmes table, and saved progress is read back from StudioCatalog.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.ManagedPlayerActivity;
import com.milerix.ultra.own.ManagedTrailerActivity;
import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioFallbackEpg;
import com.milerix.ultra.own.StudioPlaylist;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give every test the same 960×540 dp screen at xhdpi, where one dp is two pixels,
 * so pixel sizes such as the trailer button's height stay fixed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class PlayerTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** First OK on a live row starts the preview in the pane, the second plays full screen. Live: guide, progress, zap in the package. */
    @Test public void livePreviewThenFullScreenWithGuideAndZap() throws Exception {
        ManagedHomeActivity home = library("list.m3u");
        // The ZDF programme began 600 000 ms (10 minutes) ago and runs an hour, so the player's
        // bar must already show some progress and a "Seit" time.
        guide("zdf.de", "Heute-Journal", 600_000L);
        click(home, "◉  Live-TV");
        click(home, "Senderpakete ▾");
        AlertDialog packages = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] labels = shadowOf(packages).getItems();
        // Every package item is checked, and each one whose label starts with "DE Vollprogramm" is
        // clicked.
        for (int i = 0; i < labels.length; i++) if (labels[i].toString().startsWith("DE Vollprogramm")) shadowOf(packages).clickOnItem(i);
        // The package filters the live list down to its three channels, Das Erste, ZDF and arte,
        // so row 1 is ZDF.
        TestAccess.settle(() -> rows(home) != null && rows(home).getCount() == 3);
        rows(home).performItemClick(null, 1, 1);
        // The first click only starts a preview: the test waits for its TextureView and then
        // checks that no activity was started.
        TestAccess.settle(() -> find(home, v -> v instanceof TextureView) != null);
        assertNull(shadowOf(home).getNextStartedActivity());
        rows(home).performItemClick(null, 1, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ManagedPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ManagedPlayerActivity player = Robolectric.buildActivity(ManagedPlayerActivity.class, intent).setup().get();
        // Waits for a programme line of the form "Jetzt: 20:15 – 21:15  ·  title", which only
        // appears once the guide row has been read.
        TestAccess.settle(() -> text(player, "Jetzt: ").getText().toString().matches("(?s)Jetzt: \\d\\d:\\d\\d – \\d\\d:\\d\\d  ·  .+"));
        assertTrue(bar(player).getProgress() > 0 && has(player, "  ·  Seit "));
        // Das Erste, ZDF, arte: down from arte has no neighbour in the package (KiKA is another one).
        String[] zaps = new String[5];
        int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP};
        // Each key press is followed by reading the title. From ZDF, down gives arte, down again
        // stays on arte, and three presses up give ZDF, Das Erste and then Das Erste again,
        // because zapping stays inside the package.
        for (int i = 0; i < keys.length; i++) { key(player, keys[i]); zaps[i] = title(player); }
        assertArrayEquals(new String[]{"arte", "arte", "ZDF HD", "Das Erste HD", "Das Erste HD"}, zaps);
    }

    /** The guide answer for the channel zapped away from is dropped. */
    @Test public void staleGuideDroppedAfterZap() throws Exception {
        ManagedHomeActivity home = library("list.m3u");
        // A programme for arte that began one second ago, whose title must never reach the screen.
        guide("arte.de", "Veraltet", 1000L);
        Intent intent = open(home, "◉  Live-TV", "arte");
        ManagedPlayerActivity player;
        // Holding the StudioFallbackEpg class monitor while the player starts and zaps makes any
        // code that synchronizes on that class wait until the zap to KiKA has happened, so arte's
        // guide answer can only come in afterwards.
        synchronized (StudioFallbackEpg.class) {
            player = Robolectric.buildActivity(ManagedPlayerActivity.class, intent).setup().get();
            key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // With no package chosen, the channel below arte in the full live list is KiKA.
        assertEquals("KiKA", title(player));
        TextView programme = text(player, "Jetzt: ");
        List<String> shown = new ArrayList<>();
        // Records every text the programme line takes from now on, so a stale title shown for a
        // moment is caught, not only the final text.
        programme.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // The loading message is gone once an answer for the current channel has been shown.
        TestAccess.settle(() -> !programme.getText().toString().contains("werden geladen"));
        assertFalse(shown.toString(), shown.toString().contains("Veraltet"));
    }

    /** Film: ±10 s seek clamped at 0 and at the duration, progress saved every 15 s, play/pause, resume, dropped after 96 %. */
    @Test public void filmSeeksPausesSavesAndResumes() throws Exception {
        ManagedHomeActivity home = library("list.m3u");
        // ready() has already played until the duration of 5 minutes (300 000 ms) is shown. The
        // bar counts in thousandths of that duration, so 1 s is 3 and 45 s is 150.
        ActivityController<ManagedPlayerActivity> first = film(home, "Nachtjagd", "▶ Abspielen");
        ManagedPlayerActivity player = first.get();
        String id = player.getIntent().getStringExtra("item_id");
        // Left seeks back 10 s and stops at 0, so one more second of play gives 1000/300000×1000 =
        // 3.
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        idle(1);
        assertEquals(3, bar(player).getProgress());
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        // Left again clamps to 0, then three times right gives 30 s. Fifteen seconds of play then
        // reach 45 s, and the periodic save has stored somewhere between 30 s and 45 s.
        for (int i = 0; i < 3; i++) key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(15);
        long saved = StudioCatalog.get(player).progress(id)[0];
        assertTrue(saved + "", saved >= 30_000L && saved <= 45_000L);
        click(player, "▶ / Ⅱ");
        // While paused the clock runs 5 s, but the bar stays at 45 s (150).
        idle(5);
        assertEquals(150, bar(player).getProgress());
        assertTrue(has(player, "  ·  Pausiert"));
        // Destroying the player saves the exact position of 45 000 ms.
        first.pause().stop().destroy();
        assertEquals(45_000L, StudioCatalog.get(player).progress(id)[0]);
        ActivityController<ManagedPlayerActivity> second = film(home, "Nachtjagd", "▶ Weiterschauen");
        // The resumed player starts near 45 s (150) and may already have played a little.
        assertTrue(bar(second.get()).getProgress() + "", bar(second.get()).getProgress() >= 150 && bar(second.get()).getProgress() < 160);
        // Thirty seeks of +10 s would be 300 s past 45 s, so the seek is clamped at the duration
        // (1000). Closing there is past 96 %, which clears the saved progress to 0.
        for (int i = 0; i < 30; i++) key(second.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(1);
        assertEquals(1000, bar(second.get()).getProgress());
        second.pause().stop().destroy();
        assertEquals(0L, StudioCatalog.get(player).progress(id)[0]);
    }

    /** Film: audio and subtitle dialogs from the HLS tracks, favourite, playback menu, film info. */
    @Test public void filmTracksFavouriteMenuAndInfo() throws Exception {
        ManagedHomeActivity home = library("list.m3u");
        // The film is made a favourite before playback, so the player opens showing the filled
        // star.
        StudioCatalog.get(home).toggleFavorite(item(home, "Nachtjagd").id, 1L);
        ManagedPlayerActivity player = film(home, "Nachtjagd", "▶ Abspielen").get();
        String id = player.getIntent().getStringExtra("item_id");
        assertTrue(text(player, "★ Favorit") != null);
        // tracks() returns the labels and the checked row before it picks. The audio dialog starts
        // on Deutsch (1), English is picked and shows as checked when the dialog is opened again,
        // and then it is closed.
        assertEquals("[Automatisch, Deutsch, English]@1", tracks(player, "Ton / Sprache", 2));
        assertEquals("[Automatisch, Deutsch, English]@2", tracks(player, "Ton / Sprache", -1));
        // Subtitles start on Aus (0). Choosing Deutsch (UT) checks row 1, choosing Aus checks row
        // 0 again, and the last call only closes the dialog.
        assertEquals("[Aus, Deutsch (UT)]@0", tracks(player, "Untertitel", 1));
        assertEquals("[Aus, Deutsch (UT)]@1", tracks(player, "Untertitel", 0));
        assertEquals("[Aus, Deutsch (UT)]@0", tracks(player, "Untertitel", -1));
        key(player, KeyEvent.KEYCODE_MENU);
        // Item 2 of the playback menu toggles the favourite, which removes it here and turns the
        // star empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Favoriten aktualisiert.", ShadowToast.getTextOfLatestToast());
        assertTrue(!StudioCatalog.get(player).favorite(id, 1L) && text(player, "☆ Favorit") != null);
        click(player, "☆ Favorit");
        assertTrue(StudioCatalog.get(player).favorite(id, 1L) && text(player, "★ Favorit") != null);
        key(player, KeyEvent.KEYCODE_INFO);
        assertEquals("Nachtjagd", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Through the player's film info: a YouTube trailer opens the trailer page, a direct file plays in the player. */
    @Test public void trailersFromFilmInfo() throws Exception {
        ManagedHomeActivity home = library("trailer.m3u?username=gast&password=gast");
        // The playlist URL carries credentials in its query. The "Trailer im Web" film's trailer
        // button opens the trailer page, which loads HOST with the video id as the v parameter.
        Intent web = trailer(film(home, "Trailer im Web", "▶ Abspielen").get());
        assertEquals(ManagedTrailerActivity.class.getName(), web.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ManagedTrailerActivity.class, web).setup().get();
        assertEquals(ManagedTrailerActivity.HOST + "?v=Ab3dE5gH7jK", shadowOf((WebView) find(page, v -> v instanceof WebView)).getLastLoadedUrl());
        // 96 pixels is 48 dp on this xhdpi screen.
        assertEquals(96, find(page, v -> v instanceof Button).getLayoutParams().height);
        Intent file = trailer(film(home, "Trailer als Datei", "▶ Abspielen").get());
        assertEquals("trailer", file.getStringExtra("kind"));
        // The direct trailer file is marked with kind "trailer", and the player must reach the
        // 5-minute duration for it.
        ready(Robolectric.buildActivity(ManagedPlayerActivity.class, file).setup().get());
    }

    /** A film blocked by parental control is never prepared, an unreadable stream shows the error overlay, the sleep timer ends playback. */
    @Test public void parentalBlockErrorOverlayAndSleepTimer() throws Exception {
        ManagedHomeActivity home = library("list.m3u");
        // Protects the age group "16" in the parental preferences before the film is opened.
        home.getSharedPreferences("parental", Activity.MODE_PRIVATE).edit().putStringSet("protected", Collections.singleton("16")).apply();
        StudioPlaylist.Item film = item(home, "Nachtjagd");
        // The player is built straight from the item's fields, without the home screen, so the
        // block must come from the player itself.
        ActivityController<ManagedPlayerActivity> blocked = Robolectric.buildActivity(ManagedPlayerActivity.class, new Intent().putExtra("url", film.url)
                .putExtra("title", film.name).putExtra("item_id", film.id).putExtra("kind", film.kind)).setup();
        // Real sleeps between the one-second looper steps give work on other threads time to post
        // its results.
        for (int i = 0; i < 5; i++) { Thread.sleep(200); idle(1); }
        assertTrue(text(blocked.get(), "Inhalt durch Jugendschutz gesperrt.").isShown());
        // Because the stream is never prepared, no duration is known.
        assertTrue(text(blocked.get(), "Die Quelle meldet keine Gesamtlaufzeit.") != null);
        blocked.pause().stop().destroy();
        // A changed URL sent as a trailer, so the player tries to open it and must show the
        // provider error overlay.
        Intent broken = new Intent().putExtra("url", film.url.replace("nachtjagd", "fehlt")).putExtra("kind", "trailer");
        ManagedPlayerActivity player = Robolectric.buildActivity(ManagedPlayerActivity.class, broken).setup().get();
        TestAccess.settle(() -> text(player, "Der Anbieter liefert diesen Stream") != null && text(player, "Der Anbieter liefert diesen Stream").isShown());
        // Setting sleep_at to now makes the sleep timer due. Within 15 s of clock time the player
        // finishes and removes the key.
        player.getSharedPreferences("studio", Activity.MODE_PRIVATE).edit().putLong("sleep_at", System.currentTimeMillis()).apply();
        idle(15);
        assertTrue(player.isFinishing());
        assertFalse(player.getSharedPreferences("studio", Activity.MODE_PRIVATE).contains("sleep_at"));
    }

    /** StudioCatalog.progress: under 1 s is not kept, up to 96 % is, beyond 96 % clears, an unknown duration never clears. */
    @Test public void progressRules() {
        StudioCatalog db = StudioCatalog.get(RuntimeEnvironment.getApplication());
        // 999 ms is under one second and is not kept. 288 000 of 300 000 is exactly 96 % and is
        // kept. For "c", 288 001 is past 96 % and clears the 288 000 stored just before. A
        // duration of 0 counts as unknown, so 400 000 is kept.
        db.progress("a", 999, 300_000);
        db.progress("b", 288_000, 300_000);
        db.progress("c", 288_000, 300_000);
        db.progress("c", 288_001, 300_000);
        db.progress("d", 400_000, 0);
        assertEquals("0 288000 0 400000", db.progress("a")[0] + " " + db.progress("b")[0] + " " + db.progress("c")[0] + " " + db.progress("d")[0]);
    }

    private static ManagedHomeActivity library(String m3u) throws Exception {
        // Approves access for the playlist before the home screen starts, then waits until its
        // status line starts with "Bibliothek".
        TestAccess.approve(m3u, false);
        ManagedHomeActivity home = Robolectric.buildActivity(ManagedHomeActivity.class).setup().get();
        TestAccess.settle(() -> text(home, "Bibliothek") != null);
        return home;
    }

    /** A programme on the channel that began the given time ago and runs an hour. */
    private static void guide(String channel, String title, long since) {
        // start = now − since and stop = start + 3 600 000 ms. For since = 600 000 the programme
        // started 10 minutes ago and ends in 50.
        ContentValues row = new ContentValues();
        row.put("channel", channel); row.put("title", title); row.put("description", "");
        row.put("start", System.currentTimeMillis() - since); row.put("stop", System.currentTimeMillis() - since + 3_600_000L);
        StudioCatalog.get(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("programmes", null, row);
    }

    private static StudioPlaylist.Item item(Activity activity, String name) {
        // Looks up the id by exact name in the library table and loads the item from the first
        // matching row.
        try (Cursor c = StudioCatalog.get(activity).getReadableDatabase().rawQuery("SELECT id FROM library WHERE name=?", new String[]{name})) {
            c.moveToFirst(); return StudioCatalog.get(activity).item(c.getString(0));
        }
    }

    /** Opens the entry in its section as the user does: a live row with two OKs, a film through its details. */
    private static Intent open(ManagedHomeActivity home, String section, String name) throws Exception {
        click(home, section);
        // index() is run again for each click because the list is only looked up after the section
        // has loaded.
        TestAccess.settle(() -> index(home, name) >= 0);
        rows(home).performItemClick(null, index(home, name), 0);
        // A live row needs a second click on the same row: the first only previews.
        if (section.contains("Live")) rows(home).performItemClick(null, index(home, name), 0);
        return shadowOf(home).getNextStartedActivity();
    }

    private static ActivityController<ManagedPlayerActivity> film(ManagedHomeActivity home, String name, String play) throws Exception {
        // play is the label of the details dialog's button, such as "▶ Abspielen" or "▶
        // Weiterschauen". Its click starts the player intent that is built here.
        open(home, "▣  Filme", name);
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), play);
        ActivityController<ManagedPlayerActivity> player = Robolectric.buildActivity(ManagedPlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ready(player.get());
        return player;
    }

    /** Lets the clock run in whole seconds until the bar shows the duration from the playlist (5 minutes). */
    private static void ready(ManagedPlayerActivity player) throws Exception {
        // Each poll first advances the clock by a second, so playback moves on while the test
        // waits.
        TestAccess.settle(() -> { idle(1); return has(player, " / 5 Min."); });
    }

    /** Film info (INFO key) once the provider's details have come, then its trailer button. */
    private static Intent trailer(ManagedPlayerActivity player) throws Exception {
        // "Ein Sommer" is text from the provider's details. Before it arrives, the info dialog
        // would have no trailer button.
        TestAccess.settle(() -> text(player, "Ein Sommer") != null);
        key(player, KeyEvent.KEYCODE_INFO);
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "▶ Trailer ansehen");
        return shadowOf(player).getNextStartedActivity();
    }

    /** Opens a track dialog, answers labels@checked, then picks the given entry (-1: closes). */
    private static String tracks(ManagedPlayerActivity player, String button, int pick) {
        click(player, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> labels = new ArrayList<>();
        for (CharSequence label : shadowOf(dialog).getItems()) labels.add(label.toString());
        // The answer is taken before the pick, so the pick's effect shows only on the next call.
        String answer = labels + "@" + dialog.getListView().getCheckedItemPosition();
        // A negative pick dismisses the dialog without choosing anything.
        if (pick >= 0) shadowOf(dialog).clickOnItem(pick); else dialog.dismiss();
        HomeDriver.idle();
        return answer;
    }

    private static int index(ManagedHomeActivity home, String name) {
        AbsListView rows = rows(home);
        // Compares each adapter item's name and returns -1 when no list is found or no name
        // matches.
        for (int i = 0; rows != null && i < rows.getCount(); i++) if (((StudioPlaylist.Item) rows.getItemAtPosition(i)).name.equals(name)) return i;
        return -1;
    }

    private static AbsListView rows(Activity activity) {
        // The list is recognised by an adapter whose first item is a playlist item. An empty
        // adapter also counts, so a list that is still loading is found too.
        return (AbsListView) find(activity, v -> v instanceof AbsListView && ((AbsListView) v).getAdapter() != null
                && (((AbsListView) v).getCount() == 0 || ((AbsListView) v).getItemAtPosition(0) instanceof StudioPlaylist.Item));
    }

    private static SeekBar bar(Activity activity) { return (SeekBar) find(activity, v -> v instanceof SeekBar); }

    /** The title: the line above the guide in the player's bar. */
    private static String title(ManagedPlayerActivity player) {
        TextView programme = text(player, "Jetzt: ");
        ViewGroup column = (ViewGroup) programme.getParent();
        // The title is the view placed directly before the programme line in the same parent.
        return ((TextView) column.getChildAt(column.indexOfChild(programme) - 1)).getText().toString();
    }

    private static TextView text(Activity activity, String start) { return Screen.find(activity.getWindow().getDecorView(), start); }

    private static boolean has(Activity activity, String part) {
        return find(activity, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part)) != null;
    }

    private static void click(Activity activity, String label) { click(activity.getWindow().getDecorView(), label); }

    private static void click(View root, String label) {
        // Matching on the end of the label lets a button with an icon or prefix be found by its
        // words alone. The main looper is then run so the click's effects appear.
        Screen.find(root, v -> v instanceof Button && ((Button) v).getText().toString().endsWith(label)).performClick();
        HomeDriver.idle();
    }

    private static void key(Activity activity, int code) {
        // Only a key-down is sent, which is enough for the player's key handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        HomeDriver.idle();
    }

    /**
     * Moves the main looper's clock forward and runs every task that becomes due in that time.
     */
    private static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private static View find(Activity activity, Predicate<View> match) { return Screen.find(activity.getWindow().getDecorView(), match); }
}
