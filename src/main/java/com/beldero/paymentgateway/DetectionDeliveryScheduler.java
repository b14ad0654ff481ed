package com.beldero.paymentgateway;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** One unique WorkManager delivery per detection id, run by DetectionDeliveryWorker. */
final class DetectionDeliveryScheduler {
    private static final String UNIQUE_WORK_PREFIX = "beldero-detection-delivery:";
    private static final long BACKOFF_SECONDS = 30L;

    private DetectionDeliveryScheduler() {
    }

    /** Schedules only when credentials are stored for the detection's provider and owner. */
    static void scheduleIfConfigured(Context context, PendingDetection detection) {
        if (new GatewayCredentialStore(context)
            .hasCredentials(detection.getProvider(), detection.getOwnerScope())) {
            enqueue(context, detection);
        }
    }

    static void schedulePendingForOwner(
        Context context,
        String provider,
        String ownerScope,
        List<PendingDetection> pending
    ) {
        for (PendingDetection detection : pending) {
            enqueue(context, detection);
        }
        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.scheduled",
            "provider",
            provider,
            "businessId",
            ownerScope,
            "pendingCount",
            pending.size()
        );
    }

    private static void enqueue(Context context, PendingDetection detection) {
        final OneTimeWorkRequest request =
            new OneTimeWorkRequest.Builder(DetectionDeliveryWorker.class)
                .setInputData(
                    new Data.Builder()
                        .putString(DetectionDeliveryWorker.KEY_DETECTION_ID, detection.getId())
                        .build()
                )
                .setConstraints(
                    new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
                // Past the expedited quota it runs as ordinary work; getForegroundInfo serves
                // older platforms.
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();
        // KEEP leaves an attempt that is still pending or backing off in place.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK_PREFIX + detection.getId(),
            ExistingWorkPolicy.KEEP,
            request
        );
    }
}
