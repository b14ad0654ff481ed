package com.beldero.paymentgateway;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Heartbeats for a provider and owner: one now, and one every 15 minutes. */
final class HeartbeatDeliveryScheduler {
    private static final String UNIQUE_WORK_PREFIX = "beldero-heartbeat:";
    private static final String UNIQUE_PERIODIC_WORK_PREFIX = "beldero-heartbeat-periodic:";
    private static final long PERIOD_MINUTES = 15L;

    private HeartbeatDeliveryScheduler() {
    }

    static void schedule(Context context, String provider, String ownerScope) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK_PREFIX + provider + ":" + ownerScope,
            ExistingWorkPolicy.REPLACE,
            new OneTimeWorkRequest.Builder(HeartbeatDeliveryWorker.class)
                .setInputData(input(provider, ownerScope))
                .setConstraints(networkConnected())
                .build()
        );
    }

    static void schedulePeriodic(Context context, String provider, String ownerScope) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_WORK_PREFIX + provider + ":" + ownerScope,
            ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(
                HeartbeatDeliveryWorker.class,
                PERIOD_MINUTES,
                TimeUnit.MINUTES
            )
                .setInputData(input(provider, ownerScope))
                .setConstraints(networkConnected())
                .build()
        );
    }

    private static Data input(String provider, String ownerScope) {
        return new Data.Builder()
            .putString(HeartbeatDeliveryWorker.KEY_PROVIDER, provider)
            .putString(HeartbeatDeliveryWorker.KEY_OWNER_SCOPE, ownerScope)
            .build();
    }

    private static Constraints networkConnected() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
