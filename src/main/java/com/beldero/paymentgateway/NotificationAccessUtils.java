package com.beldero.paymentgateway;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Whether the user granted this app's listener notification access, and the screen to grant it. */
final class NotificationAccessUtils {
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    private NotificationAccessUtils() {
    }

    static boolean isServiceEnabled(Context context) {
        final String enabled = Settings.Secure.getString(
            context.getContentResolver(),
            ENABLED_NOTIFICATION_LISTENERS
        );
        if (enabled == null) {
            return false;
        }
        final ComponentName own =
            new ComponentName(context, PaymentGatewayNotificationListenerService.class);
        // The setting lists flattened component names separated by ':'.
        for (String flattened : enabled.split(":")) {
            if (own.equals(ComponentName.unflattenFromString(flattened))) {
                return true;
            }
        }
        return false;
    }

    static boolean openSettings(Context context) {
        try {
            context.startActivity(
                new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }
}
