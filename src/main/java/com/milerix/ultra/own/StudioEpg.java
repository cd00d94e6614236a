/*
 * Refreshes the programme guide. It downloads an XMLTV-style document, pull-parses it, and keeps
 * programmes for the catalog's live channels from six hours ago to 48 hours ahead, writing them in
 * batches to a staging table. Only after the whole document parses is staging renamed over the
 * programmes table, so a failed download or parse leaves the old guide and drops the partial
 * staging rows. refresh is synchronized because every run reuses the same staging table name.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StudioEpg {
    /**
     * Parses a 14-digit yyyyMMddHHmmss stamp plus an optional zone offset, treating a missing
     * offset as +0000. Shorter, null or invalid input returns 0, which callers reject through
     * their start > 0 test.
     */
    public static long time(String v) {
        try {
            v = v.trim();
            if (v.length() < 14) return 0;
            String base = v.substring(0, 14);
            String z = v.length() > 14 ? v.substring(14).trim() : "+0000";
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
            // With strict parsing, an out-of-range field such as month 13 fails and yields 0
            // instead of rolling over.
            f.setLenient(false);
            return f.parse(base + " " + z).getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Inserts the batch in one transaction that is marked successful only after every row; the
     * list is cleared only if the whole block completes.
     */
    private static void flush(SQLiteDatabase db, SQLiteStatement insert, ArrayList<Object[]> rows) {
        try (StudioCatalog.Transaction tx = new StudioCatalog.Transaction(db)) {
            for (Object[] r : rows) {
                insert.clearBindings();
                insert.bindString(1, (String) r[0]);
                insert.bindLong(2, (Long) r[1]);
                insert.bindLong(3, (Long) r[2]);
                insert.bindString(4, (String) r[3]);
                insert.bindString(5, (String) r[4]);
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        }
        rows.clear();
    }

    public static synchronized int refresh(Context context, String url) throws Exception {
        SQLiteDatabase db = StudioCatalog.get(context).getWritableDatabase();
        Set<String> ids = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT DISTINCT epg FROM library WHERE kind='live' AND epg!=''", null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        Map<String, String> names = new HashMap<>();
        // Maps a trimmed, lowercased guide name to its guide id, or to the name itself when the id
        // is empty.
        try (Cursor c = db.rawQuery("SELECT epg_name,epg FROM library WHERE kind='live'", null)) {
            while (c.moveToNext()) names.put(c.getString(0).trim().toLowerCase(Locale.ROOT), c.getString(1).isEmpty() ? c.getString(0) : c.getString(1));
        }
        long from = System.currentTimeMillis() - 6 * 3600000L;
        // Programmes still running six hours ago, up to those starting 48 hours ahead, pass the
        // overlap test.
        long until = from + 54 * 3600000L;
        int count = 0;
        org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
        // Doctype processing is off, and the loop below also rejects any DOCDECL token.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
        try {
            // The primary key with INSERT OR REPLACE lets a later programme with the same channel
            // and start overwrite an earlier one, though count rises for both.
            db.execSQL("CREATE TABLE IF NOT EXISTS guide_staging (" +
                    "channel TEXT,start INTEGER,stop INTEGER,title TEXT,description TEXT," +
                    "PRIMARY KEY(channel,start))");
            try (InputStream raw = StudioCatalog.download(url, 128 * 1024 * 1024)) {
                db.execSQL("DELETE FROM guide_staging");
                SQLiteStatement insert = db.compileStatement(
                        "INSERT OR REPLACE INTO guide_staging VALUES (?,?,?,?,?)");
                ArrayList<Object[]> batch = new ArrayList<>(500);
                try {
                    parser.setInput(raw, null);
                    String current = "", title = "", description = "", channelId = "";
                    boolean wanted = false;
                    long start = 0, stop = 0;
                    StringBuilder text = new StringBuilder();
                    // nextToken, unlike next, reports DOCDECL, ENTITY_REF and CDSECT as their own
                    // events, which the checks and text handling depend on.
                    int event = parser.nextToken();
                    while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                        // Reject DTDs and any entity other than the predefined XML ones and
                        // character references ("#252"), which the parser resolves itself
                        if (event == org.xmlpull.v1.XmlPullParser.DOCDECL) {
                            throw new java.io.IOException("DTD ist in Programmdaten nicht erlaubt.");
                        }
                        if (event == org.xmlpull.v1.XmlPullParser.ENTITY_REF
                                && !java.util.Arrays.asList("amp", "lt", "gt", "apos", "quot")
                                .contains(parser.getName()) && !parser.getName().startsWith("#")) {
                            throw new java.io.IOException("Externe XML-Entitaet abgelehnt.");
                        }
                        if (event == org.xmlpull.v1.XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if (tag.equals("channel")) channelId = parser.getAttributeValue(null, "id");
                            if (tag.equals("programme")) {
                                current = parser.getAttributeValue(null, "channel");
                                if (!ids.contains(current)) {
                                    // The mapping exists only if that channel's display-name was
                                    // parsed earlier in the document.
                                    current = names.getOrDefault("id:" + current, "");
                                }
                                String sv = parser.getAttributeValue(null, "start");
                                String ev = parser.getAttributeValue(null, "stop");
                                start = time(sv == null ? "" : sv);
                                stop = time(ev == null ? "" : ev);
                                wanted = !current.isEmpty() && start > 0 && stop > from && start < until && stop > start;
                                title = "";
                                description = "";
                            }
                            text.setLength(0);
                        } else if (event == org.xmlpull.v1.XmlPullParser.TEXT
                                || event == org.xmlpull.v1.XmlPullParser.CDSECT
                                || event == org.xmlpull.v1.XmlPullParser.ENTITY_REF) {
                            // For ENTITY_REF this is the replacement text and may be null. Text is
                            // capped at 1600 chars, so with 1590 buffered a 30-char segment adds
                            // 10.
                            String segment = parser.getText();
                            if (segment != null && text.length() < 1600) {
                                text.append(segment, 0, Math.min(segment.length(), 1600 - text.length()));
                            }
                        } else if (event == org.xmlpull.v1.XmlPullParser.END_TAG) {
                            String tag = parser.getName();
                            // channelId is null when a channel element lacks an id attribute.
                            if (tag.equals("display-name") && channelId != null && !channelId.isEmpty()) {
                                String match = names.get(text.toString().trim()
                                        .toLowerCase(Locale.ROOT));
                                if (match != null) names.put("id:" + channelId, match);
                            }
                            if (tag.equals("channel")) channelId = "";
                            if (wanted && tag.equals("title") && title.isEmpty()) {
                                title = text.toString().trim();
                            }
                            if (wanted && tag.equals("desc") && description.isEmpty()) {
                                description = text.toString().trim();
                            }
                            if (tag.equals("programme") && wanted) {
                                // Count rises before the check, so the 200001st kept programme
                                // aborts the whole refresh.
                                if (++count > 200000) throw new java.io.IOException("EPG ist zu gross.");
                                batch.add(new Object[]{current, start, stop,
                                        title.isEmpty() ? "Ohne Programmtitel" : title, description});
                                // Every 500 rows are committed as their own transaction, which
                                // keeps the in-memory batch small.
                                if (batch.size() >= 500) flush(db, insert, batch);
                                wanted = false;
                            }
                        }
                        event = parser.nextToken();
                    }
                    if (!batch.isEmpty()) flush(db, insert, batch);
                } finally {
                    insert.close();
                }
            }
            // Swap the freshly filled staging table in as the live programme table
            try (StudioCatalog.Transaction tx = new StudioCatalog.Transaction(db)) {
                // All five statements share one transaction, marked successful only after the new
                // index exists. If no programmes table exists, the rename fails and the error path
                // runs.
                db.execSQL("DROP INDEX IF EXISTS programmes_lookup");
                db.execSQL("ALTER TABLE programmes RENAME TO programmes_old");
                db.execSQL("ALTER TABLE guide_staging RENAME TO programmes");
                db.execSQL("DROP TABLE programmes_old");
                db.execSQL("CREATE INDEX programmes_lookup ON programmes(channel,start,stop)");
                db.setTransactionSuccessful();
            }
        } catch (Throwable error) {
            try {
                // Flushed batches were already committed, so the partial staging table is dropped
                // rather than left behind.
                db.execSQL("DROP TABLE IF EXISTS guide_staging");
            } catch (Exception ignored) {
            }
            try (Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(PASSIVE)", null)) {
                checkpoint.moveToFirst();
            } catch (Exception ignored) {
            }
            throw error;
        }
        try (Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(PASSIVE)", null)) {
            checkpoint.moveToFirst();
        } catch (Exception ignored) {
        }
        context.getSharedPreferences("fallback_epg", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("studio", Context.MODE_PRIVATE).edit().putLong("epg_updated", System.currentTimeMillis()).apply();
        // Returns the number of kept programmes, including ones later replaced by a same-channel,
        // same-start duplicate.
        return count;
    }
}
