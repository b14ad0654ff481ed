/*
 * Turns notifications from allowlisted apps into queued payment detections for the owner whose
 * gateway credentials apply, then hands each new detection to delivery and to the event bus. While
 * bound, the running instance sits in a static field so that requestActiveNotificationRecovery can
 * reach it, and a main-looper handler re-stamps listener liveness every five minutes. Live posts
 * and recovery passes over the active notifications both go through handleNotification, which
 * filters and builds evidence. ingestEvidence then parses that evidence, resolves the owner and
 * credentials, derives an id from provider, key and timestamp, and enqueues it only if the queue
 * reports it as new.
 */
package com.beldero.paymentgateway;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.beldero.paymentgateway.providers.ParsedPayment;
import com.beldero.paymentgateway.providers.ProviderParser;

import java.util.UUID;

public final class PaymentGatewayNotificationListenerService extends NotificationListenerService {
    /**
     * The currently bound instance, or null. Each instance clears it only if it still holds
     * itself, so a late disconnect or destroy of an old instance cannot wipe a newer one.
     */
    private static volatile PaymentGatewayNotificationListenerService connectedService;
    /**
     * When set, newCredentialStore returns this store instead of building one from the context.
     */
    private static GatewayCredentialStore credentialStoreForTesting;

    /**
     * Stamp listener liveness every 5 min while connected.
     */
    private static final long LIVENESS_REFRESH_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Bound to the main looper, so every liveness stamp runs on the main thread.
     */
    private final Handler livenessHandler = new Handler(Looper.getMainLooper());
    private final Runnable livenessStamp = new Runnable() {
        @Override
        public void run() {
            // A loop left over from an instance that is no longer the connected one stops here
            // instead of rescheduling itself.
            if (connectedService != PaymentGatewayNotificationListenerService.this) {
                return;
            }
            ListenerLiveness.markAlive(getApplicationContext());
            livenessHandler.postDelayed(this, LIVENESS_REFRESH_INTERVAL_MS);
        }
    };

    private void startLivenessLoop() {
        // Removing first keeps at most one pending stamp per instance, even if the listener
        // connects twice without disconnecting.
        livenessHandler.removeCallbacks(livenessStamp);
        ListenerLiveness.markAlive(getApplicationContext());
        livenessHandler.postDelayed(livenessStamp, LIVENESS_REFRESH_INTERVAL_MS);
    }

    private void stopLivenessLoop() {
        livenessHandler.removeCallbacks(livenessStamp);
    }

    static void setCredentialStoreForTesting(GatewayCredentialStore credentialStore) {
        credentialStoreForTesting = credentialStore;
    }

    private static GatewayCredentialStore newCredentialStore(Context context) {
        GatewayCredentialStore credentialStore = credentialStoreForTesting;
        // Without a test store, each call gets a fresh store built from the given context.
        return credentialStore == null ? new GatewayCredentialStore(context) : credentialStore;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Published before the loop starts and before recovery, so the liveness runnable and
        // requestActiveNotificationRecovery both see this instance as current.
        connectedService = this;
        NotificationServiceConnectionState.setConnected(true);
        startLivenessLoop();
        DetectionEventBus.notifyConnectionStateChanged(true);
        GatewayStatusNotification.refresh(getApplicationContext());
        PaymentGatewayLog.info("payment_gateway.native.listener.connected");
        // Runs last, once the connected state is published, so notifications already showing when
        // the listener bound are processed as a recovery pass.
        recoverActiveNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        if (connectedService == this) {
            connectedService = null;
        }
        stopLivenessLoop();
        NotificationServiceConnectionState.setConnected(false);
        // Cancel rather than refresh; if the listener rebinds, onListenerConnected()
        // re-posts the correct state.
        GatewayStatusNotification.cancel(getApplicationContext());
        DetectionEventBus.notifyConnectionStateChanged(false);
        PaymentGatewayLog.warn("payment_gateway.native.listener.disconnected", "rebindRequested", true);
        // Asks the system to bind this listener again, which leads back into onListenerConnected.
        requestRebind(new ComponentName(this, PaymentGatewayNotificationListenerService.class));
    }

    @Override
    public void onDestroy() {
        stopLivenessLoop();
        if (connectedService == this) {
            connectedService = null;
        }
        super.onDestroy();
    }

    /**
     * Safe to call from any thread; does nothing when no listener is bound. The work is posted to
     * the main looper and rechecks that the captured instance is still the connected one, because
     * it may have disconnected before the post runs.
     */
    static void requestActiveNotificationRecovery() {
        final PaymentGatewayNotificationListenerService service = connectedService;
        if (service == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connectedService == service) {
                service.recoverActiveNotifications();
            }
        });
    }

    void recoverActiveNotifications() {
        final StatusBarNotification[] activeNotifications;
        try {
            // If the snapshot call throws, the whole pass is abandoned with a single log entry.
            activeNotifications = getActiveNotifications();
        } catch (RuntimeException exception) {
            PaymentGatewayLog.warn("payment_gateway.native.recovery.failed", "reason", "snapshot_unavailable");
            return;
        }
        if (activeNotifications == null) {
            return;
        }
        // Each notification has its own try, so one that throws is logged and the rest are still
        // processed.
        for (StatusBarNotification notification : activeNotifications) {
            try {
                handleNotification(notification, true);
            } catch (RuntimeException exception) {
                PaymentGatewayLog.warn("payment_gateway.native.recovery.failed", "reason", "invalid_notification");
            }
        }
        PaymentGatewayLog.info("payment_gateway.native.recovery.finished");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        handleNotification(statusBarNotification, false);
    }

    private void handleNotification(
        StatusBarNotification statusBarNotification,
        boolean recoveryPass
    ) {
        if (statusBarNotification == null) {
            return;
        }

        final Context context = getApplicationContext();
        // Any notification that reaches this point refreshes liveness, even one from an app with
        // no configured provider.
        ListenerLiveness.markAlive(context);
        if (GatewayStatusNotification.isOwnStatusNotification(context, statusBarNotification)) {
            return;
        }
        final String sourcePackage = statusBarNotification.getPackageName();
        final ProviderConfigStore configStore = new ProviderConfigStore(context);
        // A null provider means the package is in no configured allowlist, and it is dropped
        // without logging.
        final String provider = configStore.resolveProviderForPackage(sourcePackage);
        if (provider == null) {
            return;
        }

        final Notification notification = statusBarNotification.getNotification();
        if (notification == null || notification.extras == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.notification.ignored",
                "provider",
                provider,
                "sourcePackage",
                sourcePackage,
                "reason",
                "missing_payload"
            );
            return;
        }

        final Bundle extras = notification.extras;
        // Group summary notifications are skipped, so only individual notifications are parsed.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }
        // A recovery pass needs a real key. The random fallback below would give a new id on every
        // replay and queue the same notification again each time.
        if (recoveryPass && statusBarNotification.getKey() == null) {
            return;
        }

        // Prefers the notification's own time and falls back to post time when it is unset. For
        // example, when = 0 and post time = 1700 give a timestamp of 1700.
        final long timestamp = notification.when > 0
            ? notification.when
            : statusBarNotification.getPostTime();
        final RawNotificationEvidence evidence = new RawNotificationEvidence(
            charSequenceToString(extras.getCharSequence(Notification.EXTRA_TITLE)),
            charSequenceToString(extras.getCharSequence(Notification.EXTRA_TEXT)),
            charSequenceToString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)),
            recoveryPass ? timestamp : statusBarNotification.getPostTime()
        );
        // The timestamp passed here is the same on both paths, so a live post and a later recovery
        // of the same keyed notification give DetectionIdHasher identical inputs.
        ingestEvidence(
            context,
            provider,
            sourcePackage,
            evidence,
            statusBarNotification.getKey() != null
                ? statusBarNotification.getKey()
                : UUID.randomUUID().toString(),
            timestamp,
            recoveryPass
        );
    }

    /**
     * Live-path overload: it always resolves the owner through getActiveOwner.
     */
    static void ingestEvidence(
        Context context,
        String provider,
        String sourcePackage,
        RawNotificationEvidence evidence,
        String notificationKey,
        long timestamp
    ) {
        ingestEvidence(context, provider, sourcePackage, evidence, notificationKey, timestamp, false);
    }

    /**
     * Steps run in a fixed order: parser lookup, parse, owner and credential resolution, id
     * hashing, then enqueue. Each earlier failure logs a reason and returns before anything is
     * queued.
     */
    static void ingestEvidence(
        Context context,
        String provider,
        String sourcePackage,
        RawNotificationEvidence evidence,
        String notificationKey,
        long timestamp,
        boolean recoveryPass
    ) {
        final ProviderParser parser = ParserRegistry.getParser(provider, sourcePackage);
        if (parser == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.notification.ignored",
                "provider",
                provider,
                "sourcePackage",
                sourcePackage,
                "reason",
                "parser_unavailable"
            );
            return;
        }

        final ParsedPayment parsed = parser.parse(evidence);
        if (parsed == null) {
            PaymentGatewayLog.info(
                "payment_gateway.native.notification.ignored",
                "provider",
                provider,
                "sourcePackage",
                sourcePackage,
                "reason",
                "pattern_not_matched"
            );
            return;
        }

        final GatewayCredentialStore credentialStore = newCredentialStore(context);
        // Recovery asks which owner held the provider at the notification's timestamp. A live post
        // uses whoever is active now.
        final String ownerScope = recoveryPass
            ? credentialStore.getRecoveryOwner(provider, timestamp)
            : credentialStore.getActiveOwner(provider);
        final GatewayCredentialStore.GatewayCredentials credentials = ownerScope == null
            ? null
            : credentialStore.load(provider, ownerScope);
        // A detection is queued only when an owner is found and that owner has stored credentials.
        // The logged reason depends on the path.
        if (ownerScope == null || credentials == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.notification.ignored",
                "provider",
                provider,
                "sourcePackage",
                sourcePackage,
                "reason",
                recoveryPass ? "outside_recovery_ownership_window" : "active_owner_unavailable"
            );
            return;
        }

        // Built from the evidence post time, which for a live post can differ from the timestamp
        // used in the id.
        final String detectedAt = IsoTime.toIso8601Utc(evidence.getPostTimeMillis());
        // The id depends only on provider, notification key and timestamp, not on the parsed
        // amount or the owner.
        final String externalDetectionId = DetectionIdHasher.hash(
            provider,
            notificationKey,
            timestamp
        );
        final PendingDetection detection = new PendingDetection(
            externalDetectionId,
            provider,
            ownerScope,
            sourcePackage,
            parsed.getAmountMinor(),
            parsed.getCurrency(),
            detectedAt,
            parsed.getReference(),
            parsed.requiresManualConfirmation()
        );

        final DetectionQueueStore queueStore = new DetectionQueueStore(context);
        // Delivery, scheduling and the bus event happen only for a newly queued detection. A
        // repeat is just logged as a duplicate.
        if (queueStore.enqueueIfNew(detection)) {
            PaymentGatewayLog.info(
                "payment_gateway.native.detection.queued",
                "externalDetectionId",
                externalDetectionId,
                "provider",
                provider,
                "businessId",
                ownerScope,
                "sourcePackage",
                sourcePackage,
                "manualReview",
                parsed.requiresManualConfirmation()
            );
            // An immediate delivery attempt is made and a scheduled one is also arranged. The bus
            // event then lets a loaded plugin emit the detection to JavaScript.
            DetectionImmediateDeliverer.tryDeliverNow(context, detection);
            DetectionDeliveryScheduler.scheduleIfConfigured(context, detection);
            DetectionEventBus.notifyDetectionQueued(externalDetectionId);
        } else {
            PaymentGatewayLog.info(
                "payment_gateway.native.detection.duplicate",
                "externalDetectionId",
                externalDetectionId,
                "provider",
                provider,
                "businessId",
                ownerScope
            );
        }
    }

    /**
     * Keeps null as null, so absent title or text extras reach the evidence as null rather than as
     * "null".
     */
    private static String charSequenceToString(CharSequence value) {
        return value == null ? null : value.toString();
    }
}
