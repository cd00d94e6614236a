/*
 * Coordinates shutdown or restart of the app. A volatile stopping flag makes track refuse new HTTP
 * connections. close stops the player, image loading and background work, then disconnects the
 * tracked connections and the VPN on a separate thread before finishing the task. The finishing
 * step runs exactly once: after the stop thread posts it, or after a 2.5 s fallback, whichever
 * comes first.
 */
package com.milerix.ultra.own;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Global shutdown guard that prevents new work during close/restart and cancels known requests. */
public final class StudioSession {
    private static final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    private static volatile boolean stopping;

    public static boolean stopping() { return stopping; }

    /**
     * The flag is checked again after adding, so a connection added while close copies and clears
     * the set is still disconnected instead of being left open.
     */
    public static void track(HttpURLConnection connection) throws IOException {
        if (stopping) {
            connection.disconnect();
            throw new IOException("App wird beendet");
        }
        connections.add(connection);
        if (stopping) {
            connections.remove(connection);
            connection.disconnect();
            throw new IOException("App wird beendet");
        }
    }

    public static void untrack(HttpURLConnection connection) { connections.remove(connection); }

    public static int activeRequests() { return connections.size(); }

    /**
     * Only the first call acts while stopping is set; on restart the flag is cleared inside the
     * close runnable so new work can start.
     */
    public static void close(final ManagedHomeActivity activity, final boolean restart) {
        if (stopping) return;
        stopping = true;
        activity.stopWork();
        ManagedPlayerActivity.stopCurrent();
        StudioImages.shutdown();
        final Context appContext = activity.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean finished = new AtomicBoolean();
        final Runnable close = () -> {
            // compareAndSet lets only the first of the posted run and the delayed fallback finish
            // the activity.
            if (!finished.compareAndSet(false, true)) return;
            try { activity.finishAndRemoveTask(); } catch (Exception exception) { activity.finishAffinity(); }
            if (restart) {
                StudioUpdates.resetForRestart();
                StudioImages.resume();
                stopping = false;
                appContext.startActivity(new Intent(appContext, ManagedHomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.AppTask task : manager.getAppTasks()) {
                    try { task.finishAndRemoveTask(); } catch (Exception ignored) { }
                }
                // The process is killed 150 ms after the app tasks have been asked to finish.
                handler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 150);
            }
        };
        // The set is copied and then cleared, so the stop thread disconnects from a fixed array.
        final HttpURLConnection[] active = connections.toArray(new HttpURLConnection[0]);
        connections.clear();
        // Scheduled jobs are cancelled only on a full exit; a restart keeps them.
        if (!restart) {
            JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancelAll();
        }
        new Thread(() -> {
            for (HttpURLConnection connection : active) {
                try { connection.disconnect(); } catch (Exception ignored) { }
            }
            try {
                VpnConnectActivity.disconnect();
                // Also stop the WireGuard tunnel service.
                Intent serviceIntent = new Intent();
                serviceIntent.setClassName(appContext,
                        "com.wireguard.android.backend.GoBackend$VpnService");
                appContext.stopService(serviceIntent);
            } catch (Exception ignored) { }
            handler.post(close);
        }, "app-stop").start();
        // Fallback in case the stop thread does not finish in time.
        handler.postDelayed(close, 2500);
    }
}
