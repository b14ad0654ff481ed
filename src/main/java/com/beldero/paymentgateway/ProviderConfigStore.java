package com.beldero.paymentgateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/** The configured allowlists, kept as package name to provider. */
final class ProviderConfigStore {
    private static final String PREFS_NAME = "beldero_payment_gateway_providers";

    private final SharedPreferences preferences;

    ProviderConfigStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Drops every earlier entry, then stores the given allowlists in one commit. */
    void replaceAll(List<ProviderAllowlistConfig> configs) {
        final SharedPreferences.Editor editor = preferences.edit().clear();
        for (ProviderAllowlistConfig config : configs) {
            for (String packageName : config.getPackageNames()) {
                editor.putString(packageName, config.getProvider());
            }
        }
        editor.commit();
    }

    /** The provider whose allowlist holds the package, or null. */
    String resolveProviderForPackage(String packageName) {
        return packageName == null ? null : preferences.getString(packageName, null);
    }
}
