/*
 * Shows a status line, asks for VPN permission through VpnService.prepare, then toggles a single
 * WireGuard tunnel on a worker thread. If the tunnel is up, it is taken down. Otherwise the config
 * from the "config" extra has every Endpoint line rewritten to a fixed address, is brought up, and
 * is checked by fetching the public exit IP, which must match that address. The backend and tunnel
 * are static, so isConnected and disconnect act on the same tunnel from any caller.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class VpnConnectActivity extends Activity {
    /**
     * Created lazily on the first connect from the application context and kept for the whole
     * process.
     */
    private static GoBackend backend;
    /**
     * One fixed tunnel identity; its state changes are not observed.
     */
    private static final Tunnel tunnel = new Tunnel() {
        public String getName() { return "IPTV"; }
        public void onStateChange(State state) {}
    };
    private TextView status;

    /**
     * False before any connect, or if the query throws.
     */
    public static boolean isConnected() {
        try { return backend != null && backend.getState(tunnel) == Tunnel.State.UP; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Also returns true when no backend exists yet.
     */
    public static boolean disconnect() {
        try {
            if (backend != null) backend.setState(tunnel, Tunnel.State.DOWN, null);
            return true;
        } catch (Exception ignored) { return false; }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        status = new TextView(this);
        status.setPadding(32, 32, 32, 32);
        status.setText("VPN wird vorbereitet ...");
        setContentView(status);
        Intent permission = VpnService.prepare(this);
        // Request code 42 is matched in onActivityResult.
        if (permission != null) startActivityForResult(permission, 42);
        else connect();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A different request code also shows the refusal text.
        if (request == 42 && result == RESULT_OK) connect();
        else status.setText("VPN-Freigabe abgelehnt.");
    }

    private void connect() {
        new Thread(() -> {
            try {
                if (backend == null) backend = new GoBackend(getApplicationContext());
                // Opening the activity while the tunnel is up acts as a toggle and disconnects.
                if (backend.getState(tunnel) == Tunnel.State.UP) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                    show("VPN beendet.");
                    return;
                }
                String text = getIntent().getStringExtra("config");
                if (text == null) throw new java.io.IOException("VPN-Konfiguration fehlt.");
                // Endpunkt immer auf den externen Server setzen.
                text = text.replaceAll("(?m)^Endpoint\\s*=.*$", "Endpoint = 203.0.113.10:60002");
                Config config = Config.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
                backend.setState(tunnel, Tunnel.State.UP, config);
                // Ausgangs-IP ueber HTTPS pruefen, um den Tunnel zu bestaetigen.
                HttpURLConnection probe = (HttpURLConnection) new URL("https://api.ipify.org").openConnection();
                probe.setConnectTimeout(15000);
                probe.setReadTimeout(15000);
                String ip;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
                    // Only the first line is read, which is expected to be the bare address.
                    ip = reader.readLine();
                } finally { probe.disconnect(); }
                // Any other answer, including null, is treated as traffic not leaving through the
                // tunnel, so the tunnel is brought down.
                if (!"203.0.113.10".equals(ip)) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                    throw new java.io.IOException("VPN-Ausgang konnte nicht bestaetigt werden.");
                }
                show("VPN verbunden: 203.0.113.10:60002. Ausgangs-IP geprueft.");
            } catch (Exception ignored) {
                // Any failure tears the tunnel down so it is not left half-configured; errors
                // during teardown are ignored.
                try { if (backend != null) backend.setState(tunnel, Tunnel.State.DOWN, null); } catch (Exception ignored2) {}
                show("VPN konnte nicht verbunden werden. Bitte Verbindung und Freischaltung pruefen.");
            }
        }).start();
    }

    /**
     * connect runs on a worker thread, so status text must be posted to the UI thread.
     */
    private void show(final String text) { runOnUiThread(() -> status.setText(text)); }
}
