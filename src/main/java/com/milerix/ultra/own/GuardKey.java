/*
 * Rebuilds a string by XOR-ing every character of each TEILE entry, in array order, with the mask
 * 0x5A and joining the results. Nothing is cached, so each call computes it again.
 */
package com.milerix.ultra.own;

/**
 * Setzt den Fingerabdruck aus XOR-maskierten Teilen zusammen.
 */
public final class GuardKey {

    private static final char MASK = 0x5A; // Z
    private static final String[] TEILE = {
            "", "", "", "",
            "", "", "", ""
    };

    private GuardKey() {}

    public static String fingerprint() {
        StringBuilder builder = new StringBuilder();
        for (String teil : TEILE) {
            for (int index = 0; index < teil.length(); index++) {
                builder.append((char) (teil.charAt(index) ^ MASK));
            }
        }
        return builder.toString();
    }

}
