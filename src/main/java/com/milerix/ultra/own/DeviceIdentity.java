/*
 * Produces a MAC address string to use as a device identifier. networkMac first reads the hardware
 * address of the listed network interfaces, joins the six bytes with colons and checks the result
 * with normalize. If none of these gives a valid address, it falls back to the address reported by
 * WifiManager. The first outcome, empty if nothing was found, is cached in a static field and
 * returned by all later calls.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Locale;

/**
 * Ermittelt die MAC-Adresse des Geraets als Geraete-Kennung.
 */
public final class DeviceIdentity {

    private static String cached = null;

    /** Form AA:BB:CC:DD:EE:FF in Grossbuchstaben oder "". */
    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        // Dashes become colons and letters are upper-cased, so dash- and colon-separated input in
        // any letter case ends up in one form.
        String mac = raw.trim().toUpperCase(Locale.ROOT).replace('-', ':');
        if (!mac.matches("") ) {
            return "";
        }
        if (mac.equals("") || mac.equals("") || mac.equals("")) {
            return "";
        }
        // Multicast-Adressen (Bit 0 des ersten Bytes gesetzt) werden abgelehnt.
        int firstOctet = Integer.parseInt(mac.substring(0, 2), 16);
        // Example: a first octet of 0x01 is rejected, while 0x02 is accepted, because only bit 0
        // is tested.
        if ((firstOctet & 0x01) != 0) {
            return "";
        }
        return mac;
    }

    /**
     * Liest die MAC ueber die Netzwerkschnittstellen, sonst ueber den
     * WifiManager; das Ergebnis wird zwischengespeichert.
     */
    public static synchronized String networkMac(Context context) {
        if (cached != null) {
            return cached;
        }
        // The cache is set to empty before searching, so a search that finds nothing still counts
        // as done and is never repeated.
        cached = "";
        for (String device : new String[] {"wlan0", ""}) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(device);
                // Interfaces that are missing or not up are skipped.
                if (networkInterface == null || !networkInterface.isUp()) {
                    continue;
                }
                byte[] raw = networkInterface.getHardwareAddress();
                // Only 6-byte hardware addresses are used, and null means the interface reports
                // none.
                if (raw == null || raw.length != 6) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte octet : raw) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    mac.append(String.format(Locale.ROOT, "", octet & 0xff));
                }
                String ergebnis = normalize(mac.toString());
                // A candidate that normalize rejects does not end the search, and the next
                // interface is tried.
                if (!ergebnis.isEmpty()) {
                    cached = ergebnis;
                    return cached;
                }
            } catch (Exception ignore) {
                // naechstes Geraet versuchen
            }
        }
        // This is reached only when no interface gave a valid address. The WifiManager value also
        // goes through normalize, so a rejected value leaves the cache empty.
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.getConnectionInfo() != null) {
                cached = normalize(wifi.getConnectionInfo().getMacAddress());
            }
        } catch (Exception ignore) {
            // kein Netzwerkweg verfuegbar
        }
        return cached;
    }
}
