/*
 * Builds the checkout payment-method choices from a server JSON response and checks Stripe card
 * input. Only server entries whose code matches one of
 * ApplicationConstant.DEFAULT_PAYMENT_METHODS, ignoring case, get a radio button, in server order.
 * Each button's tag carries the method code, optionally followed by "/" and the tag of an extra
 * view (Stripe card form or info panel) added right after it. The checked-change listener reads
 * that tag, writes the chosen code and label into static fields of MobikulCheckout, and toggles
 * the matching extra view. validateCardDetails reports its outcome through MobikulCheckout's
 * static Stripe fields, and loadPaymentMethodLayout must run before any selection can happen.
 */
package com.lorvilia.mobikul.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.ui.activity.MobikulCheckout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the response and target layout given at construction; views are only created by
 * loadPaymentMethodLayout, and selection results leave through MobikulCheckout statics and
 * mCardTypeCode.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CheckoutPaymentMethodHelper {

    @SuppressWarnings("FieldCanBeLocal")
    private Context mContext;
    // Static, so it is shared by every instance; holds the code, not the name, of the card type
    // last picked in the Stripe spinner, and stays empty until a selection callback runs.
    public static String mCardTypeCode = "";
    // Expected to hold a "paymentMethods" array whose entries carry "code", "title",
    // "extraInformation" and optionally "imageUrl" and "link"; every method re-reads the array
    // from here.
    private JSONObject mMobikulCheckoutGetstepthreenfourDataResponseJSON;
    private LayoutInflater mLayoutInflater;
    private LinearLayout mPaymentInfoDetailsLayout;
    // Tag of the extra view shown for the last selection, or empty before any selection with an
    // extra view, so the listener knows which view to hide next.
    private String tagOfLastExtraInfoViewToHideInPaymentInfoRadioGroup = "";

    private RadioGroup.OnCheckedChangeListener paymentInfoRadioGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Index 0 is the method code and index 1, when present, the extra view's tag; for
            // example "lorvilia_stripe/layout_form_debit_cardlorvilia_stripe" splits into two
            // parts, a plain "cod" tag into one.
            String[] paymentRadioBtnTagArray = ((String) radioGroup.findViewById(checkedId).getTag()).split("/");
            MobikulCheckout.mPaymentCode = paymentRadioBtnTagArray[0];

            // The label may be the paypal_standard string resource rather than the server title,
            // since loadPaymentMethodLayout replaces it.
            MobikulCheckout.mPaymentName = (String) ((RadioButton) radioGroup.findViewById(checkedId)).getText();
            // Buttons without an extra view give a one-element array and skip the hide/show step
            // entirely.
            if (paymentRadioBtnTagArray.length == 2) {
                String tagOfCurrentExtraInfoViewToShowInPaymentInfoRadioGroup = paymentRadioBtnTagArray[1];
                if (!tagOfLastExtraInfoViewToHideInPaymentInfoRadioGroup.isEmpty()) {
                    radioGroup.findViewWithTag(tagOfLastExtraInfoViewToHideInPaymentInfoRadioGroup).setVisibility(View.GONE);
                }

                // Recorded even when the view stays hidden because the flag is off, so the next
                // switch hides it, which then changes nothing.
                tagOfLastExtraInfoViewToHideInPaymentInfoRadioGroup = tagOfCurrentExtraInfoViewToShowInPaymentInfoRadioGroup;
                // The Stripe card form is always shown; other extra views only with the flag.
                if (MobikulCheckout.mPaymentCode.equals("lorvilia_stripe") || ApplicationConstant.Checkout_IS_SHOW_PAYMENT_METHOD_EXTRA_INFO) {
                    radioGroup.findViewWithTag(tagOfCurrentExtraInfoViewToShowInPaymentInfoRadioGroup).setVisibility(View.VISIBLE);
                }
            }
            // Runs on every change; the dialog itself decides whether to appear.
            showPaymentGatewayDemoDetailsDialog();
        }
    };

    public CheckoutPaymentMethodHelper(Context context, JSONObject mobikulCheckoutGetstepthreenfourDataResponseJSON, LinearLayout paymentInfoDetailsLayout) {
        mContext = context;
        mMobikulCheckoutGetstepthreenfourDataResponseJSON = mobikulCheckoutGetstepthreenfourDataResponseJSON;
        mLayoutInflater = LayoutInflater.from(mContext);
        mPaymentInfoDetailsLayout = paymentInfoDetailsLayout;
    }

    // Rebuilds the radio group from the response; any JSON or view error is caught and printed,
    // which can leave a partly built group and skip the listener registration at the end.
    public void loadPaymentMethodLayout() {
        try {
            RadioGroup paymentInfoRadioGroup = (RadioGroup) mPaymentInfoDetailsLayout.findViewById(R.id.payment_info_radio_group);
            // Clears earlier buttons so a repeated call does not duplicate them.
            paymentInfoRadioGroup.removeAllViews();
            if (!isPayementMethodAvailable()) {
                TextView noPayemntMethodAvailTV = (TextView) mPaymentInfoDetailsLayout.findViewById(R.id.no_payemnt_method_avail_tv);
                noPayemntMethodAvailTV.setVisibility(View.VISIBLE);
                // With no matching method the group is taken out of the layout and only the "no
                // method" text stays.
                mPaymentInfoDetailsLayout.removeView(paymentInfoRadioGroup);
            } else {
                // Outer loop keeps server order; the inner loop only filters against the allowed
                // codes.
                for (int paymentMethodOnServerPosition = 0; paymentMethodOnServerPosition < mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").length(); paymentMethodOnServerPosition++) {
                    for (int defaultPaymentMethodPosition = 0; defaultPaymentMethodPosition < ApplicationConstant.DEFAULT_PAYMENT_METHODS.length; defaultPaymentMethodPosition++) {
                        if (ApplicationConstant.DEFAULT_PAYMENT_METHODS[defaultPaymentMethodPosition].equalsIgnoreCase(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code"))) {
                            RadioButton paymentMethodRadioBtn = new RadioButton(mContext);

                            paymentInfoRadioGroup.addView(paymentMethodRadioBtn);
                            paymentMethodRadioBtn.setText(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("title"));
                            // Exact, case-sensitive check, while the match above ignores case, so
                            // "PayPal_Standard" keeps its server title.
                            if (mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code").equals("paypal_standard")) {
                                paymentMethodRadioBtn.setText(mContext.getString(R.string.paypal_standard));
                            }
                            if (mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code").equalsIgnoreCase("lorvilia_stripe")) {
                                // For Stripe, "extraInformation" must be an array of objects with
                                // "name" and "code"; the two arrays built below stay index-aligned
                                // so a spinner position maps straight to a code.
                                JSONArray cardTypeExtraInfomattionArray = mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getJSONArray("extraInformation");
                                final String[] cardNameArray = new String[cardTypeExtraInfomattionArray.length()];
                                final String[] cardCodeArray = new String[cardTypeExtraInfomattionArray.length()];
                                for (int noOfCard = 0; noOfCard < cardTypeExtraInfomattionArray.length(); noOfCard++) {
                                    cardNameArray[noOfCard] = cardTypeExtraInfomattionArray.getJSONObject(noOfCard).getString("name");
                                    cardCodeArray[noOfCard] = cardTypeExtraInfomattionArray.getJSONObject(noOfCard).getString("code");
                                }

                                // Inflated against the group for layout params but attached only
                                // later, so it lands directly after its radio button.
                                LinearLayout debitCardFormLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_stripe, paymentInfoRadioGroup, false);
                                // For example the code "lorvilia_stripe" yields the tag
                                // "layout_form_debit_cardlorvilia_stripe", which the listener
                                // later finds with findViewWithTag.
                                debitCardFormLayout.setTag("layout_form_debit_card" + mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code"));
                                debitCardFormLayout.setVisibility(View.GONE);

                                Spinner cardTypeSpinner = (Spinner) debitCardFormLayout.findViewById(R.id.cardType);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, cardNameArray);

                                cardTypeSpinner.setAdapter(adapter);
                                paymentInfoRadioGroup.addView(debitCardFormLayout);
                                // Preselects the second card type when there are at least two;
                                // with three entries Math.min(1, 2) gives index 1, with one entry
                                // Math.min(1, 0) gives index 0.
                                cardTypeSpinner.setSelection(Math.min(1, cardNameArray.length - 1));

                                cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                        // position indexes cardCodeArray, so the stored value is
                                        // the server code of the chosen card type.
                                        mCardTypeCode = cardCodeArray[position];
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });

                                Spinner cardExpMonthSpinner = (Spinner) debitCardFormLayout.findViewById(R.id.expMonth);
                                // Preselects the sixth month entry; the spinner's items come from
                                // the item_stripe layout.
                                cardExpMonthSpinner.setSelection(5);

                                Spinner cardExpYearSpinner = (Spinner) debitCardFormLayout.findViewById(R.id.expYear);
                                // Preselects the fifth year entry of the layout-defined list.
                                cardExpYearSpinner.setSelection(4);

                                paymentMethodRadioBtn.setTag(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code") + "/" + debitCardFormLayout.getTag().toString());
                            } else if (!mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("extraInformation").equals("") && !mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("extraInformation").equals("null") || mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).has("imageUrl")) {
                                LinearLayout extraInformationLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_payment_method_extra_info, paymentInfoRadioGroup, false);
                                extraInformationLayout.setVisibility(View.GONE);
                                // For example code "cod" gives the tag
                                // "paymentExtraInformationTextcod".
                                extraInformationLayout.setTag("paymentExtraInformationText" + mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code"));
                                paymentInfoRadioGroup.addView(extraInformationLayout);

                                if (mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).has("imageUrl")) {
                                    // The image/link row stays hidden unless an imageUrl exists.
                                    extraInformationLayout.findViewById(R.id.payment_link_layout).setVisibility(View.VISIBLE);
                                    ImageView paymentMethodIV = (ImageView) extraInformationLayout.findViewById(R.id.payment_image);
                                    Picasso.with(mContext).load(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("imageUrl")).into(paymentMethodIV);

                                    if (mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).has("link")) {
                                        // A link is only wired up for paypal_standard; other
                                        // methods with a link show the image alone.
                                        if (mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code").equals("paypal_standard")) {
                                            TextView extraInfoLinkTextView = (TextView) extraInformationLayout.findViewById(R.id.payement_extra_info_link);
                                            // The server position is kept in the tag so the click
                                            // handler can re-read the link from the response by
                                            // index; it unboxes back to int in onClick.
                                            extraInfoLinkTextView.setTag(paymentMethodOnServerPosition);
                                            extraInfoLinkTextView.setText(mContext.getString(R.string.what_is_this));
                                            extraInfoLinkTextView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    try {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject((int) view.getTag()).getString("link")));
                                                        // Failures such as no app able to open the URI are
                                                        // caught and only printed.
                                                        mContext.startActivity(browserIntent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                TextView paymentExtraInformationText = (TextView) extraInformationLayout.findViewById(R.id.payment_title);
                                // The text is set whatever branch condition held, so when only
                                // imageUrl triggered this branch it shows the raw extraInformation
                                // value.
                                paymentExtraInformationText.setText(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("extraInformation"));

                                paymentMethodRadioBtn.setTag(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code") + "/" + extraInformationLayout.getTag().toString());
                            } else {
                                // No extra view: the tag is the bare code, giving a one-element
                                // split in the listener.
                                paymentMethodRadioBtn.setTag(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code"));
                            }
                            // Stops at the first allowed code, so each server entry produces at
                            // most one button.
                            break;
                        }
                    }
                }
            }
            // Registered after building, so adding buttons fires nothing;
            // MobikulCheckout.mPaymentCode changes only when the user checks a button.
            paymentInfoRadioGroup.setOnCheckedChangeListener(paymentInfoRadioGroupOnCheckedChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Uses the same case-insensitive match as loadPaymentMethodLayout and returns true at the
    // first hit; a JSON error or no match gives false.
    public boolean isPayementMethodAvailable() {
        try {

            for (int paymentMethodOnServerPosition = 0; paymentMethodOnServerPosition < mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").length(); paymentMethodOnServerPosition++) {
                for (int defaultPaymentMethodPosition = 0; defaultPaymentMethodPosition < ApplicationConstant.DEFAULT_PAYMENT_METHODS.length; defaultPaymentMethodPosition++) {
                    if (ApplicationConstant.DEFAULT_PAYMENT_METHODS[defaultPaymentMethodPosition].equalsIgnoreCase(mMobikulCheckoutGetstepthreenfourDataResponseJSON.getJSONArray("paymentMethods").getJSONObject(paymentMethodOnServerPosition).getString("code"))) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Shows the message in a modal alert titled with the validation-error string; OK only
    // dismisses it.
    private void handleError(String error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(mContext.getResources().getString(R.string.validation_error));
        alert.setPositiveButton(mContext.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alert.setMessage(error).show();
    }

    // Builds a Stripe Card from the input, stores it in MobikulCheckout.mStripeCard and leaves the
    // verdict in MobikulCheckout.isStripeCardValidated for the caller to read afterwards.
    public void validateCardDetails(String cardType, String cardNumber, String cvc, int month, int year) {
        MobikulCheckout.mStripeCard = new Card(
                cardNumber,
                month,
                year,
                cvc);
        MobikulCheckout.isStripeCardValidated = MobikulCheckout.mStripeCard.validateCard();
        // On failure, causes are checked in a fixed order: expiry, then CVC, then the "Other"
        // type, then number; only the first failing check is reported.
        if (!MobikulCheckout.isStripeCardValidated) {
            if (!MobikulCheckout.mStripeCard.validateExpiryDate()) {
                handleError("The expiration date that you entered is invalid");
            } else if (!MobikulCheckout.mStripeCard.validateCVC()) {
                handleError("The CVC paymentCode that you entered is invalid");
            } else if (cardType.equalsIgnoreCase("Other")) {
                MobikulCheckout.isStripeCardValidated = true;
            } else if (!MobikulCheckout.mStripeCard.validateNumber()) {
                handleError("The mStripeCard number that you entered is invalid");
            } else {
                handleError("The mStripeCard details that you entered are invalid");
            }
        } else {
            // A fully valid card must match Stripe's detected brand unless the type is "Other";
            // for example type "Visa" with a number Stripe reads as MasterCard reports a mismatch
            // and resets the flag to false.
            if (!cardType.equalsIgnoreCase("Other") && !cardType.equalsIgnoreCase(MobikulCheckout.mStripeCard.getType())) {
                handleError("Card type does not match credit mStripeCard number.");
                MobikulCheckout.isStripeCardValidated = false;
            }
        }
    }

    // Shows demo account details only when the configuration flag is on and the current code is
    // paypal_standard, compared ignoring case.
    public void showPaymentGatewayDemoDetailsDialog() {
        if (ApplicationConstant.CHECKOUT_IS_SHOW_PAYMENT_GATEWAY_DEMO_DETAILS_DIALOG && MobikulCheckout.mPaymentCode.equalsIgnoreCase("paypal_standard")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The message is HTML from a string resource, rendered through Html.fromHtml.
            alert.setMessage(Html.fromHtml(mContext.getString(R.string.demo_paypal_standard_details))).show();
        }
    }
}
