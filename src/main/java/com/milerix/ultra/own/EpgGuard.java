/*
 * Opens the same Realm file that ChannelSync reads. When the file holds no EPGChannel at all, it
 * inserts one object whose name is set to empty, so the table is not empty afterwards.
 * ChannelSync.hasChannels ignores empty names, so this placeholder alone does not count as loaded
 * channels. Every error is logged and swallowed.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.util.Log;

import com.milerix.ultra.models.EPGChannel;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

/**
 * Stellt sicher, dass die EPG-Datenbank nicht leer ist, indem bei Bedarf
 * ein Platzhalter mit leerem Namen angelegt wird.
 *
 * Nur lokale Realm-Datenbank, keine Netzabfrage.
 */
public final class EpgGuard {

    private static final String TAG = "EpgGuard";

    private static final String DB_NAME = "MTV.realm";
    private static final long SCHEMA_VERSION = 1L;

    private EpgGuard() {}


    public static void ensure(Context context) {
        if (context == null) return;
        try {
            Realm.init(context);
            RealmConfiguration cfg = new RealmConfiguration.Builder()
                    .name(DB_NAME)
                    .schemaVersion(SCHEMA_VERSION)
                    .deleteRealmIfMigrationNeeded()
                    .allowWritesOnUiThread(true)
                    .build();
            // try-with-resources closes the instance on every path, including the early return
            // when data already exists.
            try (Realm realm = Realm.getInstance(cfg)) {
                if (realm == null) return;

                RealmResults<EPGChannel> vorhanden = realm.where(EPGChannel.class).findAll();
                // Any existing object, even one with an empty name, skips the insert, so calls
                // made one after another create at most one placeholder.
                if (vorhanden != null && vorhanden.size() > 0) {
                    return; // EPG schon befuellt -> normales Verhalten
                }

                // Leeren Platzhalter anlegen: mindestens ein Eintrag, inhaltlich leer.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        EPGChannel dummy = r.createObject(EPGChannel.class);
                        if (dummy != null) {
                            dummy.setName("");
                            Log.i(TAG, "Leere EPG-Datenbank abgesichert (Platzhalter angelegt).");
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "EPG-Absicherung nicht moeglich: " + e);
        }
    }
}
