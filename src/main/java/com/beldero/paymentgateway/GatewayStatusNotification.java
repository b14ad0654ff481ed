/*
 * Keeps a silent, ongoing status notification in step with the gateway state. refresh works out
 * whether the active "yape" owner has stored credentials, whether notification access is enabled
 * and whether the listener is fresh, then passes these to applyState, which publishes only when
 * all three hold and cancels otherwise. The actual posting and cancelling sit behind the
 * Operations interface, so applyState can run against any implementation; AndroidOperations is the
 * platform one, which creates the channel, checks that posting is allowed and attaches an intent
 * that launches the app. The posted notification is identified by its package, tag and id
 * together.
 */
package com.beldero.paymentgateway;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Has only static members; the private constructor stops instances from being made.
 */
final class GatewayStatusNotification {
    static final String CHANNEL_ID = "beldero_yape_gateway_status";
    /**
     * This tag and NOTIFICATION_ID form the pair used by publish, both cancel paths and
     * isOwnStatusNotification, so a change to either must hold in all of them or an old
     * notification can no longer be matched or removed.
     */
    static final String NOTIFICATION_TAG = "beldero_yape_gateway_status";
    static final int NOTIFICATION_ID = 7301;
    static final int DELIVERY_NOTIFICATION_ID = 7302;

    private GatewayStatusNotification() {
    }

    static void refresh(Context context) {
        Context appContext = context.getApplicationContext();
        GatewayCredentialStore store = new GatewayCredentialStore(appContext);
        // Only the active owner's credentials count. With no active owner, credentials are treated
        // as absent, so applyState cancels.
        String scope = store.getActiveOwner("yape");
        GatewayCredentialStore.GatewayCredentials credentials =
            scope != null
                ? store.load("yape", scope)
                : null;
        // Each refresh reads all three conditions fresh, so the notification follows the current
        // state rather than the state of an earlier call.
        applyState(
            credentials != null,
            NotificationAccessUtils.isServiceEnabled(appContext),
            ListenerLiveness.isFresh(appContext),
            new AndroidOperations(appContext)
        );
    }

    /**
     * Cancels by tag and id directly, without building an Operations instance.
     */
    static void cancel(Context context) {
        try {
            NotificationManagerCompat
                .from(context.getApplicationContext())
                .cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
        } catch (SecurityException ignored) {
            // Cancelling is best effort.
        }
    }

    /**
     * Example: credentials present and access granted, but the listener is stale; the condition
     * fails, so cancel is called, not publish.
     */
    static void applyState(
        boolean hasCredentials,
        boolean notificationAccessGranted,
        boolean listenerFresh,
        Operations operations
    ) {
        // The try covers both branches, so a SecurityException from either publish or cancel is
        // swallowed and never reaches the caller.
        try {
        if (hasCredentials && notificationAccessGranted && listenerFresh) {
            operations.publish();
        } else {
            operations.cancel();
        }
        } catch (SecurityException ignored) {
            // Publishing or cancelling is best effort.
        }
    }

    /**
     * All three checks must match. A notification with the same id but a different tag, or from
     * another package, is not treated as this one. The null check comes first, so the getters are
     * never called on null.
     */
    static boolean isOwnStatusNotification(
        Context context,
        StatusBarNotification notification
    ) {
        return notification != null &&
            context.getPackageName().equals(notification.getPackageName()) &&
            NOTIFICATION_ID == notification.getId() &&
            NOTIFICATION_TAG.equals(notification.getTag());
    }

    static Notification buildNotification(
        Context context,
        PendingIntent contentIntent
    ) {
        // Falls back to a platform sync icon when the application declares no icon, which shows up
        // as a resource id of 0.
        int smallIcon = context.getApplicationInfo().icon != 0
            ? context.getApplicationInfo().icon
            : android.R.drawable.stat_notify_sync_noanim;
        // Ongoing, silent, low priority and not auto-cancelled, so the notification stays put
        // without alerting. Private visibility hides its content on a secure lock screen.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(
                context.getString(R.string.beldero_yape_gateway_active_title)
            )
            .setContentText(
                context.getString(R.string.beldero_yape_gateway_active_text)
            )
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    /**
     * Same content and flags as buildNotification, but with no content intent. Keep the two
     * builders in step when changing the text or the flags.
     */
    static Notification buildWorkerNotification(Context context) {
        int smallIcon = context.getApplicationInfo().icon != 0
            ? context.getApplicationInfo().icon
            : android.R.drawable.stat_notify_sync_noanim;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(
                context.getString(R.string.beldero_yape_gateway_active_title)
            )
            .setContentText(
                context.getString(R.string.beldero_yape_gateway_active_text)
            )
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    /**
     * Publishing and cancelling kept apart from the decision made in applyState.
     */
    interface Operations {
        void publish();

        void cancel();
    }

    private static final class AndroidOperations implements Operations {
        private final Context context;
        private final NotificationManagerCompat notificationManager;

        AndroidOperations(Context context) {
            this.context = context;
            this.notificationManager = NotificationManagerCompat.from(context);
        }

        @Override
        public void publish() {
            // The channel is created before the permission check, so it exists even when posting
            // is denied. On API 26 and above the notification would not be shown without it.
            createChannel();

            // Returns without cancelling, so a notification already posted stays as it is while
            // posting is disallowed.
            if (!canPostNotifications()) {
                return;
            }

            Intent launchIntent = context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

            // When the package has no launchable activity, any existing notification is removed
            // rather than left up or reposted without a tap action.
            if (launchIntent == null) {
                cancel();
                return;
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes the same PendingIntent
            // on every publish. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
            // later.
            PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            notificationManager.notify(
                NOTIFICATION_TAG,
                NOTIFICATION_ID,
                buildNotification(context, contentIntent)
            );
        }

        @Override
        public void cancel() {
            notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
        }

        private boolean canPostNotifications() {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13. Earlier versions
            // rely on areNotificationsEnabled alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED;

                if (!granted) {
                    return false;
                }
            }

            return notificationManager.areNotificationsEnabled();
        }

        private void createChannel() {
            // Notification channels exist only from Android 8.0, so older versions skip this step
            // entirely.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }

            NotificationManager manager =
                context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }

            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.beldero_yape_gateway_channel_name),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(
                context.getString(
                    R.string.beldero_yape_gateway_channel_description
                )
            );
            // Once a channel exists, the system keeps its user-visible settings such as sound,
            // vibration and importance, so changes here may not reach installs where the channel
            // was already created.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }
}
