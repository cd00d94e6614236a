/*
 * Builds a full-screen lock page entirely in code and keeps it up until LicenseGuard reports a
 * valid entitlement, then hands control back to the main screen through weiter. Three paths lead
 * there: the local check in onCreate, a server status check run on creation and on every resume,
 * and two buttons that either confirm a typed code or request an unlock and then poll. Each server
 * call runs on its own thread and posts its result back to the main looper, because only that
 * thread may touch the views held in the fields. pruefeGerade keeps status checks from
 * overlapping.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vollbild-Sperrseite. Wird gezeigt, wenn weder eine gültige Probezeit noch eine
 * gültige Lizenz vorliegt. Der Nutzer kann einen Freischaltcode eingeben oder
 * die Freischaltung anfordern. Danach wird auf die Freigabe gewartet und zurück in die
 * App geschickt.
 */
public class LicenseActivity extends Activity {

    /**
     * Bounds the polling in freischalten. Each of these rounds sleeps POLL_ABSTAND_MS before its
     * check, so there are at most 12 checks after the request, spread over roughly 60 s plus the
     * duration of each call.
     */
    private static final int POLL_RUNDEN = 12;           // ~ 1 Minute warten
    private static final long POLL_ABSTAND_MS = 5000;

    private EditText feld;
    private TextView status;
    private TextView hinweis;
    private Button knopfAktivieren;
    private Button knopfFreischalten;
    /**
     * Read and written only on the main thread. It is true from the start of statusZustand until
     * that check's result is posted back, so a resume during a running check does not start a
     * second one.
     */
    private boolean pruefeGerade = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before setContentView, because the platform throws if a window feature is
        // requested after content has been set.
        requestWindowFeature(1); // 1=FEATURE_NO_TITLE
        Window w = getWindow();
        // Keeps the display on while this page is shown, including the minute of polling after an
        // unlock request.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#101216")));

        // A stored entitlement that is still valid skips the page entirely: no views are built and
        // weiter moves straight on.
        if (LicenseGuard.isValid(this)) { weiter(); return; }

        String anzeigename = "IPTV";
        // Any failure to read the app label keeps the fixed fallback title.
        try { anzeigename = getApplicationInfo().loadLabel(getPackageManager()).toString(); } catch (Throwable t) { }

        // ---- Aufbau (klein, ohne Layout-Dateien, mit Bordmitteln) ----
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(28), dp(24), dp(28), dp(24));
        box.setBackgroundColor(Color.parseColor("#101216"));

        TextView titel = new TextView(this);
        titel.setText(anzeigename);
        titel.setTextColor(Color.WHITE);
        titel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        titel.setTypeface(Typeface.DEFAULT_BOLD);
        titel.setGravity(Gravity.CENTER);
        box.addView(titel);

        TextView untertitel = new TextView(this);
        untertitel.setText("Freischaltung nötig");
        untertitel.setTextColor(Color.parseColor("#c9ced6"));
        untertitel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        untertitel.setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, used the same way for every
        // row below; only the top margin differs.
        LinearLayout.LayoutParams lpU = new LinearLayout.LayoutParams(-1, -2);
        lpU.topMargin = dp(6);
        box.addView(untertitel, lpU);

        hinweis = new TextView(this);
        hinweis.setText("Die kostenlose Probezeit ist abgelaufen. Gib einen Freischaltcode ein oder lass die Freischaltung freigeben – danach läuft die App wieder.");
        hinweis.setTextColor(Color.parseColor("#8f96a0"));
        hinweis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hinweis.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpH = new LinearLayout.LayoutParams(-1, -2);
        lpH.topMargin = dp(18);
        box.addView(hinweis, lpH);

        feld = new EditText(this);
        feld.setHint("FRITZ-XXXX-XXXX-XXXX");
        feld.setHintTextColor(Color.parseColor("#6b7280"));
        feld.setTextColor(Color.WHITE);
        feld.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        feld.setSingleLine(true);
        // Letters are offered in upper case. aktivieren only trims the text and applies no other
        // normalisation.
        feld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        feld.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lpF = new LinearLayout.LayoutParams(-1, -2);
        lpF.topMargin = dp(22);
        box.addView(feld, lpF);

        knopfAktivieren = new Button(this);
        knopfAktivieren.setText("Aktivieren");
        knopfAktivieren.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        knopfAktivieren.setTextColor(Color.WHITE);
        // Both buttons share the app's accent colour, with a fixed fallback from akzent.
        knopfAktivieren.setBackgroundColor(akzent());
        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(-1, -2);
        lpA.topMargin = dp(14);
        box.addView(knopfAktivieren, lpA);

        knopfFreischalten = new Button(this);
        knopfFreischalten.setText("Freischaltung anfordern");
        knopfFreischalten.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        knopfFreischalten.setTextColor(Color.WHITE);
        knopfFreischalten.setBackgroundColor(akzent());
        LinearLayout.LayoutParams lpN = new LinearLayout.LayoutParams(-1, -2);
        lpN.topMargin = dp(10);
        box.addView(knopfFreischalten, lpN);

        status = new TextView(this);
        status.setTextColor(Color.parseColor("#e8b4b8"));
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(-1, -2);
        lpS.topMargin = dp(14);
        box.addView(status, lpS);

        setContentView(box);

        knopfAktivieren.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { aktivieren(); }
        });
        knopfFreischalten.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { freischalten(); }
        });

        // Starts the first server check at once. onResume follows immediately and calls
        // statusZustand again, but pruefeGerade makes that second call return while this one is
        // still running.
        statusZustand();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks whenever the page comes back to the foreground, so an unlock approved in the
        // meantime is picked up without pressing a button.
        statusZustand();
    }

    /** Zeigt an, ob eine Freischaltung schon angefordert wurde, und wartet auf die Freigabe. */
    private void statusZustand() {
        // Does nothing while a check is already running or after the page has started to finish.
        if (pruefeGerade || isFinishing()) return;
        pruefeGerade = true;
        new Thread(new Runnable() { @Override public void run() {
            // Blocking network call, so it runs on this worker thread and never on the main
            // thread.
            final LicenseGuard.Result r = LicenseGuard.check(LicenseActivity.this);
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                pruefeGerade = false;
                if (r.ok()) {                                // schon freigeschaltet -> weiter
                    // Mirrors an ok reply locally so that LicenseGuard.isValid passes on the next
                    // start. A reply that is not in license mode and has no positive expiry is
                    // stored as a trial. Anything else is stored as a license with the key already
                    // in preferences. For example, mode "trial" with expires 0 becomes a trial,
                    // and mode "license" with expires 0 becomes a license without an end.
                    if (!LicenseGuard.MODE_LICENSE.equals(r.mode) && r.expires <= 0) LicenseGuard.saveTrial(LicenseActivity.this, r.trialUntil);
                    else LicenseGuard.saveLicense(LicenseActivity.this, LicenseGuard.licenseKey(LicenseActivity.this), r.expires);
                    weiter(); return;
                }
                // Pending means an unlock request already exists. The button is relabelled, but
                // pressing it still runs freischalten, which sends a new request and polls.
                if ("pending".equals(r.status)) {
                    hinweis.setText("Die Freischaltung wurde angefordert. Der Anbieter muss das Gerät noch freischalten.");
                    knopfFreischalten.setText("Freischaltung prüfen");
                    status.setTextColor(Color.parseColor("#c9ced6"));
                    status.setText(r.message);
                } else if ("offline".equals(r.status)) {
                    status.setTextColor(Color.parseColor("#e8b4b8"));
                    status.setText("Der Lizenzserver ist nicht erreichbar. Für die Freischaltung wird eine Internetverbindung benötigt.");
                } else if (r.message != null && r.message.length() > 0) {
                    status.setTextColor(Color.parseColor("#e8b4b8"));
                    status.setText(r.message);
                }
            }});
        }}).start();
    }

    /** Einen vom Anbieter erhaltenen Code prüfen und speichern. */
    private void aktivieren() {
        // The typed code is trimmed, so a field holding only spaces counts as empty and is
        // rejected before any network call.
        final String key = feld.getText().toString().trim();
        if (key.length() == 0) {
            status.setTextColor(Color.parseColor("#e8b4b8"));
            status.setText("Bitte einen Freischaltcode eingeben.");
            return;
        }
        // Disabled to prevent a second submission while this one runs. It is re-enabled only on
        // failure, because on success the page leaves.
        knopfAktivieren.setEnabled(false);
        status.setTextColor(Color.parseColor("#c9ced6"));
        status.setText("Code wird geprüft …");
        new Thread(new Runnable() { @Override public void run() {
            final LicenseGuard.Result r = LicenseGuard.activate(LicenseActivity.this, key);
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                if (r.ok()) {
                    // Stores the typed code rather than the key already in preferences, so every
                    // later LicenseGuard.post call sends this code.
                    LicenseGuard.saveLicense(LicenseActivity.this, key, r.expires);
                    status.setText("Freigeschaltet. Vielen Dank!");
                    weiter();
                } else {
                    knopfAktivieren.setEnabled(true);
                    status.setTextColor(Color.parseColor("#e8b4b8"));
                    // Uses the fixed text when the server sent no message. Offline results carry
                    // LicenseGuard's own message, so they always show that.
                    status.setText(r.message.length() > 0 ? r.message : "Der Code konnte nicht bestätigt werden.");
                }
            }});
        }}).start();
    }

    /** Freischaltung anfordern und auf die Freigabe warten. */
    private void freischalten() {
        // Stays disabled for the whole polling run and comes back only on a final refusal or after
        // the last round.
        knopfFreischalten.setEnabled(false);
        status.setTextColor(Color.parseColor("#c9ced6"));
        status.setText("Freischaltung wird angefragt …");
        new Thread(new Runnable() { @Override public void run() {
            // The reply to the request itself is judged in the first round, before any sleep, so
            // an immediate approval finishes without waiting.
            LicenseGuard.Result r = LicenseGuard.requestUnlock(LicenseActivity.this);
            // Each round first judges the reply in hand, then sleeps and fetches a fresh one with
            // check.
            for (int i = 0; i < POLL_RUNDEN; i++) {
                if (r.ok()) {                                 // freigegeben!
                    // Copied into a final local so the posted Runnable can capture it.
                    final LicenseGuard.Result fertig = r;
                    new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                        speichern(fertig); status.setText("Freigeschaltet. Vielen Dank!"); weiter();
                    }});
                    return;
                }
                // Any status other than pending or offline, such as invalid, stops polling at once
                // and shows the server message. Offline counts as keep waiting, so a short outage
                // does not abort the run.
                if (!"pending".equals(r.status) && !"offline".equals(r.status)) {
                    final LicenseGuard.Result ende = r;
                    new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                        knopfFreischalten.setEnabled(true);
                        status.setTextColor(Color.parseColor("#e8b4b8"));
                        status.setText(ende.message);
                    }});
                    return;
                }
                // An interrupt leaves the loop early and falls through to the "no approval yet"
                // message.
                try { Thread.sleep(POLL_ABSTAND_MS); } catch (InterruptedException e) { break; }
                r = LicenseGuard.check(LicenseActivity.this);
                // Only waiting states update the text here. An ok or a refusal is handled at the
                // top of the next round.
                if ("pending".equals(r.status) || "offline".equals(r.status)) {
                    final LicenseGuard.Result wartend = r;
                    new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                        status.setTextColor(Color.parseColor("#c9ced6"));
                        status.setText("Warte auf die Freischaltung …");
                        // The server's own text replaces the generic waiting text when it has one.
                        if (wartend.message != null && wartend.message.length() > 0) status.setText(wartend.message);
                    }});
                }
            }
            // Reached after the last round or after an interrupt.
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                knopfFreischalten.setEnabled(true);
                status.setTextColor(Color.parseColor("#c9ced6"));
                status.setText("Noch keine Freigabe. Bitte später erneut prüfen.");
            }});
        }}).start();
    }

    /**
     * Applies the same trial-or-license rule as statusZustand, keeping the key that is already
     * stored.
     */
    private void speichern(LicenseGuard.Result r) {
        if (!LicenseGuard.MODE_LICENSE.equals(r.mode) && r.expires <= 0) LicenseGuard.saveTrial(this, r.trialUntil);
        else LicenseGuard.saveLicense(this, LicenseGuard.licenseKey(this), r.expires);
    }

    /** Gültigkeit hergestellt -> zurück in die App (MainActivity frisch starten). */
    private void weiter() {
        // MainActivity is resolved by name at runtime. CLEAR_TOP brings an existing instance
        // forward and closes the activities above it. This page finishes only after startActivity
        // succeeds; on any error it stays open and shows the error text.
        try {
            Class<?> main = Class.forName("com.milerix.ultra.MainActivity");
            Intent in = new Intent(this, main);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        } catch (Throwable t) { status.setText("Die App konnte nicht fortgesetzt werden."); return; }
        finish();
    }

    /**
     * Scales by display density and truncates the result. For example, density 2.0 turns 28 into
     * 56 px, and density 1.5 turns 14 into 21 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private int akzent() {
        try {
            // getIdentifier returns 0 when the package has no colorAccent colour resource. In that
            // case, or on any error, the fixed fallback colour is used.
            int id = getResources().getIdentifier("colorAccent", "color", getPackageName());
            if (id != 0) return getResources().getColor(id);
        } catch (Throwable t) { }
        return Color.parseColor("#8f060d");
    }
}
