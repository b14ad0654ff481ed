package com.beldero.paymentgateway;

/** The notification listener's connected flag. */
final class NotificationServiceConnectionState {
    private static volatile boolean connected;

    private NotificationServiceConnectionState() {
    }

    static void setConnected(boolean value) {
        connected = value;
    }
}
