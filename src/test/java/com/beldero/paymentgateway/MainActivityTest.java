/*
 * Launches the main activity and checks three things: its bridge registers PaymentGatewayPlugin
 * under "PaymentGateway", its requested orientation matches the orientation resource, and
 * isSupported resolves true.
 */
package com.beldero.paymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppHarness {
    @Test
    public void startsWithThePluginLoaded() throws Exception {
        launch();
        assertTrue(activity.getBridge().getPlugin("PaymentGateway").getInstance()
            instanceof PaymentGatewayPlugin);
        assertEquals(activity.getResources().getInteger(com.beldero.app.R.integer.main_activity_orientation),
            activity.getRequestedOrientation());
        assertTrue(resolved("isSupported", "{}").getBoolean("supported"));
    }
}
