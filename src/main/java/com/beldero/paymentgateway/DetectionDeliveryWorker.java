/*
 * WorkManager entry point that delivers one queued detection, named by id in the work's input
 * data. It looks the detection up in DetectionQueueStore, runs DetectionDeliverer.attempt, and
 * maps the Decision to a WorkManager result: RETRY becomes Result.retry(), and every other
 * decision ends the work with success. getForegroundInfo supplies the notification WorkManager
 * shows when it runs this work in the foreground.
 */
package com.beldero.paymentgateway;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.beldero.paymentgateway.DetectionDeliveryDecider.Decision;

/** WorkManager delivery of a queued detection. */
public final class DetectionDeliveryWorker extends Worker {
  /**
   * Input data key; the work's input must carry a non-empty detection id under it, or doWork fails
   * without retrying.
   */
  static final String KEY_DETECTION_ID = "detectionId";

  private final GatewayDetectionPoster poster;

  /**
   * WorkManager's default factory creates workers through this (Context, WorkerParameters)
   * constructor, which uses the HTTP poster.
   */
  public DetectionDeliveryWorker(Context context, WorkerParameters parameters) {
    this(context, parameters, new HttpGatewayDetectionPoster());
  }

  /**
   * Package-private so a different GatewayDetectionPoster can be supplied in place of the HTTP
   * one.
   */
  DetectionDeliveryWorker(
      Context context, WorkerParameters parameters, GatewayDetectionPoster poster) {
    super(context, parameters);
    this.poster = poster;
  }

  @NonNull
  @Override
  public ForegroundInfo getForegroundInfo() {
    Notification notification =
        GatewayStatusNotification.buildWorkerNotification(getApplicationContext());
    // The service-type constructor is used only from API 29 (Q). Both branches use the same id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new ForegroundInfo(
          GatewayStatusNotification.DELIVERY_NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
    return new ForegroundInfo(
        GatewayStatusNotification.DELIVERY_NOTIFICATION_ID,
        notification);
  }

  @NonNull
  @Override
  public Result doWork() {
    String detectionId = getInputData().getString(KEY_DETECTION_ID);
    if (detectionId == null || detectionId.isEmpty()) {
      PaymentGatewayLog.error(
          "payment_gateway.native.worker.failed",
          "reason",
          "missing_detection_id",
          "attempt",
          getRunAttemptCount());
      return Result.failure();
    }

    Context appContext = getApplicationContext();
    DetectionQueueStore queue = new DetectionQueueStore(appContext);
    PendingDetection detection = queue.findById(detectionId);
    // A detection no longer in the queue is treated as already acknowledged, so the work succeeds
    // instead of retrying.
    if (detection == null) {
      PaymentGatewayLog.info(
          "payment_gateway.native.worker.finished",
          "externalDetectionId",
          detectionId,
          "outcome",
          "already_acknowledged");
      return Result.success();
    }

    Decision decision = DetectionDeliverer.attempt(appContext, poster, detection);
    // getRunAttemptCount starts at 0 and grows with each retry of this work. Example: RETRY on
    // attempt 0 logs a warning, RETRY on attempt 1 logs nothing, and a non-retry decision on
    // attempt 2 logs info with attempt 2.
    int attempt = getRunAttemptCount();
    if (decision == Decision.RETRY) {
      // Retries are logged only on the first attempt.
      if (attempt == 0) {
        PaymentGatewayLog.warn(
            "payment_gateway.native.worker.finished",
            "externalDetectionId",
            detectionId,
            "provider",
            detection.getProvider(),
            "businessId",
            detection.getOwnerScope(),
            "decision",
            decision,
            "attempt",
            attempt);
      }
    } else {
      PaymentGatewayLog.info(
          "payment_gateway.native.worker.finished",
          "externalDetectionId",
          detectionId,
          "provider",
          detection.getProvider(),
          "businessId",
          detection.getOwnerScope(),
          "decision",
          decision,
          "attempt",
          attempt);
    }
    // Result.retry() lets WorkManager run the work again under its backoff policy; LEFT_QUEUED and
    // any other decision return success, so this work is not rescheduled for them.
    return decision == Decision.RETRY ? Result.retry() : Result.success();
  }
}
