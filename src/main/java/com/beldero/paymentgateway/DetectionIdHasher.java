package com.beldero.paymentgateway;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The external detection id: the same provider, notification key and time give the same id. */
final class DetectionIdHasher {
    private DetectionIdHasher() {
    }

    /** SHA-256 hex of the three values, separated by NUL so that no two inputs run together. */
    static String hash(String provider, String notificationKey, long timestamp) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (provider + '\u0000' + notificationKey + '\u0000' + timestamp)
                    .getBytes(StandardCharsets.UTF_8)
            );
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(error);
        }
    }
}
