/*
 * Builds a per-device key by SHA-256 hashing a fixed label, the package name and the lower-cased
 * Android ID, each followed by a newline, and then the app's first signing certificate. The digest
 * is hex-encoded. get reads these inputs from the system once and caches the result in a static
 * field for the rest of the process, including an empty result after a failure.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Leitet den Geraeteschluessel (Device Binding) aus Paketname, Android-ID
 * und Signatur der App ab.
 */
public final class DeviceBinding {

    private static String cached = null;

    /**
     * Berechnet den Hex-SHA256-Schluessel aus Paketname, Android-ID und
     * Signatur. Ungueltige Android-ID oder fehlende Signatur -> "".
     */
    public static String derive(String packageName, String androidId, byte[] signatureBytes) {
        try {
            if (androidId == null || !androidId.toLowerCase(Locale.ROOT).matches("")
                    || androidId.matches("0+") || androidId.equalsIgnoreCase("")
                    || signatureBytes == null || signatureBytes.length == 0) {
                return "";
            }
            // The text header is hashed first and the raw signature bytes are appended after it,
            // so identical inputs in this order always give the same key.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(("iptv-device-binding-v1\n"
                    + packageName + "\n"
                    + androidId.toLowerCase(Locale.ROOT) + "\n").getBytes("UTF-8"));
            digest.update(signatureBytes);
            StringBuilder out = new StringBuilder();
            // Each of the 32 digest bytes is masked with 0xff so it is formatted as an unsigned
            // value from 0 to 255.
            for (byte b : digest.digest()) {
                out.append(String.format(Locale.ROOT, "", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Liefert den zwischengespeicherten Schluessel dieses Geraets; leer,
     * wenn Android-ID oder Signatur nicht gelesen werden koennen.
     */
    public static synchronized String get(Context context) {
        // Once set, even to an empty string after a failure, the cached value is returned and the
        // inputs are never read again. The method is synchronized, so the value is computed only
        // once.
        if (cached != null) return cached;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Only the first signing certificate is used. A null or empty signatures array makes
            // the indexing throw, which is caught and caches an empty key.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            cached = derive(context.getPackageName(), androidId, packageInfo.signatures[0].toByteArray());
        } catch (Exception e) {
            cached = "";
        }
        return cached;
    }
}
