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
        ParsedPayment received = parse(null, "Recibiste un pago S/ 10,5 de Maria");
        assertEquals(1050, received.getAmountMinor());
        assertEquals("Maria", received.getReference());
        ParsedPayment anonymous = parse(null, "Recibiste un pago S/ 3.20");
        assertEquals(320, anonymous.getAmountMinor());
        assertTrue(anonymous.requiresManualConfirmation());
        assertNull(parse("Yape", "Ana te envió S/ 0.00"));
        assertNull(parse("Yape", "Tu código de verificación es 1234"));
        assertNull(parse(null, null));
    }
}
