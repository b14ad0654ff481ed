package com.beldero.paymentgateway;

/** What an HTTP status from the gateway means for the sender. */
final class DeliveryOutcomeClassifier {
    enum Outcome {
        ACKNOWLEDGE,
        RETRY,
        INVALID_CREDENTIAL,
        PERMANENT_FAILURE
    }

    private DeliveryOutcomeClassifier() {
    }

    /** 2xx acknowledge; 401/403 invalid credential; no answer, 408, 429, 5xx retry; else permanent. */
    static Outcome classify(Integer statusCode) {
        if (statusCode == null) {
            return Outcome.RETRY;
        }
        final int code = statusCode;
        if (code >= 200 && code < 300) {
            return Outcome.ACKNOWLEDGE;
        }
        if (code == 401 || code == 403) {
            return Outcome.INVALID_CREDENTIAL;
        }
        if (code == 408 || code == 429 || (code >= 500 && code < 600)) {
            return Outcome.RETRY;
        }
        return Outcome.PERMANENT_FAILURE;
    }
}
