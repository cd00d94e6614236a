/*
 * Streams an M3U text source line by line, turns each #EXTINF header plus the http(s) URL after it
 * into an Item, and hands each Item to a caller-supplied Sink as soon as it is built; read returns
 * the guide address taken from the header line. The private Lines reader splits the input on any
 * line ending and caps the length of each line. read holds the last #EXTINF attributes and group
 * as pending state until a URL line uses them or a non-URL line throws them away. Each item gets
 * its name, group, language, quality, year, rating and kind from its attributes and text, plus a
 * hashed id.
 */
package com.milerix.ultra.own;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses M3U/M3U8 playlists into compact items.
 */
public final class StudioPlaylist {
    /**
     * Captures key=value pairs whose value is double-quoted (group 2), single-quoted (group 3) or
     * a bare run up to whitespace or a comma (group 4); for example tvg-id="abc" fills group 2
     * with abc.
     */
    private static final Pattern ATTR = Pattern.compile(
            "([A-Za-z0-9_-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))");
    /**
     * Matches a year from 1900 to 2099 only when it is not part of a longer run of digits, so
     * "Film 2019" matches but "12019" does not.
     */
    private static final Pattern YEAR = Pattern.compile("(?<!\\d)((?:19|20)\\d{2})(?!\\d)");
    private static final Pattern EPISODE = Pattern.compile(
            "(?i)\\bS\\d{1,2}\\s*E\\d{1,3}\\b|\\b\\d{1,2}x\\d{1,3}\\b");
    /**
     * Keyed by the raw alternation text passed to word, so each needle is compiled only once per
     * process; the concurrent map lets computeIfAbsent run safely from any thread.
     */
    private static final Map<String, Pattern> patterns = new ConcurrentHashMap<>();

    /**
     * Mutable record filled in by read; age starts at -1, and year and rating use 0 for unknown.
     */
    public static final class Item {
        public String id;
        public String name;
        public String url;
        public String kind;
        public String group;
        public String logo;
        public String epg;
        public String epgName;
        public String language;
        public String quality;
        public int year;
        public double rating;
        public int age = -1;
        public boolean adult;
        /**
         * Zero-based position among the emitted items, in input order.
         */
        public int sequence;
    }

    /**
     * An exception thrown here stops read and propagates to its caller.
     */
    public interface Sink { void accept(Item item) throws Exception; }

    /**
     * Scans the whole line, so pairs in the title after the comma are collected too; keys are
     * lower-cased, a later duplicate key overwrites an earlier one, and a line with no pairs gives
     * an empty map.
     */
    public static Map<String, String> attributes(String extInf) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTR.matcher(extInf);
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value == null) value = matcher.group(3);
            if (value == null) value = matcher.group(4);
            attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), value);
        }
        return attributes;
    }

    /** Hex form of the first 16 bytes of the SHA-256 digest. */
    public static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            char[] out = new char[32];
            final String hex = "0123456789abcdef";
            // Each of the 16 bytes becomes two lowercase hex characters, high nibble first; byte
            // 0xA3 gives "a3", so the result is always 32 characters long.
            for (int i = 0; i < 16; i++) {
                int b = bytes[i] & 0xff;
                out[i * 2] = hex.charAt(b >>> 4);
                out[i * 2 + 1] = hex.charAt(b & 15);
            }
            return new String(out);
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /**
     * A missing key reads as an empty string, so callers test isEmpty rather than null.
     */
    private static String val(Map<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? "" : value.trim();
    }

    /**
     * Matches the needle case-insensitively, and only when it is bounded by the start or end of
     * the text or by a non-alphanumeric character; "en" matches "Film EN" but not "Fenster". The
     * needle is inserted as a regex, which is what makes the '|' alternations in language work.
     */
    private static boolean word(String text, String needle) {
        return patterns.computeIfAbsent(needle, key -> Pattern.compile(
                "(?:^|[^a-z0-9])(?:" + key + ")(?:$|[^a-z0-9])",
                Pattern.CASE_INSENSITIVE)).matcher(text).find();
    }

    private static String type(Map<String, String> attributes, String name, String group, String url) {
        String type = StudioMediaType.classify(attributes, name, group, url);
        // Only "movie" is renamed, to "movies"; other classifier results pass through unchanged.
        return type.equals("movie") ? "movies" : type;
    }

    /**
     * Explicit language attributes win. Otherwise the group and name are tested against the marker
     * rows in table order, so the first matching row wins; "DE | EN Sport" gives DE. Text with no
     * match returns "Weitere".
     */
    private static String language(Map<String, String> attributes, String group, String name) {
        String value = val(attributes, "tvg-language");
        if (value.isEmpty()) value = val(attributes, "language");
        if (!value.isEmpty()) return value.toUpperCase(Locale.ROOT);
        String haystack = group + " " + name;
        final String[][] markers = {
                {"DE", "de|ger|german|deutsch|deutschland"},
                {"EN", "en|eng|english|uk|usa"},
                {"TR", "tr|tur|turkish|tuerkisch"},
                {"FR", "fr|fre|french|france"},
                {"IT", "it|ita|italian"},
                {"ES", "es|spa|spanish"},
                {"AR", "ar|ara|arabic"},
                {"PL", "pl|pol|polish"},
                {"RU", "ru|rus|russian"},
                {"PT", "pt|por|portuguese"}};
        for (String[] marker : markers) if (word(haystack, marker[1])) return marker[0];
        return "Weitere";
    }

    /**
     * The title is the text after the first comma that lies outside quotes, so a comma inside
     * group-title="A, B" is skipped. If there is no such comma, tvg-name is used instead.
     */
    private static String displayName(String extInf, Map<String, String> attributes) {
        char quote = 0;
        for (int i = 0; i < extInf.length(); i++) {
            char c = extInf.charAt(i);
            // Only the same quote character closes an open quote, so an apostrophe inside a
            // double-quoted value does not end it.
            if ((c == '"' || c == '\'') && (quote == 0 || quote == c)) quote = quote == 0 ? c : 0;
            else if (c == ',' && quote == 0) return extInf.substring(i + 1).trim();
        }
        return val(attributes, "tvg-name");
    }

    public static String read(Reader reader, Sink sink) throws Exception {
        return read(reader, sink, true);
    }

    /**
     * Throws IOException when the first line, with any BOM removed, is not #EXTM3U, when more than
     * a million items have been emitted, or when no item is emitted at all. Throws
     * InterruptedIOException when the thread is interrupted.
     */
    public static String read(Reader reader, Sink sink, boolean deduplicate) throws Exception {
        Lines lines = new Lines(reader);
        String first = lines.readLine();
        if (first == null || !first.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) {
            throw new IOException("Die Quelle liefert keine M3U-Liste.");
        }
        Map<String, String> header = attributes(first);
        String epg = val(header, "url-tvg");
        if (epg.isEmpty()) epg = val(header, "x-tvg-url");
        if (epg.isEmpty()) epg = val(header, "tvg-url");
        // A comma list keeps only its first entry: "a.xml, b.xml" becomes a.xml.
        if (epg.contains(",")) epg = epg.split(",")[0].trim();

        // Repeated provider names share one String instance.
        Map<String, String> groupCache = new HashMap<>();
        // Counts how often each base id occurs; it is null and never touched when deduplicate is
        // false.
        Map<String, Integer> identifiers = deduplicate ? new HashMap<>() : null;
        String pendingLine = null;
        String pendingGroup = "";
        Map<String, String> pendingAttributes = null;
        String line;
        int count = 0;
        while ((line = lines.readLine()) != null) {
            // Checked on every line, so interrupting the importing thread cancels a long import.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Import beendet");
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                pendingAttributes = attributes(line);
                pendingGroup = val(pendingAttributes, "group-title");
                pendingLine = line;
                continue;
            }
            // #EXTGRP only sets the group when an entry is pending and its #EXTINF line carried no
            // group-title.
            if (line.startsWith("#EXTGRP:") && pendingLine != null && pendingGroup.isEmpty()) {
                pendingGroup = line.substring(8).trim();
                continue;
            }
            // Blank lines, other directives, and URLs that have no #EXTINF before them are
            // skipped, and the pending state is kept.
            if (line.isEmpty() || line.startsWith("#") || pendingLine == null) continue;
            // A non-http(s) entry discards the pending header, so its attributes cannot attach to
            // a later URL.
            if (!line.startsWith("http://") && !line.startsWith("https://")) {
                pendingLine = null;
                pendingAttributes = null;
                pendingGroup = "";
                continue;
            }
            Item item = new Item();
            item.name = displayName(pendingLine, pendingAttributes);
            if (item.name.isEmpty()) item.name = "Ohne Titel";
            item.group = pendingGroup.isEmpty() ? "Allgemein" : pendingGroup;
            String cachedGroup = groupCache.get(item.group);
            // The assignment inside put stores the first instance seen for this group text, and
            // that instance is reused afterwards.
            if (cachedGroup == null) groupCache.put(item.group, cachedGroup = item.group);
            item.group = cachedGroup;
            item.age = StudioParental.age(item.name, item.group, pendingAttributes);
            item.adult = StudioParental.adult(item.name, item.group, pendingAttributes);
            item.url = line;
            item.kind = type(pendingAttributes, item.name, item.group, line);
            item.logo = val(pendingAttributes, "tvg-logo");
            item.epg = val(pendingAttributes, "tvg-id");
            item.epgName = val(pendingAttributes, "tvg-name");
            if (item.epgName.isEmpty()) item.epgName = item.name;
            item.language = language(pendingAttributes, item.group, item.name);
            String upper = (item.name + " " + item.group).toUpperCase(Locale.ROOT);
            // Checks run from highest to lowest, so UHD yields 4K before the HD word test can
            // fire. "Sport FHD" gives Full HD and "News 720p" gives HD. "HDTV" alone gives
            // Standard, because the word test needs a boundary after HD.
            item.quality = upper.contains("2160") || upper.contains("UHD") || word(upper, "4K") ? "4K"
                    : upper.contains("1080") || word(upper, "FHD") ? "Full HD"
                    : word(upper, "HD") || upper.contains("720") ? "HD" : "Standard";
            // The year attribute is searched before the name, so a year in the attribute wins;
            // with no attribute, "Film (2019)" gives 2019.
            Matcher years = YEAR.matcher(val(pendingAttributes, "year") + " " + item.name);
            item.year = years.find() ? Integer.parseInt(years.group(1)) : 0;
            // A missing or unparsable rating becomes 0, and so does any value outside 0 to 10.
            try { item.rating = Double.parseDouble(val(pendingAttributes, "rating")); }
            catch (Exception ignored) { item.rating = 0; }
            if (item.rating < 0 || item.rating > 10) item.rating = 0;
            String identity = line;
            try {
                URI uri = new URI(line);
                String path = uri.getPath();
                int slash = path.lastIndexOf('/');
                identity = uri.getHost() + "|" + path.substring(slash + 1);
            } catch (Exception ignored) { }
            item.id = hash(item.kind + "|" + identity + "|" + item.name);
            if (deduplicate) {
                // The first occurrence keeps its base id; the nth duplicate is rehashed with its
                // group, URL and count, so the third copy adds "|3".
                int sameId = identifiers.merge(item.id, 1, Integer::sum);
                if (sameId > 1) item.id = hash(item.id + "|" + item.group + "|" + item.url + "|" + sameId);
            }
            item.sequence = count;
            sink.accept(item);
            // The limit is checked after the sink has received the item, so the exception comes
            // once 1,000,001 items have been delivered.
            if (++count > 1_000_000) throw new IOException("Die Bibliothek ist zu gross.");
            // Reset here so every URL needs its own #EXTINF.
            pendingLine = null;
            pendingAttributes = null;
            pendingGroup = "";
        }
        if (count == 0) throw new IOException("Die Liste enthaelt keine abspielbaren Inhalte.");
        return epg;
    }

    // Buffered line reader that accepts \n, \r and \r\n and limits the length of a single line.
    private static final class Lines {
        private final Reader reader;
        /**
         * One buffer is reused for every refill, so each line's characters are copied out before
         * the next read overwrites it.
         */
        private final char[] buffer = new char[65536];
        private int position;
        private int limit;
        /**
         * Set when a line ended in '\r', so that a '\n' at the start of the next call, even after
         * a refill, is taken as the second half of \r\n.
         */
        private boolean skipLf;

        Lines(Reader reader) { this.reader = reader; }

        /**
         * Returns null only at end of input with nothing pending; a last line without a terminator
         * is still returned. The length is counted across refills, and a line longer than 65536
         * characters throws.
         */
        String readLine() throws IOException {
            StringBuilder rest = null;
            int length = 0;
            while (true) {
                if (position >= limit) {
                    limit = reader.read(buffer);
                    position = 0;
                    if (limit < 0) return rest == null ? null : rest.toString();
                    // A read that returns zero characters is retried, not treated as end of input.
                    if (limit == 0) continue;
                }
                if (skipLf) {
                    skipLf = false;
                    // The continue re-checks position against limit, because consuming the '\n'
                    // may empty the buffer.
                    if (buffer[position] == '\n') { position++; continue; }
                }
                int start = position;
                while (position < limit && buffer[position] != '\n' && buffer[position] != '\r') position++;
                int chunk = position - start;
                length += chunk;
                if (length > 65536) throw new IOException("Ein Eintrag der M3U ist zu gross.");
                if (position < limit) {
                    skipLf = buffer[position++] == '\r';
                    // Fast path: a line that lies wholly inside one buffer fill is built directly,
                    // without a StringBuilder.
                    if (rest == null) return new String(buffer, start, chunk);
                    rest.append(buffer, start, chunk);
                    return rest.toString();
                }
                // Append immediately: the next read refills the same buffer.
                if (rest == null) rest = new StringBuilder(Math.min(length + 8192, 65536));
                rest.append(buffer, start, chunk);
            }
        }
    }
}
