/*
 * Picks a media type for a playlist entry by checking evidence in a fixed order: URL path
 * segments, type attributes, type query parameters, an episode-style title, the group name and the
 * file extension. The first rule that gives a label wins, so an early path match overrides
 * everything later.
 */
package com.milerix.ultra.own;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

// Classify playlist entries as live, movie or series; ambiguous items fall back to live.
@SuppressWarnings("all")
public final class StudioMediaType {
    /**
     * A match must be bounded by string edges or non-alphanumerics, so "hd-tv" matches "tv" but
     * "tvshow" does not match "tv".
     */
    private static boolean word(String value, String pattern) {
        return Pattern.compile("(?:^|[^a-z0-9])(?:" + pattern + ")(?:$|[^a-z0-9])", Pattern.CASE_INSENSITIVE).matcher(value).find();
    }
    private static String explicit(String value) {
        // Order decides mixed values: one containing both "live" and "movie" yields live.
        if (word(value, "live|tv|channel")) return "live";
        if (word(value, "series|serie|episode|tvshow")) return "series";
        if (word(value, "movie|film|vod")) return "movie";
        return "";
    }
    public static String classify(Map<String, String> attributes, String title, String group, String source) {
        String path = "", query = "";
        // An unparsable source leaves path and query empty, so only the attribute, title and group
        // rules apply.
        try { URI uri = new URI(source); path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT); query = uri.getRawQuery() == null ? "" : uri.getRawQuery(); } catch (Exception ignored) {}
        String[] segments = path.replaceFirst("^/+", "").split("/");
        for (int i = 0; i < segments.length; i++) {
            // Only the first segment or one followed by at least three more segments counts.
            if (i != 0 && segments.length - i - 1 < 3) continue;
            String segment = segments[i];
            if (segment.equals("live")) return "live"; if (segment.equals("series")) return "series";
            if (Arrays.asList("movie", "movies", "vod", "video").contains(segment)) return "movie";
        }
        for (String key : new String[]{"media-type", "tvg-type", "stream-type", "type"}) {
            String label = explicit(attributes.getOrDefault(key, "")); if (!label.isEmpty()) return label;
        }
        // Only type, media_type and stream_type parameters count; values are URL-decoded and
        // leading "=" removed.
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && Arrays.asList("type", "media_type", "stream_type").contains(parts[0])) try {
                String label = explicit(URLDecoder.decode(parts[1], "UTF-8").replaceFirst("^=+", ""));
                if (!label.isEmpty()) return label;
            } catch (Exception ignored) {}
        }
        // Matches titles like "S01E02" or "1x02".
        boolean episodeTitle = Pattern.compile("(?i)\\bS\\d{1,2}\\s*E\\d{1,3}\\b|\\b\\d{1,2}x\\d{1,3}\\b").matcher(title).find();
        boolean noEpg = attributes.getOrDefault("tvg-id", "").trim().isEmpty();
        if (episodeTitle && noEpg) return "series";
        if (word(group, "vod")) return "movie";
        // Path and metadata come first; group names are only a fallback.
        if (path.matches(".*\\.(mp4|mkv|m4v|avi|mov|webm)$")) return word(group, "series|serien|serie|episodes|tv shows") && noEpg ? "series" : "movie";
        // Without a tvg-id and without a live-style group, the group name decides between series,
        // movie and live.
        if (noEpg && !word(group, "live|live tv|channels|sender|pluto tv")) return word(group, "series|serien|serie|episodes|tv shows") ? "series" : word(group, "movies|filme|film|movie") ? "movie" : "live";
        return "live";
    }
}
