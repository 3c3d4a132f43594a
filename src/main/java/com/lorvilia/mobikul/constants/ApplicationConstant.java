/*
 * Holds the fixed values that the app's requests and checkout read: the store endpoint, the SOAP
 * namespace and login, default ids, the checkout method names sent with the address step, and the
 * payment method codes.
 */
package com.lorvilia.mobikul.constants;

/**
 * Constants of the app. The store's address comes from the setting "store.port" (a system
 * property), so that a run points the app at the store on this machine.
 */
public class ApplicationConstant {

    /**
     * Read once, when the class is first loaded, so a property set later has no effect; the SOAP
     * endpoint below is built on this value.
     */
    public static final String HOME_URL = "http://127.0.0.1:" + System.getProperty("store.port", "8089");
    public static final String SOAP_URL = HOME_URL + "/api/soap";
    public static final String NAMESPACE = "urn:store";
    public static final String SOAP_USER_NAME = "mobikul";
    public static final String SOAP_PASSWORD = "mobikul123";

    public static final String DEFAULT_STORE_ID = "1";
    public static final String DEFAULT_WEBSITE_ID = "1";
    public static final String DEFAULT_QUOTE_ID = "0";

    public static final String METHOD_CUSTOMER = "customer";
    public static final String METHOD_GUEST = "guest";
    public static final String METHOD_REGISTER = "register";

    public static final boolean isMarketplaceApp = false;

    public static final String[] DEFAULT_PAYMENT_METHODS = {"checkmo", "lorvilia_stripe", "paypal_standard"};
    public static final boolean Checkout_IS_SHOW_PAYMENT_METHOD_EXTRA_INFO = true;
    public static final boolean CHECKOUT_IS_SHOW_PAYMENT_GATEWAY_DEMO_DETAILS_DIALOG = false;
}
