/*
 * Starts a delivery attempt for a detection without blocking the caller and without reporting the
 * result back. Attempts are queued on one shared single-thread executor, so they run one after
 * another in submission order, and each outcome or failure is only logged.
 */
package com.beldero.paymentgateway;

import android.content.Context;

import com.beldero.paymentgateway.DetectionDeliveryDecider.Decision;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Best-effort immediate delivery on a single background daemon thread. */
final class DetectionImmediateDeliverer {

  /**
   * Gives each thread the factory creates a distinct numeric suffix in its name.
   */
  private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
  private static final ThreadFactory DAEMON_FACTORY =
      runnable -> {
        Thread thread =
            new Thread(
                runnable,
                "beldero-gw-deliver-" + THREAD_COUNTER.incrementAndGet());
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
      };
  private static final ExecutorService EXECUTOR =
      Executors.newSingleThreadExecutor(DAEMON_FACTORY);

  private DetectionImmediateDeliverer() {}

  /**
   * Returns as soon as the task is queued; callers that need the Decision have to call
   * DetectionDeliverer.attempt themselves.
   */
  static void tryDeliverNow(Context context, PendingDetection detection) {
    // The application context is captured so the queued task does not hold on to a shorter-lived
    // context such as an activity.
    Context appContext = context.getApplicationContext();
    // Read up front so both failure logs can name the detection.
    String detectionId = detection.getId();
    try {
      EXECUTOR.execute(
          () -> {
            // Network, serialization and store work run off the caller's thread.
            try {
              // Each attempt gets a new HTTP poster.
              Decision decision =
                  DetectionDeliverer.attempt(appContext, new HttpGatewayDetectionPoster(), detection);
              PaymentGatewayLog.info(
                  "payment_gateway.native.immediate_delivery.finished",
                  "externalDetectionId",
                  detectionId,
                  "provider",
                  detection.getProvider(),
                  "businessId",
                  detection.getOwnerScope(),
                  "decision",
                  decision);
            } catch (Throwable failure) {
              // Catching Throwable keeps any failure, errors included, from escaping the task, so
              // it ends as a log entry.
              PaymentGatewayLog.error(
                  "payment_gateway.native.immediate_delivery.failed",
                  "externalDetectionId",
                  detectionId,
                  "reason",
                  "unexpected_failure",
                  "errorType",
                  failure.getClass().getSimpleName());
            }
          });
    } catch (Throwable rejection) {
      // A rejected task is only logged.
      PaymentGatewayLog.error(
          "payment_gateway.native.immediate_delivery.failed",
          "externalDetectionId",
          detectionId,
          "reason",
          "executor_rejected",
          "errorType",
          rejection.getClass().getSimpleName());
    }
  }
}
