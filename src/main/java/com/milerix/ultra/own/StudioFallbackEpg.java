/*
 * Fetches programme-guide data for live channels from a remote endpoint and writes it into the
 * catalog's programmes table. refresh picks a channel id and skips the fetch while that channel's
 * stored check time is within the configured interval. Otherwise it resolves a hash through an
 * alias index, which is cached for an hour, downloads that hash's programme list, and replaces the
 * channel's rows in one transaction. The alias index, its load time and a 30-second failure
 * backoff are static state, and refresh is synchronized so only one thread updates them at a time.
 */
package com.milerix.ultra.own;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public final class StudioFallbackEpg {
    public static String endpoint = "https://guide-host.example/os/App-IPTV-2026/epg/v1/";
    private static long indexAt, failUntil; private static JSONObject aliases = new JSONObject();
    /**
     * Builds the lookup key used against the alias index. For example "DE: Das Erste HD" becomes
     * "de: das erste hd", then loses the "de:" prefix and the "hd" token, and non-alphanumerics
     * are stripped to give "daserste". NFKD splits accented letters into base letter plus mark, so
     * the final filter keeps only the base letter.
     */
    public static String key(String value) {
        String text = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT).replace("ß", "ss").replaceFirst("^\\s*(?:\\[de\\]|de\\s*[-:|]|germany\\s*[-:|])\\s*", "").replaceFirst("\\.(?:de|germany)$", "");
        return text.replaceAll("\\b(?:uhd|fhd|hd|sd|hevc|h265|h264|web)\\b", "").replaceAll("[^a-z0-9]", "");
    }
    /**
     * Downloads endpoint plus path and parses the body as a UTF-8 JSON object; network, size-limit
     * and parse errors all propagate to the caller.
     */
    private static JSONObject read(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint + path).openConnection(); StudioSession.track(c); c.setConnectTimeout(7000); c.setReadTimeout(10000); c.setRequestProperty("User-Agent", "IPTV-Studio-Guide/1");
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[16384]; int n;
            // The size is checked before writing, so the buffer never exceeds 1,048,576 bytes.
            while ((n = in.read(b)) != -1) { if (out.size() + n > 1_048_576) throw new IOException("Guide limit"); out.write(b, 0, n); }
            return new JSONObject(out.toString("UTF-8"));
        } finally { StudioSession.untrack(c); c.disconnect(); }
    }
    public static synchronized void refresh(Context context, StudioPlaylist.Item item, boolean force) {
        if (item == null || !item.kind.equals("live")) return;
        // The channel id comes from epg, then epgName, then the display name; it keys the
        // programme rows and both preference entries.
        String channel = item.epg.isEmpty() ? item.epgName : item.epg; if (channel.isEmpty()) channel = item.name;
        // Channels tagged with another country are left out.
        if (item.epg.toLowerCase(Locale.ROOT).matches(".*\\.(nl|at|ch|uk|us|fr|it|es|tr|pl)$") || item.name.matches("(?i)^\\s*(?:\\[(?:nl|at|ch|uk|us|fr|it|es|tr|pl)\\]|(?:nl|at|ch|uk|us|fr|it|es|tr|pl)\\s*[-:|]).*")) return;
        StudioCatalog catalog = StudioCatalog.get(context); long now = System.currentTimeMillis();
        SharedPreferences state = context.getSharedPreferences("fallback_epg", Context.MODE_PRIVATE); String checkKey = "at:" + channel; long checked = state.getLong(checkKey, 0);
        // The setting is in minutes, so the default of 60 gives 3,600,000 ms.
        long ttl = context.getSharedPreferences("studio", Context.MODE_PRIVATE).getInt("epg_minutes", 60) * 60_000L;
        // force only skips this interval check; the existing-guide check and the failure backoff
        // below still apply.
        if (!force && now - checked < ttl) return;
        // A channel that already has current guide data and was never fetched here keeps that guide.
        if (!catalog.guide(channel, now, now + 1000L, 1).isEmpty() && checked == 0) return;
        if (now < failUntil) return;
        // Any exception from here on sets failUntil 30 seconds ahead, so every channel waits out
        // that backoff.
        try {
            // When loading the index fails, indexAt is set 55 minutes back, so the next attempt
            // comes after 5 minutes, and the previous aliases stay in use.
            if (now - indexAt > 3_600_000L) { try { aliases = read("index.json").getJSONObject("aliases"); indexAt = now; } catch (Exception e) { indexAt = now - 3_300_000L; return; } }
            // optString returns an empty string for missing keys, so the lookup falls back from
            // epg to epgName to the name.
            String hash = aliases.optString(key(item.epg), aliases.optString(key(item.epgName), aliases.optString(key(item.name))));
            // Channels with no valid alias in a loaded index still get their check time stored, so
            // they are not looked up again until the ttl expires.
            if (!hash.matches("[a-f0-9]{24}")) { if (aliases.length() > 0) state.edit().putLong(checkKey, now).apply(); return; }
            JSONObject payload = read(hash + ".json"); JSONArray input = payload.getJSONArray("programmes");
            ArrayList<ContentValues> pending = new ArrayList<>();
            // Only the first 500 entries of the list are examined.
            for (int i = 0; i < Math.min(500, input.length()); i++) {
                // Times arrive in seconds and are stored in milliseconds.
                JSONObject p = input.getJSONObject(i); long start = p.optLong("start") * 1000, stop = p.optLong("stop") * 1000;
                // Keeps programmes that have not ended and start within the next 48 hours; a stop
                // not after start is dropped too. For example, start = now − 10 min and stop = now
                // + 20 min is kept.
                if (start <= 0 || stop <= Math.max(now, start) || start > now + 172_800_000L) continue;
                ContentValues v = new ContentValues(); v.put("channel", channel); v.put("start", start); v.put("stop", stop); v.put("title", p.optString("title")); v.put("description", p.optString("description")); pending.add(v);
            }
            // With nothing usable, the old rows and the check time stay unchanged, so the channel
            // is tried again on the next call.
            if (pending.isEmpty()) return;
            SQLiteDatabase db = catalog.getWritableDatabase();
            // Delete and insert share one transaction; if anything fails it rolls back and the
            // previous rows survive.
            db.beginTransaction(); try { db.delete("programmes", "channel=?", new String[]{channel}); for (ContentValues v : pending) db.insertWithOnConflict("programmes", null, v, SQLiteDatabase.CONFLICT_REPLACE); db.setTransactionSuccessful(); }
            finally { db.endTransaction(); }
            state.edit().putLong(checkKey, now).putString("source:" + channel, payload.optString("source")).apply();
        } catch (Exception e) { failUntil = System.currentTimeMillis() + 30_000L; }
    }
}
