package com.beldero.paymentgateway;

/** The gateway's answer; a null status code means no HTTP answer arrived. */
final class DeliveryResponse {
    private final Integer statusCode;

    DeliveryResponse(Integer statusCode) {
        this.statusCode = statusCode;
    }

    Integer getStatusCode() {
        return statusCode;
    }
}
