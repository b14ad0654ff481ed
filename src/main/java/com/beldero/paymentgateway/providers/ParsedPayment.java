package com.beldero.paymentgateway.providers;

/** A payment read from a notification; the amount is in minor units (céntimos). */
public final class ParsedPayment {
    private final long amountMinor;
    private final String currency;
    private final String reference;

    public ParsedPayment(long amountMinor, String currency, String reference) {
        this.amountMinor = amountMinor;
        this.currency = currency;
        this.reference = reference;
    }

    public long getAmountMinor() {
        return amountMinor;
    }

    public String getCurrency() {
        return currency;
    }

    /** The sender, or null when the notification names none. */
    public String getReference() {
        return reference;
    }

    /** A payment without a sender cannot be matched automatically. */
    public boolean requiresManualConfirmation() {
        return reference == null;
    }
}
