package com.lorvilia.mobikul.ui.activity;

import android.view.View;
import android.widget.Button;

import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.stripe.android.model.Card;

import org.json.JSONObject;

public class MobikulCheckout extends BaseActivity implements OnVolleyResponseListener {

    public static int FLAG;
    public static String mPaymentCode = "";
    public static String mPaymentName;
    public static String shippingMethodlabel;
    public static Card mStripeCard;
    public static boolean isStripeCardValidated;
    public static boolean ischeckout_and_register;
    public static boolean ischeckout_as_guest;
    public static boolean isBillingStateIsAString;
    public static boolean isShipingStateIsAString;
    public static boolean isNewBillingSaveInAddressBookChecked;
    public static boolean isNewShippingSaveInAddressBookChecked;

    public String mFinalBillingAddress;
    public String mFinalShippingAddress;
    public JSONObject mobikulCheckoutGetsteponentwoDataResponse;
    public JSONObject mobikulCheckoutGetorderreviewDataResponseJSON;
    public JSONObject mobikulCheckoutSaveOrderData;
    public Button placeholderButton;
    public PayPalItem[] items;
    public PayPalPayment payment;
    public String currencyCode;

    public View darkLine() {
        return line();
    }

    public void onClickPayNowButton(View view) {
    }

    @Override
    public void onResponse(String response, String methodName) {
    }
}
