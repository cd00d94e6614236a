/*
 * Tests StudioMovieInfo and the film details dialog on ManagedHomeActivity. endpoint derives a
 * player_api.php query from the playlist and stream URLs, and decode turns provider JSON into
 * plot, cover and trailer. trailerUrl normalises trailer links, and load falls back to
 * user_api.php and caches the result in the movie_facts table. The screen qualifier fixes a
 * 960×540 dp xhdpi layout for the home grid.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.ManagedTrailerActivity;
import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioMovieInfo;
import com.milerix.ultra.own.StudioPlaylist;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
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
public class MovieInfoTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** Clicks a film in the grid; returns its details dialog once it shows the text. */
    static View details(View root, String film, String shown) throws InterruptedException {
        // Waits until the film's title is drawn, because the grid fills after the catalogue loads.
        TestAccess.settle(() -> Screen.find(root, film) != null);
        View card = Screen.find(root, film);
        while (!(card.getParent() instanceof AdapterView)) card = (View) card.getParent();
        AdapterView<?> grid = (AdapterView<?>) card.getParent();
        grid.performItemClick(card, grid.getPositionForView(card), 0);
        // The click opens an AlertDialog, and the newest one is taken as the details dialog.
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The details load after the dialog opens, so the method waits for the expected text.
        TestAccess.settle(() -> Screen.find(dialog, shown) != null);
        return dialog;
    }

    /** "Info" on a film shows the provider's plot, cover and trailer; a film without details shows the fallback texts. */
    @Test public void infoShowsProviderDetailsOrFallback() throws Exception {
        TestAccess.approve("list.m3u?username=studio&password=geheim", false);
        ManagedHomeActivity home = Screen.home();
        View root = home.getWindow().getDecorView();
        Screen.tile(root, "movies");
        View dialog = details(root, "Nachtjagd", "Eine Polizistin");
        assertEquals("Eine Polizistin jagt in einer Nacht einen Serientäter durch Berlin.", Screen.find(dialog, "Eine ").getText().toString());
        ArrayList<View> cover = new ArrayList<>();
        // The cover ImageView is found by its content description, and its tag carries the cover
        // URL it loads.
        dialog.findViewsWithText(cover, "Filmcover", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(StubServer.base() + "/provider/covers/nachtjagd.png", cover.get(0).getTag());
        // The drawable is set only once the cover has downloaded, so the test polls for it.
        TestAccess.settle(() -> ((ImageView) cover.get(0)).getDrawable() != null);
        Screen.find(dialog, "▶ Trailer ansehen").performClick();
        Intent trailer = shadowOf(home).getNextStartedActivity();
        assertEquals(ManagedTrailerActivity.class.getName(), trailer.getComponent().getClassName());
        // The short trailer link from the provider reaches the player as a full watch URL.
        assertEquals("https://www.youtube.com/watch?v=Nj7dK2pQx0a", trailer.getStringExtra("url"));
        // Dismissing the dialog makes sure the next details() call picks up the new dialog as the
        // latest one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        dialog = details(root, "Sommer am See", "Der Anbieter liefert für diesen Titel keine Kurzbeschreibung.");
        // A film without a trailer shows a disabled button instead of a link.
        assertFalse(Screen.find(dialog, "Kein Trailer vom Anbieter").isEnabled());
    }

    /** endpoint: player_api.php beside the playlist with its credentials, else on the stream's server with those of its path; the id from vod_id or the file name. */
    @Test public void endpointBuildsPlayerApiQuery() {
        String list = "http://iptv.example/panel/list.m3u?username=u&password=p", query = "player_api.php?username=u&password=p&action=get_vod_info&vod_id=";
        // The id 42 comes from the file name, and the query sits beside list.m3u in /panel/ with
        // the playlist's credentials.
        assertEquals("http://iptv.example/panel/" + query + "42", StudioMovieInfo.endpoint(list, "http://iptv.example/movie/u/p/42.mkv"));
        // The vod_id parameter supplies the id when the file name does not.
        assertEquals("http://iptv.example/panel/" + query + "77", StudioMovieInfo.endpoint(list, "http://cdn.example/play?vod_id=77"));
        // The playlist has no credentials, so the query goes to the stream's server root with u
        // and p taken from /movie/u/p/.
        assertEquals("http://cdn.example/" + query + "9", StudioMovieInfo.endpoint("http://iptv.example/list.m3u", "http://cdn.example/movie/u/p/9.mp4"));
        // Each case yields an empty string: an empty playlist with a single path segment before
        // the file, a file name a.b that is not a plain id, and an ftp playlist with a stream path
        // that carries no credentials.
        for (String[] none : new String[][]{{"", "http://cdn.example/movie/u/9.mp4"}, {list, "http://iptv.example/movie/u/p/a.b.mp4"}, {"ftp://iptv.example/list?username=u&password=p", "http://iptv.example/movie/9.mp4"}})
            assertEquals(none[1], "", StudioMovieInfo.endpoint(none[0], none[1]));
    }

    /** decode reads "info" or the top level, cleans and caps the plot, keeps the logo without a web cover; trailerUrl takes YouTube, Vimeo and video files. */
    @Test public void decodeAndTrailerUrl() throws Exception {
        StudioPlaylist.Item film = new StudioPlaylist.Item(); film.name = "Film"; film.logo = "http://iptv.example/logo.png";
        // org.json accepts these single quotes. The tags and the newline are removed and the
        // spaces collapsed. The text 'null' in cover_big is skipped in favour of movie_image, and
        // the youtu.be link becomes a watch URL.
        StudioMovieInfo info = StudioMovieInfo.decode(new JSONObject("{'info':{'plot':'<b>Kurz</b>\\n und  gut','cover_big':'null','movie_image':'https://img.example/c.jpg','trailer':'https://youtu.be/Nj7dK2pQx0a'}}"), film);
        assertEquals("Kurz und gut|https://img.example/c.jpg|https://www.youtube.com/watch?v=Nj7dK2pQx0a", info.plot + "|" + info.cover + "|" + info.trailer);
        // With no "info" object the top level is read. Its 3005-character description is cut to
        // 3000 characters plus an ellipsis. The ftp cover falls back to the item's logo, and an
        // HTML page is not accepted as a trailer.
        info = StudioMovieInfo.decode(new JSONObject().put("description", "x".repeat(3005)).put("cover", "ftp://img.example/c.jpg").put("trailer", "https://img.example/t.html"), film);
        assertEquals("x".repeat(3000) + "…|http://iptv.example/logo.png|", info.plot + "|" + info.cover + "|" + info.trailer);
        String watch = "https://www.youtube.com/watch?v=Nj7dK2pQx0a", file = "https://cdn.example/t.MP4?token=1";
        // Each pair is input and expected output. A bare id and the embed form both become the
        // watch URL, and the extra &t=5 is dropped. The value "kurz" is not taken as an id, so its
        // link is rejected.
        String[][] trailers = {{"Nj7dK2pQx0a", watch}, {watch + "&t=5", watch}, {"https://www.youtube.com/embed/Nj7dK2pQx0a", watch}, {"https://youtube.com/watch?v=kurz", ""},
            {"https://player.vimeo.com/video/12345", "https://vimeo.com/12345"}, {file, file}, {"ftp://cdn.example/t.mp4", ""}};
        for (String[] t : trailers) assertEquals(t[0], t[1], StudioMovieInfo.trailerUrl(t[0]));
    }

    /** load asks user_api.php when player_api.php has no info, and answers from its cache for a day. */
    @Test public void loadFallsBackToUserApiAndCachesADay() throws Exception {
        // A one-element array lets the handler lambda change the count.
        int[] asked = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            asked[0]++;
            // player_api.php answers with "info" as an empty array, which counts as no details, so
            // only user_api.php supplies a plot.
            byte[] out = (ex.getRequestURI().getPath().equals("/user_api.php") ? "{\"info\":{\"plot\":\"Aus user_api\"}}" : "{\"info\":[]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length); ex.getResponseBody().write(out); ex.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            StudioPlaylist.Item film = new StudioPlaylist.Item(); film.kind = "movies"; film.name = "Film"; film.logo = "";
            // The stream URL carries the credentials u and p and the id 42, so the query goes to
            // this server.
            film.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/movie/u/p/42.mp4";
            // The first load makes two requests, player_api.php and then user_api.php. The second
            // load stays at two because it is answered from the cache.
            for (int expected : new int[]{2, 2}) { assertEquals("Aus user_api", StudioMovieInfo.load(context, film).plot); assertEquals(expected, asked[0]); }
            // Moves every cached row back by 86400000 ms, one day, so the next load finds the
            // cache too old.
            StudioCatalog.get(context).getWritableDatabase().execSQL("UPDATE movie_facts SET updated=updated-86400000");
            StudioMovieInfo.load(context, film);
            // Both endpoints are asked again, bringing the count from 2 to 4.
            assertEquals(4, asked[0]);
        } finally { server.stop(0); }
    }
}
