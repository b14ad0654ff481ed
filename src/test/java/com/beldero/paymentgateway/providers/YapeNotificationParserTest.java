/*
 * Runs Yape notification titles and texts through YapeNotificationParser, using a helper that
 * leaves the other two evidence fields null and zero. It checks amounts in minor units (S/ 10.50
 * becomes 1050), the sender reference and the manual-confirmation flag, and expects null for
 * anything that is not a positive payment.
 */
package com.beldero.paymentgateway.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldero.paymentgateway.RawNotificationEvidence;
import org.junit.Test;

public class YapeNotificationParserTest {
    private static ParsedPayment parse(String title, String text) {
        return new YapeNotificationParser().parse(new RawNotificationEvidence(title, text, null, 0L));
    }

    @Test
    public void readsBothFormatsAndRejectsTheRest() {
        ParsedPayment sent = parse("Confirmación de Pago", "Yape! Ana Perez te envió un pago por S/ 10.50");
        assertEquals(1050, sent.getAmountMinor());
        assertEquals("PEN", sent.getCurrency());
        assertEquals("Ana Perez", sent.getReference());
        // Only the text after the last "Yape!" marker is the sender.
        assertEquals("Luis", parse(null, "Yape! x Yape! Luis te ha enviado S/ 5").getReference());
        // Here the comma is read as a decimal mark, so "10,5" gives 10.50, that is 1050.
        ParsedPayment received = parse(null, "Recibiste un pago S/ 10,5 de Maria");
        assertEquals(1050, received.getAmountMinor());
        assertEquals("Maria", received.getReference());
        ParsedPayment anonymous = parse(null, "Recibiste un pago S/ 3.20");
        assertEquals(320, anonymous.getAmountMinor());
        assertTrue(anonymous.requiresManualConfirmation());
        // A zero amount yields null rather than a payment of 0.
        assertNull(parse("Yape", "Ana te envió S/ 0.00"));
        assertNull(parse("Yape", "Tu código de verificación es 1234"));
        assertNull(parse(null, null));
    }

    @Test
    public void senderNameStaysWithinThePartItCameIn() {
        assertEquals("Ana", parse("Yape", "Ana te envió S/ 5").getReference());
        String message = "Recibiste un pago S/ 5.00 de Maria Lopez";
        // The same text is passed again as the third evidence field, and it must not be appended
        // to the sender name.
        ParsedPayment repeated = new YapeNotificationParser().parse(new RawNotificationEvidence(null, message, message, 0L));
        assertEquals("Maria Lopez", repeated.getReference());
    }

    @Test
    public void readsThousandsSeparatorsInBothFormats() {
        assertEquals(125000, parse(null, "Recibiste un pago S/ 1,250.00 de Maria").getAmountMinor());
        // With no decimal part, "12,500" is read as 12500.00, that is 1250000.
        assertEquals(1250000, parse(null, "Yape! Ana te envió S/ 12,500").getAmountMinor());
    }
}
