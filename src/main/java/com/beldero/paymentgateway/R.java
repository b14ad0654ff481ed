package com.beldero.paymentgateway;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int beldero_payment_gateway_service_label = 2131755038;
        public static int beldero_yape_gateway_channel_name = 2131755043;
        public static int beldero_yape_gateway_channel_description = 2131755042;
        public static int beldero_yape_gateway_active_title = 2131755041;
        public static int beldero_yape_gateway_active_text = 2131755040;
    }
}
