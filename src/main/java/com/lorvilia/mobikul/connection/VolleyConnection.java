/*
 * Sends the app's server calls as Volley POST requests. A caller passes an action name and
 * positional string arguments to execute. getNewMethodName turns the action into a path under
 * ApplicationConstant.HOME_URL, and the anonymous getParams override builds the form body from
 * those arguments, the stored session id and values in BaseActivity's shared preferences. Replies
 * and errors both reach OnVolleyResponseListener.onResponse, tagged with the original action name;
 * errors arrive as the error's toString text. When isSessionExpired flags a reply, getSessionId
 * logs in again, stores the new session id in ApplicationSingleton and replays the saved arguments
 * through a fresh instance.
 */
package com.lorvilia.mobikul.connection;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.helper.ApplicationSingleton;
import com.lorvilia.mobikul.helper.CheckoutPaymentMethodHelper;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.MobikulCheckout;
import com.lorvilia.mobikul.ui.activity.NewAddressFormActivity;
import com.lorvilia.mobikul.ui.fragment.AddressBookFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Retry and replay paths never reuse an instance; they build a new one with the same context and
 * listener. The mutable fields below therefore describe only the latest execute call on this
 * object.
 */
public class VolleyConnection {

    /**
     * Used for string resources, toasts, the alert dialogs shown on connection errors, and to
     * reach the shared queue through VolleySingleton.
     */
    private final Context mContext;
    /**
     * Receives successful bodies and error texts through the same onResponse method, so it must
     * cope with text that is not JSON. It is set only in the constructors and passed unchanged to
     * every retry and replay instance.
     */
    private OnVolleyResponseListener mOnVolleyResponseListener;
    /**
     * The whole argument array of the latest execute call, with the action name at index 0.
     * getSessionId reads it after re-login to replay the same request and to tag its callbacks
     * with the original action.
     */
    private String[] mCurrentRequestParams;
    /**
     * The server path derived from params[0]. getParams reads it only when Volley builds the body,
     * after execute has returned. A second execute on the same instance before then would make the
     * first request switch on the second path while still reading the first request's captured
     * params, so use one instance per request.
     */
    private String mMethodName;

    /**
     * Takes an explicit listener. The retry dialogs and the post-login replay use this constructor
     * to carry the current listener over to a new instance.
     */
    public VolleyConnection(Context context, OnVolleyResponseListener onVolleyResponseListener) {
        mContext = context;
        mOnVolleyResponseListener = onVolleyResponseListener;
    }

    /**
     * Uses the context itself as the listener. The cast throws ClassCastException at construction
     * if the context does not implement OnVolleyResponseListener.
     */
    public VolleyConnection(Context context) {
        mContext = context;
        mOnVolleyResponseListener = (OnVolleyResponseListener) context;
    }

    /**
     * params[0] is the action name, and the later elements are positional values whose meaning
     * depends on the action (see the cases in getParams). An empty array fails at once with
     * ArrayIndexOutOfBoundsException, and a null action name throws NullPointerException in the
     * string switch. The method only queues the request and returns; the result arrives later
     * through the listener.
     */
    public void execute(final String... params) {
        // An unknown action name comes back unchanged. The URL then becomes HOME_URL plus the raw
        // name, and the body carries only sessionId because no getParams case matches.
        mMethodName = getNewMethodName(params[0]);
        // Stored before queueing because the response listener may call getSessionId, which
        // replays exactly this array.
        mCurrentRequestParams = params;
        Log.d("DEBUG", "execute: method url rest: " + mMethodName);
        // Example: the action "mobikulCheckoutEmptyCart" posts to HOME_URL +
        // "/mobikulhttp/checkout/emptyCart" with the body built by the matching getParams case.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApplicationConstant.HOME_URL + mMethodName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEBUG", "execute onResponse: " + response);
                        // On an expired session the caller gets no callback now. It receives
                        // exactly one later: the replayed request's result, the login failure
                        // message, or the login error text.
                        if (isSessionExpired(response)) {
                            getSessionId();
                        } else {
                            // Passes the action name rather than the URL path, so one listener can
                            // serve several actions and branch on the name it gets back.
                            mOnVolleyResponseListener.onResponse(response, params[0]);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Log.d("DEBUG", "onErrorResponse:  in execute " + error.toString());
                        // Check order matters: in Volley, NoConnectionError extends NetworkError,
                        // so this test must stay ahead of the NetworkError test below or an
                        // offline request would skip the retry dialog. An error of any type not
                        // listed in these branches matches none of them, and no callback is made
                        // for it.
                        if (error instanceof NoConnectionError) {
                            // Offers Retry and Dismiss with the internet-unavailable message.
                            // Either button finishes the cycle for this instance.
                            BaseActivity.getAlertdialog(mContext, mContext.getResources().getString(R.string.intenet_unavailable), mContext.getResources().getString(R.string.retry),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Retry builds a fresh instance with the same listener
                                            // and the very same params array, so the action and
                                            // its arguments are identical. The new attempt can end
                                            // in this dialog again.
                                            new VolleyConnection(mContext, mOnVolleyResponseListener).
                                                    execute(params);
                                        }
                                    }, mContext.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Dismiss hands the caller error.toString() in place
                                            // of a body, tagged with the original action name.
                                            mOnVolleyResponseListener.onResponse(error.toString(), params[0]);
                                        }
                                    }, true).create().show();
                        } else if (error instanceof TimeoutError) {
                            Log.d("DEBUG", "onErrorResponse: params[0]" + params[0]);
                            // These four action names (not the translated paths) treat a timeout
                            // as done: they show the request_send toast and forward the error text
                            // without a retry dialog. Every other action gets the request_failed
                            // dialog with Retry and Dismiss.
                            if (params[0].equals("mobikulmpMarketplaceContactSeller") ||
                                    params[0].equals("mobikulmpMarketplaceAskQuestion") ||
                                    params[0].equals("mobikulmpMarketplaceInvoice") ||
                                    params[0].equals("mobikulmpMarketplaceSendinvoiceMail")) {
                                Toast.makeText(mContext, mContext.getString(R.string.request_send), Toast.LENGTH_SHORT).show();
                                // Called after the toast so the caller still gets exactly one
                                // callback for the timed-out request.
                                mOnVolleyResponseListener.onResponse(error.toString(), params[0]);
                            } else {
                                // Same Retry and Dismiss behaviour as the no-connection branch,
                                // with the request_failed message instead.
                                BaseActivity.getAlertdialog(mContext, mContext.getString(R.string.request_failed), mContext.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        new VolleyConnection(mContext, mOnVolleyResponseListener).
                                                execute(params);
                                    }
                                }, mContext.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mOnVolleyResponseListener.onResponse(error.toString(), params[0]);
                                    }
                                }, true).create().show();
                            }
                        } else if (error instanceof AuthFailureError || error instanceof ServerError || error instanceof NetworkError || error instanceof ParseError) {
                            // These failures show no dialog and go straight to the listener as
                            // error text.
                            mOnVolleyResponseListener.onResponse(error.toString(), params[0]);
                        }
                    }
                }
        ) {
            // Volley calls this when it builds the body, after execute has returned. Shared
            // preferences and the static fields of MobikulCheckout, NewAddressFormActivity and
            // AddressBookFragment are read at send time, not at call time. Every body carries
            // sessionId, and the other keys depend on the path.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();
                // Read fresh for every build. After getSessionId stores a new id, the replayed
                // request built afterwards sends the new one.
                postParams.put("sessionId", ApplicationSingleton.getInstance().getSessionId());
                try {
                    // The case labels must match the paths from getNewMethodName exactly. An
                    // unmatched path leaves the body with sessionId only.
                    switch (mMethodName) {
                        // Layout: [1] options JSON text, omitted when empty; [2] qty, omitted when
                        // empty; [3] productId. The array needs all four slots even when they hold
                        // empty strings. A logged-in user sends customerId (default "-1").
                        // Otherwise quoteId is sent only when the stored value differs from
                        // DEFAULT_QUOTE_ID, and a guest with the default quote sends neither.
                        case "/mobikulhttp/checkout/addtoCart":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (!params[1].isEmpty()) {
                                // Parsing validates the text before it is re-serialized. Invalid
                                // text throws JSONException, which is caught below and ends this
                                // case early. Example: params[1] = "abc" leaves the body as just
                                // sessionId and storeId, with no qty, productId or customer key.
                                postParams.put("params", String.valueOf(new JSONObject(params[1])));
                            }
                            if (!params[2].isEmpty()) {
                                postParams.put("qty", params[2]);
                            }

                            postParams.put("productId", params[3]);
                            // This customer-or-quote choice recurs in most cart and checkout
                            // cases: a logged-in user never sends quoteId, and a guest sends
                            // quoteId only when it is not the default.
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", "-1"));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                            }
                            break;
                        // [1] width. Unlike addtoCart, the customerId default here is an empty
                        // string.
                        case "/mobikulhttp/checkout/getcartDetails":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            Boolean isLoggedIn = BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false);
                            if (isLoggedIn) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            postParams.put("width", params[1]);
                            break;
                        // Sends the stored customerId whatever the login flag says, plus [1] as
                        // itemId.
                        case "/mobikulhttp/checkout/wishlistfromCart":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("itemId", params[1]);
                            break;
                        // Unlike the other cart cases, customerId and quoteId are tested
                        // separately, so a logged-in user with a non-default quote sends both. [1]
                        // is the removeCoupon value and [2] the coupon code.
                        case "/mobikulhttp/checkout/applyCoupon":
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
                        // Needs no arguments beyond the action name; only store, session and
                        // customer or quote are sent.
                        case "/mobikulhttp/checkout/emptyCart":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            break;
                        // [1] itemIds and [2] itemQtys are forwarded as the caller formatted them;
                        // nothing here checks that the two lists match.
                        case "/mobikulhttp/checkout/updateCart":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            postParams.put("itemIds", params[1]);
                            postParams.put("itemQtys", params[2]);
                            break;
                        // [1] is the cart item id to remove.
                        case "/mobikulhttp/checkout/removeCartItem":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            postParams.put("itemId", params[1]);
                            break;
                        // Sends only the store id and the customer or quote identity; no
                        // positional arguments are read.
                        case "/mobikulhttp/checkout/getsteponentwoData":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            break;
                        // Needs at least 30 elements. [1]-[10] billing: first name, last name,
                        // company, telephone, fax, street 1, street 2, city, region, postcode.
                        // [11] billing address choice. [12]-[21] shipping in the same order,
                        // except city is [19] and region is [20]. [22] shipping address choice.
                        // [23] billing country. [24] shipping country. [25] use-for-shipping flag.
                        // [26] email. [27] password. [28] confirm password. [29] checkout method.
                        case "/mobikulhttp/checkout/getstepthreenfourData":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                                // A logged-in user starts with checkoutMethod METHOD_CUSTOMER. The
                                // block further down overwrites it when params[29] is the register
                                // or guest method.
                                postParams.put("checkoutMethod", ApplicationConstant.METHOD_CUSTOMER);
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }

                            /* Billing Address Details */
                            JSONObject billingData = new JSONObject();
                            JSONObject newBillingAddressData = new JSONObject();
                            // Stores the raw params[25] string, while same_as_billing below is
                            // derived from it as a number.
                            billingData.put("use_for_shipping", params[25]);
                            // The new billing address is filled when the choice equals the
                            // localized R.string.new_address text (case-insensitive) or when the
                            // register or guest flag is set. Otherwise newAddress is sent as an
                            // empty object.
                            if (params[11].equalsIgnoreCase(mContext.getResources().getString(R.string.new_address)) || MobikulCheckout.ischeckout_and_register || MobikulCheckout.ischeckout_as_guest) {
                                newBillingAddressData.put("firstName", params[1]);
                                newBillingAddressData.put("lastName", params[2]);
                                newBillingAddressData.put("company", params[3]);
                                newBillingAddressData.put("telephone", params[4]);
                                newBillingAddressData.put("fax", params[5]);
                                JSONArray billingStreetAddress = new JSONArray();
                                // Both street lines are always stored, even as empty strings, so
                                // the array has length 2 in this branch.
                                billingStreetAddress.put(0, params[6]);
                                billingStreetAddress.put(1, params[7]);
                                newBillingAddressData.put("street", billingStreetAddress);
                                newBillingAddressData.put("city", params[8]);
                                // MobikulCheckout.isBillingStateIsAString picks which key carries
                                // params[9]. The other key is sent as an empty string, so both
                                // keys are always present.
                                if (MobikulCheckout.isBillingStateIsAString) {
                                    newBillingAddressData.put("region", params[9]);
                                    newBillingAddressData.put("region_id", "");
                                } else {
                                    newBillingAddressData.put("region", "");
                                    newBillingAddressData.put("region_id", params[9]);
                                }
                                newBillingAddressData.put("postcode", params[10]);
                                newBillingAddressData.put("country_id", params[23]);

                                // The billing flag is stored as the number 1 or 0.
                                if (MobikulCheckout.isNewBillingSaveInAddressBookChecked) {
                                    newBillingAddressData.put("save_in_address_book", 1);
                                } else {
                                    newBillingAddressData.put("save_in_address_book", 0);
                                }
                            }
                            billingData.put("newAddress", newBillingAddressData);

                            // addressId is sent only outside the register and guest flows. When a
                            // new address was chosen, its value is the new_address label text
                            // itself.
                            if (!MobikulCheckout.ischeckout_and_register && !MobikulCheckout.ischeckout_as_guest) {
                                billingData.put("addressId", params[11]);
                            }

                            /* Shipping Address Details */
                            JSONObject shippingData = new JSONObject();
                            JSONObject newShippingAddressData = new JSONObject();
                            // Applies the same rule to shipping, using params[22] and the same two
                            // flags.
                            if (params[22].equalsIgnoreCase(mContext.getResources().getString(R.string.new_address)) || MobikulCheckout.ischeckout_and_register || MobikulCheckout.ischeckout_as_guest) {
                                newShippingAddressData.put("firstName", params[12]);
                                newShippingAddressData.put("lastName", params[13]);
                                newShippingAddressData.put("company", params[14]);
                                newShippingAddressData.put("telephone", params[15]);
                                newShippingAddressData.put("fax", params[16]);
                                JSONArray shippingStreetData = new JSONArray();
                                shippingStreetData.put(0, params[17]);
                                shippingStreetData.put(1, params[18]);
                                newShippingAddressData.put("street", shippingStreetData);
                                // Uses its own flag, isShipingStateIsAString, so billing and
                                // shipping can differ in which region key they fill.
                                if (MobikulCheckout.isShipingStateIsAString) {
                                    newShippingAddressData.put("region", params[20]);
                                    newShippingAddressData.put("region_id", "");
                                } else {
                                    newShippingAddressData.put("region", "");
                                    newShippingAddressData.put("region_id", params[20]);
                                }
                                newShippingAddressData.put("city", params[19]);
                                newShippingAddressData.put("postcode", params[21]);
                                newShippingAddressData.put("country_id", params[24]);
                                // The shipping flag is stored as the string "1" or "0", so it is
                                // serialized with quotes, unlike the billing numbers.
                                if (MobikulCheckout.isNewShippingSaveInAddressBookChecked) {
                                    newShippingAddressData.put("save_in_address_book", "1");
                                } else {
                                    newShippingAddressData.put("save_in_address_book", "0");
                                }
                            }

                            shippingData.put("newAddress", newShippingAddressData);
                            if (!MobikulCheckout.ischeckout_and_register && !MobikulCheckout.ischeckout_as_guest) {
                                shippingData.put("addressId", params[22]);
                            }
                            // Only the exact string "1" gives 1. For example, params[25] = "true"
                            // gives same_as_billing 0 while use_for_shipping carries "true".
                            if (params[25].equals("1")) {
                                shippingData.put("same_as_billing", 1);
                            } else {
                                shippingData.put("same_as_billing", 0);
                            }

                            // The email goes into newBillingAddressData after that object was
                            // placed in billingData. It still appears in the output because
                            // billingData holds the same object and is serialized only below, so
                            // keep the toString calls after this block. In the register or guest
                            // flow the new-address block always ran, so the email joins those
                            // fields.
                            if (params[29].equals(ApplicationConstant.METHOD_REGISTER) || params[29].equals(ApplicationConstant.METHOD_GUEST)) {
                                newBillingAddressData.put("emailAddress", params[26]);
                                if (params[29].equals(ApplicationConstant.METHOD_REGISTER)) {
                                    // Password fields are sent only for registration, never for
                                    // guest checkout.
                                    postParams.put("password", params[27]);
                                    postParams.put("confirmPassword", params[28]);
                                }
                                postParams.put("checkoutMethod", params[29]);
                            }

                            // Both objects travel as JSON text inside single form fields, not as
                            // separate form keys.
                            postParams.put("billingData", billingData.toString());
                            postParams.put("shippingData", shippingData.toString());
                            break;
                        // [1] is the payment method code and [2] the shipping method.
                        case "/mobikulhttp/checkout/getorderreviewData":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            postParams.put("method", params[1]);
                            // For this method code the card details come from the static
                            // MobikulCheckout.mStripeCard at send time. It must be non-null before
                            // the request is queued, or building the body throws. The month and
                            // year are turned into text with String.valueOf, and the card type
                            // comes from CheckoutPaymentMethodHelper.mCardTypeCode.
                            if (params[1].equalsIgnoreCase("lorvilia_stripe")) {
                                postParams.put("cc_cid", MobikulCheckout.mStripeCard.getCVC());
                                postParams.put("cc_exp_month", String.valueOf(MobikulCheckout.mStripeCard.getExpMonth()));
                                postParams.put("cc_exp_year", String.valueOf(MobikulCheckout.mStripeCard.getExpYear()));
                                postParams.put("cc_number", MobikulCheckout.mStripeCard.getNumber());
                                postParams.put("cc_type", CheckoutPaymentMethodHelper.mCardTypeCode);
                            }
                            postParams.put("shippingMethod", params[2]);
                            break;
                        // Same identity and card fields as the review step, with [1] as the
                        // payment method, but no shippingMethod.
                        case "/mobikulhttp/checkout/saveOrder":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            postParams.put("method", params[1]);
                            // Reads the same static card object as the review step, with the same
                            // non-null requirement at send time.
                            if (params[1].equalsIgnoreCase("lorvilia_stripe")) {
                                postParams.put("cc_cid", MobikulCheckout.mStripeCard.getCVC());
                                postParams.put("cc_exp_month", String.valueOf(MobikulCheckout.mStripeCard.getExpMonth()));
                                postParams.put("cc_exp_year", String.valueOf(MobikulCheckout.mStripeCard.getExpYear()));
                                postParams.put("cc_number", MobikulCheckout.mStripeCard.getNumber());
                                postParams.put("cc_type", CheckoutPaymentMethodHelper.mCardTypeCode);
                            }
                            break;
                        // [1] paymentCode, [2] orderId, [3] confirm, [4] status. paymentCode is
                        // put first, but map order carries no meaning.
                        case "/mobikulhttp/checkout/changeOrderStatus":
                            postParams.put("paymentCode", params[1]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            } else if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
                            }
                            postParams.put("orderId", params[2]);
                            postParams.put("confirm", params[3]);
                            postParams.put("status", params[4]);
                            break;
                        // Identifies the customer by the stored email, not the id. [1] is the
                        // image width.
                        case "/mobikulhttp/customer/getdashboardData":
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("width", params[1]);
                            break;
                        // [1] is the page number; the customer is identified by email.
                        case "/mobikulhttp/customer/getallOrders":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("pageNumber", params[1]);
                            break;
                        // [1] page number, [2] width.
                        case "/mobikulhttp/customer/getproReviews":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("pageNumber", params[1]);
                            postParams.put("width", params[2]);
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            break;
                        // Sends only the email and website id, with no store id.
                        case "/mobikulhttp/customer/getaccountinfoData":
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            break;
                        // [1] first name, [2] last name, [3] email, [4] change-password flag,
                        // [5]-[7] current, new and confirm passwords. customerId falls back to "1"
                        // when none is stored.
                        case "/mobikulhttp/customer/editPost":
                            postParams.put("firstName", params[1]);
                            postParams.put("lastName", params[2]);
                            postParams.put("emailAddress", params[3]);
                            postParams.put("doChangePassword", params[4]);
                            postParams.put("currentPassword", params[5]);
                            postParams.put("newPassword", params[6]);
                            postParams.put("confirmPassword", params[7]);
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", "1"));
                            break;
                        // [1] is the page number.
                        case "/mobikulhttp/customer/getmyDownloads":
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("pageNumber", params[1]);
                            break;
                        // [1] is the download hash; only customerId and the hash are sent besides
                        // the session.
                        case "/mobikulhttp/customer/downloadProduct":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("hash", params[1]);
                            break;
                        case "/mobikulhttp/customer/getaddrbookData":
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            break;
                        // Only [1] is sent as addressId; no customer or store key is added.
                        case "/mobikulhttp/customer/addressDelete":
                            postParams.put("addressId", params[1]);
                            break;
                        // [1] username, [2] password, [3] width. A non-default guest quoteId is
                        // sent along with the credentials.
                        case "/mobikulhttp/customer/logIn":
                            postParams.put("username", params[1]);
                            postParams.put("password", params[2]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("width", params[3]);
                            if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                            }
                            break;
                        // [1] is the email address.
                        case "/mobikulhttp/customer/forgotpasswordPost":
                            postParams.put("emailAddress", params[1]);
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] first name, [2] last name, [3] email under the key emailAddr. Key
                        // spellings differ between cases and must be kept exactly as written.
                        case "/mobikulhttp/customer/sociallogIn":
                            postParams.put("firstName", params[1]);
                            postParams.put("lastName", params[2]);
                            postParams.put("emailAddr", params[3]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            break;
                        // [1] first name, [2] last name, [3] email, [4] password, [5] isChecked
                        // value. A non-default quoteId is attached.
                        case "/mobikulhttp/customer/createPost":
                            postParams.put("firstName", params[1]);
                            postParams.put("lastName", params[2]);
                            postParams.put("emailAddr", params[3]);
                            postParams.put("password", params[4]);
                            postParams.put("isChecked", params[5]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                            }
                            break;
                        // [1] is the width; the customer is identified by email.
                        case "/mobikulhttp/customer/getwishlistData":
                            postParams.put("width", params[1]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            break;
                        // [1] is the wishlist item id.
                        case "/mobikulhttp/customer/removefromWishlist":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("itemId", params[1]);
                            break;
                        // [1] itemData is forwarded verbatim as the caller built it.
                        case "/mobikulhttp/customer/updatewishList":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("itemData", params[1]);
                            break;
                        // [1] is the order increment id; only the website id is added.
                        case "/mobikulhttp/customer/getOrderDetail":
                            postParams.put("incrementId", params[1]);
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            break;
                        // [1] is the increment id of the order to repeat.
                        case "/mobikulhttp/customer/reOrder":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("incrementId", params[1]);
                            break;
                        // [1] review id, [2] width.
                        case "/mobikulhttp/customer/getreviewDetail":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("reviewId", params[1]);
                            postParams.put("width", params[2]);
                            break;
                        // params[1] is read only when AddressBookFragment.lock is non-zero, so
                        // callers may omit it otherwise. In that case the body holds only
                        // sessionId.
                        case "/mobikulhttp/customer/addressformData":
                            if (AddressBookFragment.lock != 0) {
                                postParams.put("addressId", params[1]);
                            }
                            break;
                        // addressId comes from the static NewAddressFormActivity.addressId at send
                        // time. Layout: [1] first name, [2] last name, [3] company, [4] telephone,
                        // [5] fax, [6] and [7] street lines, [8] city, [9] state, [10] postcode,
                        // [11] country, [12] default billing, [13] default shipping. The keys here
                        // are lowercase, unlike the checkout address keys.
                        case "/mobikulhttp/customer/addressSave":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("addressId", NewAddressFormActivity.addressId);
                            JSONObject saveData = new JSONObject();
                            saveData.put("firstname", params[1]);
                            saveData.put("lastname", params[2]);
                            saveData.put("company", params[3]);
                            saveData.put("telephone", params[4]);
                            saveData.put("fax", params[5]);
                            JSONArray streetAdd = new JSONArray();
                            streetAdd.put(0, params[6]);
                            streetAdd.put(1, params[7]);
                            saveData.put("street", streetAdd);
                            saveData.put("city", params[8]);
                            // stateType 0 sends params[9] as region_id and any other value sends
                            // it as region. Only one of the two keys is present, unlike checkout.
                            if (NewAddressFormActivity.stateType == 0) {
                                saveData.put("region_id", params[9]);
                            } else {
                                saveData.put("region", params[9]);
                            }
                            saveData.put("postcode", params[10]);
                            saveData.put("country_id", params[11]);
                            saveData.put("default_billing", params[12]);
                            saveData.put("default_shipping", params[13]);
                            postParams.put("addressData", saveData.toString());
                            break;
                        // [1] product id sent as "id", [2] ratings, [3] detail, [4] title, [5]
                        // nickname.
                        case "/mobikulhttp/customer/saveReview":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("id", params[1]);
                            postParams.put("ratings", params[2]);
                            postParams.put("detail", params[3]);
                            postParams.put("title", params[4]);
                            postParams.put("nickname", params[5]);
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            break;
                        // [1] wishlist item id, [2] qty, [3] product id.
                        case "/mobikulhttp/customer/wishlistaddtoCart":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("itemId", params[1]);
                            postParams.put("qty", params[2]);
                            postParams.put("productId", params[3]);
                            break;
                        // customerId is sent only when logged in, but quoteId is tested
                        // separately, so both can be present. [1] is the width, and themeCode is a
                        // fixed literal.
                        case "/mobikulhttp/catalog/getcategoryList":
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            }
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("width", params[1]);

                            postParams.put("themeCode", "2");
                            if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                            }
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] is the product id; customerId is sent from preferences without
                        // checking the login flag.
                        case "/mobikulhttp/catalog/addtoWishlist":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("productId", params[1]);
                            break;
                        // [1] category id, [2] sortData, [3] width, [4] page number, [5]
                        // filterData.
                        case "/mobikulhttp/catalog/getcategoryproductList":
                            postParams.put("categoryId", params[1]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("sortData", params[2]);
                            postParams.put("width", params[3]);
                            postParams.put("pageNumber", params[4]);
                            postParams.put("filterData", params[5]);
                            break;
                        // [1] search query, then the same [2] sort, [3] width, [4] page layout as
                        // the category list, without filter data.
                        case "/mobikulhttp/catalog/getcatalogsearchResult":
                            postParams.put("searchQuery", params[1]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("sortData", params[2]);
                            postParams.put("width", params[3]);
                            postParams.put("pageNumber", params[4]);
                            break;
                        // [1] is the query string as the caller composed it, followed by the same
                        // sort, width and page slots.
                        case "/mobikulhttp/catalog/getadvancedsearchResult":
                            postParams.put("queryString", params[1]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("sortData", params[2]);
                            postParams.put("width", params[3]);
                            postParams.put("pageNumber", params[4]);
                            break;
                        // Only the store id is sent; no positional arguments are read.
                        case "/mobikulhttp/catalog/getadvancedsearchFields":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] width, [2] product id. customerId is always sent, as an empty string
                        // when none is stored, and quoteId only when it is not the default.
                        case "/mobikulhttp/catalog/getProductDetails":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("width", params[1]);
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("productId", params[2]);
                            if (!BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).equals(ApplicationConstant.DEFAULT_QUOTE_ID)) {
                                postParams.put("quoteId", BaseActivity.mCustomerDataShared.getString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID));
                            }
                            break;
                        case "/mobikulhttp/catalog/getproductratingDetails":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("productId", params[1]);
                            break;
                        // isLoggedIn is sent as "1" or "0". customerId is added only in the
                        // logged-in case, and [1] is the email.
                        case "/mobikulhttp/extra/subscribetoNewsletter":
                            if (BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            }
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("email", params[1]);
                            postParams.put("isLoggedIn", String.valueOf(BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false) ? 1 : 0));
                            break;
                        case "/mobikulhttp/extra/getsearchTerms":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        case "/mobikulhttp/extra/getnotificationList":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] page number, [2] width, [3] profileUrl, [4] filterData, [5]
                        // sortData. This slot order differs from the catalog list cases.
                        case "/mobikulmphttp/marketplace/getsellerCollection":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("pageNumber", params[1]);
                            postParams.put("width", params[2]);
                            postParams.put("profileUrl", params[3]);
                            postParams.put("filterData", params[4]);
                            postParams.put("sortData", params[5]);
                            break;
                        // [1] is the width.
                        case "/mobikulmphttp/marketplace/getlandingpageData":
                            postParams.put("width", params[1]);
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] width, [2] shop title filter.
                        case "/mobikulmphttp/marketplace/getSellerList":
                            postParams.put("width", params[1]);
                            postParams.put("shopTitle", params[2]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // Sends both the stored email and the stored id of the customer.
                        case "/mobikulmphttp/marketplace/getsellerdashboardData":
                            postParams.put("customerEmail", BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            break;
                        // [1] width, [2] seller profile URL.
                        case "/mobikulmphttp/marketplace/getSellerProfileData":
                            postParams.put("width", params[1]);
                            postParams.put("profileUrl", params[2]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("websiteId", BaseActivity.mConfigShared.getString("websiteId", ApplicationConstant.DEFAULT_WEBSITE_ID));
                            break;
                        // [1] seller id, [2] subject, [3] query, [4] product id. The customer name
                        // and email come from [5] and [6], not from preferences.
                        case "/mobikulmphttp/marketplace/contactSeller":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("sellerId", params[1]);
                            postParams.put("subject", params[2]);
                            postParams.put("query", params[3]);
                            postParams.put("productId", params[4]);
                            postParams.put("customerName", params[5]);
                            postParams.put("customerEmail", params[6]);
                            break;
                        // [1] subject and [2] query; the sender is the stored customerId.
                        case "/mobikulmphttp/marketplace/askQuestion":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("subject", params[1]);
                            postParams.put("query", params[2]);
                            break;
                        // [1] width, [2] seller profile URL.
                        case "/mobikulmphttp/marketplace/getReviewData":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("width", params[1]);
                            postParams.put("profileUrl", params[2]);
                            break;
                        // [1] owner id, [2] profile URL, [3]-[5] price, value and quality ratings,
                        // [6] review, [7] summary, [8] nickname. The user id and email come from
                        // preferences under the lowercase keys.
                        case "/mobikulmphttp/marketplace/saveRating":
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
                        // [1] order id, [2] from date, [3] to date, [4] order status, [5] page
                        // number. All are passed as given.
                        case "/mobikulmphttp/marketplace/getmysoldordersData":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("orderId", params[1]);
                            postParams.put("fromDate", params[2]);
                            postParams.put("toDate", params[3]);
                            postParams.put("orderStatus", params[4]);
                            postParams.put("pageNumber", params[5]);
                            break;
                        // [1] is the order increment id.
                        case "/mobikulmphttp/marketplace/getorderDetails":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("incrementId", params[1]);
                            break;
                        // Only [1] is sent; no customer or store key is added.
                        case "/mobikulmphttp/marketplace/sendEmail":
                            postParams.put("incrementId", params[1]);
                            break;
                        // [1] increment id plus the stored customerId.
                        case "/mobikulmphttp/marketplace/invoice":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("incrementId", params[1]);
                            break;
                        // Same shape as the invoice case: [1] increment id plus customerId.
                        case "/mobikulmphttp/marketplace/cancelOrder":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("incrementId", params[1]);
                            break;
                        // [1] increment id, [2] credit memo id.
                        case "/mobikulmphttp/marketplace/creditmemoList":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("incrementId", params[1]);
                            postParams.put("creditmemoId", params[2]);
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] increment id, [2] invoice id.
                        case "/mobikulmphttp/marketplace/viewInvoice":
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("incrementId", params[1]);
                            postParams.put("invoiceId", params[2]);
                            break;
                        // [1] increment id, [2] invoice id. A timeout for this action only shows a
                        // toast, as set in the error listener.
                        case "/mobikulmphttp/marketplace/sendinvoiceMail":
                            postParams.put("incrementId", params[1]);
                            postParams.put("invoiceId", params[2]);
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] increment id, [2] shipment id.
                        case "/mobikulmphttp/marketplace/viewShipment":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("incrementId", params[1]);
                            postParams.put("shipmentId", params[2]);
                            break;
                        // This path has a different prefix from the marketplace cases; it sends
                        // only the customer and store ids.
                        case "/mobikulmpadaptivehttp/index/getsellerpaymentData":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            break;
                        // [1] increment id, [2] credit memo id.
                        case "/mobikulmphttp/marketplace/viewCreditmemo":
                            postParams.put("customerId", BaseActivity.mCustomerDataShared.getString("customerId", ""));
                            postParams.put("storeId", BaseActivity.mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
                            postParams.put("incrementId", params[1]);
                            postParams.put("creditmemoId", params[2]);
                            break;
                        // [1] increment id, [2] amount. Besides sessionId, no store or customer
                        // key is sent.
                        case "/mobikulhttp/checkout/getpayuData":
                            postParams.put("incrementId", params[1]);
                            postParams.put("amount", params[2]);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only keys are logged; values may hold passwords and card data
                Log.d("DEBUG", "Post Request Params: " + postParams.keySet());
                return postParams;
            }
        };

        // 50000 ms socket timeout with 0 retries: Volley never resends on its own, so the only
        // repeat is the user's Retry in the dialogs above. A slow server reaches the TimeoutError
        // branch after about 50 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared queue obtained through VolleySingleton.getInstance with this
        // context.
        VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    /**
     * Exact, case-sensitive lookup from action name to server path; an unmatched name is returned
     * unchanged. A new endpoint needs a case here and an identical path label in getParams. If a
     * timeout should only toast, its action name must also join the list in the error listener.
     */
    private String getNewMethodName(String methodName) {
        switch (methodName) {
            case "mobikulCheckoutAddtoCart":
                methodName = "/mobikulhttp/checkout/addtoCart";
                break;
            case "mobikulCheckoutGetcartDetails":
                methodName = "/mobikulhttp/checkout/getcartDetails";
                break;
            case "mobikulCheckoutWishlistfromCart":
                methodName = "/mobikulhttp/checkout/wishlistfromCart";
                break;
            case "mobikulCheckoutApplyCoupon":
                methodName = "/mobikulhttp/checkout/applyCoupon";
                break;
            case "mobikulCheckoutEmptyCart":
                methodName = "/mobikulhttp/checkout/emptyCart";
                break;
            case "mobikulCheckoutUpdateCart":
                methodName = "/mobikulhttp/checkout/updateCart";
                break;
            // The action spelling and the path spelling can differ, as here, so callers must pass
            // the action name exactly as the case label reads.
            case "mobikulCheckoutRemovecartItem":
                methodName = "/mobikulhttp/checkout/removeCartItem";
                break;
            case "mobikulCheckoutGetsteponentwoData":
                methodName = "/mobikulhttp/checkout/getsteponentwoData";
                break;
            case "mobikulCheckoutGetstepthreenfourData":
                methodName = "/mobikulhttp/checkout/getstepthreenfourData";
                break;
            case "mobikulCheckoutGetorderreviewData":
                methodName = "/mobikulhttp/checkout/getorderreviewData";
                break;
            case "mobikulCheckoutSaveOrder":
                methodName = "/mobikulhttp/checkout/saveOrder";
                break;
            case "mobikulCheckoutChangeorderStatus":
                methodName = "/mobikulhttp/checkout/changeOrderStatus";
                break;
            case "mobikulCustomerGetdashboardData":
                methodName = "/mobikulhttp/customer/getdashboardData";
                break;
            case "mobikulCustomerGetallOrders":
                methodName = "/mobikulhttp/customer/getallOrders";
                break;
            case "mobikulCustomerGetproReviews":
                methodName = "/mobikulhttp/customer/getproReviews";
                break;
            case "mobikulCustomerGetaccountinfoData":
                methodName = "/mobikulhttp/customer/getaccountinfoData";
                break;
            case "mobikulCustomerEditPost":
                methodName = "/mobikulhttp/customer/editPost";
                break;
            case "mobikulCustomerGetmyDownloads":
                methodName = "/mobikulhttp/customer/getmyDownloads";
                break;
            case "mobikulCustomerDownloadProduct":
                methodName = "/mobikulhttp/customer/downloadProduct";
                break;
            case "mobikulCustomerGetaddrbookData":
                methodName = "/mobikulhttp/customer/getaddrbookData";
                break;
            case "mobikulCustomerAddressDelete":
                methodName = "/mobikulhttp/customer/addressDelete";
                break;
            case "mobikulCustomerLogIn":
                methodName = "/mobikulhttp/customer/logIn";
                break;
            case "mobikulCustomerForgotpasswordPost":
                methodName = "/mobikulhttp/customer/forgotpasswordPost";
                break;
            // Matched only with this exact casing of the action name.
            case "mobikulCustomersociallogIn":
                methodName = "/mobikulhttp/customer/sociallogIn";
                break;
            case "mobikulCustomerCreatePost":
                methodName = "/mobikulhttp/customer/createPost";
                break;
            case "mobikulCustomerGetwishlistData":
                methodName = "/mobikulhttp/customer/getwishlistData";
                break;
            case "mobikulCustomerRemovefromWishlist":
                methodName = "/mobikulhttp/customer/removefromWishlist";
                break;
            case "mobikulCustomerUpdatewishList":
                methodName = "/mobikulhttp/customer/updatewishList";
                break;
            case "mobikulCustomerGetorderDetail":
                methodName = "/mobikulhttp/customer/getOrderDetail";
                break;
            case "mobikulCustomerReOrder":
                methodName = "/mobikulhttp/customer/reOrder";
                break;
            case "mobikulCustomerGetreviewDetail":
                methodName = "/mobikulhttp/customer/getreviewDetail";
                break;
            case "mobikulCustomerAddressformData":
                methodName = "/mobikulhttp/customer/addressformData";
                break;
            case "mobikulCustomerAddressSave":
                methodName = "/mobikulhttp/customer/addressSave";
                break;
            case "mobikulCustomerSaveReview":
                methodName = "/mobikulhttp/customer/saveReview";
                break;
            case "mobikulCustomerWishlistaddtoCart":
                methodName = "/mobikulhttp/customer/wishlistaddtoCart";
                break;
            case "mobikulCatalogGetcategoryList":
                methodName = "/mobikulhttp/catalog/getcategoryList";
                break;
            case "mobikulCatalogAddtoWishlist":
                methodName = "/mobikulhttp/catalog/addtoWishlist";
                break;
            case "mobikulCatalogGetcatalogsearchResult":
                methodName = "/mobikulhttp/catalog/getcatalogsearchResult";
                break;
            case "mobikulCatalogGetadvancedsearchResult":
                methodName = "/mobikulhttp/catalog/getadvancedsearchResult";
                break;
            case "mobikulCatalogGetcategoryproductList":
                methodName = "/mobikulhttp/catalog/getcategoryproductList";
                break;
            case "mobikulCatalogGetadvancedsearchFields":
                methodName = "/mobikulhttp/catalog/getadvancedsearchFields";
                break;
            case "mobikulCatalogGetproductDetails":
                methodName = "/mobikulhttp/catalog/getProductDetails";
                break;
            case "mobikulCatalogGetproductratingDetails":
                methodName = "/mobikulhttp/catalog/getproductratingDetails";
                break;
            case "mobikulExtrasSubscribetoNewsletter":
                methodName = "/mobikulhttp/extra/subscribetoNewsletter";
                break;
            case "mobikulExtrasGetsearchTerms":
                methodName = "/mobikulhttp/extra/getsearchTerms";
                break;
            case "mobikulExtrasGetnotificationList":
                methodName = "/mobikulhttp/extra/getnotificationList";
                break;
            case "mobikulmpMarketplaceGetsellerCollection":
                methodName = "/mobikulmphttp/marketplace/getsellerCollection";
                break;
            case "mobikulmpMarketplaceGetlandingpageData":
                methodName = "/mobikulmphttp/marketplace/getlandingpageData";
                break;
            case "mobikulmpMarketplaceGetsellerList":
                methodName = "/mobikulmphttp/marketplace/getSellerList";
                break;
            case "mobikulmpMarketplaceGetsellerdashboardData":
                methodName = "/mobikulmphttp/marketplace/getsellerdashboardData";
                break;
            case "mobikulmpMarketplaceGetsellerProfileData":
                methodName = "/mobikulmphttp/marketplace/getSellerProfileData";
                break;
            case "mobikulmpMarketplaceContactSeller":
                methodName = "/mobikulmphttp/marketplace/contactSeller";
                break;
            case "mobikulmpMarketplaceAskQuestion":
                methodName = "/mobikulmphttp/marketplace/askQuestion";
                break;
            case "mobikulmpMarketplaceGetreviewData":
                methodName = "/mobikulmphttp/marketplace/getReviewData";
                break;
            case "mobikulmpMarketplaceSaveRating":
                methodName = "/mobikulmphttp/marketplace/saveRating";
                break;
            case "mobikulmpMarketplaceGetmysoldordersData":
                methodName = "/mobikulmphttp/marketplace/getmysoldordersData";
                break;
            case "mobikulmpMarketplaceGetorderDetails":
                methodName = "/mobikulmphttp/marketplace/getorderDetails";
                break;
            case "mobikulmpMarketplaceSendEmail":
                methodName = "/mobikulmphttp/marketplace/sendEmail";
                break;
            case "mobikulmpMarketplaceInvoice":
                methodName = "/mobikulmphttp/marketplace/invoice";
                break;
            case "mobikulmpMarketplaceCancelOrder":
                methodName = "/mobikulmphttp/marketplace/cancelOrder";
                break;
            case "mobikulmpMarketplaceCreditmemoList":
                methodName = "/mobikulmphttp/marketplace/creditmemoList";
                break;
            case "mobikulmpMarketplaceViewInvoice":
                methodName = "/mobikulmphttp/marketplace/viewInvoice";
                break;
            case "mobikulmpMarketplaceSendinvoiceMail":
                methodName = "/mobikulmphttp/marketplace/sendinvoiceMail";
                break;
            case "mobikulmpMarketplaceViewShipment":
                methodName = "/mobikulmphttp/marketplace/viewShipment";
                break;
            case "mobikulmpAdaptivepaymentGetsellerpaymentData":
                methodName = "/mobikulmpadaptivehttp/index/getsellerpaymentData";
                break;
            case "mobikulmpMarketplaceViewCreditmemo":
                methodName = "/mobikulmphttp/marketplace/viewCreditmemo";
                break;
            // Callers must use this exact action spelling, or the name falls through unmapped.
            case "mobikulchekoutGetPayuData":
                methodName = "/mobikulhttp/checkout/getpayuData";
                break;
        }
        // Returns either the mapped path or the original input.
        return methodName;
    }

    /**
     * Posts the fixed credentials from ApplicationConstant to the login path. On success it stores
     * the new session id and replays mCurrentRequestParams through a new instance, whose body then
     * carries the new id. The caller's listener ends up with exactly one callback: the replay's
     * result, the login reply, or the error text.
     */
    private void getSessionId() {
        Log.d("DEBUG", "getSessionId");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                ApplicationConstant.HOME_URL + "/mobikulhttp/extra/soapLogin",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEBUG", "getSessionId onResponse: " + response);
                        try {
                            // error 0 stores sessionId and replays. error 1 shows the message
                            // toast, forwards the login reply and stops. With no "error" key or
                            // any other value, it replays without changing the stored session id.
                            JSONObject responseJSON = new JSONObject(response);
                            if (responseJSON.has("error")) {
                                if (responseJSON.getInt("error") == 0) {
                                    // If "sessionId" is missing, getString throws JSONException.
                                    // The catch below then forwards the login reply instead of
                                    // replaying.
                                    ApplicationSingleton.getInstance().setSessionId(responseJSON.getString("sessionId"));
                                } else if (responseJSON.getInt("error") == 1) {
                                    Toast.makeText(mContext, responseJSON.getString("message"), Toast.LENGTH_SHORT).show();
                                    // The login reply is tagged with the original action name, so
                                    // the caller sees it as that action's response.
                                    mOnVolleyResponseListener.onResponse(response, mCurrentRequestParams[0]);
                                    return;
                                }
                            }
                            // Replays with the same action and arguments. The new instance has its
                            // own fields, so nothing from this cycle leaks into it.
                            new VolleyConnection(mContext, mOnVolleyResponseListener).execute(mCurrentRequestParams);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A login reply that is not JSON, or has a non-integer "error", is
                            // forwarded raw as the original action's response.
                            mOnVolleyResponseListener.onResponse(response, mCurrentRequestParams[0]);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DEBUG", "onErrorResponse: in getSessionId" + error.toString());
                        // A login network failure goes straight to the listener as error text,
                        // with none of the dialogs that execute offers.
                        mOnVolleyResponseListener.onResponse(error.toString(), mCurrentRequestParams[0]);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the credentials are sent; no sessionId is added, since this request is what
                // obtains one.
                Map<String, String> postParams = new HashMap<>();
                postParams.put("username", ApplicationConstant.SOAP_USER_NAME);
                postParams.put("password", ApplicationConstant.SOAP_PASSWORD);
                Log.d("DEBUG", "getSessionId getParams() returned: " + postParams.keySet());
                return postParams;
            }
        };
        // No retry policy is set here, so Volley's default policy applies rather than the
        // 50-second, no-retry one used in execute.
        VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    /**
     * Only a top-level JSON object whose "success" value reads as the integer 5 counts as expired.
     * For example, {"success":5} gives true, {"success":1} gives false, and a reply without
     * "success" gives false.
     */
    private boolean isSessionExpired(final String response) {
        try {
            // nextValue reads just the first value, which sorts out arrays and bare text before a
            // full object parse. For example, "[1]" yields a JSONArray and gives false, and an
            // empty reply throws JSONException and gives false.
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON.has("success")) {
                    // A "success" value that cannot be read as an int, such as true, throws
                    // JSONException, which is caught below and gives false.
                    if (responseJSON.getInt("success") == 5) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every non-matching or unparsable reply ends here, so execute forwards it straight to the
        // listener.
        return false;
    }
}
