/*
 * Resolves a channel name to a bundled logo path by normalizing it and looking it up in an aliases
 * JSON asset, which is loaded on first use and kept in a static field.
 */
package com.milerix.ultra.own;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StudioChannelLogos {
    private static final Pattern PREFIX = Pattern.compile("^(?:[\\[({](?:de|ger|germany|deutschland)[\\])}]|(?:de|ger|germany|deutschland)\\s*[|:¦-])\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUALITY = Pattern.compile("\\b(?:sd|hd|fhd|uhd|4k|8k|hevc|h26[45]|x26[45]|1080[pi]?|720[pi]?|2160[pi]?|25fps|50fps|60fps|web|backup|raw)\\b\\+?", Pattern.CASE_INSENSITIVE);
    private static JSONObject aliases;

    /**
     * Lowercases the name and strips a leading German country tag and any quality tokens. It also
     * removes a trailing .de, spells + as plus and ß as ss, then drops every char outside a-z0-9.
     * For example, DE: Sport 1 HD+ becomes sport1.
     */
    public static String normalize(String name) {
        String s = name == null ? "" : name.toLowerCase(Locale.ROOT).trim();
        s = PREFIX.matcher(s).replaceFirst("");
        s = QUALITY.matcher(s).replaceAll("").replaceAll("(?i)\\.de$", "");
        s = s.replace("+", "plus").replace("ß", "ss");
        return s.replaceAll("[^a-z0-9]", "");
    }

    public static synchronized String asset(Context c, String name, String category) {
        try {
            // If reading or parsing fails, aliases stays null, the call returns empty, and the
            // next call retries the load.
            if (aliases == null) {
                try (InputStream in = c.getAssets().open("channel-logos/aliases.json");
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int r;
                    while ((r = in.read(buffer)) != -1) out.write(buffer, 0, r);
                    aliases = new JSONObject(out.toString("UTF-8"));
                }
            }
            String key = normalize(name);
            String file = aliases.optString(key, "");
            // The category is consulted only when no name was given, not when a given name finds
            // no match.
            if (file.isEmpty() && (name == null || name.isEmpty())) file = aliases.optString(normalize(category), "");
            return file.isEmpty() ? "" : "asset://channel-logos/" + file;
        } catch (Exception ignored) {
            return "";
        }
    }
}
