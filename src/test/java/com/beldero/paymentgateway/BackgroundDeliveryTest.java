/*
 * Runs the background delivery path against a local fake gateway server. A plugin call or a direct
 * credential save stores the gateway token, and schedulers enqueue WorkManager requests tagged
 * with the worker's class name. The test driver then releases a request's constraints so the
 * detection or heartbeat worker posts to the server. Each test starts a new server in setup and
 * closes it in teardown, and builds the endpoint from the port the server reports. Assertions read
 * back the server's recorded bodies, the detection queue and the credential store.
 */
package com.beldero.paymentgateway;

import static com.beldero.paymentgateway.PluginCallsTest.OWNER;
import static com.beldero.paymentgateway.PluginCallsTest.YAPE_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.beldero.stubs.FakeGatewayServer;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackgroundDeliveryTest extends AppHarness {
    private FakeGatewayServer gateway;
    private String endpoint;
    /**
     * Shared detection for the tests that enqueue directly. Its id "d1" is the key used to read
     * the fake server's detections map, and the delivered body must echo its 1050 minor units in
     * PEN.
     */
    private final PendingDetection detection =
        new PendingDetection("d1", "yape", "shop-1", YAPE_PACKAGE, 1050, "PEN", "2026-12-16T15:10:59.123Z", "Ana", false);

    @Before
    public void startGateway() throws Exception {
        // Without the debuggable flag the endpoint validator accepts only the compiled production
        // endpoint (see GatewayRulesTest), so the loopback URL built below would be rejected.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The server is created with port 0 and token-1. The rejection test below shows that any
        // other token is refused, and the real port is read back through port().
        gateway = new FakeGatewayServer(0, "token-1");
        endpoint = "http://127.0.0.1:" + gateway.port() + "/api/v1/gateway/detections";
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    /**
     * Returns every request under the worker's fully qualified class name, finished or not, so the
     * count includes earlier runs of the same worker.
     */
    private List<WorkInfo> work(Class<?> worker) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
    }

    /** Meets the network constraint of the worker's pending work, which then runs at once. */
    private WorkInfo run(Class<?> worker) throws Exception {
        // Takes the first unfinished request. get() throws when nothing is pending, which fails
        // the test if scheduling never happened.
        WorkInfo pending = work(worker).stream().filter(info -> !info.getState().isFinished()).findFirst().get();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(pending.getId());
        // The state read here already holds the run's outcome: SUCCEEDED, or ENQUEUED again when
        // the worker asked for a retry.
        return WorkManager.getInstance(app).getWorkInfoById(pending.getId()).get();
    }

    /**
     * Puts this app's listener component into the secure setting of enabled notification listeners
     * and records a liveness stamp. Status and heartbeat code read these two facts as "connected".
     */
    private void grantAccessAndStampLiveness() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(app, PaymentGatewayNotificationListenerService.class).flattenToString());
        ListenerLiveness.markAlive(app);
    }

    @Test
    public void configureStoresTheTokenEncryptedSchedulesAndDelivers() throws Exception {
        // Notification permission and listener access are granted first, so configuring can post
        // the status notification checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        grantAccessAndStampLiveness();
        new DetectionQueueStore(app).enqueueIfNew(detection);
        resolved("configureBackgroundDelivery", "{'provider':'yape','ownerScope':'shop-1','gatewayToken':'token-1',"
            + "'deviceId':'device-1','detectionEndpointUrl':'" + endpoint + "'}");
        // The whole credential preferences file is dumped as one string, and the raw token must
        // appear nowhere in its keys or values.
        assertFalse(app.getSharedPreferences("beldero_payment_gateway_credentials", 0).getAll().toString().contains("token-1"));
        // Configuring leaves exactly two heartbeat requests under the worker's tag.
        assertEquals(2, work(HeartbeatDeliveryWorker.class).size());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(
            GatewayStatusNotification.NOTIFICATION_TAG, GatewayStatusNotification.NOTIFICATION_ID));

        // The detection was queued before configuring, yet a delivery request is pending, so
        // configuring also schedules delivery for what is already queued.
        assertEquals(WorkInfo.State.SUCCEEDED, run(DetectionDeliveryWorker.class).getState());
        JSONObject body = new JSONObject(gateway.detections.get("d1"));
        assertEquals(1050, body.getLong("amountMinor"));
        assertEquals("PEN", body.getString("currency"));
        // A successful delivery removes the detection from the local queue, so nothing is listed
        // as pending for the owner.
        assertEquals(0, resolved("listPendingDetections", OWNER).getJSONArray("detections").length());

        // The last payload has no token and still fails on the provider, so the provider is
        // checked before the token. The first payload fails on the token before any endpoint is
        // looked at.
        assertEquals("gatewayToken is required", rejected("configureBackgroundDelivery", "{'provider':'yape','ownerScope':'shop-1'}"));
        // The host is loopback in a debuggable build, so only the path /x, instead of the
        // detections route, makes this fail.
        assertEquals("detectionEndpointUrl must target the exact gateway detections route", rejected("configureBackgroundDelivery",
            "{'provider':'yape','ownerScope':'shop-1','gatewayToken':'t','detectionEndpointUrl':'http://127.0.0.1/x'}"));
        assertEquals("provider must be a known provider", rejected("configureBackgroundDelivery", "{'provider':'plin','ownerScope':'shop-1'}"));
    }

    @Test
    public void rejectedTokenIsClearedAndNoAnswerRetries() throws Exception {
        GatewayCredentialStore credentials = new GatewayCredentialStore(app);
        // token-0 is not the token the fake server was built with, so the gateway refuses it.
        credentials.save("yape", "shop-1", "token-0", endpoint);
        DetectionQueueStore queue = new DetectionQueueStore(app);
        queue.enqueueIfNew(detection);
        DetectionDeliveryScheduler.scheduleIfConfigured(app, detection);
        // A refused token still ends the work as SUCCEEDED. The owner's stored credentials are
        // dropped, but the detection stays queued for a later attempt.
        assertEquals(WorkInfo.State.SUCCEEDED, run(DetectionDeliveryWorker.class).getState());
        assertNull(credentials.load("yape", "shop-1"));
        assertNotNull(queue.findById("d1"));

        credentials.save("yape", "shop-1", "token-1", endpoint);
        // With the server closed, the next attempt gets no answer at all, which is a different
        // case from a refusal.
        gateway.close();
        DetectionDeliveryScheduler.scheduleIfConfigured(app, detection);
        WorkInfo retried = run(DetectionDeliveryWorker.class);
        // A missing answer ends in a retry: the request goes back to ENQUEUED with one recorded
        // run attempt, and the detection is still queued.
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());
        assertNotNull(queue.findById("d1"));
    }

    @Test
    public void newlyQueuedDetectionIsDeliveredAtOnce() throws Exception {
        new GatewayCredentialStore(app).save("yape", "shop-1", "token-1", endpoint);
        // Feeds text straight into the listener's ingestion path without posting a notification.
        // Because credentials are already saved, queuing the detection also schedules its
        // delivery.
        PaymentGatewayNotificationListenerService.ingestEvidence(app, "yape", YAPE_PACKAGE,
            new RawNotificationEvidence(null, "Yape! Ana te envió S/ 7", null, 1L), "key-1", 1L);
        DetectionQueueStore queue = new DetectionQueueStore(app);
        // Ingestion itself enqueued exactly one delivery request.
        assertEquals(1, work(DetectionDeliveryWorker.class).size());
        // This request is never released through run(), so the test polls up to 100 times at 50 ms
        // each, about five seconds, for the queue to empty.
        for (int wait = 0; wait < 100 && !queue.getPending().isEmpty(); wait++) {
            Thread.sleep(50);
        }
        assertTrue(queue.getPending().isEmpty());
        // The server recorded exactly one detection.
        assertEquals(1, gateway.detections.size());
    }

    @Test
    public void heartbeatReportsTheListenersState() throws Exception {
        new GatewayCredentialStore(app).save("yape", "shop-1", "token-1", endpoint);
        // The first heartbeat goes out before listener access is granted and liveness is stamped,
        // so it must report permission_revoked.
        HeartbeatDeliveryScheduler.schedule(app, "yape", "shop-1");
        run(HeartbeatDeliveryWorker.class);
        grantAccessAndStampLiveness();
        // The first request has already finished, so scheduling again creates a new pending
        // request for run() to find.
        HeartbeatDeliveryScheduler.schedule(app, "yape", "shop-1");
        run(HeartbeatDeliveryWorker.class);
        assertEquals(2, gateway.heartbeats.size());
        assertEquals("permission_revoked", new JSONObject(gateway.heartbeats.get(0)).getString("status"));
        JSONObject online = new JSONObject(gateway.heartbeats.get(1));
        assertEquals("online", online.getString("status"));
        assertTrue(online.getBoolean("notificationAccessGranted"));
        assertEquals("1.0", online.getString("appVersion"));
    }
}
