package com.beldero.paymentgateway.providers;

import com.beldero.paymentgateway.RawNotificationEvidence;

import java.util.List;

/** Reads a provider's payment notifications. */
public interface ProviderParser {
    String getProviderId();

    /** The packages whose notification text this parser knows. */
    List<String> getDefaultPackageAllowlist();

    /** The payment the notification announces, or null when it announces none. */
    ParsedPayment parse(RawNotificationEvidence evidence);
}
