/*
 * SAX callback that streams an XMLTV-style guide straight into a prepared insert statement. It
 * keeps only programmes for known channels inside the from–until window. A channel element's
 * display-name children add id mappings, and those mappings only help programmes parsed after
 * them. Programme state is reset at each programme start, and the shared one-element count array
 * lets the caller read how many rows were written.
 */
package com.milerix.ultra.own;

import android.database.sqlite.SQLiteStatement;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class EpgHandler extends DefaultHandler {
    final Set<String> ids;
    /**
     * Keys are lowercased display names mapping to guide ids, plus "id:"-prefixed entries this
     * handler adds for document channel ids.
     */
    final Map<String, String> aliases;
    final long from, until;
    final int[] count;
    final SQLiteStatement insert;
    String channel = "", channelDef = "", title = "", description = "";
    long start, stop;
    boolean wanted;
    StringBuilder text = new StringBuilder();

    EpgHandler(Set<String> ids, Map<String, String> aliases, long from, long until,
               int[] count, SQLiteStatement insert) {
        this.ids = ids; this.aliases = aliases;
        this.from = from; this.until = until;
        this.count = count; this.insert = insert;
    }

    @Override public void startElement(String uri, String name, String qName, Attributes a) throws SAXException {
        if (qName.equals("channel")) channelDef = a.getValue("id");
        if (qName.equals("programme")) {
            channel = a.getValue("channel");
            // An unknown id falls back to a mapping learned from a display-name; with no mapping
            // the channel becomes empty, which makes the programme unwanted.
            if (!ids.contains(channel)) channel = aliases.getOrDefault("id:" + channel, "");
            start = StudioEpg.time(a.getValue("start") == null ? "" : a.getValue("start"));
            stop = StudioEpg.time(a.getValue("stop") == null ? "" : a.getValue("stop"));
            // Keeps programmes overlapping the window: with from at 04:00, a 03:00–05:00 show
            // passes because it stops after from. A start of 0 means an unparsable time, so those
            // are dropped.
            wanted = !channel.isEmpty() && start > 0 && stop > from && start < until && stop > start;
            title = ""; description = "";
        }
        // Text restarts at every opening tag, so a closing tag sees only what followed the last
        // opening tag.
        text.setLength(0);
    }

    @Override public void characters(char[] chars, int off, int len) {
        // Text is capped at 1600 chars; with 1590 already buffered, a 30-char chunk appends only
        // 10.
        if (text.length() < 1600) text.append(chars, off, Math.min(len, 1600 - text.length()));
    }

    @Override public void endElement(String uri, String name, String qName) throws SAXException {
        if (qName.equals("display-name") && !channelDef.isEmpty()) {
            String id = aliases.get(text.toString().trim().toLowerCase(Locale.ROOT));
            if (id != null) aliases.put("id:" + channelDef, id);
        }
        if (qName.equals("channel")) channelDef = "";
        if (wanted && qName.equals("title") && title.isEmpty()) title = text.toString().trim();
        if (wanted && qName.equals("desc") && description.isEmpty()) description = text.toString().trim();
        if (qName.equals("programme") && wanted) {
            // The counter rises before the check, so the 200001st kept programme aborts parsing.
            if (++count[0] > 200000) throw new SAXException("EPG ist zu gross.");
            insert.clearBindings();
            insert.bindString(1, channel); insert.bindLong(2, start); insert.bindLong(3, stop);
            insert.bindString(4, title.isEmpty() ? "Ohne Programmtitel" : title);
            insert.bindString(5, description); insert.executeInsert();
            // Cleared so title and desc elements outside a kept programme are not captured.
            wanted = false;
        }
    }
}
