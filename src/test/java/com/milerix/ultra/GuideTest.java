/*
 * Robolectric tests for the programme guide. Through the managed home screen they check that the
 * import, the settings refresh, the interval choice and the four-hour rule at start fill the
 * programmes table. They also check that a guide answered after the live screen has closed still
 * ends in a status line. Direct calls cover StudioEpg.time, StudioEpg.refresh and
 * StudioFallbackEpg, with results read back through StudioCatalog.guide.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioEpg;
import com.milerix.ultra.own.StudioFallbackEpg;
import com.milerix.ultra.own.StudioPlaylist;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class GuideTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /**
     * Titles db.guide returns for the channel over the range 0 to Long.MAX_VALUE, with 50 as its
     * last argument, in the order returned.
     */
    static ArrayList<String> titles(StudioCatalog db, String channel) {
        ArrayList<String> titles = new ArrayList<>();
        for (StudioCatalog.Programme p : db.guide(channel, 0, Long.MAX_VALUE, 50)) titles.add(p.title);
        return titles;
    }

    /**
     * Reads the status line found by Screen.find with the text Bibliothek and a space, which every
     * status asserted here begins with.
     */
    static String status(ManagedHomeActivity home) { return Screen.find(home.getWindow().getDecorView(), "Bibliothek ").getText().toString(); }

    /** The import fills the guide from the provider XMLTV and the fallback guide; the settings refresh it, the 4-hour rule at start. */
    @Test public void importFillsGuideAndSettingsRefreshIt() throws Exception {
        TestAccess.approve("list.m3u", false);
        ManagedHomeActivity home = Screen.home();
        // The status must end by reporting a count of loaded guide entries, showing the import
        // also fetched a guide.
        assertTrue(status(home), status(home).matches("Bibliothek aktuell · \\d+ EPG-Sendungen geladen"));
        StudioCatalog db = StudioCatalog.get(home);
        // now is read after the import; for each of the five channels, a one-millisecond window at
        // now must hold exactly one programme.
        long now = System.currentTimeMillis();
        // The kika.de entry logo! comes from the fallback guide, so the test waits for it before
        // checking all five channels.
        TestAccess.settle(() -> titles(db, "kika.de").contains("logo!"));
        for (String channel : new String[]{"daserste.de", "zdf.de", "arte.de", "bbcone.uk", "kika.de"}) assertEquals(channel, 1, db.guide(channel, now, now + 1, 5).size());
        View root = home.getWindow().getDecorView();
        Screen.tile(root, "settings");
        // "Bibliothek & EPG aktualisieren" reads list and guides again.
        db.getWritableDatabase().delete("programmes", null, null);
        // Emptying the table just before means the wait below can only succeed if the button
        // reloads both guide sources.
        Screen.find(root, "Bibliothek & EPG aktualisieren").performClick();
        TestAccess.settle(() -> titles(db, "daserste.de").contains("Tatort") && titles(db, "kika.de").contains("logo!"));
        // "EPG-Intervall einstellen" stores 30 minutes and refreshes at once.
        db.getWritableDatabase().delete("programmes", null, null);
        Screen.find(root, "EPG-Intervall einstellen").performClick();
        // The second choice is the 30-minute one; the 60 passed to getInt below is only the
        // default for a missing key.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SharedPreferences prefs = home.getSharedPreferences("studio", 0);
        assertEquals(30, prefs.getInt("epg_minutes", 60));
        TestAccess.settle(() -> titles(db, "daserste.de").contains("Tatort") && titles(db, "kika.de").contains("logo!"));
        // A new start reads the provider guide again only when it is older than 4 hours.
        home.finish();
        // 14,000,000 ms is under four hours (14,400,000 ms), so the new start keeps the guide and
        // the status shows the content count instead.
        prefs.edit().putLong("epg_updated", now - 14_000_000L).commit();
        assertTrue(status(Screen.home()).contains(" Inhalte · "));
        // 14,500,000 ms is over four hours, so the new start reloads the guide, ends on the
        // programme count and stamps epg_updated with the current time.
        prefs.edit().putLong("epg_updated", now - 14_500_000L).commit();
        assertTrue(status(Screen.home()).endsWith("EPG-Sendungen geladen"));
        assertTrue(prefs.getLong("epg_updated", 0) >= now);
    }

    /** A provider guide that arrives after the live screen was closed loads no page on its stopped worker. */
    @Test public void guideArrivingAfterLiveScreenClosed() throws Exception {
        // asked opens once the guide request arrives; hold keeps the answer back until the screen
        // is destroyed.
        CountDownLatch asked = new CountDownLatch(1), hold = new CountDownLatch(1);
        HttpServer guide = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The reply is the 9-byte empty guide <tv></tv>, sent only after hold is released; an
        // interruption is ignored, so the reply still goes out.
        guide.createContext("/", ex -> { asked.countDown(); try { hold.await(); } catch (InterruptedException e) {} ex.sendResponseHeaders(200, 9); ex.getResponseBody().write("<tv></tv>".getBytes()); ex.close(); });
        guide.start();
        // The system property stubs.test.epg carries this server's address; the wait on asked
        // shows the guide request goes there.
        System.setProperty("stubs.test.epg", "http://127.0.0.1:" + guide.getAddress().getPort() + "/epg.xml");
        TestAccess.approve("list.m3u", false);
        ActivityController<ManagedHomeActivity> screen = Robolectric.buildActivity(ManagedHomeActivity.class).setup();
        View root = screen.get().getWindow().getDecorView();
        Screen.tile(root, "live");
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        // The whole activity is torn down while the request is still held open.
        screen.pause().stop().destroy();
        hold.countDown();
        // The retained root view must still receive the final status for an empty guide that
        // matches no channel.
        TestAccess.settle(() -> Screen.find(root, "Bibliothek aktuell · Kein passendes EPG") != null);
        guide.stop(0);
    }

    /** StudioEpg.time: 14 digits with an optional zone, UTC without one; anything else gives 0. */
    @Test public void timeReadsStampsAndZones() {
        long noon = Instant.parse("2026-03-01T12:00:00Z").toEpochMilli();
        assertEquals(noon, StudioEpg.time("20260301120000"));
        // +0100 is one hour ahead of UTC, so 12:00 there is 11:00 UTC; surrounding spaces are
        // accepted.
        assertEquals(noon - 3_600_000L, StudioEpg.time(" 20260301120000 +0100 "));
        // -0030 is half an hour behind UTC, so 12:00 there is 12:30 UTC.
        assertEquals(noon + 1_800_000L, StudioEpg.time("20260301120000-0030"));
        // Refused in turn: empty text, only 12 digits, month 13, a word where the zone belongs,
        // and no digits at all.
        for (String bad : new String[]{"", "202603011200", "20261301120000 +0000", "20260301120000 Mitte", "heute"}) assertEquals(bad, 0, StudioEpg.time(bad));
    }

    /** StudioEpg.refresh: channels by tvg-id and by display name, the time window, the first title, a character reference; a DOCTYPE or another entity is refused and the old guide kept. */
    @Test public void refreshMatchesChannelsAndRefusesDoctype() throws Exception {
        TestAccess.servers();
        Context context = RuntimeEnvironment.getApplication();
        StudioCatalog db = StudioCatalog.get(context);
        db.refresh(StubServer.base() + "/provider/list.m3u");
        StudioEpg.refresh(context, StubServer.base() + "/provider/epg.xml");
        ArrayList<String> first = titles(db, "daserste.de");
        // On failure the message shows the stored list; the titles that must be absent are ones
        // refresh has to drop.
        assertTrue(first.toString(), first.contains("Tagesschau & Wetter") && first.contains("Tatort") && !first.contains("Crime Scene") && !first.contains("Tagesschau"));
        assertTrue(titles(db, "zdf.de").contains("Der Bergdoktor"));
        assertTrue(db.guide("daserste.de", 0, Long.MAX_VALUE, 50).stream().anyMatch(p -> p.description.equals("Ein neuer Fall für Kommissarin Berg.")));
        // fail is reached only if refresh returns normally; an IOException is the expected
        // refusal.
        for (String bad : new String[]{"epg-dtd.xml", "epg-entity.xml"}) try { StudioEpg.refresh(context, StubServer.base() + "/provider/" + bad); fail(bad); } catch (java.io.IOException refused) {}
        // The refused files leave the Das Erste guide exactly as the first refresh stored it.
        assertEquals(first, titles(db, "daserste.de"));
    }

    static StudioPlaylist.Item live(String epg, String name) {
        StudioPlaylist.Item item = new StudioPlaylist.Item(); item.kind = "live"; item.epg = epg; item.epgName = item.name = name; return item;
    }

    /** StudioFallbackEpg: key() drops country, domain and quality; the alias index leads to the channel's file; a failure pauses every channel. */
    @Test public void fallbackKeyIndexAndPause() throws Exception {
        // Each pair is an input and its key: country prefix, domain, quality tag, punctuation and
        // spaces are dropped, ö becomes o and ß becomes ss, all in lower case.
        String[][] keys = {{"DE: Das Erste HD", "daserste"}, {"[DE] ZDF FHD", "zdf"}, {"kika.de", "kika"}, {"Germany | Sat.1 HEVC", "sat1"}, {"Phönix Straße", "phonixstrasse"}};
        for (String[] key : keys) assertEquals(key[1], StudioFallbackEpg.key(key[0]));
        TestAccess.servers();
        Context context = RuntimeEnvironment.getApplication();
        StudioFallbackEpg.refresh(context, live("", "ZDFinfo"), true); // its file is missing on the guide host
        // The failed ZDFinfo lookup has paused every channel, so this call stores nothing for
        // kika.de.
        StudioFallbackEpg.refresh(context, live("kika.de", "KiKA"), true);
        assertTrue(titles(StudioCatalog.get(context), "kika.de").isEmpty());
        TestAccess.fresh(); // as after the 30 s pause
        // With the pause cleared by TestAccess.fresh, the same call now fills kika.de.
        StudioFallbackEpg.refresh(context, live("kika.de", "KiKA"), true);
        assertTrue(titles(StudioCatalog.get(context), "kika.de").contains("logo!"));
        // The host the file came from is recorded under source: plus the channel id.
        assertEquals("guide-host", context.getSharedPreferences("fallback_epg", 0).getString("source:kika.de", ""));
    }
}
