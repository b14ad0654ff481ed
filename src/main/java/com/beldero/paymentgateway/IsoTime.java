package com.beldero.paymentgateway;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class IsoTime {
    private IsoTime() {
    }

    /** For example 2026-12-16T15:10:59.123Z. */
    static String toIso8601Utc(long millis) {
        final SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
