/*
 * Builds a PayPal SDK payment from the checkout's order review JSON and opens PayPal's
 * PaymentActivity to pay it. makePaypalPayment asks getStuffToBuy for a sale-intent payment.
 * getStuffToBuy reads items, discount, shipping and tax from the MobikulCheckout activity's order
 * review response. It writes the item array and the finished payment back onto that activity and
 * returns the payment. The payment and the PayPal configuration then travel in an intent started
 * for result. The order review response and the saved order data must already be loaded on the
 * activity, since both are read without null checks.
 */
package com.lorvilia.mobikul.helper.payments;

import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalPaymentDetails;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.constants.PaypalCredentials;
import com.lorvilia.mobikul.ui.activity.MobikulCheckout;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/*
Class - PaypalStandardHelper
This Class Provides The Required Methods And Information For Making The Payment Using Paypal In Mobikul.
*/
public class PaypalStandardHelper {

    /**
     * Checkout activity whose fields getStuffToBuy both reads (review data, saved order, currency)
     * and writes (items, payment).
     */
    private final MobikulCheckout mActivity;

    public PaypalStandardHelper(MobikulCheckout mobikulCheckout) {
        mActivity = mobikulCheckout;
    }

    /*
    Function - makePaypalPayment()
    This Function Starts The PayPal Payment Activity For The Current Order.
    */
    public void makePaypalPayment() {
        //Creating A PayPalPayment Object  Containing Payment Details
        PayPalPayment thingToBuy = getStuffToBuy(PayPalPayment.PAYMENT_INTENT_SALE);

        //For the later part of payment
        Intent intent = new Intent(mActivity, PaymentActivity.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PaypalCredentials.config);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);


        // The outcome comes back through the activity's onActivityResult with request code 1.
        mActivity.startActivityForResult(intent, 1);

        // Runs as soon as PayPal is launched, without waiting for the payment result, so quoteId
        // is reset to the default even if the user cancels.
        MobikulCheckout.mCustomerDataSharedEditor.putString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID);
    }

    /**
     * Builds the PayPal payment from the order review data and also stores the items and the
     * payment on the activity. Example: items 2 × 10.00 and 1 × 5.00 give a subtotal of 25.00;
     * shipping 4.00 and tax 1.50 make a total of 30.50. Returns null when the review data or the
     * saved order's incrementId cannot be read; PayPal refuses a null payment.
     */
    public PayPalPayment getStuffToBuy(String paymentIntent) {
        // shipping and tax stay null when the review data has no such key, and are handed to
        // PayPalPaymentDetails that way.
        BigDecimal subTotal = null, shipping = null, tax = null;
        BigDecimal totalAmount = null;
        try {
            if (mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").has("discount")) {
                // One slot more than the item count, to hold the discount line after the products.
                mActivity.items = new PayPalItem[mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONArray("items").length() + 1];
                BigDecimal discount = new BigDecimal(mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONObject("discount").getString("unformatedValue"));

                // i is declared outside the loop so that once it ends it equals the item count and
                // indexes the extra slot.
                int i = 0;
                for (; i < mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONArray("items").length(); i++) {
                    JSONObject paypalDetails = mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONArray("items").getJSONObject(i);
                    // Each line is built from productName, qty parsed as an int, unformatedPrice
                    // and sku, in the activity's currency.
                    mActivity.items[i] = new PayPalItem(paypalDetails.getString("productName"),
                            Integer.parseInt(paypalDetails.getString("qty")),
                            new BigDecimal(paypalDetails.getString("unformatedPrice")),
                            mActivity.currencyCode, paypalDetails.getString("sku"));
                }

                // The discount goes in as a quantity-1 item, so its unformatedValue enters the
                // item total unchanged. For example, products worth 25.00 and a discount value of
                // -5.00 give a subtotal of 20.00.
                mActivity.items[i] = new PayPalItem("Discount",
                        1,
                        discount,
                        mActivity.currencyCode, "dicountsku");

                // getItemTotal sums price times quantity over every entry of the array, discount
                // line included.
                subTotal = PayPalItem.getItemTotal(mActivity.items);

            } else {
                // Without a discount the array holds exactly the products.
                mActivity.items = new PayPalItem[mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONArray("items").length()];
                for (int i = 0; i < mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONArray("items").length(); i++) {
                    JSONObject paypalDetails = mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONArray("items").getJSONObject(i);
                    mActivity.items[i] = new PayPalItem(paypalDetails.getString("productName"),
                            Integer.parseInt(paypalDetails.getString("qty")),
                            new BigDecimal(paypalDetails.getString("unformatedPrice")),
                            mActivity.currencyCode, paypalDetails.getString("sku"));
                }

                subTotal = PayPalItem.getItemTotal(mActivity.items);
            }

            // The total starts from the item subtotal and only grows by shipping and tax when
            // those keys exist.
            totalAmount = subTotal;

            if (mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").has("shipping")) {
                shipping = new BigDecimal(mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONObject("shipping").getString("unformatedValue"));
                totalAmount = totalAmount.add(shipping);
            }

            if (mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").has("tax")) {
                tax = new BigDecimal(mActivity.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData").getJSONObject("tax").getString("unformatedValue"));
                totalAmount = totalAmount.add(tax);
            }
        } catch (JSONException e) {
            // A missing key or malformed JSON aborts with null, but mActivity.items may already
            // have been replaced by a partly filled array.
            e.printStackTrace();
            return null;
        }

        // Breakdown given to PayPal: shipping, item subtotal and tax.
        PayPalPaymentDetails paymentDetails = new PayPalPaymentDetails(shipping, subTotal, tax);

        try {
            // The saved order's incrementId becomes the payment's short description, so saveOrder
            // data must be present here.
            mActivity.payment = new PayPalPayment(totalAmount, mActivity.currencyCode,
                    mActivity.mobikulCheckoutSaveOrderData.getString("incrementId"), paymentIntent);

            mActivity.payment.items(mActivity.items).paymentDetails(paymentDetails);

            // Adds the app's paypal_custom string as the payment's custom field.
            mActivity.payment.custom(mActivity.getResources().getString(R.string.paypal_custom));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Returns the same object that was just stored on the activity.
        return mActivity.payment;
    }
}
