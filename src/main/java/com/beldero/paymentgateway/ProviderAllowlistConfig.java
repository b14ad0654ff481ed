package com.beldero.paymentgateway;

import java.util.List;

/** The packages whose notifications are read for one provider. */
final class ProviderAllowlistConfig {
    private final String provider;
    private final List<String> packageNames;

    ProviderAllowlistConfig(String provider, List<String> packageNames) {
        this.provider = provider;
        this.packageNames = packageNames;
    }

    String getProvider() {
        return provider;
    }

    List<String> getPackageNames() {
        return packageNames;
    }
}
