/*
 * Fetches a JSON discovery feed, checks its shape, and caches the last good copy in preferences
 * for use when a later fetch fails. It also maps a feed item to a search query the local catalog
 * can answer.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudioDiscovery {
    public static final String URL = "https://discovery-host.example/os/App-IPTV-2026/discovery/netflix.json";
    /**
     * Public and mutable; load reads it on each call, so reassigning it redirects later fetches.
     */
    public static String endpoint = URL;

    private static boolean valid(JSONObject j) {
        // A feed counts only with schema 1, title_policy_version 2 or higher, and an items array
        // of at most 40 entries.
        return j.optInt("schema") == 1 && j.optInt("title_policy_version") >= 2 && j.optJSONArray("items") != null && j.optJSONArray("items").length() <= 40;
    }

    public static JSONObject load(Context context) throws Exception {
        SharedPreferences p = context.getSharedPreferences("discovery", Context.MODE_PRIVATE);
        String cached = p.getString("feed", "");
        try {
            // Appends with & when the endpoint already has a query string; the millisecond
            // timestamp makes each request URL distinct.
            String u = endpoint + (endpoint.contains("?") ? "&" : "?") + "language=de&rev=2&t=" + System.currentTimeMillis();
            JSONObject j = new JSONObject(ManagedAccess.request(u, null, 131072));
            if (!valid(j)) throw new IllegalArgumentException("Deutsche Vorschau wird aktualisiert.");
            p.edit().putString("feed", j.toString()).putLong("at", System.currentTimeMillis()).apply();
            return j;
        } catch (Exception error) {
            // On any failure, including an invalid fresh feed, the cached feed is returned if it
            // still validates; otherwise the original error propagates.
            if (!cached.isEmpty()) {
                JSONObject j = new JSONObject(cached);
                if (valid(j)) return j;
            }
            throw error;
        }
    }

    public static String ownQuery(StudioCatalog catalog, JSONObject item) {
        JSONArray aliases = item.optJSONArray("aliases");
        String fallback = item.optString("title");
        if (aliases == null) return fallback;
        // Tries at most the first five aliases and skips any under two chars. It returns the first
        // with catalog hits for the item's kind, where any kind other than movie searches series.
        for (int i = 0; i < Math.min(aliases.length(), 5); i++) {
            String alias = aliases.optString(i);
            if (alias.length() < 2) continue;
            StudioCatalog.Filter filter = new StudioCatalog.Filter();
            filter.kind = item.optString("kind").equals("movie") ? "movies" : "series";
            filter.query = alias;
            if (catalog.count(filter) > 0) return alias;
        }
        return fallback;
    }
}
