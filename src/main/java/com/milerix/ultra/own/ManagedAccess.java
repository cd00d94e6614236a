/*
 * Keeps a random per-install token in private preferences, derives a hashed installation id from
 * it, and exchanges both with the license server. The server's reply must echo that id before its
 * flags (allowed, custom lists, assigned list, MACs, expiry times) are stored. The rest of the
 * class reads those stored flags. `request` is the shared HTTP helper for the license exchange and
 * the VPN download. So `vpn` and `enforce` only let the user through after `check` or
 * `confirmDevice` has stored an "ok" status.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Verschluesselte Server-Pruefung und kontrolliertes VPN-Profil. */
public final class ManagedAccess {
    private static final String PREFS = "managed_access";
    public static final String BASE = "https://access.example/license/";
    private static String managedEndpoint = BASE + "managed";

    /**
     * All state lives in one private preferences file opened through the application context, so
     * every activity reads the same values.
     */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two concurrent first calls cannot generate and store two different
     * tokens. The 32 random bytes become 64 lowercase hex characters.
     */
    public static synchronized String token(Context c) {
        String t=prefs(c).getString("token","");
        if (t.isEmpty()) {
            byte[] b=new byte[32]; new SecureRandom().nextBytes(b);
            StringBuilder s=new StringBuilder(); for (byte x:b) s.append(String.format("%02x",x & 255));
            t=s.toString();
            // `commit` writes synchronously, so a failed write throws here instead of handing out
            // a token that would differ on the next start.
            if (!prefs(c).edit().putString("token",t).commit()) {
                throw new IllegalStateException("App-Kennung konnte nicht gespeichert werden.");
            }
        }
        return t;
    }

    /** Installation identity derived from the SHA-256 hash of the token. */
    public static String installationId(Context c) {
        try {
            byte[] d=MessageDigest.getInstance("SHA-256").digest(token(c).getBytes("UTF-8"));
            StringBuilder s=new StringBuilder(); for (byte x:d) s.append(String.format("%02x",x & 255));
            // Produces "managed-" plus the first 40 of the 64 hex digest characters, then "|" and
            // the package name. Any failure, including one from `token`, becomes an
            // `IllegalStateException`.
            return "managed-" + s.substring(0,40) + "|" + c.getPackageName();
        } catch (Exception e) { throw new IllegalStateException("App-Kennung ungueltig."); }
    }

    public static String deviceId(Context c) {
        String saved=prefs(c).getString("canonical_device","");
        // The server-assigned id stored by `exchange` is used only if it has the same shape and
        // this app's package; otherwise, for example before the first exchange, the local
        // installation id is returned.
        return saved.matches("managed-[0-9a-f]{40}\\|" + Pattern.quote(c.getPackageName()))
            ? saved : installationId(c);
    }

    public static String request(String url, String body, int max) throws Exception {
        HttpURLConnection con=(HttpURLConnection)new URL(url).openConnection();
        // A non-null body means a JSON POST, otherwise a GET. Any status other than 200 throws.
        // The connection is registered with `StudioSession` for its lifetime, and the `finally`
        // unregisters and disconnects it on every path.
        con.setConnectTimeout(12000); con.setReadTimeout(20000);
        StudioSession.track(con);
        try {
        if (body!=null) {
            con.setRequestMethod("POST"); con.setDoOutput(true);
            con.setRequestProperty("Content-Type","application/json");
            try (OutputStream o=con.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        if (con.getResponseCode()!=200) throw new IOException("Dienst nicht erreichbar.");
        ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n;
        try (InputStream in=con.getInputStream()) {
            // The size limit is checked before each chunk is written, so with max 65536 the read
            // fails as soon as the total would pass 65536 bytes.
            while((n=in.read(buf))!=-1) { if(out.size()+n>max) throw new IOException("Antwort zu gross."); out.write(buf,0,n); }
        }
        return out.toString("UTF-8");
        } finally {
            StudioSession.untrack(con); con.disconnect();
        }
    }

    public static JSONObject check(Context c) throws Exception { return exchange(c,null); }
    public static JSONObject confirmDevice(Context c) throws Exception { return exchange(c,"confirm_device"); }

    private static JSONObject exchange(Context c,String action) throws Exception {
        // Binding and network MAC are sent only when non-empty; `action` is added only for
        // `confirmDevice`.
        JSONObject req=new JSONObject(); req.put("token",token(c)); req.put("app",c.getPackageName());
        String binding=DeviceBinding.get(c); if(!binding.isEmpty()) req.put("device_binding",binding);
        String networkMac=DeviceIdentity.networkMac(c); if(!networkMac.isEmpty()) req.put("network_mac",networkMac);
        if(action!=null) req.put("action",action);
        JSONObject o=new JSONObject(request(managedEndpoint,req.toString(),65536));
        // When the reply has no installation_id, the device field is compared instead. On any
        // mismatch the method throws before anything is saved.
        String canonical=o.optString("device"); String proofId=o.optString("installation_id",canonical);
        if(!installationId(c).equals(proofId) || !canonical.matches("managed-[0-9a-f]{40}\\|" + Pattern.quote(c.getPackageName()))) throw new IOException("Geraetekennung stimmt nicht.");
        boolean ok="ok".equals(o.optString("status"));
        // "allowed", "allow_custom" and "assigned_url" depend on status "ok", so a non-ok reply
        // revokes access and clears the assigned list. The other fields are stored as received,
        // and `apply` writes asynchronously.
        prefs(c).edit().putString("canonical_device",canonical).putBoolean("app_lifetime",o.optBoolean("app_lifetime")).putBoolean("identity_bound",o.optBoolean("identity_bound")).putBoolean("allowed",ok).putBoolean("allow_custom",ok && o.optBoolean("allow_custom_m3u"))
         .putString("assigned_url",ok?o.optString("m3u_url"):"")
         .putString("app_mac",o.optString("app_mac")).putString("network_mac",o.optString("network_mac")).putLong("device_confirmed_at",o.optLong("device_confirmed_at"))
         .putString("name",o.optString("name")).putLong("app_until",o.optLong("app_expires")).putLong("m3u_until",o.optLong("m3u_expires")).apply();
        return o;
    }

    public static String appMac(Context c) {
        return prefs(c).getString("app_mac", "");
    }

    public static String identityLabel(Context c) {
        String appMac = appMac(c);
        // Falls back to the live network MAC until a server reply has stored one.
        String networkMac = prefs(c).getString("network_mac", DeviceIdentity.networkMac(c));
        return "App-MAC (Freischaltung):\n" + (appMac.isEmpty() ? "Wird zugeordnet ..." : appMac)
            + (networkMac.isEmpty() ? "" : "\nNetzwerk-MAC: " + networkMac);
    }

    public static boolean allowCustom(Context c) { return prefs(c).getBoolean("allow_custom",false); }
    /**
     * Shows a toast when refusing, so it needs a context on a thread that can display one.
     */
    public static boolean canEdit(Context c) { if(allowCustom(c)) return true; Toast.makeText(c,"Eigene Listen sind fuer dieses Geraet nicht freigegeben.",Toast.LENGTH_LONG).show(); return false; }
    /**
     * A saved custom list is used only while "allow_custom" is true; when it is revoked, the
     * assigned list is returned again without deleting the custom one.
     */
    public static String selectedUrl(Context c) { String custom=prefs(c).getString("custom_url",""); return allowCustom(c) && !custom.isEmpty()?custom:prefs(c).getString("assigned_url",""); }
    /**
     * `new URL` throws for unparsable input, and only http and https are stored.
     */
    public static void setCustom(Context c,String url) throws Exception { if(!allowCustom(c)) throw new IOException("Nicht freigegeben."); URL u=new URL(url); if(!u.getProtocol().equals("http")&&!u.getProtocol().equals("https")) throw new IOException("Adresse ungueltig."); prefs(c).edit().putString("custom_url",url).apply(); }

    public static String vpn(Context c) throws Exception {
        if(!prefs(c).getBoolean("allowed",false)) throw new IOException("Dieser Zugang ist noch nicht freigegeben.");
        // The device id is URL-encoded because it contains "|". The reply is rejected unless it
        // has the expected endpoint line and a PrivateKey line.
        String conf=request("https://media.example/vpn/config?device="+URLEncoder.encode(deviceId(c),"UTF-8"),null,65536);
        if(!conf.contains("Endpoint = 203.0.113.10:60002") || !conf.contains("PrivateKey = ")) throw new IOException("VPN-Konfiguration ungueltig.");
        return conf;
    }

    /** Leitet ohne Freigabe zur Startseite zurueck. */
    public static void enforce(Activity a) {
        // `finish` does not end the caller's method, so code after `enforce` still runs when
        // access is missing.
        if(!prefs(a).getBoolean("allowed",false)) {
            a.startActivity(new Intent(a,ManagedHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            a.finish();
        }
    }
}
