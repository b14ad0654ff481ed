/*
 * Drives the notification listener service through its callbacks and observes the results through
 * the plugin: the pending list, messages sent to JavaScript, and the app's status notification.
 * Setup makes the app debuggable, advances the host clock a day, saves credentials for an owner
 * whose endpoint never answers, and allowlists the package through configureProviders before
 * creating the service. The app reads the same shadowed clock, so notification times can be placed
 * before or after the owner's activation.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

public class NotificationIngestionTest extends AppHarness {
    /**
     * Kept so teardown can destroy the service that setup created.
     */
    private ServiceController<PaymentGatewayNotificationListenerService> listener;
    private PaymentGatewayNotificationListenerService service;

    /** Yape allowlisted from JavaScript, and an active owner whose credentials are stored. */
    @Before
    public void allowYapeForAnOwner() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The host's clock starts at the epoch; a day on, "an hour ago" is a real time.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // Nothing listens on port 1: the immediate delivery attempt gets no answer.
        new GatewayCredentialStore(app).save("yape", "shop-1", "token-1", "http://127.0.0.1:1/api/v1/gateway/detections");
        // This allowlist entry is what lets the listener map the package to a provider; an
        // unlisted package is ignored in the first test.
        resolved("configureProviders", "{'providers':[{'provider':'yape','packageAllowlist':['" + YAPE_PACKAGE + "']}]}");
        listener = Robolectric.buildService(PaymentGatewayNotificationListenerService.class).create();
        service = listener.get();
    }

    @After
    public void stopListener() {
        listener.destroy();
    }

    /**
     * Uses one time for both the notification's when field and the post time, so the listener sees
     * the same timestamp whichever one it reads. The title is fixed and the text varies.
     */
    static StatusBarNotification posted(String pkg, int id, String tag, String text, long when, int flags) {
        Notification notification = new Notification.Builder(
            org.robolectric.RuntimeEnvironment.getApplication(), "payments")
            .setContentTitle("Confirmación de Pago").setContentText(text).setWhen(when).build();
        // Flags are OR-ed onto those the builder set, for example FLAG_GROUP_SUMMARY to turn the
        // notification into a group summary.
        notification.flags |= flags;
        return new StatusBarNotification(pkg, pkg, id, tag, 0, 0, notification, Process.myUserHandle(), null, when);
    }

    private JSONArray pending() throws Exception {
        return resolved("listPendingDetections", OWNER).getJSONArray("detections");
    }

    // Times come from the host's clock, which the app reads too.
    @Test
    public void yapePaymentIsQueuedOnceEmittedToJavaScriptAndListed() throws Exception {
        // Registers a JavaScript listener for paymentDetected, so the detection is emitted as a
        // message the test can read.
        send("addListener", "{'eventName':'paymentDetected'}");
        long now = ShadowSystem.currentTimeMillis();
        String text = "Yape! Ana Perez te envió un pago por S/ 10.50";
        StatusBarNotification payment = posted(YAPE_PACKAGE, 1, null, text, now, 0);
        service.onNotificationPosted(payment);
        // The main looper is idled before the message is read, because the event is handed over
        // through it.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = lastMessage();
        assertTrue(event.getBoolean("save"));
        JSONObject detection = event.getJSONObject("data");
        // "S/ 10.50" becomes 1050 minor units, and the name between the greeting and "te envió"
        // becomes the reference.
        assertEquals(1050, detection.getLong("amountMinor"));
        assertEquals("Ana Perez", detection.getString("reference"));
        assertEquals("shop-1", detection.getString("ownerScope"));
        assertFalse(detection.getBoolean("manualReview"));
        // Each of these posts must be ignored: a repeat of the same notification, the same text
        // from a package outside the allowlist, the app's own status notification, a group
        // summary, and non-payment text from the allowed package.
        service.onNotificationPosted(payment);
        service.onNotificationPosted(posted("com.other.app", 2, null, text, now, 0));
        service.onNotificationPosted(posted(app.getPackageName(), GatewayStatusNotification.NOTIFICATION_ID,
            GatewayStatusNotification.NOTIFICATION_TAG, text, now, 0));
        service.onNotificationPosted(posted(YAPE_PACKAGE, 3, null, text, now, Notification.FLAG_GROUP_SUMMARY));
        service.onNotificationPosted(posted(YAPE_PACKAGE, 4, null, "Tu código de verificación es 1234", now, 0));
        JSONArray listed = pending();
        assertEquals(1, listed.length());
        assertEquals(detection.getString("id"), listed.getJSONObject(0).getString("id"));
    }

    @Test
    public void liveNotificationDatedBeforeTheActivationGoesToTheActiveOwner() throws Exception {
        // Dated an hour before the credentials were saved in setup, yet a live post is still
        // queued for the active owner. Tray recovery below excludes such items.
        long anHourAgo = ShadowSystem.currentTimeMillis() - 3_600_000L;
        service.onNotificationPosted(posted(YAPE_PACKAGE, 1, null, "Yape! Ana te envió S/ 7", anHourAgo, 0));
        assertEquals(1, pending().length());
    }

    @Test
    public void styledTitleIsReadWithTheText() throws Exception {
        // The text lacks the greeting and the name; those come only from the title.
        StatusBarNotification payment = posted(YAPE_PACKAGE, 1, null, "te envió un pago por S/ 12.00",
            ShadowSystem.currentTimeMillis(), 0);
        SpannableString title = new SpannableString("Yape! Ana Perez");
        // A bold span makes the title a styled CharSequence instead of a plain String, and the
        // reference must still be read from it.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        payment.getNotification().extras.putCharSequence(Notification.EXTRA_TITLE, title);
        service.onNotificationPosted(payment);
        assertEquals("Ana Perez", pending().getJSONObject(0).getString("reference"));
    }

    @Test
    public void connectingPublishesStatusAndRecoversTheTrayAndDisconnectingCancels() throws Exception {
        // Notification permission and listener access are granted so connecting can post the
        // status notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(app, PaymentGatewayNotificationListenerService.class).flattenToString());
        // Moves one minute past the activation done in setup. With activation at T and now at T+60
        // s, the item stamped now - 120 000 ms falls at T-60 s.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        long now = ShadowSystem.currentTimeMillis();
        StatusBarNotification inTray = posted(YAPE_PACKAGE, 1, null, "Yape! Ana te envió S/ 7", now, 0);
        // These notifications are already in the tray when the listener connects.
        shadowOf(service).addActiveNotification(inTray);
        // Posted before the owner was activated: outside the recovery window.
        shadowOf(service).addActiveNotification(posted(YAPE_PACKAGE, 2, null, "Yape! Eva te envió S/ 9", now - 120_000L, 0));
        // Connecting reports the service as connected, posts the status notification and replays
        // the tray; only the item stamped after activation is queued.
        service.onListenerConnected();
        assertTrue(resolved("getStatus", "{}").getBoolean("serviceConnected"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification(
            GatewayStatusNotification.NOTIFICATION_TAG, GatewayStatusNotification.NOTIFICATION_ID));
        assertEquals(1, pending().length());
        // Posting the recovered notification again adds nothing, so recovery and live posts share
        // the same duplicate check.
        service.onNotificationPosted(inTray);
        assertEquals(1, pending().length());

        // Disconnecting removes the status notification and asks exactly once to be rebound.
        service.onListenerDisconnected();
        assertNull(shadowOf(manager).getNotification(
            GatewayStatusNotification.NOTIFICATION_TAG, GatewayStatusNotification.NOTIFICATION_ID));
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void destroyedPluginStopsListeningAndTheNextLoadReplaysWhatIsPending() throws Exception {
        send("addListener", "{'eventName':'paymentDetected'}");
        // The plugin goes away with the activity, after the listener was registered and before the
        // payment arrives.
        destroyActivity();
        service.onNotificationPosted(posted(YAPE_PACKAGE, 1, null, "Yape! Ana te envió S/ 7", ShadowSystem.currentTimeMillis(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With no plugin loaded, no script carrying a saved event is run.
        assertFalse(lastScript().contains("\"save\":true"));
        launch();
        // After relaunch, registering again replays the still-pending detection: "S/ 7" gives 700
        // minor units.
        send("addListener", "{'eventName':'paymentDetected'}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, lastMessage().getJSONObject("data").getLong("amountMinor"));
    }
}
