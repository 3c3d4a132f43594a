/*
 * Sends one request per task to a SOAP endpoint and hands the server's reply text to a listener on
 * the UI thread. doInBackground reads the API method name from params[0]. It combines the
 * remaining arguments with values from the two static SharedPreferences handles on BaseActivity
 * into a JSON string. That string is posted as the "attributes" property of a SOAP call that
 * carries the session id held by ApplicationSingleton. A fault with code "5" leads to one new
 * login and a single replay of the same call. The boolean outcome decides in onPostExecute whether
 * the listener gets the reply or an empty string, always tagged with the method name.
 */
package com.lorvilia.mobikul.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.helper.ApplicationSingleton;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.fragment.AddressBookFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The background result is a Boolean boxed as Object: true once a reply has been read into
 * response, false when the parameters could not be built or the call failed. An AsyncTask instance
 * executes once, so methodName, response and isSessionRenewed belong to a single request.
 */
public class SoapConnection extends AsyncTask<String, String, Object> {

    /**
     * Written into the "error" key of errorObject: this code for a SOAP fault that is not
     * replayed, ERROR_UNKNOWN_FAILURE for any other exception while calling or reading the reply.
     */
    private static final int ERROR_SOAPFAULT = 11;
    public static final int ERROR_UNKNOWN_FAILURE = 13;
    /**
     * Filled by generateErrorJSON with "error" and "message" keys; a later failure on the same
     * instance overwrites both, because put replaces an existing mapping.
     */
    JSONObject errorObject = new JSONObject();

    private OnAsyncTaskCompleteInterface onAsyncTaskCompleteInterface;
    /**
     * Starts as "" and is assigned only after a reply has been read, so the success path in
     * onPostExecute never logs or passes null.
     */
    private String response = "";
    /**
     * Set from params[0] on the background thread and read on the UI thread in onPostExecute, so
     * the listener can tell which call finished.
     */
    private String methodName;
    /**
     * Attempt counter shared by getSessionId and getDataFromServer. Each resets it to 0 before its
     * own loop. When getDataFromServer's fault handler calls getSessionId, its own loop has
     * already ended, so the reset does no harm.
     */
    int reqCounter;
    /**
     * Limits session renewal to once per instance. After one replay, a second expired-session
     * fault takes the error branch instead of recursing again.
     */
    private boolean isSessionRenewed;

    /**
     * The context itself must implement OnAsyncTaskCompleteInterface, or this cast throws
     * ClassCastException while the task is being created. Both preference handles are static
     * fields on BaseActivity. Every construction therefore replaces them for all readers,
     * including the static request builder below, which depends on them being set before execute.
     */
    public SoapConnection(Context context) {
        onAsyncTaskCompleteInterface = (OnAsyncTaskCompleteInterface) context;
        BaseActivity.mConfigShared = context.getSharedPreferences("configureView", Context.MODE_PRIVATE);
        BaseActivity.mCustomerDataShared = context.getSharedPreferences("customerData", Context.MODE_PRIVATE);

    }

    /**
     * For a listener that is not the context: the listener is stored as given, and the context is
     * used only to open the "configureView" and "customerData" preference files.
     */
    public SoapConnection(Context applicationContext, OnAsyncTaskCompleteInterface onAsyncTaskCompleteInterface) {
        this.onAsyncTaskCompleteInterface = onAsyncTaskCompleteInterface;
        BaseActivity.mConfigShared = applicationContext.getSharedPreferences("configureView", Context.MODE_PRIVATE);
        BaseActivity.mCustomerDataShared = applicationContext.getSharedPreferences("customerData", Context.MODE_PRIVATE);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Object doInBackground(String... params) {
        methodName = params[0];
        Log.d("DEBUG", methodName);
        String requestParams = getRequestParamsForApi(params);
        return requestParams != null && getDataFromServer(methodName, requestParams);

    }

    // builds the JSON request parameters for the given API method; unknown methods pass params[1] through;
    // null when they cannot be built, and then no request is sent
    private static String getRequestParamsForApi(String[] params) {
        JSONObject postParams = new JSONObject();
        // Any exception in a case is caught below and becomes null, so no request is sent. For
        // example, calling mobikulCatalogAddtoWishlist with only the method name throws
        // ArrayIndexOutOfBoundsException at params[1]. The builder then returns null and the task
        // reports failure.
        try {
            switch (params[0]) {
                // Needs only params[0]; the account is identified by the stored e-mail and website
                // id, with no customer id.
                case "mobikulCustomerGetaddrbookData":
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    break;

                case "mobikulCatalogGetcategoryList":
                    // The customer id is added only for logged-in users. The quote check further
                    // down is separate, so a logged-in customer with a stored quote sends both.
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    }
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    // params[1] is sent as text; no numeric conversion happens here.
                    postParams.put("width", params[1]);
                    postParams.put("themeCode", "2"); // for theme N0 2
                    // The quote id is sent only when the stored value differs from
                    // DEFAULT_QUOTE_ID. A missing preference reads back as that default and is
                    // therefore left out.
                    if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                        postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                    }
                    break;
                case "mobikulCatalogGetadvancedsearchFields":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                case "mobikulCatalogAddtoWishlist":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("productId", params[1]);
                    break;
                // Expects {method, width, productId}. Width comes before productId here, whereas
                // the add-to-wishlist case takes productId from params[1].
                case "mobikulCatalogGetproductDetails":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("width", params[1]);
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("productId", params[2]);
                    if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                        postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                    }
                    break;
                case "mobikulExtrasGetnotificationList":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                // Expects {method, width, email}. isLoggedIn is sent as the integer 1 or 0, taken
                // from the same preference that decides whether customerId is included.
                case "mobikulExtrasSubscribetoNewsletter":
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    }
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("width", params[1]);
                    if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                        postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                    }
                    postParams.put("email", params[2]);
                    postParams.put("isLoggedIn", (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) ? 1 : 0);
                    break;
                // Expects four entries: {method, options, qty, productId}. An empty params[1] or
                // params[2] leaves that key out. A non-empty params[1] is parsed into a nested
                // object, so text such as abc throws JSONException and the whole builder returns
                // null.
                case "mobikulCheckoutAddtoCart":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    if (!params[1].isEmpty())
                        postParams.put("params", new JSONObject(params[1]));
                    if (!params[2].isEmpty())
                        postParams.put("qty", params[2]);
                    postParams.put("productId", params[3]);

                    // Logged-in carts are keyed by customer id, defaulting to "-1" when none is
                    // stored, and guest carts by quote id. Exactly one branch runs, and a guest
                    // with no stored quote sends neither key.
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", "-1"));
                    } else {
                        if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                            postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                        }
                    }
                    break;
                // Same customer-or-quote choice as adding to the cart. The "" default for quoteId
                // is not used in practice, because the stored value was just checked to differ
                // from DEFAULT_QUOTE_ID.
                case "mobikulCheckoutEmptyCart":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    } else {
                        if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                            postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                        }
                    }
                    break;
                // Expects {method, itemId}, with the same customer-or-quote selection as the other
                // cart calls.
                case "mobikulCheckoutRemovecartItem":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    } else {
                        if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                            postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                        }
                    }
                    postParams.put("itemId", params[1]);
                    break;
                // params[1] and params[2] must each be JSON array text, for example ["12","15"]
                // and ["1","3"]. They are parsed and sent as itemIds and itemQtys; malformed text
                // makes the builder return null.
                case "mobikulCheckoutUpdateCart":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    } else {
                        if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                            postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                        }
                    }
                    postParams.put("itemIds", new JSONArray(params[1]));
                    postParams.put("itemQtys", new JSONArray(params[2]));
                    break;
                case "mobikulCatalogGetproductratingDetails":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("productId", params[1]);
                    break;
                // Unlike the cart cases, customer id and quote id are checked independently here,
                // so both can be sent. Expects {method, removeCoupon, couponCode}.
                case "mobikulCheckoutApplyCoupon":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    }
                    if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                        postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                    }
                    postParams.put("removeCoupon", params[1]);
                    postParams.put("couponCode", params[2]);
                    break;
                case "mobikulCheckoutWishlistfromCart":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("itemId", params[1]);
                    break;
                // Expects {method, username, password, width}; a stored guest quote id is sent
                // along with the credentials.
                case "mobikulCustomerLogIn":
                    postParams.put("username", params[1]);
                    postParams.put("password", params[2]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("width", params[3]);
                    if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                        postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                    }
                    break;
                // Only the address id from params[1] is sent; no store, website or customer values
                // are read.
                case "mobikulCustomerAddressDelete":
                    postParams.put("addressId", params[1]);
                    break;
                // Expects {method, itemId, qty, productId} in that order.
                case "mobikulCustomerWishlistaddtoCart":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("itemId", params[1]);
                    postParams.put("qty", params[2]);
                    postParams.put("productId", params[3]);
                    break;
                case "mobikulCheckoutGetsteponentwoData":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    } else {
                        if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID))
                            postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                    }

                    break;
                case "mobikulCustomerGetwishlistData":
                    // Width is the only caller-supplied value; the account is found by the stored
                    // e-mail.
                    postParams.put("width", params[1]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    break;
                // params[1] must be JSON array text; it is parsed into the itemData array.
                case "mobikulCustomerUpdatewishList":
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("itemData", new JSONArray(params[1]));
                    break;
                case "mobikulCustomerRemovefromWishlist":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("itemId", params[1]);
                    break;
                case "mobikulExtrasGetsearchTerms":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                // Expects five entries: {method, paymentCode, orderId, confirm, status}.
                // Customer-or-quote selection matches the cart cases.
                case "mobikulCheckoutChangeorderStatus":
                    postParams.put("paymentCode", params[1]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    } else {
                        if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID))
                            postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                    }
                    postParams.put("orderId", params[2]);
                    postParams.put("confirm", params[3]);
                    postParams.put("status", params[4]);
                    break;
                case "mobikulCustomerGetallOrders":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    // The page number is passed through as text from params[1].
                    postParams.put("pageNumber", params[1]);
                    break;
                case "mobikulCustomerGetdashboardData":
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("width", params[1]);
                    break;
                case "mobikulCustomerAddressformData":
                    // params[1] is read only while AddressBookFragment.lock is non-zero. When lock
                    // is 0, a one-element array is enough and an empty JSON object is sent.
                    if (AddressBookFragment.lock != 0)
                        postParams.put("addressId", params[1]);
                    break;
                case "mobikulCustomerCreatePost":
                    // Expects six entries: {method, firstName, lastName, email, password,
                    // isChecked}. A stored guest quote id is added when present.
                    postParams.put("firstName", params[1]);
                    postParams.put("lastName", params[2]);
                    postParams.put("emailAddr", params[3]);
                    postParams.put("password", params[4]);
                    postParams.put("isChecked", params[5]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID))
                        postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                    break;
                case "mobikulCustomerGetreviewDetail":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("reviewId", params[1]);
                    postParams.put("width", params[2]);
                    break;
                case "mobikulCustomerGetaccountinfoData":
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    break;
                // Expects {method, id, ratings, detail, title, nickname}. params[2] must be JSON
                // object text, because it is parsed into the nested ratings object.
                case "mobikulCustomerSaveReview":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("id", params[1]);
                    postParams.put("ratings", new JSONObject(params[2]));
                    postParams.put("detail", params[3]);
                    postParams.put("title", params[4]);
                    postParams.put("nickname", params[5]);
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    break;
                // Expects eight entries. The three password fields are always sent, whatever
                // params[4] holds.
                case "mobikulCustomerEditPost":
                    postParams.put("firstName", params[1]);
                    postParams.put("lastName", params[2]);
                    postParams.put("emailAddress", params[3]);
                    postParams.put("doChangePassword", params[4]);
                    postParams.put("currentPassword", params[5]);
                    postParams.put("newPassword", params[6]);
                    postParams.put("confirmPassword", params[7]);
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", "1"));// default customerId is 1
                    break;
                case "mobikulCustomerForgotpasswordPost":
                    postParams.put("emailAddress", params[1]);
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                // The session id here comes from the configureView preferences under "SESSION_ID",
                // not from ApplicationSingleton, which supplies the envelope's sessionId property.
                case "mobikulCustomerDownloadProduct":
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("sessionId", BaseActivity.mConfigShared.getString("SESSION_ID", "5"));
                    postParams.put("hash", params[1]);
                    break;
                case "mobikulCustomerGetmyDownloads":
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("pageNumber", params[1]);
                    break;
                case "mobikulCustomerGetorderDetail":
                    postParams.put("incrementId", params[1]);
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    break;
                // Expects {method, incrementId}; store and customer ids come from preferences.
                case "mobikulCustomerReOrder":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("incrementId", params[1]);
                    break;
                // Expects {method, firstName, lastName, email}. No password or customer id is
                // sent.
                case "mobikulCustomersociallogIn":
                    postParams.put("firstName", params[1]);
                    postParams.put("lastName", params[2]);
                    postParams.put("emailAddr", params[3]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    break;
                case "mobikulmpMarketplaceGetlandingpageData":
                    postParams.put("width", params[1]);
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                case "mobikulmpMarketplaceGetreviewData":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("width", params[1]);
                    postParams.put("profileUrl", params[2]);
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    break;
                case "mobikulCustomerGetproReviews":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    postParams.put("pageNumber", params[1]);
                    postParams.put("width", params[2]);
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    break;
                case "mobikulmpMarketplaceGetsellerdashboardData":
                    postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    break;
                case "mobikulmpMarketplaceGetsellerList":
                    // Expects {method, width, shopTitle}.
                    postParams.put("width", params[1]);
                    postParams.put("shopTitle", params[2]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                // Expects six entries: {method, orderId, fromDate, toDate, orderStatus,
                // pageNumber}, all passed through as text.
                case "mobikulmpMarketplaceGetmysoldordersData":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("orderId", params[1]);
                    postParams.put("fromDate", params[2]);
                    postParams.put("toDate", params[3]);
                    postParams.put("orderStatus", params[4]);
                    postParams.put("pageNumber", params[5]);
                    break;
                case "mobikulmpMarketplaceGetsellerProfileData":
                    postParams.put("width", params[1]);
                    postParams.put("profileUrl", params[2]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    break;
                case "mobikulmpAdaptivepaymentGetsellerpaymentData":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    break;
                case "mobikulmpMarketplaceViewInvoice":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("incrementId", params[1]);
                    postParams.put("invoiceId", params[2]);

                    break;
                case "mobikulmpMarketplaceContactSeller":
                    postParams.put("subject", params[1]);
                    postParams.put("query", params[2]);
                    postParams.put("sellerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    // params[3] selects the shape. The string "0" sends isSellerContact "0". Any
                    // other value sends the stored customer name and the e-mail from params[5], so
                    // that branch needs at least six entries. sellerId is always the stored
                    // customer id.
                    if (params[3].equals("0")) {
                        postParams.put("isSellerContact", params[3]);
                    } else {
                        postParams.put("customerName", BaseActivity.mCustomerDataShared.getString("customerName", ""));
                        postParams.put("customerEmail", params[5]);
                    }
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                    break;
                case "mobikulmpMarketplaceCreditmemoList":
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("incrementId", params[1]);
                    postParams.put("creditmemoId", params[2]);
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                case "mobikulmpMarketplaceSendinvoiceMail":
                    postParams.put("incrementId", params[1]);
                    postParams.put("invoiceId", params[2]);
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                case "mobikulmpMarketplaceGetsellerCollection":
                    // Expects six entries. params[4] and params[5] must be JSON array text for the
                    // filter and sort arrays; malformed text returns null.
                    postParams.put("pageNumber", params[1]);
                    postParams.put("width", params[2]);
                    postParams.put("profileUrl", params[3]);
                    postParams.put("filterData", new JSONArray(params[4]));
                    postParams.put("sortData", new JSONArray(params[5]));
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    break;
                case "mobikulmpMarketplaceSaveRating":
                    // Expects nine entries, params[1] to params[8], mapped in order onto
                    // proownerid, profileurl and the feed fields. The user id and e-mail come from
                    // preferences.
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    postParams.put("proownerid", params[1]);
                    postParams.put("profileurl", params[2]);
                    postParams.put("feedprice", params[3]);
                    postParams.put("feedvalue", params[4]);
                    postParams.put("feedquality", params[5]);
                    postParams.put("feedreview", params[6]);
                    postParams.put("feedsummary", params[7]);
                    postParams.put("feednickname", params[8]);
                    postParams.put("userid", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("useremail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                    break;
                case "mobikulmpMarketplaceViewShipment":
                    postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    postParams.put("incrementId", params[1]);
                    postParams.put("shipmentId", params[2]);
                    break;
                case "mobikulCheckoutGetcartDetails":
                    postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                    // Same customer-or-quote choice as the other cart cases, written with a local
                    // flag. Width comes from params[1].
                    boolean isLoggedIn = BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false);
                    if (isLoggedIn) {
                        postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                    } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                        postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                    }
                    postParams.put("width", params[1]);
                    break;
                default:
                    // Unlisted methods return before the log line and send params[1] unchanged as
                    // the attributes value, so the caller must supply finished request text. A
                    // one-element array throws here, and the catch turns that into null.
                    return params[1];
            }
            // the parameters can hold passwords, so only the method name is logged
            Log.d("DEBUG", "getRequestParamsForApi() built params for: " + params[0]);
            // JSONObject.toString gives compact JSON. For example,
            // mobikulCatalogGetproductratingDetails with params[1] = "7" yields {"storeId":<stored
            // id>,"productId":"7"}.
            return postParams.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Logs in over SOAP with the fixed credentials from ApplicationConstant. It returns the
     * session string and also stores it in ApplicationSingleton. Any exception outside the retry
     * loop is printed, and "" is returned instead of being thrown.
     */
    public String getSessionId() {
        String result = "";
        try {
            SoapObject request = new SoapObject(ApplicationConstant.NAMESPACE, "login");
            request.addProperty("username", ApplicationConstant.SOAP_USER_NAME);
            request.addProperty("apiKey", ApplicationConstant.SOAP_PASSWORD);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.setOutputSoapObject(request);
            // A new transport is created for each call; login uses the same SOAP_URL and namespace
            // as the API calls.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(ApplicationConstant.SOAP_URL);
            // Up to three attempts (reqCounter 0, 1 and 2), retried only on IOException. A success
            // breaks out at once. Other exceptions from call leave the loop and reach the outer
            // catch, giving "".
            reqCounter = 0;
            while (reqCounter <= 2) {
                try {
                    androidHttpTransport.call(ApplicationConstant.NAMESPACE, envelope);
                    break;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    reqCounter++;
                }
            }
            // The response is read once to store and once to return; both reads come from the same
            // envelope, so the stored and returned strings match.
            ApplicationSingleton.getInstance().setSessionId(envelope.getResponse().toString());
            return envelope.getResponse().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Builds form-encoded text from an insertion-ordered map, so the pairs come out as customerId
     * (logged-in only), username, password. Each key and value is URL-encoded in UTF-8, so a value
     * a b&c becomes a+b%26c. An ampersand is written only between pairs, never before the first
     * one.
     */
    public String getPostDataBytes() throws UnsupportedEncodingException {
        Map<String, Object> params = new LinkedHashMap<>();

        if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
            params.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
        }

        params.put("username", ApplicationConstant.SOAP_USER_NAME);
        params.put("password", ApplicationConstant.SOAP_PASSWORD);


        StringBuilder postDataString = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (postDataString.length() != 0) {
                postDataString.append('&');
            }
            postDataString.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postDataString.append('=');
            postDataString.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return postDataString.toString();
    }

    /**
     * Sends one API call with the fixed credentials, the current session id and param as a String
     * property named "attributes". It returns true once the reply is stored in response. It
     * returns false after recording an error in errorObject. It may call itself once to replay the
     * call after renewing the session.
     */
    private boolean getDataFromServer(String methodName, String param) {
        SoapObject request = new SoapObject(ApplicationConstant.NAMESPACE, methodName);
        request.addProperty("username", ApplicationConstant.SOAP_USER_NAME);
        request.addProperty("apiKey", ApplicationConstant.SOAP_USER_NAME);
        // Read when the request is built, so a replay after renewal picks up the new session id.
        request.addProperty("sessionId", ApplicationSingleton.getInstance().getSessionId());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(ApplicationConstant.SOAP_URL);
        // With debug set, the ksoap2 transport keeps the raw request and response text on the
        // transport object.
        androidHttpTransport.debug = true;
        // The property type is param's runtime class, String, so the JSON text travels as a plain
        // string value rather than a structured SOAP object.
        PropertyInfo attributesPropertyInfo
 = new PropertyInfo();
        attributesPropertyInfo
.setName("attributes");
        attributesPropertyInfo
.setValue(param);
        attributesPropertyInfo
.setType(param.getClass());
        request.addProperty(attributesPropertyInfo
);
        try {
            reqCounter = 0;
            // Two attempts at most. Every exception from call is caught and counted inside the
            // loop, so the SoapFault handled below can only come from reading the response.
            while (reqCounter < 2) {
                try {
                    androidHttpTransport.call(ApplicationConstant.NAMESPACE, envelope);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ++reqCounter;
                }
            }
            response = envelope.getResponse().toString();
            return true;
        } catch (SoapFault e) {
            // fault code 5: session expired, fetch a new one and retry once
            if (e.faultcode.equals("5") && !isSessionRenewed) {
                // Set before the replay so that the nested call takes the else branch if its own
                // reply is also an expired-session fault. The replay's boolean becomes this call's
                // result.
                isSessionRenewed = true;
                String sessionId = getSessionId();
                ApplicationSingleton.getInstance().setSessionId(sessionId);
                return getDataFromServer(methodName, param);
            } else {
                // Faults with any other code, or a second expiry on the same instance, are
                // recorded with ERROR_SOAPFAULT and the fault's message.
                generateErrorJSON(ERROR_SOAPFAULT, e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e1) {
            // Any other failure is recorded as ERROR_UNKNOWN_FAILURE. getMessage can be null, and
            // JSONObject.put with a null value removes the "message" key instead of storing it.
            generateErrorJSON(ERROR_UNKNOWN_FAILURE, e1.getMessage());
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Records the latest failure in errorObject. A JSONException is only printed, so the object
     * may keep a previous failure's values.
     */
    private void generateErrorJSON(int errorCode, String errorMessage) {
        try {
            errorObject.put("error", errorCode);
            errorObject.put("message", errorMessage);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Object backresult) {
        if ((Boolean) backresult) {
            Log.d("DEBUG", "onPostExecute: " + response);
            onAsyncTaskCompleteInterface.onTaskCompleted(response, methodName);
        } else {
            onAsyncTaskCompleteInterface.onTaskCompleted("", methodName);
        }
    }
}
