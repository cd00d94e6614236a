/*
 * Plain JUnit tests, without Robolectric, for the M3U reader and the kind classifier. readsEntries
 * feeds a text through a StringReader to StudioPlaylist.read, collects the items through a
 * consumer and checks their fields and the guide URL that read returns. classifiesKinds runs a
 * table of attribute, title, group and URL cases through StudioMediaType.classify.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milerix.ultra.own.StudioMediaType;
import com.milerix.ultra.own.StudioPlaylist;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/** The rules by which StudioPlaylist and StudioMediaType read an M3U. */
public class PlaylistRulesTest {
    /** Guide URL, names, groups, pairing of entry and URL, quality, year, rating, language, age, adult and ids. */
    @Test public void readsEntries() throws Exception {
        // The text covers a byte-order mark, two guide URLs, a blank line between an entry and its
        // URL, an #EXTGRP group, an rtmp URL, CRLF line ends and two identical entries.
        String m3u = "\uFEFF#EXTM3U x-tvg-url=\"http://g/a.xml,http://g/b.xml\"\n"
            + "#EXTINF:-1 tvg-name=\"A, B\" tvg-id=\"a.de\" group-title=\"Sport\",Arena UHD\n\nhttp://h/live/1.ts\n"
            + "#EXTINF:-1,Ohne Gruppe HDMI\n#EXTGRP:Kino DE\nhttp://h/movie/2.mp4\n"
            + "#EXTINF:-1 group-title=\"X\",Verworfen\nrtmp://h/x\nhttp://h/verloren.ts\n"
            + "#EXTINF:-1 TVG-LANGUAGE=tr year=2001 rating=11 fsk=12,Film 1999 FHD\r\nhttp://h/movie/3.mp4\r\n"
            + "#EXTINF:-1 group-title=\"Erotik\",Nacht\nhttp://h/movie/4.mp4\n#EXTINF:-1 group-title=\"Erotik\",Nacht\nhttp://h/movie/4.mp4";
        ArrayList<StudioPlaylist.Item> items = new ArrayList<>();
        // Of the comma-separated guide URLs, only the first is returned.
        assertEquals("http://g/a.xml", StudioPlaylist.read(new StringReader(m3u), items::add));
        // Five entries remain. "Verworfen" is dropped with its rtmp URL, and the following http
        // line is not paired with any entry.
        assertEquals(5, items.size());
        StudioPlaylist.Item live = items.get(0), grouped = items.get(1), film = items.get(2);
        // "UHD" in the name gives 4K, and a language that can't be told reads as "Weitere".
        assertEquals("Arena UHD|A, B|a.de|Sport|live|4K|Weitere", String.join("|", live.name, live.epgName, live.epg, live.group, live.kind, live.quality, live.language));
        // The group comes from #EXTGRP, the kind from the /movie/ path and the language from "DE"
        // in the group. "HDMI" in the name still leaves the quality at Standard.
        assertEquals("Kino DE|movies|Standard|DE", String.join("|", grouped.group, grouped.kind, grouped.quality, grouped.language));
        // The attribute name TVG-LANGUAGE is read despite its case. FHD gives Full HD, and
        // year=2001 is used over the 1999 in the name. rating=11 reads as 0.0 and fsk=12 gives age
        // 12.
        assertEquals("TR|Full HD|2001|0.0|12|false", String.join("|", film.language, film.quality, "" + film.year, "" + film.rating, "" + film.age, "" + film.adult));
        // The "Erotik" group marks the entry as adult, and the fifth entry has sequence 4.
        assertTrue(items.get(3).adult); assertEquals(4, items.get(4).sequence);
        assertNotEquals(items.get(3).id, items.get(4).id);
        // With the extra false argument, the two identical entries share one id instead of getting
        // two.
        items.clear(); StudioPlaylist.read(new StringReader(m3u), items::add, false);
        assertEquals(items.get(3).id, items.get(4).id);
        // Text without an M3U header fails with "keine M3U". A header whose only entry has no URL
        // fails with "keine abspielbaren".
        for (String[] bad : new String[][]{{"<html>", "keine M3U"}, {"#EXTM3U\n#EXTINF:-1,Leer\n", "keine abspielbaren"}}) {
            try { StudioPlaylist.read(new StringReader(bad[0]), item -> {}); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains(bad[1])); }
        }
    }

    /** Path before attributes before query before title before group; live is the fallback. */
    @Test public void classifiesKinds() {
        // Each row lists the expected kind, one optional attribute as key=value, the title, the
        // group and the URL. For example, a /movie/ path outweighs the group "Live", tvg-type=VOD
        // outweighs the group "Sender", and a tvg-id turns the S01E02 title back to live.
        String[][] cases = {
            {"live", "", "X", "", "http://h/live/u/p/1.ts"}, {"movie", "", "X", "Live", "http://h/x/movie/u/p/1.ts"},
            {"movie", "", "X", "Filme", "http://h/u/p/series/1.ts"}, {"movie", "tvg-type=VOD", "X", "Sender", "http://h/1.ts"},
            {"series", "", "X", "", "http://h/1.ts?type==series"}, {"series", "", "Show S01E02", "", "http://h/1.ts"},
            {"live", "tvg-id=a.de", "Show S01E02", "", "http://h/1.ts"}, {"movie", "", "X", "VOD Kino", "http://h/1.ts"},
            {"series", "", "X", "Serien", "http://h/1.mkv"}, {"movie", "tvg-id=a.de", "X", "Serien", "http://h/1.mkv"},
            {"live", "", "X", "Live Filme", "http://h/1.ts"}};
        for (String[] c : cases) {
            // Splits the attribute at '=' into key and value; an empty cell gives an empty map.
            String[] attribute = c[1].split("=");
            assertEquals(String.join(" ", c), c[0], StudioMediaType.classify(c[1].isEmpty() ? Collections.emptyMap() : Collections.singletonMap(attribute[0], attribute[1]), c[2], c[3], c[4]));
        }
    }
}
