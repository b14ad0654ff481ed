package com.beldero.paymentgateway;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PaymentGatewayLog {
    static final String TAG = "BelderoPayGateway";
    private static final int MAX_VALUE_LENGTH = 180;

    private PaymentGatewayLog() {
    }

    static void info(String event, Object... fields) {
        write(Log.INFO, event, fields);
    }

    static void warn(String event, Object... fields) {
        write(Log.WARN, event, fields);
    }

    static void error(String event, Object... fields) {
        write(Log.ERROR, event, fields);
    }

    static String format(String event, Object... fields) {
        StringBuilder message = new StringBuilder("event=")
            .append(sanitizeValue(event));
        if (fields == null) {
            return message.toString();
        }

        for (int index = 0; index + 1 < fields.length; index += 2) {
            String key = String.valueOf(fields[index]);
            Object fieldValue = fields[index + 1];
            if ("externalDetectionId".equals(key)) {
                key = "detectionTraceId";
                fieldValue = detectionTraceId(fieldValue);
            }

            message
                .append(' ')
                .append(sanitizeKey(key))
                .append('=')
                .append(isAllowedKey(key) ? sanitizeValue(fieldValue) : "[REDACTED]");
        }

        return message.toString();
    }

    private static void write(int priority, String event, Object... fields) {
        try {
            Log.println(priority, TAG, format(event, fields));
        } catch (RuntimeException ignored) {
            // Logging is diagnostic only and must never alter delivery control flow.
        }
    }

    private static boolean isAllowedKey(String key) {
        switch (key) {
            case "businessId":
            case "provider":
            case "method":
            case "detectionTraceId":
            case "sourcePackage":
            case "httpStatus":
            case "attempt":
            case "notificationAccessGranted":
            case "serviceConnected":
            case "rebindRequested":
            case "providerCount":
            case "pendingCount":
            case "cleared":
            case "reason":
            case "decision":
            case "manualReview":
            case "errorType":
            case "outcome":
                return true;
            default:
                return false;
        }
    }

    static String detectionTraceId(Object externalDetectionId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(
                ("beldero-payment-gateway-log:v1\u0000")
                    .getBytes(StandardCharsets.UTF_8)
            );
            byte[] hash = digest.digest(
                String.valueOf(externalDetectionId).getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder trace = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                trace.append(String.format("%02x", value & 0xff));
            }
            return trace.toString();
        } catch (NoSuchAlgorithmException error) {
            return "[UNAVAILABLE]";
        }
    }

    private static String sanitizeKey(String key) {
        return sanitizeValue(key).replace('=', '_');
    }

    private static String sanitizeValue(Object value) {
        String text = value == null ? "null" : String.valueOf(value);
        text = text.replace('\n', '_').replace('\r', '_').replace('\t', '_')
            .replace(' ', '_');
        if (text.length() > MAX_VALUE_LENGTH) {
            text = text.substring(0, MAX_VALUE_LENGTH);
        }
        return text;
    }
}
