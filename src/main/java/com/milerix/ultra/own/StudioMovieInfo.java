/*
 * Builds the detail data (title, cover, plot, trailer) for a playlist item. load derives a
 * get_vod_info API address from the selected provider URL and the item's stream URL. If the
 * movie_facts table holds a JSON reply for it that is under a day old, load decodes that;
 * otherwise it fetches the reply, trying a user_api.php variant when the first reply has no
 * details. decode turns the JSON into fields, web and trailerUrl filter addresses, and openTrailer
 * picks a player activity for the normalized trailer URL.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class StudioMovieInfo {
    /**
     * Each field starts as an empty string; plot and trailer stay empty unless decode finds them.
     */
    public String title = "", cover = "", plot = "", trailer = "";

    public static StudioMovieInfo base(StudioPlaylist.Item item) {
        StudioMovieInfo info = new StudioMovieInfo();
        info.title = item.name;
        info.cover = item.logo;
        return info;
    }

    /**
     * Returns the value of the first key whose trimmed text is neither empty nor the literal
     * "null", which optString yields for JSON null; returns empty when no key matches.
     */
    private static String first(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (!value.isEmpty() && !value.equals("null")) return value;
        }
        return "";
    }

    public static String web(String value) {
        try {
            Uri uri = Uri.parse(value);
            return Arrays.asList("http", "https").contains(uri.getScheme()) && uri.getHost() != null ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String trailerUrl(String value) {
        value = value.trim();
        // An 11-character string of letters, digits, _ or - is taken as a bare YouTube video id.
        if (value.matches("[A-Za-z0-9_-]{11}")) return "https://www.youtube.com/watch?v=" + value;
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (Arrays.asList("youtube.com", "www.youtube.com", "m.youtube.com", "youtube-nocookie.com",
                    "www.youtube-nocookie.com", "youtu.be").contains(host)) {
                // youtu.be carries the id as its path; the other hosts use the v query parameter,
                // with /embed/<id> and /shorts/<id> as the fallback below.
                String id = host.equals("youtu.be") ? uri.getLastPathSegment() : uri.getQueryParameter("v");
                if (id == null && uri.getPathSegments().size() == 2 && Arrays.asList("embed", "shorts").contains(uri.getPathSegments().get(0))) {
                    id = uri.getLastPathSegment();
                }
                return id != null && id.matches("[A-Za-z0-9_-]{11}") ? "https://www.youtube.com/watch?v=" + id : "";
            }
            if ((host.equals("vimeo.com") || host.equals("www.vimeo.com") || host.equals("player.vimeo.com")) &&
                    uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("[0-9]+")) {
                return "https://vimeo.com/" + uri.getLastPathSegment();
            }
            if (!web(value).isEmpty() && uri.getPath() != null &&
                    uri.getPath().toLowerCase(Locale.ROOT).matches(".*\\.(mp4|m3u8|webm|mov)$")) return value;
        } catch (Exception ignored) {}
        return "";
    }

    public static String endpoint(String providerUrl, String streamUrl) {
        try {
            Uri provider = Uri.parse(providerUrl);
            Uri stream = Uri.parse(streamUrl);
            String user = provider.getQueryParameter("username");
            String pass = provider.getQueryParameter("password");
            String id = stream.getQueryParameter("vod_id");
            // Keeps the provider path up to and including its last slash, so the API file sits in
            // the same directory.
            String path = provider.getPath() == null ? "/" : provider.getPath().substring(0, provider.getPath().lastIndexOf('/') + 1);
            List<String> segments = stream.getPathSegments();
            if (user == null || pass == null) {
                // Credentials taken from a .../movie/<user>/<pass>/<id> stream path
                int movie = segments.indexOf("movie");
                if (movie < 0 || segments.size() < movie + 4) return "";
                user = segments.get(movie + 1);
                pass = segments.get(movie + 2);
                // The stream's own host then becomes the API base, with a root path.
                provider = stream;
                path = "/";
            }
            if (id == null) {
                String last = stream.getLastPathSegment();
                if (last == null) return "";
                id = last.replaceFirst("\\.[A-Za-z0-9]+$", "");
            }
            // The id must be 1 to 100 letters, digits, _ or -, and the base must be an http(s) URL
            // with a host; any other case returns empty.
            return id.matches("[A-Za-z0-9_-]{1,100}") && !web(provider.toString()).isEmpty() ?
                    provider.buildUpon().path(path + "player_api.php").clearQuery().fragment(null)
                            .appendQueryParameter("username", user).appendQueryParameter("password", pass)
                            .appendQueryParameter("action", "get_vod_info").appendQueryParameter("vod_id", id)
                            .build().toString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reads fields from the nested info object when present, else from the root. The cover
     * replaces the logo only if it is a web URL, and the plot has HTML tags turned into spaces and
     * its whitespace collapsed.
     */
    public static StudioMovieInfo decode(JSONObject root, StudioPlaylist.Item item) {
        StudioMovieInfo info = base(item);
        JSONObject node = root.optJSONObject("info");
        if (node == null) node = root;
        String cover = web(first(node, "cover_big", "movie_image", "cover", "stream_icon"));
        if (!cover.isEmpty()) info.cover = cover;
        info.plot = first(node, "plot", "description", "overview").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        if (info.plot.length() > 3000) info.plot = info.plot.substring(0, 3000) + "…";
        info.trailer = trailerUrl(first(node, "youtube_trailer", "trailer", "trailer_url"));
        return info;
    }

    public static StudioMovieInfo load(Context context, StudioPlaylist.Item item) {
        StudioMovieInfo fallback = base(item);
        // Only movie items have a details endpoint; every other kind gets just the name and logo.
        if (!item.kind.equals("movies")) return fallback;
        String url = endpoint(ManagedAccess.selectedUrl(context), item.url);
        if (url.isEmpty()) return fallback;
        // Keyed by a hash of the full URL, so different credentials or ids are cached separately.
        String cacheKey = StudioPlaylist.hash(url);
        SQLiteDatabase cache = StudioCatalog.get(context).getWritableDatabase();
        // The table is created lazily, so the query below never fails for want of it.
        cache.execSQL("CREATE TABLE IF NOT EXISTS movie_facts (cache_key TEXT PRIMARY KEY," +
                "updated INTEGER,details TEXT)");
        // Cached details stay valid for one day
        try (Cursor found = cache.rawQuery("SELECT updated,details FROM movie_facts WHERE cache_key=?",
                new String[]{cacheKey})) {
            if (found.moveToFirst() && found.getLong(0) >
                    System.currentTimeMillis() - 86_400_000L)
                return decode(new JSONObject(found.getString(1)), item);
        } catch (Exception ignored) {}
        try {
            // Sends the same request to user_api.php as a second attempt.
            String compatibleUrl = url.replace("/player_api.php?", "/user_api.php?");
            JSONObject details = null;
            for (String candidate : new String[]{url, compatibleUrl}) try {
                details = new JSONObject(ManagedAccess.request(candidate, null, 1024 * 1024));
                // A reply counts only if it has an info object or a top-level plot; otherwise the
                // next candidate is tried, and details ends as null if neither qualifies.
                if (details.optJSONObject("info") != null || details.has("plot")) break;
                details = null;
            } catch (Exception ignored) {}
            if (details == null) return fallback;
            fallback = decode(details, item);
            ContentValues values = new ContentValues();
            values.put("cache_key", cacheKey);
            values.put("updated", System.currentTimeMillis());
            values.put("details", details.toString());
            // Stores the raw JSON rather than the decoded fields and replaces any older row for
            // the key, so the cached path above decodes it again.
            cache.insertWithOnConflict("movie_facts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * Normalizes the URL first. Direct media files open in the in-app player with kind trailer;
     * YouTube and Vimeo pages open in the trailer activity.
     */
    public static void openTrailer(Activity activity, String url) {
        url = trailerUrl(url);
        if (url.isEmpty()) return;
        Uri player = Uri.parse(url);
        Intent intent = (player.getPath() == null ? "" : player.getPath().toLowerCase(Locale.ROOT))
                .matches(".*\\.(mp4|m3u8|webm|mov)$") ? new Intent(activity,
                ManagedPlayerActivity.class).putExtra("url", url).putExtra("title", "Trailer")
                .putExtra("kind", "trailer") : new Intent(activity, ManagedTrailerActivity.class).putExtra("url", url);
        activity.startActivity(intent);
    }

}
