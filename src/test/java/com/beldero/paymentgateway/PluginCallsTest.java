/*
 * Calls plugin methods through the harness and checks what each one resolves or the message it
 * rejects with. The calls cover capabilities, status derived from the listener setting and
 * liveness stamp, settings screens, provider allowlists, the owner-scoped pending queue, and
 * background delivery status, sync and clear. The two constants are shared with the other test
 * classes through static imports.
 */
package com.beldero.paymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.provider.Settings;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class PluginCallsTest extends AppHarness {
    /**
     * The package this provider's parser is compiled for; a non-debuggable build refuses any other
     * package for it.
     */
    static final String YAPE_PACKAGE = "com.bcp.innovacxion.yapeapp";
    /**
     * Payload selecting one provider and owner; every payload here uses single quotes.
     */
    static final String OWNER = "{'provider':'yape','ownerScope':'shop-1'}";

    @Test
    public void capabilitiesAreTheCodesFlags() throws Exception {
        JSONObject flags = resolved("getCapabilities", "{}");
        assertTrue(flags.getBoolean("ownerScopedBackgroundDelivery"));
        assertTrue(flags.getBoolean("nativeCredentialOwnership"));
    }

    @Test
    public void statusFollowsNotificationAccessAndListenerLiveness() throws Exception {
        // Fresh state: no listener access and no liveness stamp.
        JSONObject status = resolved("getStatus", "{}");
        assertFalse(status.getBoolean("notificationAccessGranted"));
        assertFalse(status.getBoolean("serviceConnected"));
        // The setting is a colon-separated list, and a preceding entry shows the component is
        // found among others, not only as the whole value.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            "other.app/.Listener:" + new ComponentName(app, PaymentGatewayNotificationListenerService.class).flattenToString());
        ListenerLiveness.markAlive(app);
        status = resolved("getStatus", "{}");
        assertTrue(status.getBoolean("notificationAccessGranted"));
        assertTrue(status.getBoolean("serviceConnected"));
        // After 16 minutes the stamp counts as stale, so liveness lasts at most 16 minutes while
        // access stays granted.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        assertFalse(resolved("getStatus", "{}").getBoolean("serviceConnected"));
    }

    @Test
    public void settingsScreensOpenForThisPackageOrReject() throws Exception {
        // The shadow reports the app as already exempt, so the call resolves ignored true and
        // still starts the request screen.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(resolved("openBatteryOptimizationSettings", "{}").getBoolean("ignored"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        // The data URI names this app's package.
        assertEquals("package:com.beldero.app", started.getDataString());
        resolved("openAppSettings", "{}");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.beldero.app", started.getDataString());
        resolved("openNotificationAccessSettings", "{}");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // A device with none of these screens.
        shadowOf(app).checkActivities(true);
        for (String method : new String[] {"openNotificationAccessSettings", "openAppSettings", "openBatteryOptimizationSettings"}) {
            assertTrue(rejected(method, "{}").startsWith("Unable to open"));
        }
    }

    @Test
    public void configureProvidersReplacesTheStoredAllowlists() throws Exception {
        ProviderConfigStore store = new ProviderConfigStore(app);
        // A blank entry is dropped instead of rejected when a valid package remains.
        resolved("configureProviders", "{'providers':[{'provider':'yape','packageAllowlist':[' ','" + YAPE_PACKAGE + "']}]}");
        assertEquals("yape", store.resolveProviderForPackage(YAPE_PACKAGE));
        // An empty list replaces the whole stored set, leaving no provider for the package.
        resolved("configureProviders", "{'providers':[]}");
        assertNull(store.resolveProviderForPackage(YAPE_PACKAGE));
    }

    @Test
    public void configureProvidersRejectsBadPayloadsAndKeepsTheStoredSet() throws Exception {
        resolved("configureProviders", "{'providers':[{'provider':'yape','packageAllowlist':['" + YAPE_PACKAGE + "']}]}");
        // Each payload breaks one rule: a missing list, an unknown provider, only blank packages,
        // no allowlist field, or a foreign package in a non-debuggable build. After every
        // rejection the earlier allowlist must still resolve.
        String[][] cases = {
            {"{}", "providers is required"},
            {"{'providers':[{'provider':'plin','packageAllowlist':['x']}]}", "Unknown provider: plin"},
            {"{'providers':[{'provider':'yape','packageAllowlist':['',' ']}]}", "packageAllowlist must not be empty for provider: yape"},
            {"{'providers':[{'provider':'yape'}]}", "Invalid providers payload"},
            {"{'providers':[{'provider':'yape','packageAllowlist':['com.other']}]}", "Package is not compiled for provider yape: com.other"},
        };
        ProviderConfigStore store = new ProviderConfigStore(app);
        for (String[] bad : cases) {
            assertEquals(bad[1], rejected("configureProviders", bad[0]));
            assertEquals("yape", store.resolveProviderForPackage(YAPE_PACKAGE));
        }
        // Only a release build holds packages to the compiled parsers.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The foreign-package payload that was rejected before is accepted now, and com.other maps
        // to the provider.
        resolved("configureProviders", cases[4][0]);
        assertEquals("yape", store.resolveProviderForPackage("com.other"));
    }

    @Test
    public void pendingDetectionsAreListedAndAcknowledgedByIdAndOwner() throws Exception {
        DetectionQueueStore queue = new DetectionQueueStore(app);
        queue.enqueueIfNew(new PendingDetection("d1", "yape", "shop-1", YAPE_PACKAGE, 1050, "PEN", "2026-12-16T15:10:59.123Z", "Ana", false));
        // Belongs to shop-2, so it must stay out of OWNER's list.
        queue.enqueueIfNew(new PendingDetection("d2", "yape", "shop-2", YAPE_PACKAGE, 500, "PEN", "2026-12-16T15:11:00.000Z", null, true));
        JSONArray listed = resolved("listPendingDetections", OWNER).getJSONArray("detections");
        assertEquals(1, listed.length());
        JSONObject detection = listed.getJSONObject(0);
        assertEquals("d1", detection.getString("id"));
        assertEquals("shop-1", detection.getString("ownerScope"));
        assertEquals(1050, detection.getLong("amountMinor"));
        assertEquals("Ana", detection.getString("reference"));
        // Acknowledging needs both the id and the owner to match: the wrong owner leaves d1
        // queued, and the owner is trimmed before comparison.
        resolved("acknowledgeDetection", "{'id':'d1','ownerScope':'shop-2'}");
        assertEquals(1, resolved("listPendingDetections", OWNER).getJSONArray("detections").length());
        resolved("acknowledgeDetection", "{'id':'d1','ownerScope':' shop-1 '}");
        assertEquals(0, resolved("listPendingDetections", OWNER).getJSONArray("detections").length());
        // Blank strings count as missing for both id and ownerScope.
        assertEquals("id is required", rejected("acknowledgeDetection", "{'id':' ','ownerScope':'shop-1'}"));
        assertEquals("ownerScope is required", rejected("acknowledgeDetection", "{'id':'d2','ownerScope':' '}"));
        assertEquals("provider must be a known provider", rejected("listPendingDetections", "{'provider':'plin','ownerScope':'shop-1'}"));
    }

    @Test
    public void backgroundDeliveryIsReportedSyncedAndClearedForTheMatchingDevice() throws Exception {
        // Saved with a device id, which status reports and which sync and clear compare.
        new GatewayCredentialStore(app).save("yape", "shop-1", "token-1", GatewayEndpointValidator.PRODUCTION_ENDPOINT, "device-1");
        new DetectionQueueStore(app).enqueueIfNew(new PendingDetection("d1", "yape", "shop-1", YAPE_PACKAGE, 1050, "PEN", "2026-12-16T15:10:59.123Z", "Ana", false));
        JSONObject status = resolved("getBackgroundDeliveryStatus", OWNER);
        assertTrue(status.getBoolean("configured"));
        assertEquals("device-1", status.getString("deviceId"));
        // Sync with another device reports configured false and the queued count, but leaves the
        // credentials: the next sync with device-1 still finds them.
        JSONObject sync = resolved("syncBackgroundDelivery", "{'provider':'yape','ownerScope':'shop-1','deviceId':'device-2'}");
        assertFalse(sync.getBoolean("configured"));
        assertEquals(1, sync.getInt("pendingCount"));
        sync = resolved("syncBackgroundDelivery", "{'provider':'yape','ownerScope':'shop-1','deviceId':'device-1'}");
        assertTrue(sync.getBoolean("configured"));
        assertEquals(1, sync.getInt("pendingCount"));
        // Clear with neither a device id nor a token rejects. A mismatching device or token
        // resolves cleared false, and only the matching device id clears.
        assertEquals("deviceId is required", rejected("clearBackgroundDelivery", OWNER));
        assertFalse(resolved("clearBackgroundDelivery", "{'provider':'yape','ownerScope':'shop-1','deviceId':'device-2'}").getBoolean("cleared"));
        assertFalse(resolved("clearBackgroundDelivery", "{'provider':'yape','ownerScope':'shop-1','gatewayToken':'token-2'}").getBoolean("cleared"));
        assertTrue(resolved("clearBackgroundDelivery", "{'provider':'yape','ownerScope':'shop-1','deviceId':'device-1'}").getBoolean("cleared"));
        assertFalse(resolved("getBackgroundDeliveryStatus", OWNER).getBoolean("configured"));
        // Status needs both provider and ownerScope.
        assertEquals("provider and ownerScope are required", rejected("getBackgroundDeliveryStatus", "{'provider':'yape'}"));
    }
}
