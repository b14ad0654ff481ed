/*
 * Exposes a Capacitor plugin named PaymentGateway to JavaScript. It covers support and status
 * checks, opening system settings, provider allowlist configuration, listing and acknowledging
 * queued detections, and per provider and owner background delivery credentials. At load it
 * registers on DetectionEventBus, so each newly queued detection is looked up by id and emitted as
 * "paymentDetected". It also replays every pending detection. Most methods validate the provider
 * through ParserRegistry and the owner through OwnerScopeValidator and reject the call on failure
 * before touching any store. Changes to providers or credentials ask the listener service to
 * re-scan active notifications, so ones already showing are reconsidered under the new setup.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "PaymentGateway")
public class PaymentGatewayPlugin extends Plugin {
    /**
     * Kept so handleOnDestroy can unregister the same instance that load registered.
     */
    private DetectionEventBus.Listener detectionListener;

    @Override
    public void load() {
        PaymentGatewayLog.info(
            "payment_gateway.native.plugin.loaded",
            "notificationAccessGranted",
            NotificationAccessUtils.isServiceEnabled(getContext())
        );
        // Bus callbacks route a queued id into deliverDetection. Connection changes are ignored
        // here.
        detectionListener = new DetectionEventBus.Listener() {
            @Override
            public void onDetectionQueued(String externalDetectionId) {
                deliverDetection(externalDetectionId);
            }

            @Override
            public void onConnectionStateChanged(boolean connected) {
                // Connection state is read through getStatus().
            }
        };
        DetectionEventBus.register(detectionListener);
        // Re-emits every pending detection on load, including ones already emitted before a
        // reload. JavaScript can therefore see the same id more than once. The replay is held
        // until JavaScript adds its "paymentDetected" listener, since none exists during load.
        replayPendingDetections();
    }

    @Override
    protected void handleOnDestroy() {
        // Guards the case where load never ran, so no listener was registered.
        if (detectionListener != null) {
            DetectionEventBus.unregister(detectionListener);
        }
        PaymentGatewayLog.info("payment_gateway.native.plugin.destroyed");
        super.handleOnDestroy();
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        final JSObject result = new JSObject();
        result.put("supported", true);
        call.resolve(result);
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        final JSObject result = new JSObject();
        result.put("ownerScopedBackgroundDelivery", true);
        result.put("nativeCredentialOwnership", true);
        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Access may be granted while the listener is not running, so the two flags are read and
        // reported separately.
        final boolean enabled = NotificationAccessUtils.isServiceEnabled(getContext());
        // Connected means the listener stamped liveness recently, not merely that access is enabled.
        final boolean connected = ListenerLiveness.isFresh(getContext());
        final JSObject result = new JSObject();
        result.put("supported", true);
        result.put("notificationAccessGranted", enabled);
        result.put("serviceConnected", connected);
        PaymentGatewayLog.info(
            "payment_gateway.native.status.read",
            "notificationAccessGranted",
            enabled,
            "serviceConnected",
            connected
        );
        call.resolve(result);
    }

    @PluginMethod
    public void openNotificationAccessSettings(PluginCall call) {
        // The helper reports success as a boolean, so failure becomes a rejection rather than an
        // exception.
        final boolean opened = NotificationAccessUtils.openSettings(getContext());
        if (opened) {
            PaymentGatewayLog.info("payment_gateway.native.settings.opened");
            call.resolve();
            return;
        }
        PaymentGatewayLog.error(
            "payment_gateway.native.bridge.rejected",
            "method",
            "openNotificationAccessSettings",
            "reason",
            "settings_unavailable"
        );
        call.reject("Unable to open notification access settings on this device");
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            final Context context = getContext();
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens this app's own details page. FLAG_ACTIVITY_NEW_TASK is needed
            // when the context is not an Activity.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            PaymentGatewayLog.info("payment_gateway.native.settings.opened", "method", "openAppSettings");
            call.resolve();
        } catch (Exception e) {
            PaymentGatewayLog.error(
                "payment_gateway.native.bridge.rejected",
                "method",
                "openAppSettings",
                "reason",
                "settings_unavailable"
            );
            call.reject("Unable to open app settings on this device");
        }
    }

    @PluginMethod
    public void openBatteryOptimizationSettings(PluginCall call) {
        // Read before opening settings, so "ignored" reports the exemption state at call time, not
        // any change the user makes afterwards.
        final boolean wasIgnoring = BatteryOptimizationUtils.isIgnoringOptimizations(getContext());
        final boolean opened = BatteryOptimizationUtils.openExemptionSettings(getContext());
        if (!opened) {
            PaymentGatewayLog.error(
                "payment_gateway.native.bridge.rejected",
                "method",
                "openBatteryOptimizationSettings",
                "reason",
                "settings_unavailable"
            );
            call.reject("Unable to open battery optimization settings on this device");
            return;
        }
        PaymentGatewayLog.info(
            "payment_gateway.native.settings.opened",
            "method",
            "openBatteryOptimizationSettings"
        );
        final JSObject result = new JSObject();
        result.put("ignored", wasIgnoring);
        result.put("openedSettings", true);
        call.resolve(result);
    }

    @PluginMethod
    public void configureProviders(PluginCall call) {
        final JSArray providers = call.getArray("providers");
        if (providers == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureProviders",
                "reason",
                "providers_missing"
            );
            call.reject("providers is required");
            return;
        }
        final List<ProviderAllowlistConfig> configs;
        try {
            // A debuggable build skips the check that each package has a compiled parser.
            configs = parseProviderConfigs(providers, isAppDebuggable(getContext()));
        } catch (InvalidProviderConfigException exception) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureProviders",
                "reason",
                "invalid_provider_config"
            );
            // The exception message goes back to JavaScript, for example "Unknown provider: x".
            call.reject(exception.getMessage());
            return;
        } catch (JSONException exception) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureProviders",
                "reason",
                "malformed_payload"
            );
            call.reject("Invalid providers payload");
            return;
        }

        // The store is written only after every entry has parsed, so an invalid payload leaves the
        // previous configuration in place.
        final ProviderConfigStore providerConfigStore = new ProviderConfigStore(getContext());
        providerConfigStore.replaceAll(configs);
        // Re-scans active notifications, so ones from newly allowed packages can be processed
        // without a new post.
        PaymentGatewayNotificationListenerService.requestActiveNotificationRecovery();
        PaymentGatewayLog.info(
            "payment_gateway.native.providers.configured",
            "providerCount",
            configs.size()
        );
        call.resolve();
    }

    @PluginMethod
    public void listPendingDetections(PluginCall call) {
        final String provider = call.getString("provider");
        if (!ParserRegistry.isKnownProvider(provider)) {
            call.reject("provider must be a known provider");
            return;
        }
        // normalize yields null for a missing or unusable owner scope, and the call is then
        // rejected.
        final String businessId = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (businessId == null) {
            call.reject("ownerScope is required");
            return;
        }
        final List<PendingDetection> detections =
            new DetectionQueueStore(getContext()).getPendingForOwner(provider, businessId);
        final JSArray results = new JSArray();
        for (PendingDetection detection : detections) {
            results.put(detection.toJSObject());
        }
        final JSObject response = new JSObject();
        response.put("detections", results);
        PaymentGatewayLog.info(
            "payment_gateway.native.queue.listed",
            "provider",
            provider,
            "businessId",
            businessId,
            "pendingCount",
            detections.size()
        );
        call.resolve(response);
    }

    @PluginMethod
    public void acknowledgeDetection(PluginCall call) {
        final String externalDetectionId = call.getString("id");
        // A whitespace-only id is rejected the same as a missing one.
        if (externalDetectionId == null || externalDetectionId.trim().isEmpty()) {
            call.reject("id is required");
            return;
        }
        final String businessId = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (businessId == null) {
            call.reject("ownerScope is required");
            return;
        }
        // Acknowledgement is scoped to the owner. The call resolves without reporting whether any
        // entry matched.
        new DetectionQueueStore(getContext()).acknowledge(externalDetectionId, businessId);
        PaymentGatewayLog.info(
            "payment_gateway.native.detection.acknowledge_requested",
            "externalDetectionId",
            externalDetectionId,
            "businessId",
            businessId
        );
        call.resolve();
    }

    @PluginMethod
    public void configureBackgroundDelivery(PluginCall call) {
        final String provider = call.getString("provider");
        if (!ParserRegistry.isKnownProvider(provider)) {
            call.reject("provider must be a known provider");
            return;
        }
        final String businessId = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (businessId == null) {
            call.reject("ownerScope is required");
            return;
        }
        final String gatewayToken = call.getString("gatewayToken");
        if (gatewayToken == null || gatewayToken.trim().isEmpty()) {
            call.reject("gatewayToken is required");
            return;
        }
        // Optional and not validated here. It is stored with the credentials and later used by
        // sync and clear to match the device.
        final String deviceId = call.getString("deviceId");

        final Context context = getContext();
        final boolean debuggable = isAppDebuggable(context);
        final String detectionEndpointUrl = call.getString("detectionEndpointUrl");
        // The validator returns an error message or null. The debuggable flag is passed so it can
        // apply different rules to debuggable builds.
        final String endpointError = GatewayEndpointValidator.validate(detectionEndpointUrl, debuggable);
        if (endpointError != null) {
            call.reject(endpointError);
            return;
        }

        final List<PendingDetection> pending;
        try {
            // The endpoint is stored trimmed, after validation of the raw value.
            new GatewayCredentialStore(context).save(
                provider,
                businessId,
                gatewayToken,
                detectionEndpointUrl.trim(),
                deviceId
            );
            pending = new DetectionQueueStore(context).getPendingForOwner(provider, businessId);
        } catch (CredentialCryptoException exception) {
            PaymentGatewayLog.error(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureBackgroundDelivery",
                "provider",
                provider,
                "businessId",
                businessId,
                "reason",
                "credential_storage_failed"
            );
            call.reject("Unable to store gateway credentials securely on this device");
            return;
        }
        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.configured",
            "provider",
            provider,
            "businessId",
            businessId,
            "pendingCount",
            pending.size()
        );
        // Once credentials are saved: the owner's existing backlog is scheduled, heartbeats are
        // scheduled once and periodically, the status notification is refreshed, and active
        // notifications are re-scanned so ones waiting for this owner can now be queued.
        DetectionDeliveryScheduler.schedulePendingForOwner(
            context.getApplicationContext(),
            provider,
            businessId,
            pending
        );
        HeartbeatDeliveryScheduler.schedule(context.getApplicationContext(), provider, businessId);
        HeartbeatDeliveryScheduler.schedulePeriodic(context.getApplicationContext(), provider, businessId);
        GatewayStatusNotification.refresh(context);
        PaymentGatewayNotificationListenerService.requestActiveNotificationRecovery();
        call.resolve();
    }

    @PluginMethod
    public void getBackgroundDeliveryStatus(PluginCall call) {
        final String provider = call.getString("provider");
        final String businessId = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        // Missing provider and missing owner share one rejection message.
        if (!ParserRegistry.isKnownProvider(provider) || businessId == null) {
            call.reject("provider and ownerScope are required");
            return;
        }

        final GatewayCredentialStore.GatewayCredentials credentials =
            new GatewayCredentialStore(getContext()).load(provider, businessId);
        final JSObject result = new JSObject();
        // configured only reports whether credentials load for this provider and owner. deviceId
        // is added only when one was stored.
        result.put("configured", credentials != null);
        if (credentials != null && credentials.getDeviceId() != null) {
            result.put("deviceId", credentials.getDeviceId());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void syncBackgroundDelivery(PluginCall call) {
        final String provider = call.getString("provider");
        final String businessId = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        final String gatewayDeviceId = call.getString("deviceId");
        if (!ParserRegistry.isKnownProvider(provider) || businessId == null) {
            call.reject("provider and ownerScope are required");
            return;
        }

        final GatewayCredentialStore credentialStore =
            new GatewayCredentialStore(getContext());
        // configured is whatever activateIfDeviceMatches returns for the given device id, which
        // may be null. Delivery and heartbeats are scheduled only when it is true.
        final boolean configured = credentialStore.activateIfDeviceMatches(
            provider,
            businessId,
            gatewayDeviceId
        );
        // Read whether or not activation succeeded, so the pending count is always returned.
        final List<PendingDetection> pending =
            new DetectionQueueStore(getContext()).getPendingForOwner(provider, businessId);

        if (configured) {
            final Context appContext = getContext().getApplicationContext();
            DetectionDeliveryScheduler.schedulePendingForOwner(
                appContext,
                provider,
                businessId,
                pending
            );
            HeartbeatDeliveryScheduler.schedule(appContext, provider, businessId);
            HeartbeatDeliveryScheduler.schedulePeriodic(appContext, provider, businessId);
            PaymentGatewayNotificationListenerService.requestActiveNotificationRecovery();
        }
        // Refreshed in both outcomes, so the status notification reflects the result of the sync.
        GatewayStatusNotification.refresh(getContext());
        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.sync_requested",
            "provider",
            provider,
            "businessId",
            businessId,
            "pendingCount",
            pending.size(),
            "outcome",
            configured ? "scheduled" : "credential_unavailable"
        );

        final JSObject result = new JSObject();
        result.put("configured", configured);
        result.put("pendingCount", pending.size());
        if (configured) {
            // Echoes the caller's device id, reported only after a successful activation.
            result.put("deviceId", gatewayDeviceId);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void clearBackgroundDelivery(PluginCall call) {
        final String provider = call.getString("provider");
        if (!ParserRegistry.isKnownProvider(provider)) {
            call.reject("provider must be a known provider");
            return;
        }
        final String businessId = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (businessId == null) {
            call.reject("ownerScope is required");
            return;
        }
        final String gatewayDeviceId = call.getString("deviceId");
        final String gatewayToken = call.getString("gatewayToken");
        final GatewayCredentialStore credentialStore =
            new GatewayCredentialStore(getContext());
        final boolean cleared;
        // A non-blank deviceId takes precedence and the token is then ignored. With neither given,
        // the call is rejected with a message naming only deviceId.
        if (gatewayDeviceId != null && !gatewayDeviceId.trim().isEmpty()) {
            cleared = credentialStore.clearIfDeviceMatches(
                provider,
                businessId,
                gatewayDeviceId
            );
        } else if (gatewayToken != null && !gatewayToken.trim().isEmpty()) {
            cleared = credentialStore.clearIfMatches(provider, businessId, gatewayToken);
        } else {
            call.reject("deviceId is required");
            return;
        }
        GatewayStatusNotification.refresh(getContext());
        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.cleared",
            "provider",
            provider,
            "businessId",
            businessId,
            "cleared",
            cleared
        );
        final JSObject result = new JSObject();
        result.put("cleared", cleared);
        call.resolve(result);
    }

    private static boolean isAppDebuggable(Context context) {
        // True when the app's FLAG_DEBUGGABLE bit is set. This loosens both provider package
        // validation and endpoint validation.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void deliverDetection(String externalDetectionId) {
        // Looks the detection up by id. If the queue returns no entry, nothing is emitted.
        final PendingDetection detection =
            new DetectionQueueStore(getContext()).findById(externalDetectionId);
        if (detection == null) {
            return;
        }
        PaymentGatewayLog.info(
            "payment_gateway.native.bridge.event_emitted",
            "externalDetectionId",
            externalDetectionId,
            "provider",
            detection.getProvider(),
            "businessId",
            detection.getOwnerScope()
        );
        notifyListeners("paymentDetected", detection.toJSObject());
    }

    private void replayPendingDetections() {
        // Reads pending detections across all providers and owners, unlike the owner-scoped
        // listing methods.
        final List<PendingDetection> pending =
            new DetectionQueueStore(getContext()).getPending();
        PaymentGatewayLog.info(
            "payment_gateway.native.queue.replayed",
            "pendingCount",
            pending.size()
        );
        for (PendingDetection detection : pending) {
            notifyListeners("paymentDetected", detection.toJSObject(), true);
        }
    }

    /**
     * Any missing "provider" or "packageAllowlist" key, or a non-object entry, surfaces as
     * JSONException. Blank package names are skipped, so ["", " "] leaves the list empty and the
     * provider is rejected. Duplicate package names are kept as given.
     */
    private static List<ProviderAllowlistConfig> parseProviderConfigs(
        JSArray providers,
        boolean debuggable
    ) throws JSONException, InvalidProviderConfigException {
        final List<ProviderAllowlistConfig> results = new ArrayList<>();
        for (int index = 0; index < providers.length(); index++) {
            final JSONObject provider = providers.getJSONObject(index);
            final String providerName = provider.getString("provider");
            if (!ParserRegistry.isKnownProvider(providerName)) {
                throw new InvalidProviderConfigException("Unknown provider: " + providerName);
            }
            final JSONArray allowlist = provider.getJSONArray("packageAllowlist");
            final List<String> packageNames = new ArrayList<>();
            for (int packageIndex = 0; packageIndex < allowlist.length(); packageIndex++) {
                final String packageName = allowlist.getString(packageIndex);
                if (packageName == null || packageName.trim().isEmpty()) {
                    continue;
                }
                // Added before the compiled-parser check. A failing check throws and discards the
                // whole result, so the order does not matter.
                packageNames.add(packageName);
                // A release build may only allow packages whose exact parser text
                // contract is compiled into the plugin.
                if (!debuggable
                    && ParserRegistry.getParser(providerName, packageName) == null) {
                    throw new InvalidProviderConfigException(
                        "Package is not compiled for provider " + providerName + ": " + packageName
                    );
                }
            }
            if (packageNames.isEmpty()) {
                throw new InvalidProviderConfigException(
                    "packageAllowlist must not be empty for provider: " + providerName
                );
            }
            results.add(
                new ProviderAllowlistConfig(providerName, packageNames)
            );
        }
        return results;
    }

    /**
     * Checked exception whose message is passed to JavaScript unchanged by configureProviders.
     */
    private static final class InvalidProviderConfigException extends Exception {
        InvalidProviderConfigException(String message) {
            super(message);
        }
    }
}
