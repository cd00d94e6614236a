/*
 * Polls the local Realm database on a background thread, every 400 ms for up to 25 seconds, until
 * an EPGChannel with a non-empty name exists. It then switches to the main thread and starts the
 * live-channel screen chosen by the tv flag. The screen is started whether or not channels
 * appeared, and a timeout only logs a warning. hasChannels opens and closes its own Realm instance
 * on each check. The two list helpers are standalone guards for category lists and list indices.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.milerix.ultra.models.EPGChannel;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.List;

/**
 * Wartet (hoechstens TIMEOUT_MS), bis die EPG-Datenbank Kanaele enthaelt,
 * und oeffnet danach das Kanalmenue.
 */
public final class ChannelSync {

    private static final String TAG = "ChannelSync";
    /**
     * Same file name and schema version as EpgGuard, so both classes read the same database file.
     */
    private static final String DB_NAME = "MTV.realm";
    private static final long SCHEMA_VERSION = 1L;

    /**
     * With the 400 ms interval this allows at most about 63 checks, and fewer when opening the
     * database is slow.
     */
    private static final long TIMEOUT_MS = 25000L;
    private static final long INTERVALL_MS = 400L;

    private ChannelSync() {}

    /**
     * True, sobald mindestens ein EPG-Kanal mit nicht leerem Namen in der
     * Realm-Datenbank gespeichert ist.
     */
    public static boolean hasChannels(Context context) {
        if (context == null) return false;
        Realm realm = null;
        try {
            // Realm must be initialised before getInstance, and calling it on every check keeps
            // this method usable without any earlier Realm setup.
            Realm.init(context);
            RealmConfiguration cfg = new RealmConfiguration.Builder()
                    .name(DB_NAME)
                    .schemaVersion(SCHEMA_VERSION)
                    .deleteRealmIfMigrationNeeded()
                    .allowWritesOnUiThread(true)
                    .build();
            realm = Realm.getInstance(cfg);
            if (realm == null) return false;
            // Nur Eintraege mit einem nicht leeren Kanalnamen zaehlen.
            RealmResults<EPGChannel> kanaele = realm.where(EPGChannel.class).findAll();
            if (kanaele == null || kanaele.size() == 0) return false;
            for (int index = 0; index < kanaele.size(); index++) {
                EPGChannel kanal = kanaele.get(index);
                // Entries with a null or empty name are skipped, so an empty-named placeholder
                // such as the one EpgGuard.ensure creates does not count as a channel.
                if (kanal == null) continue;
                String name = kanal.getName();
                if (name != null && name.length() > 0) return true;
            }
            return false;
        } catch (Throwable e) {
            Log.w(TAG, "Kanaldatenbank nicht lesbar: " + e);
            return false;
        } finally {
            // The instance is closed on every path, including the early returns, so repeated
            // polling leaves no Realm instances open.
            if (realm != null) {
                try { realm.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * True, wenn die Liste nicht null und nicht leer ist.
     */
    public static boolean hatKategorien(List<?> kategorien) {
        return kategorien != null && !kategorien.isEmpty();
    }

    /**
     * Liefert den Index, wenn er in der Liste liegt, sonst 0.
     * Ohne gueltige (nicht leere) Liste wird -1 geliefert.
     */
    public static int sichererIndex(List<?> liste, int index) {
        // Example: an empty list with index 3 gives -1, a list of size 2 with index 5 or -1 gives
        // 0, and with index 1 gives 1.
        if (liste == null || liste.isEmpty()) return -1;
        if (index >= 0 && index < liste.size()) return index;
        return 0;
    }

    /**
     * Prueft die Datenbank im Hintergrund und oeffnet danach die Kanalliste;
     * die aufrufende Aktivitaet wird geschlossen.
     */
    public static void openChannelList(final Context ctx, final boolean tv) {
        waitAndOpen(ctx, tv, true);
    }

    /** Gleiche Absicherung, aber ohne die Aktivitaet zu schliessen. */
    public static void openChannelListStay(final Context ctx, final boolean tv) {
        waitAndOpen(ctx, tv, false);
    }

    /**
     * schliessen decides whether the calling activity is finished after the target screen has been
     * started.
     */
    private static void waitAndOpen(final Context ctx, final boolean tv, final boolean schliessen) {
        if (ctx == null) return;
        // The database checks use the application context, while ctx itself is kept for starting
        // the screen and finishing the activity.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long ende = System.currentTimeMillis() + TIMEOUT_MS;
                boolean fertig = false;
                while (System.currentTimeMillis() < ende) {
                    if (hasChannels(app)) {
                        fertig = true;
                        break;
                    }
                    // An interrupt ends the wait early and restores the interrupt flag, and the
                    // list is then opened just as after a timeout.
                    try { Thread.sleep(INTERVALL_MS); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
                if (!fertig) {
                    Log.w(TAG, "Keine Kan\u00e4le vom Server - Kanalliste wird leer geoeffnet.");
                }
                // Starting and finishing activities happens on the main thread, which is reached
                // through a Handler on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() { start(ctx, tv, schliessen); }
                });
            }
        }).start();
    }

    private static void start(Context ctx, boolean tv, boolean schliessen) {
        try {
            // The target class is resolved by name at run time, so a missing class shows up as a
            // caught ClassNotFoundException and a log entry.
            String ziel = tv
                    ? "com.milerix.ultra.activities.LiveActivity"
                    : "com.milerix.ultra.activities.mobile.LiveMobileActivity";
            Intent i = new Intent(ctx, Class.forName(ziel));
            ctx.startActivity(i);
        } catch (Throwable e) {
            Log.w(TAG, "Kanalliste konnte nicht geoeffnet werden: " + e);
        }

        // Finishing applies only when ctx is an Activity. It also runs when starting the target
        // failed.
        if (schliessen && ctx instanceof Activity) {
            try { ((Activity) ctx).finish(); } catch (Throwable ignored) {}
        }
    }
}
