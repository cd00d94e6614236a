/*
 * Unit-tests two parsers on in-memory input with no servers. ManagedCatalog.parse turns M3U text
 * into entries with name, group, kind, logo and URL, and rejects text that is not M3U. EpgHandler
 * is driven by a SAX parser over XMLTV and writes accepted programmes through a compiled SQLite
 * insert. It counts the rows in a shared int array and records channel aliases in the map it is
 * given.
 */
package com.milerix.ultra.own;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * Joins four fields with "|" so one list comparison checks them all; the expected rows show an
     * empty string, not "null", for a missing logo.
     */
    private static String row(ManagedCatalog.Entry e) { return e.name + "|" + e.group + "|" + e.kind + "|" + e.logo; }

    /** M3U entries by kind: type attributes first, then path, group and episode title; titles, groups and logos. */
    @Test public void m3uEntriesByKind() {
        // The input has a byte order mark before the header, CRLF lines, a group given by #EXTGRP,
        // an rtmp address, a URL with no #EXTINF, and an empty title.
        List<ManagedCatalog.Entry> out = ManagedCatalog.parse("\uFEFF#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"http://h/l.png\" group-title=\"Filme, Action\",Sender Eins\nhttp://h/live/1.ts\n"
            + "#EXTINF:-1 tvg-type=\"series\" group-title=\"News\",Nachrichten\r\nhttp://h/movie/2.ts\r\n"
            + "#EXTINF:-1 tvg-name=\"Drache\"\n#EXTGRP:Kino\nhttps://h/movie/3.mp4\n"
            + "#EXTINF:-1 group-title=\"Filme\",Nacht\nhttp://h/4.mp4\n"
            + "#EXTINF:-1,Berg S01E05\nhttp://h/5.mp4\n"
            + "#EXTINF:-1 group-title=\"Serien\",Ohne Adresse\nrtmp://h/6\nhttp://h/ohne-extinf.ts\n"
            + "#EXTINF:-1,\nhttp://h/7.ts\n");
        List<String> rows = new ArrayList<>();
        for (ManagedCatalog.Entry e : out) rows.add(row(e));
        // "Nachrichten" is series by its tvg-type although its path holds /movie/. "Drache" takes
        // its name from tvg-name and its group from #EXTGRP. The S01E05 title gives series, and
        // entries with no group fall into "Allgemein". The rtmp entry and the URL with no #EXTINF
        // are dropped, and the empty title becomes "Ohne Titel".
        assertEquals(Arrays.asList("Sender Eins|Filme, Action|movies|http://h/l.png", "Nachrichten|News|series|",
            "Drache|Kino|movies|", "Nacht|Filme|movies|", "Berg S01E05|Allgemein|series|", "Ohne Titel|Allgemein|live|"), rows);
        assertEquals("http://h/live/1.ts", out.get(0).url);
        try {
            // Text without the M3U header is refused with an IllegalArgumentException carrying the
            // user-facing message.
            ManagedCatalog.parse("<html></html>");
            throw new AssertionError("keine M3U");
        } catch (IllegalArgumentException e) {
            assertEquals("Die Adresse liefert keine M3U-Liste.", e.getMessage());
        }
    }

    /** XMLTV programmes of known channels (by id or display name) inside the window go into the statement. */
    @Test public void epgProgrammesIntoStatement() throws Exception {
        // A null path gives an in-memory database that lives only for this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE guide (channel TEXT,start INTEGER,stop INTEGER,title TEXT,description TEXT)");
        // Aliases map a lower-cased display name to a known channel id; the handler adds "id:"
        // keys for channel elements it resolves.
        Map<String, String> aliases = new HashMap<>();
        aliases.put("zdf hd", "zdf.de");
        // A one-element array lets the handler report how many rows it inserted.
        int[] count = {0};
        // A one-day window; programmes starting outside it are skipped.
        long from = StudioEpg.time("20260101000000"), until = StudioEpg.time("20260102000000");
        // The first ard.de programme has a +0100 offset; "z2" resolves to zdf.de through its
        // display name and has no title. "fremd" is unknown, "Zu spaet" lies after the window,
        // "Verkehrt" stops before it starts and "Kaputt" has an unreadable start. Only two rows
        // remain.
        String xml = "<tv><channel id=\"z2\"><display-name>ZDF HD</display-name></channel>"
            + "<programme channel=\"ard.de\" start=\"20260101100000 +0100\" stop=\"20260101110000 +0100\"><title>Tagesschau</title><desc>Nachrichten</desc></programme>"
            + "<programme channel=\"z2\" start=\"20260101120000\" stop=\"20260101130000\"><desc>ohne Titel</desc></programme>"
            + "<programme channel=\"fremd\" start=\"20260101120000\" stop=\"20260101130000\"><title>Fremd</title></programme>"
            + "<programme channel=\"ard.de\" start=\"20260102120000\" stop=\"20260102130000\"><title>Zu spaet</title></programme>"
            + "<programme channel=\"ard.de\" start=\"20260101140000\" stop=\"20260101130000\"><title>Verkehrt</title></programme>"
            + "<programme channel=\"ard.de\" start=\"kaputt\" stop=\"20260101130000\"><title>Kaputt</title></programme></tv>";
        EpgHandler handler = new EpgHandler(new HashSet<>(Arrays.asList("ard.de", "zdf.de")), aliases, from, until, count,
            db.compileStatement("INSERT INTO guide VALUES (?,?,?,?,?)"));
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        assertEquals(2, count[0]);
        // The alias learned from the channel element is stored under its id.
        assertEquals("zdf.de", aliases.get("id:z2"));
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT channel,start,stop,title,description FROM guide ORDER BY start", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getLong(1) + "|" + (c.getLong(2) - c.getLong(1)) + "|" + c.getString(3) + "|" + c.getString(4));
        }
        // The 10 o'clock +0100 start is stored as the unzoned 09 o'clock value, and the untitled
        // programme gets "Ohne Programmtitel". Stop minus start is 3,600,000 ms, one hour, for
        // both.
        assertEquals(Arrays.asList("ard.de|" + StudioEpg.time("20260101090000") + "|3600000|Tagesschau|Nachrichten",
            "zdf.de|" + StudioEpg.time("20260101120000") + "|3600000|Ohne Programmtitel|ohne Titel"), rows);
    }
}
