package com.beldero.paymentgateway;

import com.beldero.paymentgateway.providers.ProviderParser;
import com.beldero.paymentgateway.providers.YapeNotificationParser;

import java.util.Collections;
import java.util.List;

/** The parsers compiled into the plugin, each with the packages whose text contract it knows. */
final class ParserRegistry {
    private static final List<ProviderParser> PARSERS =
        Collections.singletonList(new YapeNotificationParser());

    private ParserRegistry() {
    }

    static boolean isKnownProvider(String provider) {
        return find(provider) != null;
    }

    /** The provider's parser, only for a package in that parser's default allowlist. */
    static ProviderParser getParser(String provider, String packageName) {
        final ProviderParser parser = find(provider);
        return parser != null && parser.getDefaultPackageAllowlist().contains(packageName)
            ? parser
            : null;
    }

    private static ProviderParser find(String provider) {
        for (ProviderParser parser : PARSERS) {
            if (parser.getProviderId().equals(provider)) {
                return parser;
            }
        }
        return null;
    }
}
