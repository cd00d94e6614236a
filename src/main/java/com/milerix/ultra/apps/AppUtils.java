/*
 * Static helpers for activities: string getters over the private "PREF" preferences file, dialogs
 * posted to the UI thread, an HTTP file download and bitmap fetch, a share chooser and layout
 * inflation. The parental password getter and perantalDialog share that preferences file: the
 * dialog compares typed text with the stored password (default "0000") and writes the unlocked
 * flag on a match. Each dialog body catches any Throwable, so a failing dialog never reaches the
 * caller. download does its network and file work on a new thread and posts the result Toast
 * through a main-looper Handler, while image blocks whichever thread calls it.
 */
package com.milerix.ultra.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Generic UI/IO helpers.
 */
public final class AppUtils {

    private AppUtils() {
        // no instances
    }

    /**
     * Every getter and the unlocked flag read or write this one file in MODE_PRIVATE.
     */
    public static final String PREF_FILE = "PREF";
    /**
     * These key strings are what is stored on disk; renaming one makes previously saved values
     * unreadable.
     */
    public static final String KEY_NOTI_TITLE = "notification_tital";
    public static final String KEY_NOTI_CONTENT = "notification_content";
    public static final String KEY_LOGIN_TITLE = "login_tital";
    public static final String KEY_LOGIN_CONTENT = "login_content";
    public static final String KEY_PARENT_PASSWORD = "parent_control";
    /**
     * Set to true by perantalDialog on a correct PIN; none of these helpers ever clears it.
     */
    public static final String KEY_PARENT_UNLOCKED = "parent_unlocked";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A null activity gives the same empty string as a missing key, so callers cannot tell the two
     * apart.
     */
    public static String getSharedPreferenceNotiTaital(Activity act) {
        if (act == null) return "";
        return prefs(act).getString(KEY_NOTI_TITLE, "");
    }

    public static String getSharedPreferenceNoticontenct(Activity act) {
        if (act == null) return "";
        return prefs(act).getString(KEY_NOTI_CONTENT, "");
    }

    public static String getSharedPreferencelogin_tital(Activity act) {
        if (act == null) return "";
        return prefs(act).getString(KEY_LOGIN_TITLE, "");
    }

    public static String getSharedPreferencelogin_content(Activity act) {
        if (act == null) return "";
        return prefs(act).getString(KEY_LOGIN_CONTENT, "");
    }

    /**
     * Returns "0000" both for a null activity and when no password has been stored, so that PIN
     * unlocks until another value is saved.
     */
    public static String getSharedPreferenceParentPassword(Activity act) {
        if (act == null) return "0000";
        return prefs(act).getString(KEY_PARENT_PASSWORD, "0000");
    }

    /** Static parental-control info text. */
    public static String parentinfo() {
        return "OFF";
    }

    /** Shows a simple dialog describing the app (UI thread). */
    public static void showCustomDialog(final Activity act) {
        // A finishing activity is skipped because showing a dialog on it can fail; runOnUiThread
        // lets background threads call this.
        if (act == null || act.isFinishing()) return;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new android.app.AlertDialog.Builder(act)
                            .setTitle("Über die App")
                            .setMessage("Diese App läuft vollständig auf dem eigenen Gerät.\n"
                                    + "Server, Benutzer und Passwort werden ausschließlich lokal gespeichert und an den von dir eingegebenen Server gesendet.")
                            .setPositiveButton("Schließen", null)
                            .show();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** Parental PIN gate; on success marks unlocked in prefs (UI thread). */
    public static void perantalDialog(final Activity act) {
        if (act == null || act.isFinishing()) return;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final EditText input = new EditText(act);
                    input.setHint("Passwort");
                    new android.app.AlertDialog.Builder(act)
                            .setTitle("Elternkontrolle")
                            .setView(input)
                            .setPositiveButton("OK", (d, w) -> {
                                // The password is read when OK is pressed, not when the dialog
                                // opens, so the value stored at click time is used.
                                String expected = getSharedPreferenceParentPassword(act);
                                String entered = input.getText().toString();
                                // Exact, case-sensitive comparison; an empty entry matches only
                                // when the stored password is itself empty.
                                if (expected != null && expected.equals(entered)) {
                                    // apply() writes asynchronously, and the flag persists after
                                    // this activity is gone.
                                    prefs(act).edit().putBoolean(KEY_PARENT_UNLOCKED, true).apply();
                                    Toast.makeText(act, "Entsperrt", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(act, "Passwort falsch", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Abbrechen", null)
                            .show();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** Shows an info dialog with the given text (UI thread). */
    public static void parentdialog(final Activity act, final String text) {
        if (act == null || act.isFinishing()) return;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new android.app.AlertDialog.Builder(act)
                            .setTitle("Elternkontrolle")
                            .setMessage(text == null ? "" : text)
                            .setPositiveButton("OK", null)
                            .show();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Downloads the file at the given URL into the app's external files directory
     * (or the internal files directory if unavailable) and reports success/failure
     * with a Toast.
     */
    public static void download(final Activity act, final String fileUrl) {
        if (act == null) return;
        // This Toast runs on the calling thread, so the method is meant to be called from the UI
        // thread.
        if (fileUrl == null || fileUrl.trim().isEmpty()) {
            Toast.makeText(act, "Keine Update-Adresse hinterlegt", Toast.LENGTH_SHORT).show();
            return;
        }
        // Bound to the main looper so the result Toast runs on the UI thread even though the copy
        // runs on a worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String savedPath = null;
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // The status code is not checked here; HttpURLConnection.getInputStream throws
                    // for error statuses such as 404, which the outer catch turns into a failure
                    // Toast.
                    conn.connect();

                    try (InputStream input = conn.getInputStream()) {
                        byte[] buffer = new byte[8192];

                        // The app-specific external directory is null when external storage is
                        // unavailable, hence the fall back to the internal files directory.
                        File dir = act.getExternalFilesDir(null);
                        if (dir == null) dir = act.getFilesDir();
                        dir.mkdirs();

                        String name = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
                        if (name.isEmpty()) name = "update.bin";
                        File outFile = new File(dir, name);

                        // An existing file with the same name in that directory is overwritten.
                        try (FileOutputStream fos = new FileOutputStream(outFile)) {
                            int len;
                            while ((len = input.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        // Assigned only after the whole stream is copied and the file closed; if
                        // the copy fails midway the result stays null, though a partial file may
                        // remain.
                        savedPath = outFile.getAbsolutePath();
                    } finally {
                        conn.disconnect();
                    }
                } catch (Throwable t) {
                    // Any failure, from a malformed URL to a read error, ends in the "Download
                    // fehlgeschlagen" Toast.
                    savedPath = null;
                }

                final String result = savedPath;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            Toast.makeText(act, "Download fehlgeschlagen", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(act, "Gespeichert: " + result, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the system share sheet with the supplied text.
     */
    public static void sending(Activity act, String text) {
        if (act == null) return;
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // A null text is shared as an empty string; the chooser always shows the picker titled
            // "Teilen".
            sendIntent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            // If no app can handle the intent, the resulting exception is swallowed and nothing is
            // shown.
            act.startActivity(Intent.createChooser(sendIntent, "Teilen"));
        } catch (Throwable ignored) {
        }
    }

    /** Theme id; always 0. */
    public static int themes(Activity act) {
        // The activity argument is ignored.
        return 0;
    }

    /** Login theme id; always 0. */
    public static int loginthemes(Activity act) {
        return 0;
    }

    /** Decodes a bitmap from the given URL, or null on failure. */
    public static Bitmap image(String fullImageUrl) {
        // Network IO runs on the calling thread; on Android's main thread this raises
        // NetworkOnMainThreadException, which the catch turns into null.
        if (fullImageUrl == null || fullImageUrl.trim().isEmpty()) return null;
        try {
            URL url = new URL(fullImageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.connect();
            try (InputStream input = conn.getInputStream()) {
                // decodeStream also returns null for data that is not a decodable image, so null
                // covers network and decode failures alike.
                return BitmapFactory.decodeStream(input);
            } finally {
                // The finally block runs after decoding, so the connection is closed only once the
                // bitmap is built.
                conn.disconnect();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /** Inflates a layout resource with no root. */
    public static View inflate(Context ctx, int resId) {
        // Resource id 0 is never valid, so it is rejected up front instead of throwing inside the
        // inflater.
        if (ctx == null || resId == 0) return null;
        try {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            // With a null root the top element's layout params are not applied and the view is not
            // attached; the caller must add it to a parent.
            return inflater.inflate(resId, null);
        } catch (Throwable e) {
            return null;
        }
    }
}
