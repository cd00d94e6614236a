/*
 * Keeps a custom order of item ids per scope in the user_order table and applies it. sorted and
 * liveSql put ranked ids first, by rank, and place unranked ones after them using 1000000000000
 * plus their native position. move drags one visible item onto another's position in the full list
 * and rewrites every rank for the scope in one transaction.
 */
package com.milerix.ultra.own;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StudioOrder {
    public static final String SCHEMA = "CREATE TABLE IF NOT EXISTS user_order(" +
            "scope TEXT,item_id TEXT,rank INTEGER,PRIMARY KEY(scope,item_id))";

    /**
     * SQL ordering expression for library rows in scope channels:live that mirrors sorted: the
     * stored rank if there is one, else the row's seq pushed past every rank.
     */
    public static String liveSql() {
        return "COALESCE((SELECT rank FROM user_order u WHERE u.scope='channels:live' AND " +
                "u.item_id=library.id),1000000000000+library.seq)";
    }

    /**
     * Collects the first column of each result row as a string, in query order.
     */
    public static ArrayList<String> ids(SQLiteDatabase db, String sql, String[] args) {
        ArrayList<String> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        }
        return result;
    }

    /**
     * E.g. ranks {b:0} with visible [a,b,c] give [b,a,c]: a sorts at 1000000000000 and c at
     * 1000000000002. Ranks for ids outside visible are ignored.
     */
    public static ArrayList<String> sorted(SQLiteDatabase db, String scope, List<String> visible) {
        Map<String, Long> ranks = new HashMap<>();
        try (Cursor cursor = db.rawQuery("SELECT item_id,rank FROM user_order WHERE scope=?",
                new String[]{scope})) {
            while (cursor.moveToNext()) ranks.put(cursor.getString(0), cursor.getLong(1));
        }
        Map<String, Integer> nativeOrder = new HashMap<>();
        for (int i = 0; i < visible.size(); i++) nativeOrder.put(visible.get(i), i);
        ArrayList<String> result = new ArrayList<>(visible);
        // Unranked items keep their original order after all ranked ones
        result.sort(Comparator.comparingLong(id -> ranks.getOrDefault(id, 1000000000000L +
                nativeOrder.get(id))));
        return result;
    }

    /**
     * full is the whole scope list and is modified in place; visible is the shown subset. The item
     * lands beside the item now at target, so hidden items keep their places. Returns the clamped
     * target, or -1 when item is not visible.
     */
    public static int move(SQLiteDatabase db, String scope, ArrayList<String> full,
                    List<String> visible, String item, int target) {
        int from = visible.indexOf(item);
        if (from < 0 || visible.isEmpty()) return -1;
        target = Math.max(0, Math.min(target, visible.size() - 1));
        if (from == target) return target;
        String anchor = visible.get(target);
        full.remove(item);
        // The item goes after the anchor when moving down and before it when moving up. E.g. full
        // [a,x,b,c], visible [a,b,c], moving a to index 2 anchors on c, and removing a leaves
        // [x,b,c], so a is inserted at index 3.
        int insertion = Math.max(0, Math.min(full.indexOf(anchor) + (target > from ? 1 : 0),
                full.size()));
        full.add(insertion, item);
        db.beginTransaction();
        try {
            // All ranks for the scope are replaced, each rank being the id's position in full.
            db.delete("user_order", "scope=?", new String[]{scope});
            try (SQLiteStatement save = db.compileStatement("INSERT INTO user_order" +
                    "(scope,item_id,rank) VALUES(?,?,?)")) {
                for (int i = 0; i < full.size(); i++) {
                    save.bindString(1, scope);
                    save.bindString(2, full.get(i));
                    save.bindLong(3, i);
                    save.executeInsert();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return target;
    }

}
