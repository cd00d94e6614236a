/*
 * Robolectric tests for the discovery page and its feed. One test drives the managed home screen
 * through the statistics row, the shelves, the feed dialogs with their hand-off to search, feed
 * persistence and child mode. Another writes feeds into the discovery preferences and judges them
 * through StudioDiscovery.load. A third checks StudioDiscovery.ownQuery against a catalog imported
 * from the stub list. Two tests point the static StudioDiscovery.endpoint at stub paths, so
 * tearDown puts it back to StudioDiscovery.URL after every test.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioDiscovery;
import com.milerix.ultra.own.StudioPlaylist;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class DiscoveryTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }
    @After public void tearDown() { StudioDiscovery.endpoint = StudioDiscovery.URL; }

    /**
     * Returns the view showing the given text in the latest alert dialog, once TestAccess.settle
     * has waited for it to appear; the dialog is taken once up front, so a dialog opened while
     * waiting is not searched.
     */
    static View dialog(String button) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TestAccess.settle(() -> Screen.find(dialog.getWindow().getDecorView(), button) != null);
        return Screen.find(dialog.getWindow().getDecorView(), button);
    }

    /** Counts, shelves and guide highlights with what runs now; "Neu bei Netflix" searches the own library, keeps the last good feed, and is hidden in child mode. */
    @Test public void discoverPageAndNetflixDialog() throws Exception {
        TestAccess.approve("list.m3u", false);
        ManagedHomeActivity home = Screen.home();
        StudioCatalog db = StudioCatalog.get(home);
        // A blank kind lets this one query return live channels and films alike, which the loop
        // needs to reach both ZDF HD and Sommer am See.
        StudioCatalog.Filter all = new StudioCatalog.Filter(); all.kind = "";
        for (StudioPlaylist.Item item : db.query(all, 20, 0)) {
            // 600,000 of 5,400,000 ms is 10 of 90 minutes watched, so the film is unfinished and
            // must appear on the Weiterschauen shelf checked below.
            if (item.name.equals("Sommer am See")) db.progress(item.id, 600_000L, 5_400_000L);
            if (item.name.equals("ZDF HD")) db.played(item.id);
        }
        View root = home.getWindow().getDecorView();
        Screen.tile(root, "discover");
        TestAccess.settle(() -> Screen.find(root, "Jetzt im Fernsehen") != null);
        // The Live-Sender label sits in one statistics cell; its grandparent is the row of cells,
        // and the first child of each cell holds the number.
        ViewGroup stats = (ViewGroup) Screen.find(root, "Live-Sender").getParent().getParent();
        // The first three cells must read 5, 4 and 2, in that order, for the stub list imported
        // above.
        for (int i = 0; i < 3; i++) assertEquals(new String[]{"5", "4", "2"}[i], ((TextView) ((ViewGroup) stats.getChildAt(i)).getChildAt(0)).getText().toString());
        // Each pair names a shelf heading and an item that must be inside the view directly after
        // that heading in the same parent; the now-on-TV shelf is checked for two items.
        for (String[] shelf : new String[][]{{"Weiterschauen", "Sommer am See"}, {"Zuletzt entdeckt", "ZDF HD"}, {"Jetzt im Fernsehen", "Das Erste HD"}, {"Jetzt im Fernsehen", "Arte Reportage"}}) {
            TextView heading = Screen.find(root, shelf[0]); ViewGroup page = (ViewGroup) heading.getParent();
            assertNotNull(shelf[1], Screen.find(page.getChildAt(page.indexOfChild(heading) + 1), shelf[1]));
        }
        Screen.find(root, "Filme entdecken").performClick();
        // The film dialog must not offer the series entry.
        assertNull(Screen.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Inspector Berg"));
        // Choosing the feed's film switches to search with the alias found in the library rather
        // than the feed title.
        dialog("Night Hunt").performClick();
        TextView search = Screen.find(root, "Nachtjagd");
        assertTrue(search instanceof EditText);
        // A feed that fails the schema check is not stored; the last good one is shown.
        String stored = home.getSharedPreferences("discovery", 0).getString("feed", "");
        // The value captured just before is compared once the app has read from this second stub
        // path and the discovery page has been reopened.
        StudioDiscovery.endpoint = StubServer.base() + "/guide-host.example/os/App-IPTV-2026/epg/v1/index.json";
        home.onBackPressed();
        Screen.tile(root, "discover");
        Screen.find(root, "Serien entdecken").performClick();
        assertNotNull(dialog("Inspector Berg"));
        assertEquals(stored, home.getSharedPreferences("discovery", 0).getString("feed", ""));
        // Child mode hides the dialog.
        Screen.find(root, "♧ Kindermodus AUS").performClick();
        Screen.tile(root, "discover");
        Screen.find(root, "Filme entdecken").performClick();
        // With child mode on, the button opens an alert with this title instead of the feed.
        assertEquals("Kindermodus aktiv", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A feed counts with schema 1, title policy 2 or higher and at most 40 items, also when it comes from the store. */
    @Test public void feedNeedsSchemaPolicyAndAtMost40Items() throws Exception {
        TestAccess.servers();
        Context context = RuntimeEnvironment.getApplication();
        StudioDiscovery.endpoint = StubServer.base() + "/discovery-host.example/none.json";
        // "{}" plus 39 copies of ",{}" is a list of exactly 40 empty objects; the last row appends
        // one more to reach 41.
        String forty = "{}" + ",{}".repeat(39);
        // Rows are schema, title policy, items text and expected outcome: 40 items and policy 3
        // pass, while schema 2, policy 1 and 41 items fail.
        for (Object[] feed : new Object[][]{{1, 2, forty, true}, {1, 3, "", true}, {2, 2, "", false}, {1, 1, "", false}, {1, 2, forty + ",{}", false}}) {
            context.getSharedPreferences("discovery", 0).edit().putString("feed", String.format("{\"schema\":%s,\"title_policy_version\":%s,\"items\":[%s]}", feed)).commit();
            boolean shown;
            // A refused feed may come back as null or as an IOException; both count as not shown.
            try { shown = StudioDiscovery.load(context) != null; } catch (java.io.IOException refused) { shown = false; }
            assertEquals(feed[0] + "/" + feed[1], feed[3], shown);
        }
    }

    static JSONObject entry(String kind, String title, String... aliases) throws Exception {
        return new JSONObject().put("kind", kind).put("title", title).put("aliases", new JSONArray(Arrays.asList(aliases)));
    }

    /** ownQuery: the first of five aliases (2+ characters) found among the kind's titles, else the title. */
    @Test public void ownQueryPrefersAliasInLibrary() throws Exception {
        TestAccess.servers();
        StudioCatalog db = StudioCatalog.get(RuntimeEnvironment.getApplication());
        db.refresh(StubServer.base() + "/provider/list.m3u");
        // N is skipped as shorter than two characters and Hunt is not a film title here, so the
        // third alias is the first that matches.
        assertEquals("Nachtjagd", StudioDiscovery.ownQuery(db, entry("movie", "Night Hunt", "N", "Hunt", "Nachtjagd")));
        // Nachtjagd is a film title, so among series titles nothing matches and the feed title is
        // used.
        assertEquals("Night Hunt", StudioDiscovery.ownQuery(db, entry("series", "Night Hunt", "Nachtjagd")));
        // Nachtjagd is the sixth alias, past the five that are tried, so the title is used.
        assertEquals("Night Hunt", StudioDiscovery.ownQuery(db, entry("movie", "Night Hunt", "a1", "a2", "a3", "a4", "a5", "Nachtjagd")));
        // Without an aliases key the title itself is returned.
        assertEquals("Sommer am See", StudioDiscovery.ownQuery(db, new JSONObject().put("kind", "movie").put("title", "Sommer am See")));
    }
}
