/*
 * Checks two rule sets. The endpoint validator returns null for an accepted URL and an error
 * message otherwise. The credential store tracks one active owner per provider, a recovery window,
 * and clearing only on a matching token. The store gets an injected clock that reads a one-element
 * array, so the test moves time by assigning to it between calls.
 */
package com.beldero.paymentgateway;

import static com.beldero.paymentgateway.GatewayEndpointValidator.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import org.junit.Test;

public class GatewayRulesTest extends AppHarness {
    /**
     * The path every accepted URL must end with, exactly as written; a trailing slash is rejected
     * below.
     */
    private static final String ROUTE = "/api/v1/gateway/detections";
    private static final long HOUR = 3_600_000L;

    @Test
    public void endpointIsTheProductionOneOrADevelopmentHostInDebuggableBuilds() {
        // Surrounding whitespace is trimmed before comparison. The production endpoint passes even
        // with false as the debuggable argument.
        assertNull(validate(" " + GatewayEndpointValidator.PRODUCTION_ENDPOINT + " ", false));
        for (String host : new String[] {"localhost", "127.0.0.1:8080", "[::1]", "10.0.2.2", "pos.tail1.ts.net", "100.64.0.7", "100.127.255.255"}) {
            assertNull(host, validate("http://" + host + ROUTE, true));
            assertEquals("detectionEndpointUrl must match the compiled production endpoint", validate("http://" + host + ROUTE, false));
        }
        for (String host : new String[] {"ts.net", "100.128.0.1", "100.63.0.1", "example.com"}) {
            assertEquals(host, "detectionEndpointUrl must match the compiled production endpoint", validate("https://" + host + ROUTE, true));
        }
        // Each remaining URL breaks a single rule and expects its own message: blank input,
        // malformed syntax, no host, embedded user info, a fragment, and a path that is not exact.
        assertEquals("detectionEndpointUrl is required", validate(" ", true));
        assertEquals("detectionEndpointUrl must be a valid absolute URL", validate("http://a b" + ROUTE, true));
        assertEquals("detectionEndpointUrl must be an absolute URL with a host", validate(ROUTE, true));
        assertEquals("detectionEndpointUrl must not embed credentials", validate("http://u:p@localhost" + ROUTE, true));
        assertEquals("detectionEndpointUrl must not include a query or fragment", validate("http://localhost" + ROUTE + "#x", true));
        assertEquals("detectionEndpointUrl must target the exact gateway detections route", validate("http://localhost" + ROUTE + "/", true));
        // The heartbeat URL keeps the scheme, host and port and swaps the detections route for
        // /api/v1/gateway/heartbeat.
        assertEquals("http://localhost:8080/api/v1/gateway/heartbeat",
            GatewayEndpointValidator.heartbeatEndpointForDetectionEndpoint("http://localhost:8080" + ROUTE));
    }

    @Test
    public void recoveryWindowAndCompareAndClear() throws Exception {
        // The clock starts at hour 100, so stepping an hour or two back never goes below zero.
        long[] now = {100 * HOUR};
        SharedPreferences preferences = app.getSharedPreferences("credentials", 0);
        // Uses the real keystore cipher over a plain preferences file named "credentials", whose
        // entries the test later overwrites directly.
        GatewayCredentialStore store = new GatewayCredentialStore(preferences, new AndroidKeystoreCredentialCipher(), () -> now[0]);
        store.save("yape", "shop-1", "token-1", GatewayEndpointValidator.PRODUCTION_ENDPOINT, "device-1");
        long activated = now[0];
        now[0] += 2 * HOUR;
        // A token rotation on the same device and endpoint keeps the activation time.
        store.save("yape", "shop-1", "token-2", GatewayEndpointValidator.PRODUCTION_ENDPOINT, "device-1");
        // At hour 102 the window is checked at its edges: hour 100 (activation) belongs to the
        // owner, but one millisecond before activation does not, and neither does one millisecond
        // past the current clock.
        assertEquals("shop-1", store.getRecoveryOwner("yape", activated));
        assertNull(store.getRecoveryOwner("yape", activated - 1));
        assertNull(store.getRecoveryOwner("yape", now[0] + 1));
        // At hour 130, hour 101 is refused while hour 129 is accepted. Together with the check at
        // hour 102, this shows the window reaches back at least two hours but less than 29.
        now[0] = activated + 30 * HOUR;
        assertNull(store.getRecoveryOwner("yape", activated + HOUR));
        assertEquals("shop-1", store.getRecoveryOwner("yape", now[0] - HOUR));
        // Another owner takes over the provider, and its window starts now.
        store.save("yape", "shop-2", "token-3", GatewayEndpointValidator.PRODUCTION_ENDPOINT, "device-2");
        // The new owner's window starts at its own activation, hour 130, so hour 129 now falls
        // outside it.
        assertNull(store.getRecoveryOwner("yape", now[0] - HOUR));

        // Clearing needs the stored token to match: the superseded token-1 changes nothing, while
        // the current token-2 removes the entry and returns true.
        assertFalse(store.clearIfMatches("yape", "shop-1", "token-1"));
        assertTrue(store.hasCredentials("yape", "shop-1"));
        assertTrue(store.clearIfMatches("yape", "shop-1", "token-2"));
        assertFalse(store.hasCredentials("yape", "shop-1"));
        // Clearing the earlier owner does not disturb the newer active owner.
        assertEquals("shop-2", store.getActiveOwner("yape"));
        // An entry that no longer decrypts is dropped, with the active owner it was.
        preferences.edit().putString("credentials:yape:shop-2", "not-a-ciphertext").commit();
        // load returns null instead of throwing.
        assertNull(store.load("yape", "shop-2"));
        assertFalse(store.hasCredentials("yape", "shop-2"));
        assertNull(store.getActiveOwner("yape"));
    }
}
