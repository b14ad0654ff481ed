package com.beldero.paymentgateway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.beldero.app.MainActivity;
import com.beldero.stubs.FakeAndroidKeyStore;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The app as the host runs it: keystore stand-in, test WorkManager, MainActivity and its bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected MainActivity activity;
    private ActivityController<MainActivity> controller;
    private int callbackId;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        FakeAndroidKeyStore.install();
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stopHost() throws Exception {
        destroyActivity();
        // WorkManager's singletons outlive a test; the next one initialises its own.
        WorkManagerTestInitHelper.closeWorkDatabase();
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected MainActivity launch() {
        // Robolectric has no WebView package; Capacitor checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    protected void destroyActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Posts what the app's JavaScript posts to the plugin; returns what reached the WebView last. */
    protected JSONObject call(String method, String options) throws Exception {
        send(method, options);
        shadowOf(Looper.getMainLooper()).idle();
        return lastMessage();
    }

    protected JSONObject resolved(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    protected String rejected(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Options are JSON written with single quotes. */
    protected void send(String method, String options) {
        if (activity == null) {
            launch();
        }
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + ++callbackId
                + "\",\"pluginId\":\"PaymentGateway\",\"methodName\":\"" + method
                + "\",\"options\":" + options.replace('\'', '"') + "}");
        // Plugin methods run on Capacitor's "CapacitorPlugins" thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The last window.Capacitor.fromNative(...) message, as JSON. */
    protected JSONObject lastMessage() throws Exception {
        String js = lastScript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    protected String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }
}
