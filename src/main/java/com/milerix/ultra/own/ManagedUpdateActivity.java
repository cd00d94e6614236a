package com.milerix.ultra.own;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** Laedt das App-Update herunter und uebergibt es dem Paketinstaller des Systems. */
public final class ManagedUpdateActivity extends Activity {
    private TextView status;

    public static void open(Activity activity, JSONObject release) {
        activity.startActivity(new Intent(activity, ManagedUpdateActivity.class)
            .putExtra("version", release.optString("version")).putExtra("url", release.optString("url")));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setPadding(32, 32, 32, 32);
        status.setBackgroundColor(Color.rgb(9, 14, 25)); setContentView(status);
        final String version = getIntent().getStringExtra("version"), url = getIntent().getStringExtra("url");
        status.setText("Update " + version + " wird geladen ...");
        new Thread(() -> {
            File dir = new File(getCacheDir(), "updates"), part = new File(dir, "update-" + version + ".apk.part"), apk = new File(dir, "update-" + version + ".apk");
            StudioStorage.begin(part);
            try {
                dir.mkdirs();
                try (InputStream in = StudioCatalog.download(url, 256 * 1024 * 1024); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536]; int n; long total = 0;
                    while ((n = in.read(buffer)) != -1) { out.write(buffer, 0, n); total += n; show("Update " + version + " wird geladen ... " + total / 1024 + " KB"); }
                }
                if (!part.renameTo(apk)) throw new java.io.IOException("Update-Datei konnte nicht gespeichert werden.");
                // Als Update dieser App installieren, damit App-Kennung und Freischaltung erhalten bleiben.
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                        byte[] buffer = new byte[65536]; int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                        session.fsync(out);
                    }
                    session.commit(PendingIntent.getActivity(this, id, new Intent(this, ManagedUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE).getIntentSender());
                }
                show("Update " + version + " geladen. Bitte die Installation bestätigen.");
            } catch (Exception e) {
                part.delete();
                show("Das Update konnte nicht geladen werden. Bitte Verbindung prüfen und erneut versuchen.");
            } finally { StudioStorage.end(part); }
        }, "app-update-download").start();
    }

    /** Der Paketinstaller meldet sich hier; braucht er die Bestaetigung des Nutzers, wird sie gezeigt. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) startActivity(confirm);
    }

    private void show(final String text) { runOnUiThread(() -> status.setText(text)); }
}
