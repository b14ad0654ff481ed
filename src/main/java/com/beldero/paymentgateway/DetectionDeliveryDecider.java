package com.beldero.paymentgateway;

/** Turns the gateway's answer to one detection POST into what happens to the detection. */
final class DetectionDeliveryDecider {
    enum Decision {
        DELIVERED,
        RETRY,
        LEFT_QUEUED
    }

    private DetectionDeliveryDecider() {
    }

    static Decision resolve(
        Integer statusCode,
        DetectionQueueStore queueStore,
        GatewayCredentialStore credentialStore,
        PendingDetection detection,
        String gatewayToken
    ) {
        switch (DeliveryOutcomeClassifier.classify(statusCode)) {
            case ACKNOWLEDGE:
                queueStore.acknowledge(detection.getId(), detection.getOwnerScope());
                return Decision.DELIVERED;
            case RETRY:
                return Decision.RETRY;
            case INVALID_CREDENTIAL: {
                // Clears the rejected token only; retry only if a replacement is stored by now.
                final boolean replacementIssued = !credentialStore.clearIfMatches(
                    detection.getProvider(),
                    detection.getOwnerScope(),
                    gatewayToken
                ) && credentialStore.hasCredentials(detection.getProvider(), detection.getOwnerScope());
                return replacementIssued ? Decision.RETRY : Decision.LEFT_QUEUED;
            }
            default:
                return Decision.LEFT_QUEUED;
        }
    }
}
