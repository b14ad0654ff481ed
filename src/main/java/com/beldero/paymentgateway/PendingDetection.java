package com.beldero.paymentgateway;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

/** A payment detection waiting for the app's acknowledgement. */
final class PendingDetection {
    private final String id;
    private final String provider;
    private final String ownerScope;
    private final String sourcePackage;
    private final long amountMinor;
    private final String currency;
    private final String detectedAt;
    private final String reference;
    private final boolean manualReview;

    PendingDetection(
        String id,
        String provider,
        String ownerScope,
        String sourcePackage,
        long amountMinor,
        String currency,
        String detectedAt,
        String reference,
        boolean manualReview
    ) {
        this.id = id;
        this.provider = provider;
        this.ownerScope = ownerScope;
        this.sourcePackage = sourcePackage;
        this.amountMinor = amountMinor;
        this.currency = currency;
        this.detectedAt = detectedAt;
        this.reference = reference;
        this.manualReview = manualReview;
    }

    String getId() {
        return id;
    }

    String getProvider() {
        return provider;
    }

    String getOwnerScope() {
        return ownerScope;
    }

    /** What JavaScript gets; "id" is what acknowledgeDetection takes back. */
    JSObject toJSObject() {
        final JSObject result = new JSObject();
        result.put("id", id);
        result.put("provider", provider);
        result.put("ownerScope", ownerScope);
        result.put("sourcePackage", sourcePackage);
        result.put("amountMinor", amountMinor);
        result.put("currency", currency);
        result.put("detectedAt", detectedAt);
        result.put("reference", reference);
        result.put("manualReview", manualReview);
        return result;
    }

    /** The body POSTed to the gateway's detections route. */
    JSONObject toGatewayPostJson() throws JSONException {
        return new JSONObject()
            .put("externalDetectionId", id)
            .put("provider", provider)
            .put("sourcePackage", sourcePackage)
            .put("amountMinor", amountMinor)
            .put("currency", currency)
            .put("detectedAt", detectedAt)
            .put("reference", reference)
            .put("manualReview", manualReview);
    }

}
