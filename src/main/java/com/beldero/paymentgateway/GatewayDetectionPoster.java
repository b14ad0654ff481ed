package com.beldero.paymentgateway;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/** POSTs a JSON body to the gateway with its token. */
interface GatewayDetectionPoster {
    @NonNull
    DeliveryResponse post(
        @NonNull String endpoint,
        @NonNull String gatewayToken,
        @NonNull JSONObject body
    );
}
