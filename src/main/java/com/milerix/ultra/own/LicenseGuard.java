/*
 * Keeps the device's entitlement in private SharedPreferences and talks to the licence server
 * through one POST helper shared by every server call. The saved state is either a trial with an
 * end time, or a license with a key and an end time, both in Unix seconds, and isValid judges it
 * against the clock without the network. Every server call turns the JSON reply into a Result and
 * reports any failure as status offline. nachpruefen combines these: it checks, requests a trial
 * when none is known, mirrors an ok reply into storage, and otherwise opens LicenseActivity on the
 * main thread.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Lizenz- und Probezeit-Wächter.
 *
 * <p>Speichert die lokale Berechtigung (Probezeit oder Lizenz), fragt den Lizenzserver
 * per POST ab und öffnet bei fehlender Berechtigung die Freischaltseite
 * ({@link com.milerix.ultra.own.LicenseActivity}).
 */
public final class LicenseGuard {

    private static final String TAG = "LicenseGuard";

    // ---- Server ----
    public static final String SERVER = "https://license.example/license/";

    // ---- Rückfall, falls der Server nicht erreichbar ist ----
    private static final String PREFS = "iptv_license";
    private static final String K_MODE = "mode";            // "trial" | "license" | ""
    private static final String K_KEY = "key";
    /**
     * In license mode, 0 means the license never ends, and isValid always accepts it.
     */
    private static final String K_EXPIRES = "expires";       // Lizenz-Ende (Unix, 0=ewig)
    private static final String K_TRIAL = "trial_until";     // Probezeit-Ende (Unix)
    /**
     * Written on each save. post does not read this value; it takes the id from deviceId each
     * time.
     */
    private static final String K_DEVICE = "device";

    public static final String MODE_TRIAL = "trial";
    public static final String MODE_LICENSE = "license";

    /**
     * Used only when the server approves a trial without sending trial_until. 30 days are
     * 2,592,000 seconds.
     */
    public static final int PROBE_TAGE = 30;                 // Probezeit, nur lokaler Rückfall

    /**
     * Applies separately to connecting and to reading, so one call can take about 40 s before it
     * counts as offline.
     */
    private static final int TIMEOUT_MS = 20000;

    private LicenseGuard() { }

    // ===================================================================
    // Lokale Speicherung (Rückfallebene)
    // ===================================================================
    private static SharedPreferences prefs(Context c) {
        // Goes through the application context, so any Context, including an Activity, reads and
        // writes the same preferences file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Gespeicherter Modus: trial | license | "" (leer = keine). */
    public static String mode(Context c) { return prefs(c).getString(K_MODE, ""); }
    public static String licenseKey(Context c) { return prefs(c).getString(K_KEY, ""); }
    public static long expiresAt(Context c) { return prefs(c).getLong(K_EXPIRES, 0); }
    public static long trialUntil(Context c) { return prefs(c).getLong(K_TRIAL, 0); }

    /**
     * Switches to license mode and resets the trial end to 0. A null key is stored as empty. apply
     * writes in the background, but reads in the same process see the new values at once.
     */
    public static void saveLicense(Context c, String key, long expires) {
        prefs(c).edit()
                .putString(K_MODE, MODE_LICENSE)
                .putString(K_KEY, key == null ? "" : key.trim())
                .putLong(K_EXPIRES, expires)
                .putLong(K_TRIAL, 0)
                .putString(K_DEVICE, deviceId(c))
                .apply();
    }

    /**
     * Clears the stored key, so post stops sending one after a switch to trial.
     */
    public static void saveTrial(Context c, long trialUntil) {
        prefs(c).edit()
                .putString(K_MODE, MODE_TRIAL)
                .putString(K_KEY, "")
                .putLong(K_EXPIRES, 0)
                .putLong(K_TRIAL, trialUntil)
                .putString(K_DEVICE, deviceId(c))
                .apply();
    }

    /** Lizenz/Probezeit lokal löschen. */
    public static void clear(Context c) { prefs(c).edit().clear().apply(); }

    /** Ist die lokale Nutzung (noch) erlaubt? Abgelaufen = nein. */
    public static boolean isValid(Context c) {
        // Seconds, the same unit as the stored end times.
        long now = System.currentTimeMillis() / 1000L;
        if (MODE_LICENSE.equals(mode(c))) {
            long e = expiresAt(c);
            // With now = 1000: e = 0 is valid, e = 1500 is valid, and e = 1000 has already
            // expired.
            return e == 0 || e > now;
        }
        if (MODE_TRIAL.equals(mode(c))) {
            // The trial end must lie strictly in the future, so a stored 0 is never valid.
            return trialUntil(c) > now;
        }
        // An empty or unknown mode means no entitlement.
        return false;
    }

    public static String deviceId(Context c) { return ManagedAccess.deviceId(c); }

    // ===================================================================
    // Server-Aufrufe (POST, Ergebnis aus der JSON-Antwort)
    // ===================================================================

    /** Ergebnis eines Server-Aufrufs, für die Oberfläche aufbereitet. */
    public static final class Result {
        /**
         * Starts as invalid, so a reply without a status field counts as a refusal.
         */
        public String status = "invalid"; // z. B. ok | none | pending | offline | invalid
        public String message = "";
        public String name = "";
        public String mode = "";
        public long expires = 0;
        public long trialUntil = 0;
        /**
         * Only the exact string "ok" counts as success.
         */
        public boolean ok() { return "ok".equals(status); }
    }

    private static Result post(Context c, String seite, JSONObject body) {
        Result r = new Result();
        HttpURLConnection con = null;
        try {
            // A body passed in by the caller is filled in place; null gets a fresh object.
            JSONObject o = body == null ? new JSONObject() : body;
            o.put("device", deviceId(c));
            o.put("app", c.getPackageName());
            // The stored key is added only when the caller set none, so the code typed for
            // activate wins over an older stored key.
            if (licenseKey(c).length() > 0 && !o.has("key")) o.put("key", licenseKey(c));

            URL url = new URL(SERVER + seite);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("User-Agent", "IPTV-App");

            OutputStream os = con.getOutputStream();
            os.write(o.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            int code = con.getResponseCode();
            // Error codes are read from the error stream, so messages sent with 4xx or 5xx replies
            // are still parsed.
            String text = lesen(code >= 400 ? con.getErrorStream() : con.getInputStream());
            // An empty or non-JSON body throws here and is reported as offline.
            JSONObject j = new JSONObject(text);
            r.status = j.optString("status", "invalid");
            r.message = j.optString("message", "");
            r.name = j.optString("name", "");
            r.mode = j.optString("mode", "");
            r.expires = j.optLong("expires", 0);
            r.trialUntil = j.optLong("trial_until", 0);
        } catch (Throwable t) {
            // Every exception ends up here, including parse errors, so callers treat each of them
            // as an unreachable server.
            r.status = "offline";
            r.message = "Der Lizenzserver ist nicht erreichbar.";
            Log.w(TAG, "Lizenzserver nicht erreichbar: " + t);
        } finally {
            // Runs on success and on failure alike.
            if (con != null) con.disconnect();
        }
        return r;
    }

    /** Probezeit beim Server anfordern (Ende serverseitig vergeben). */
    public static Result startTrial(Context c) {
        return post(c, "trial", null);
    }

    /** Den Server nach einer bekannten (Probe-)Berechtigung fragen. */
    public static Result check(Context c) { return post(c, "check", null); }

    /** Freischaltung beim Server anfordern. */
    public static Result requestUnlock(Context c) { return post(c, "request", null); }

    /** Einen vom Anbieter erhaltenen Code bestätigen lassen. */
    public static Result activate(Context c, String key) {
        JSONObject o = new JSONObject();
        // A failed put is ignored and leaves an empty body. post then adds the stored key, if
        // there is one.
        try { o.put("key", key == null ? "" : key.trim()); } catch (Throwable t) { }
        return post(c, "activate", o);
    }

    private static String lesen(InputStream is) throws Exception {
        // A missing stream yields an empty string, which fails to parse in post and becomes
        // offline.
        if (is == null) return "";
        BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String zeile;
        while ((zeile = in.readLine()) != null) sb.append(zeile);
        in.close();
        return sb.toString();
    }

    // ===================================================================
    // Einbindung in die App
    // ===================================================================

    /** Die Zugangssperre über ManagedAccess durchsetzen. */
    public static void startGate(final Activity host) {
        // A null host is ignored. Everything else is handed to ManagedAccess.
        if (host == null) return;
        ManagedAccess.enforce(host);
    }

    /** Hintergrund: per Server prüfen und ggf. die Freischaltseite zeigen. */
    private static void nachpruefen(final Activity host, final Context app) {
        // The network calls run on this worker thread; the lock page is opened through zeigeGate.
        new Thread(new Runnable() { public void run() {
            Result r = check(app);
            boolean mussAktivieren = false;

            // Status none leads to a trial request, and that reply then goes through the same
            // handling as a check reply.
            if ("none".equals(r.status)) {
                // Noch keine Berechtigung bekannt – Probezeit anfordern.
                r = startTrial(app);
            }

            if (r.ok()) {
                // Gültig: Stand spiegeln (verlängerte Probezeit/Lizenz erkennen).
                if (!MODE_LICENSE.equals(r.mode) && r.expires <= 0) {
                    // If the server sends no trial end, the trial lasts PROBE_TAGE from now: now +
                    // 30 × 86400 = now + 2,592,000 s.
                    long bis = r.trialUntil > 0 ? r.trialUntil : (System.currentTimeMillis() / 1000L) + PROBE_TAGE * 86400L;
                    saveTrial(app, bis);
                } else {
                    saveLicense(app, licenseKey(app), r.expires);
                }
                return;
            }
            if ("offline".equals(r.status)) {
                // Server nicht da – nur gültig, wenn eine lokale Berechtigung steht.
                if (isValid(app)) return;
                mussAktivieren = true;
            } else if ("pending".equals(r.status)) {
                // Freischaltung wurde bisher nicht bestätigt.
                mussAktivieren = true;
            } else {
                // Berechtigung nicht mehr gültig.
                Log.w(TAG, "Lizenz nicht mehr gueltig: " + r.status);
                // Removes every stored value, including the key, so isValid is false from then on.
                clear(app);
                mussAktivieren = true;
            }
            if (mussAktivieren) zeigeGate(host);
        }}).start();
    }

    /** Freischaltseite im UI-Thread öffnen. */
    private static void zeigeGate(final Activity host) {
        // Starting an activity from the worker thread is moved onto the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            oeffnen(host);
        }});
    }

    /** Die Freischaltseite öffnen und die aufrufende Activity beenden. */
    static void oeffnen(Activity host) {
        // The host is finished after the start, so Back does not return to it. On failure only a
        // warning is logged and the host stays open.
        try {
            Intent in = new Intent(host, LicenseActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            host.startActivity(in);
            host.finish();
        } catch (Throwable t) {
            Log.w(TAG, "Lizenzabfrage konnte nicht gestartet werden: " + t);
        }
    }
}
