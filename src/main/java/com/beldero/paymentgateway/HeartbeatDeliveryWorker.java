/*
 * A WorkManager worker that sends one heartbeat for the provider and owner scope named in its
 * input data. It checks the input, loads the stored credentials, derives the heartbeat endpoint
 * from the stored detection endpoint and validates it. It then reports a status of
 * permission_revoked, online or offline, based on notification access and listener freshness, and
 * posts a JSON body through a GatewayDetectionPoster. DeliveryOutcomeClassifier maps the HTTP
 * status to acknowledge, retry, credential rejection or a permanent failure. Rejected or unusable
 * credentials are cleared only if they still hold the token that was used, and the work retries
 * only if different credentials have replaced them. Every exit logs one heartbeat.finished event,
 * except retries after the first attempt.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeartbeatDeliveryWorker extends Worker {
    /**
     * Input data keys. Both must be set by whoever enqueues the work, or the run ends as
     * invalid_input.
     */
    static final String KEY_PROVIDER = "provider";
    static final String KEY_OWNER_SCOPE = "ownerScope";

    private final GatewayDetectionPoster poster;

    public HeartbeatDeliveryWorker(
        @NonNull Context context,
        @NonNull WorkerParameters workerParameters
    ) {
        // WorkManager's default factory builds workers through this (Context, WorkerParameters)
        // constructor, so the HTTP poster is used unless the package-private constructor is called
        // with another poster.
        this(context, workerParameters, new HttpGatewayDetectionPoster());
    }

    HeartbeatDeliveryWorker(
        @NonNull Context context,
        @NonNull WorkerParameters workerParameters,
        @NonNull GatewayDetectionPoster poster
    ) {
        super(context, workerParameters);
        this.poster = poster;
    }

    @NonNull
    @Override
    public Result doWork() {
        String provider = getInputData().getString(KEY_PROVIDER);
        // A null result from normalize is treated as an invalid scope, the same as an unknown
        // provider.
        String ownerScope = OwnerScopeValidator.normalize(
            getInputData().getString(KEY_OWNER_SCOPE)
        );
        if (
            !ParserRegistry.isKnownProvider(provider) ||
            ownerScope == null
        ) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.heartbeat.finished",
                "provider",
                provider,
                "businessId",
                ownerScope,
                "outcome",
                "invalid_input"
            );
            // Invalid input ends with success, not retry, because rerunning with the same input
            // data cannot give a different result.
            return Result.success();
        }

        GatewayCredentialStore credentialStore = new GatewayCredentialStore(
            getApplicationContext()
        );
        GatewayCredentialStore.GatewayCredentials credentials =
            credentialStore.load(provider, ownerScope);
        if (credentials == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.heartbeat.finished",
                "provider",
                provider,
                "businessId",
                ownerScope,
                "outcome",
                "credential_unavailable"
            );
            // Missing credentials are also final, since nothing in this worker can create them.
            return Result.success();
        }

        boolean debugBuild =
            (getApplicationContext().getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) !=
            0;
        String endpoint = null;
        // A null return from validate means the endpoint is accepted, and only then is the
        // heartbeat endpoint derived. A rejected endpoint, or a null derived endpoint, leaves
        // endpoint null.
        if (
            GatewayEndpointValidator.validate(
                credentials.getDetectionEndpointUrl(),
                debugBuild
            ) ==
            null
        ) {
            endpoint =
                GatewayEndpointValidator.heartbeatEndpointForDetectionEndpoint(
                    credentials.getDetectionEndpointUrl()
                );
        }
        // Example: credentials held token A, the worker loaded A, and A was then replaced by B.
        // clearIfMatches(A) returns false and hasCredentials is true, so the work retries with B.
        // If A was still stored, it is cleared instead and the run ends.
        if (endpoint == null) {
            // Retry only when the stored token was replaced in the meantime.
            boolean replacementIssued = !credentialStore.clearIfMatches(
                provider,
                ownerScope,
                credentials.getGatewayToken()
            ) &&
                credentialStore.hasCredentials(provider, ownerScope);
            PaymentGatewayLog.error(
                "payment_gateway.native.heartbeat.finished",
                "provider",
                provider,
                "businessId",
                ownerScope,
                "outcome",
                replacementIssued
                    ? "invalid_endpoint_retry_replacement"
                    : "invalid_endpoint"
            );
            return replacementIssued ? Result.retry() : Result.success();
        }

        boolean notificationAccessGranted =
            NotificationAccessUtils.isServiceEnabled(getApplicationContext());
        boolean listenerFresh = ListenerLiveness.isFresh(getApplicationContext());
        // Revoked access takes precedence over freshness. Example: access granted but listener
        // stale gives "offline"; access revoked gives "permission_revoked" whatever the listener
        // state.
        String status = !notificationAccessGranted
            ? "permission_revoked"
            : listenerFresh
                ? "online"
                : "offline";

        JSONObject body = new JSONObject();
        try {
            body.put("status", status);
            body.put("notificationAccessGranted", notificationAccessGranted);
            // The appVersion field is left out when the version name is null or empty, so the body
            // always carries status and notificationAccessGranted.
            String appVersion = appVersionName(getApplicationContext());
            if (appVersion != null && !appVersion.isEmpty()) {
                body.put("appVersion", appVersion);
            }
        } catch (JSONException error) {
            PaymentGatewayLog.error(
                "payment_gateway.native.heartbeat.finished",
                "provider",
                provider,
                "businessId",
                ownerScope,
                "outcome",
                "serialization_failed"
            );
            // A serialization failure ends with success, because the same values would fail the
            // same way on a retry.
            return Result.success();
        }

        // When the HTTP poster fails with an I/O error, the response carries a null status code.
        // That value is passed to the classifier unchanged.
        DeliveryResponse response = poster.post(
            endpoint,
            credentials.getGatewayToken(),
            body
        );
        switch (
            DeliveryOutcomeClassifier.classify(response.getStatusCode())
        ) {
            case ACKNOWLEDGE:
                PaymentGatewayLog.info(
                    "payment_gateway.native.heartbeat.finished",
                    "provider",
                    provider,
                    "businessId",
                    ownerScope,
                    "status",
                    status,
                    "httpStatus",
                    response.getStatusCode(),
                    "outcome",
                    "accepted"
                );
                return Result.success();
            case RETRY:
                // getRunAttemptCount is 0 on the first run, so repeated retries log a warning only
                // once.
                if (getRunAttemptCount() == 0) {
                    PaymentGatewayLog.warn(
                        "payment_gateway.native.heartbeat.finished",
                        "provider",
                        provider,
                        "businessId",
                        ownerScope,
                        "status",
                        status,
                        "httpStatus",
                        response.getStatusCode(),
                        "outcome",
                        "retry"
                    );
                }
                return Result.retry();
            // Uses the same replacement rule as the invalid-endpoint path: a token the server
            // rejected is cleared if it is still the stored one, and the work retries only when a
            // different credential is present.
            case INVALID_CREDENTIAL: {
                boolean replacementIssued =
                    !credentialStore.clearIfMatches(
                        provider,
                        ownerScope,
                        credentials.getGatewayToken()
                    ) &&
                        credentialStore.hasCredentials(provider, ownerScope);
                PaymentGatewayLog.error(
                    "payment_gateway.native.heartbeat.finished",
                    "provider",
                    provider,
                    "businessId",
                    ownerScope,
                    "httpStatus",
                    response.getStatusCode(),
                    "outcome",
                    replacementIssued
                        ? "credential_rejected_retry_replacement"
                        : "credential_rejected"
                );
                return replacementIssued ? Result.retry() : Result.success();
            }
            // Any other classification is permanent: it is logged and ends with success, so it is
            // not retried.
            default:
                PaymentGatewayLog.warn(
                    "payment_gateway.native.heartbeat.finished",
                    "provider",
                    provider,
                    "businessId",
                    ownerScope,
                    "httpStatus",
                    response.getStatusCode(),
                    "outcome",
                    "permanent_failure"
                );
                return Result.success();
        }
    }

    /**
     * Any exception, including a package that cannot be found, gives null, and the caller then
     * leaves appVersion out of the body.
     */
    private static String appVersionName(Context context) {
        try {
            PackageInfo packageInfo = context
                .getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception error) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.heartbeat.app_version",
                "outcome",
                "unavailable"
            );
            return null;
        }
    }
}
