/*
 * Runs one delivery attempt for a queued detection and returns a Decision for the caller to act
 * on. It loads the stored credential for the detection's provider and owner, checks the stored
 * endpoint, builds the JSON body, posts it with the gateway token, and hands the HTTP status code
 * to DetectionDeliveryDecider.resolve along with a queue store, the credential store and the token
 * that was sent. Missing credentials, a rejected endpoint and a serialization failure each return
 * early without any network call.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.beldero.paymentgateway.DetectionDeliveryDecider.Decision;

import org.json.JSONException;
import org.json.JSONObject;

/** Single delivery attempt; the decision is shared by the worker and the immediate deliverer. */
final class DetectionDeliverer {

  private DetectionDeliverer() {}

  static Decision attempt(
      Context context, GatewayDetectionPoster poster, PendingDetection detection) {
    // A new store per attempt is enough because its state lives in shared preferences guarded by a
    // class-wide lock, so separate instances see the same data.
    GatewayCredentialStore credentialStore = new GatewayCredentialStore(context);
    GatewayCredentialStore.GatewayCredentials credentials =
        credentialStore.load(detection.getProvider(), detection.getOwnerScope());
    if (credentials == null) {
      PaymentGatewayLog.warn(
          "payment_gateway.native.delivery.finished",
          "externalDetectionId",
          detection.getId(),
          "provider",
          detection.getProvider(),
          "businessId",
          detection.getOwnerScope(),
          "outcome",
          "credentials_unavailable");
      return Decision.LEFT_QUEUED;
    }

    // In debuggable builds the validator also accepts development hosts.
    boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    String validationError =
        GatewayEndpointValidator.validate(credentials.getDetectionEndpointUrl(), debuggable);
    if (validationError != null) {
      // Deletes the stored entry only if it still holds the token loaded above, so a credential
      // saved in the meantime is kept.
      boolean invalidatedCurrent = credentialStore.clearIfMatches(
          detection.getProvider(),
          detection.getOwnerScope(),
          credentials.getGatewayToken());
      // Retry only when a replacement credential is stored under the same owner.
      boolean shouldRetry = !invalidatedCurrent
          && credentialStore.hasCredentials(detection.getProvider(), detection.getOwnerScope());
      PaymentGatewayLog.error(
          "payment_gateway.native.delivery.finished",
          "externalDetectionId",
          detection.getId(),
          "provider",
          detection.getProvider(),
          "businessId",
          detection.getOwnerScope(),
          "outcome",
          shouldRetry ? "endpoint_rejected_retry_replacement" : "endpoint_rejected");
      // Example: token A was loaded, but B was saved before this check; clearIfMatches returns
      // false and B remains, so RETRY lets the next run use B. If A itself was cleared, the
      // detection is left queued.
      return shouldRetry ? Decision.RETRY : Decision.LEFT_QUEUED;
    }

    JSONObject body;
    try {
      body = detection.toGatewayPostJson();
    } catch (JSONException failure) {
      PaymentGatewayLog.error(
          "payment_gateway.native.delivery.failed",
          "externalDetectionId",
          detection.getId(),
          "reason",
          "serialization_failed",
          "errorType",
          failure.getClass().getSimpleName());
      // No post is made.
      return Decision.LEFT_QUEUED;
    }

    // The token passed last is the same one sent in this request, not a fresh read from the store.
    return DetectionDeliveryDecider.resolve(
        poster.post(
            credentials.getDetectionEndpointUrl(), credentials.getGatewayToken(), body)
            .getStatusCode(),
        new DetectionQueueStore(context),
        credentialStore,
        detection,
        credentials.getGatewayToken());
  }
}
