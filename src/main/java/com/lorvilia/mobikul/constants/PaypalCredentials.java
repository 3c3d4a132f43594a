package com.lorvilia.mobikul.constants;

import com.paypal.android.sdk.payments.PayPalConfiguration;

public class PaypalCredentials {

    public static PayPalConfiguration config = new PayPalConfiguration();
}
