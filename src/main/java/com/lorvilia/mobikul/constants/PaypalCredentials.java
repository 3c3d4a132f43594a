/*
 * Builds one shared PayPal configuration when the class loads, and its environment follows whether
 * a client id property was given.
 */
package com.lorvilia.mobikul.constants;

import com.paypal.android.sdk.payments.PayPalConfiguration;

/**
 * PayPal settings. The client id comes from the setting "paypal.clientId" (a system property) and
 * selects PayPal's sandbox; without one the SDK runs in its no-network mode, where nothing is paid.
 */
public class PaypalCredentials {

    public static final String CONFIG_CLIENT_ID = System.getProperty("paypal.clientId", "");

    /**
     * MobikulCheckout passes this object to PayPalService when it starts the service.
     */
    public static PayPalConfiguration config = new PayPalConfiguration()
            .environment(CONFIG_CLIENT_ID.isEmpty() ? PayPalConfiguration.ENVIRONMENT_NO_NETWORK : PayPalConfiguration.ENVIRONMENT_SANDBOX)
            .clientId(CONFIG_CLIENT_ID);
}
