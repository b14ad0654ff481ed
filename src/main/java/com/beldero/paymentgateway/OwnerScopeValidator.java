package com.beldero.paymentgateway;

/** An owner scope is the business id that owns detections and credentials. */
final class OwnerScopeValidator {
    private OwnerScopeValidator() {
    }

    /** The trimmed owner scope, or null when it is null or blank. */
    static String normalize(String ownerScope) {
        if (ownerScope == null || ownerScope.trim().isEmpty()) {
            return null;
        }
        return ownerScope.trim();
    }
}
