package com.beldero.paymentgateway;

import android.content.Context;
import android.content.SharedPreferences;

/** When the notification listener last showed it was alive. */
final class ListenerLiveness {
    private static final String PREFS_NAME = "beldero_payment_gateway_liveness";
    private static final String KEY_LAST_ALIVE = "lastAliveMillis";
    /**
     * Three of the listener's 5-minute refresh intervals, so one late stamp does not read as stale.
     */
    private static final long FRESH_WINDOW_MS = 15 * 60 * 1000L;

    private ListenerLiveness() {
    }

    static void markAlive(Context context) {
        preferences(context).edit().putLong(KEY_LAST_ALIVE, System.currentTimeMillis()).apply();
    }

    static boolean isFresh(Context context) {
        final long lastAlive = preferences(context).getLong(KEY_LAST_ALIVE, 0L);
        final long age = System.currentTimeMillis() - lastAlive;
        return lastAlive > 0L && age >= 0L && age <= FRESH_WINDOW_MS;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
