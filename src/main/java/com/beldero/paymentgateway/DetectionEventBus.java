package com.beldero.paymentgateway;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Process-wide fan-out from the notification listener to whoever listens, such as the plugin. */
final class DetectionEventBus {
    interface Listener {
        void onDetectionQueued(String externalDetectionId);

        void onConnectionStateChanged(boolean connected);
    }

    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();

    private DetectionEventBus() {
    }

    static void register(Listener listener) {
        LISTENERS.add(listener);
    }

    static void unregister(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void notifyDetectionQueued(String externalDetectionId) {
        for (Listener listener : LISTENERS) {
            listener.onDetectionQueued(externalDetectionId);
        }
    }

    static void notifyConnectionStateChanged(boolean connected) {
        for (Listener listener : LISTENERS) {
            listener.onConnectionStateChanged(connected);
        }
    }
}
