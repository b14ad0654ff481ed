package com.beldero.paymentgateway.providers;

import com.beldero.paymentgateway.RawNotificationEvidence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects incoming payments inside Yape notifications.
 *
 * <p>Two recognised formats:
 * <ul>
 *   <li>{@code "<sender> te ha enviado S/ 10.00"} - incoming transfer.</li>
 *   <li>{@code "Recibiste un pago S/ 10.00 de <sender>"} - incoming payment.</li>
 * </ul>
 */
public final class YapeNotificationParser implements ProviderParser {

    public static final String PROVIDER_ID = "yape";

    private static final String DEFAULT_PACKAGE = "com.bcp.innovacxion.yapeapp";
    private static final String CURRENCY_PEN = "PEN";

    /** "<sender> te ha enviado S/ 10.00" - and the "te envio" / "te envió" variant. */
    private static final Pattern SENT_TO_ME = Pattern.compile(
            "(.+?)\\s+te\\s+(?:ha\\s+enviado|envi[oó])(?:\\s+un\\s+pago)?(?:\\s+por)?\\s+S/\\.?\\s*([0-9]+(?:,[0-9]{3})*(?:[.,][0-9]{1,2})?)",
            Pattern.CASE_INSENSITIVE);

    /** The "Yape!" token that can appear in front of the sender name. */
    private static final Pattern YAPE_SENDER_MARKER = Pattern.compile(
            "yape!", Pattern.CASE_INSENSITIVE);

    /** "Recibiste un pago S/ 5.00 de <sender>" */
    private static final Pattern RECEIVED_FROM = Pattern.compile(
            "Recibiste(?:\\s+un\\s+pago)?\\s+(?:de\\s+)?S/\\.?\\s*([0-9]+(?:,[0-9]{3})*(?:[.,][0-9]{1,2})?)(?:\\s+de\\s+(.+))?",
            Pattern.CASE_INSENSITIVE);

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    public List<String> getDefaultPackageAllowlist() {
        // The returned list is immutable.
        return Collections.singletonList(DEFAULT_PACKAGE);
    }

    @Override
    public ParsedPayment parse(RawNotificationEvidence evidence) {
        // Parts are joined by line breaks, so the patterns' whitespace can match across title,
        // big text and text, while a sender name stays within the part it came in.
        String haystack = joinNonEmpty(evidence.getTitle(), evidence.getBigText(), evidence.getText());
        if (haystack.isEmpty()) {
            return null;
        }

        // The transfer format is tried first, so text matching both formats is read as a transfer.
        Matcher sentToMe = SENT_TO_ME.matcher(haystack);
        if (sentToMe.find()) {
            Long amountMinor = toMinorUnits(sentToMe.group(2));
            if (amountMinor == null) {
                return null;
            }
            return new ParsedPayment(amountMinor, CURRENCY_PEN, cleanSender(sentToMe.group(1)));
        }

        Matcher receivedFrom = RECEIVED_FROM.matcher(haystack);
        if (receivedFrom.find()) {
            Long amountMinor = toMinorUnits(receivedFrom.group(1));
            if (amountMinor == null) {
                return null;
            }
            // The "de <sender>" tail is optional; without it the sender is null.
            return new ParsedPayment(amountMinor, CURRENCY_PEN, cleanSender(receivedFrom.group(2)));
        }

        return null;
    }

    /**
     * Drops the {@code Yape!} token and surrounding whitespace from a sender name.
     *
     * @return the bare sender name, or {@code null} if nothing is left
     */
    private static String cleanSender(String sender) {
        if (sender == null) {
            return null;
        }
        // Everything up to and including the LAST "Yape!" marker is dropped;
        // if no marker was found the text is kept as is.
        Matcher marker = YAPE_SENDER_MARKER.matcher(sender);
        int lastMarkerEnd = -1;
        while (marker.find()) {
            lastMarkerEnd = marker.end();
        }
        // Only text after the last "Yape!" is kept: "Yape! x Yape! Ana" gives "Ana".
        String withoutMarker = lastMarkerEnd >= 0 ? sender.substring(lastMarkerEnd) : sender;
        return trimToNull(withoutMarker);
    }

    private static String joinNonEmpty(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // Null or empty parts are skipped, which keeps "null" and empty lines out of the
            // text.
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Converts an amount such as "10,50" or "1,250.00" to minor units (1050, 125000); non-positive amounts yield {@code null}. */
    private static Long toMinorUnits(String amount) {
        if (amount == null) {
            return null;
        }
        // A comma before three digits separates thousands; any other comma is read as the decimal
        // point: "10,5" becomes 10.5, then 1050 minor units.
        String normalized = amount.trim().replaceAll(",(?=[0-9]{3})", "").replace(",", ".");
        try {
            BigDecimal minor = new BigDecimal(normalized)
                    .movePointRight(2)
                    .setScale(0, RoundingMode.HALF_UP);
            // Zero amounts such as "0.00" are rejected.
            if (minor.signum() <= 0) {
                return null;
            }
            // Digit runs too long for a long throw here and yield null.
            return minor.longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return null;
        }
    }
}
