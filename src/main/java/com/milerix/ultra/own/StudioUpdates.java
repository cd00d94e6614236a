/*
 * Fetches a JSON release feed on a background thread and compares the Android version listed for
 * this package with the installed versionName. When the feed version is newer, it keeps that
 * release entry as pending and shows a dialog that can open ManagedUpdateActivity. All static
 * state is guarded by the class lock and shared between the UI thread and the fetch thread. check
 * first retries any pending notice, then starts a fetch unless one is already running, a dialog is
 * open, or the automatic throttle has not run out.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import org.json.JSONObject;

/** Kleiner In-App-Updater. */
public final class StudioUpdates {

    /**
     * True while a fetch thread runs; the thread's finally block clears it, so a failed fetch does
     * not block later checks.
     */
    private static boolean checking;
    /** The activity showing the update dialog, or null while none is shown. */
    private static Activity dialogOwner;
    /**
     * Both are elapsedRealtime timestamps: nextCheck throttles automatic fetches (five minutes
     * after a fetch starts, an hour after a parsed result), and noticeAfter holds back unforced
     * notices.
     */
    private static long nextCheck, noticeAfter;
    /**
     * The android object of a newer release, or null once a check finds the installed version
     * current.
     */
    private static JSONObject pending;
    public static String endpoint = "https://updates.example/os/App-IPTV-2026/releases.json";

    /**
     * A fetch thread still running after this reset will set checking, nextCheck and pending again
     * when it finishes.
     */
    public static synchronized void resetForRestart() {
        checking = false; dialogOwner = null; nextCheck = 0; noticeAfter = 0; pending = null;
    }

    /**
     * Zeroing nextCheck lets the next automatic check fetch at once.
     */
    public static synchronized void afterLongPause() { nextCheck = 0; }

    /**
     * Drops everything from the first character that is neither a digit nor a dot, then compares
     * the segments as numbers, with missing segments counting as zero: "1.2-beta" against "1.2.0"
     * becomes "1.2" against "1.2.0" and returns 0, while "1.10" against "1.9" is positive.
     */
    public static int compare(String a, String b) {
        String[] x = a.replaceFirst("[^0-9.].*$", "").split("\\.");
        String[] y = b.replaceFirst("[^0-9.].*$", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int n1 = i < x.length ? Integer.parseInt(x[i]) : 0;
            int n2 = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (n1 != n2) return Integer.compare(n1, n2);
        }
        return 0;
    }

    private static synchronized void notice(final Activity activity, final boolean force) {
        // A dialog that went with its destroyed activity never reports its dismissal.
        if (dialogOwner != null && dialogOwner.isDestroyed()) dialogOwner = null;
        // Only one dialog is shown at a time, and never on a finishing activity.
        if (pending == null || dialogOwner != null || activity.isFinishing() || activity.isDestroyed()) return;
        // force, which comes from a manual check, skips the window-focus test and the one-hour
        // snooze.
        if (!force && (!activity.hasWindowFocus() || SystemClock.elapsedRealtime() < noticeAfter)) return;
        final JSONObject release = pending;
        dialogOwner = activity;
        String installed = "";
        // If the lookup fails, the message shows an empty installed version.
        try { installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("App-Update verfügbar")
            .setMessage("Installiert: " + installed + "\nNeue Version: " + release.optString("version")
                + "\n\nJetzt updaten oder später? Als Update installieren, damit App-Kennung und Freischaltung erhalten bleiben.")
            .setPositiveButton("Jetzt updaten", (d, w) -> {
                // The snooze is set before leaving, so coming back to the activity does not reopen
                // the dialog at once.
                noticeAfter = SystemClock.elapsedRealtime() + 3600000L;
                ManagedUpdateActivity.open(activity, release);
            })
            .setNegativeButton("Später", (d, w) -> noticeAfter = SystemClock.elapsedRealtime() + 3600000L)
            .create();
        dialog.setOnDismissListener(d -> {
            dialogOwner = null;
            // Dismissing without a button also snoozes for an hour; a snooze a button has just set
            // already lies in the future and is kept.
            if (noticeAfter < SystemClock.elapsedRealtime()) noticeAfter = SystemClock.elapsedRealtime() + 3600000L;
        });
        dialog.show();
    }

    public static synchronized void check(final Activity activity, final boolean manual) {
        notice(activity, manual);
        long now = SystemClock.elapsedRealtime();
        if (checking || dialogOwner != null || (!manual && now < nextCheck)) return;
        // nextCheck is set before the fetch, so a failed attempt also waits five minutes before
        // the next automatic one.
        checking = true; nextCheck = now + 5 * 60_000L;
        new Thread(() -> {
            try {
                // The timestamp parameter makes every request URL distinct.
                String sep = endpoint.contains("?") ? "&" : "?";
                JSONObject releases = new JSONObject(ManagedAccess.request(endpoint + sep + "check=" + System.currentTimeMillis(), null, 64 * 1024))
                    .getJSONObject("releases");
                JSONObject android = releases.getJSONObject(activity.getPackageName()).getJSONObject("android");
                String remote = android.getString("version");
                Uri file = Uri.parse(android.getString("url"));
                // The download URL must use HTTPS, the feed's host and path prefix, no user info,
                // and end in .apk; otherwise the whole check counts as failed.
                if (!"https".equals(file.getScheme()) || !"updates.example".equals(file.getHost())
                    || file.getUserInfo() != null || !file.getPath().startsWith("/os/App-IPTV-2026/")
                    || !file.getPath().endsWith(".apk")) throw new Exception("Invalid release URL");
                String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                boolean newer = StudioUpdates.compare(remote, installed) > 0;
                synchronized (StudioUpdates.class) {
                    nextCheck = SystemClock.elapsedRealtime() + 60 * 60_000L;
                    // A result that is not newer clears any older pending release.
                    pending = newer ? android : null;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // Unless manual, notice still needs window focus and an expired snooze.
                    if (newer) notice(activity, manual);
                    else if (manual) Toast.makeText(activity, "Deine App ist aktuell (" + installed + ").", Toast.LENGTH_LONG).show();
                });
            } catch (Exception ignored) {
                // Automatic checks fail silently.
                if (manual) new Handler(Looper.getMainLooper()).post(() -> {
                    if (!activity.isFinishing()) Toast.makeText(activity, "Updates momentan nicht prüfbar. Bitte später erneut versuchen.", Toast.LENGTH_LONG).show();
                });
            } finally {
                synchronized (StudioUpdates.class) { checking = false; }
            }
        }, "app-update-check").start();
    }
}
