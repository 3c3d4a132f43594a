/*
 * Runs the checkout as a chain of requests and screen steps. onCreate asks for the address data;
 * onResponse, switching on the method name, fills the next step and reveals it through showStep.
 * Each Continue handler validates its step and then either reveals the next step or sends the next
 * request. The order is: address data, addresses, shipping and payment choice, review, saved order
 * and, for PayPal, the order status after payment. Static fields carry the choices to the helpers
 * and the request builder, and every reply is first checked for the store's error flag.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.constants.PaypalCredentials;
import com.lorvilia.mobikul.helper.CheckoutPaymentMethodHelper;
import com.lorvilia.mobikul.helper.CheckoutStepsOrderReviewHelper;
import com.lorvilia.mobikul.helper.payments.PaypalStandardHelper;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.stripe.android.model.Card;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The checkout of the cart on one screen, step after step: the checkout method of a guest (as guest
 * or registering), billing and shipping address (saved or new), shipping method (not for a virtual
 * cart), payment method (with the card form for the card method), the order review and the placed
 * order. A PayPal order is paid through the SDK's PaymentActivity after it is saved.
 */
public class MobikulCheckout extends BaseActivity implements OnVolleyResponseListener {

    /** 1 once the order is saved (CartActivity sets 0), so the button then only repeats the PayPal payment. */
    public static int FLAG;
    // The statics below are read by the helpers and by VolleyConnection when a request is sent.
    public static String mPaymentCode = "";
    public static String mPaymentName;
    /**
     * The checked shipping method's button text, in the form "title - method price", set when the
     * shipping step continues.
     */
    public static String shippingMethodlabel;
    public static Card mStripeCard;
    /**
     * onClickPaymentContinue reads this right after calling validateCardDetails, so that call must
     * set it before returning.
     */
    public static boolean isStripeCardValidated;
    public static boolean ischeckout_and_register;
    public static boolean ischeckout_as_guest;
    /**
     * True when the country has no state list, so the state field holds free text rather than a
     * region id; set by readAddress.
     */
    public static boolean isBillingStateIsAString;
    public static boolean isShipingStateIsAString;
    /**
     * True only for a new address with its save box ticked; set by readAddress.
     */
    public static boolean isNewBillingSaveInAddressBookChecked;
    public static boolean isNewShippingSaveInAddressBookChecked;

    /**
     * Comma-joined text of the chosen address: either a saved address's value or the parts of the
     * new one.
     */
    public String mFinalBillingAddress;
    public String mFinalShippingAddress;
    /**
     * The first reply. It is kept because readAddress and showStates index its address and
     * countryData arrays by spinner position; the spinners are built from those same arrays, so
     * the positions match.
     */
    public JSONObject mobikulCheckoutGetsteponentwoDataResponse;
    public JSONObject mobikulCheckoutGetorderreviewDataResponseJSON;
    public JSONObject mobikulCheckoutSaveOrderData;
    public Button placeOrderButton;
    public PayPalItem[] items;
    public PayPalPayment payment;
    /**
     * Taken from the review reply.
     */
    public String currencyCode;

    private CheckoutPaymentMethodHelper mPaymentMethodHelper;
    /**
     * Sent with the review request; stays empty for a virtual cart, whose shipping step is
     * skipped.
     */
    private String mShippingMethodCode = "";
    /**
     * Null until the first showProgress, hence the check in onResponse.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The statics outlive a checkout, so each checkout starts them afresh.
        FLAG = 0;
        mPaymentCode = "";
        mPaymentName = null;
        shippingMethodlabel = null;
        mStripeCard = null;
        isStripeCardValidated = false;
        ischeckout_and_register = false;
        ischeckout_as_guest = false;

        // The PayPal service runs for the life of this screen with the shared configuration, and
        // onDestroy stops it.
        Intent payPalService = new Intent(this, PayPalService.class);
        payPalService.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PaypalCredentials.config);
        startService(payPalService);

        ((RadioGroup) findViewById(R.id.checkout_method_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hidden password fields are still read and sent by onClickAddressContinue.
                int visibility = checkedId == R.id.checkout_register ? View.VISIBLE : View.GONE;
                findViewById(R.id.checkout_password).setVisibility(visibility);
                findViewById(R.id.checkout_confirm_password).setVisibility(visibility);
            }
        });
        ((RadioGroup) findViewById(R.id.billing_info_ship_to_same_or_different_address_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing this choice hides the steps after the address step, since the shipping
                // methods and totals that follow come from the addresses.
                findViewById(R.id.shipping_address_layout).setVisibility(checkedId == R.id.sameAddress ? View.GONE : View.VISIBLE);
                showStep(R.id.address_step);
            }
        });
        // The inline progress view stays until this reply arrives, and onResponse hides it.
        new VolleyConnection(this).execute("mobikulCheckoutGetsteponentwoData");
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    public View darkLine() {
        // Starts from line() and replaces its height and colour: 2 pixels in the secondary text
        // colour.
        View line = line();
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        line.setBackgroundColor(ContextCompat.getColor(this, R.color.secondary_text_color));
        return line;
    }

    /** Shows the step and hides the steps after it, which a change in this step makes stale. */
    private void showStep(int stepId) {
        // Steps before stepId are left as they are. Example: showing the shipping method step
        // hides payment and review, while the checkout method and address steps keep their state.
        boolean after = false;
        for (int id : new int[]{R.id.checkout_method_step, R.id.address_step, R.id.shipping_method_step, R.id.payment_step, R.id.review_step}) {
            if (id == stepId) {
                findViewById(id).setVisibility(View.VISIBLE);
                after = true;
            } else if (after) {
                findViewById(id).setVisibility(View.GONE);
            }
        }
    }

    private void showProgress() {
        // This form of show is indeterminate and not cancelable, so the screen waits for
        // onResponse to dismiss it.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.processing_request_response), true);
    }

    private static String text(View parent, int id) {
        // Trims the text; the view with this id must be an EditText inside parent.
        return ((EditText) parent.findViewById(id)).getText().toString().trim();
    }

    /** Fills a form's spinners: saved addresses then "New Address" (the form shows for a new one), and countries. */
    private void fillAddressForm(final int formId, int spinnerId) throws JSONException {
        // "New Address" is always the last entry, so choosing it shows the form. Example: two
        // saved addresses give three entries, and position 2 shows the form. With none, the
        // spinner is hidden, its only entry is "New Address", and the form shows at once.
        final View form = findViewById(formId);
        JSONArray addresses = mobikulCheckoutGetsteponentwoDataResponse.getJSONArray("address");
        String[] entries = new String[addresses.length() + 1];
        for (int i = 0; i < addresses.length(); i++) {
            entries[i] = addresses.getJSONObject(i).getString("value");
        }
        entries[addresses.length()] = getString(R.string.new_address);
        Spinner savedAddresses = (Spinner) findViewById(spinnerId);
        savedAddresses.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries));
        savedAddresses.setVisibility(addresses.length() == 0 ? View.GONE : View.VISIBLE);
        form.setVisibility(addresses.length() == 0 ? View.VISIBLE : View.GONE);
        savedAddresses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                form.setVisibility(position == parent.getCount() - 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Only a customer has an address book to save in.
        form.findViewById(R.id.checkout_save_in_address_book).setVisibility(mCustomerDataShared.getBoolean("isLoggedIn", false) ? View.VISIBLE : View.GONE);

        // Countries fill the spinner in reply order, which readAddress and showStates rely on when
        // they index countryData by position.
        JSONArray countries = mobikulCheckoutGetsteponentwoDataResponse.getJSONArray("countryData");
        String[] names = new String[countries.length()];
        for (int i = 0; i < countries.length(); i++) {
            names[i] = countries.getJSONObject(i).getString("name");
        }
        Spinner country = (Spinner) form.findViewById(R.id.checkout_country);
        country.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
        // The first country's states are set up before the listener is attached, so the listener's
        // first call, for position 0, then changes nothing.
        showStates(form, 0);
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showStates(form, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The state spinner for a country with a list of states, else the state text field. The form's
     * tag keeps the country shown, so the spinner's first report does not reset a chosen state.
     */
    private void showStates(View form, int countryPosition) {
        // The tag starts null, so the first call for a form always builds the states.
        if (Integer.valueOf(countryPosition).equals(form.getTag())) {
            return;
        }
        form.setTag(countryPosition);
        try {
            JSONArray states = mobikulCheckoutGetsteponentwoDataResponse.getJSONArray("countryData").getJSONObject(countryPosition).optJSONArray("states");
            // A country without a states array gives an empty list, a hidden spinner and the text
            // field instead.
            String[] names = new String[states == null ? 0 : states.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = states.getJSONObject(i).getString("name");
            }
            Spinner stateSpinner = (Spinner) form.findViewById(R.id.checkout_state_spinner);
            stateSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
            stateSpinner.setVisibility(states == null ? View.GONE : View.VISIBLE);
            form.findViewById(R.id.checkout_state).setVisibility(states == null ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            // A bad position or a missing key is only logged, leaving the previous state views in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * The eleven request fields of an address (first and last name, company, telephone, fax, two
     * street lines, city, state id or text, zip, saved address id or "New Address") and its country
     * id; sets the address text and flags of the billing or shipping side. Null, with the errors
     * shown, when a required field of a new address is empty.
     */
    private String[] readAddress(int formId, int spinnerId, boolean billing) throws JSONException {
        View form = findViewById(formId);
        // Field layout: 0 first name, 1 last name, 2 company, 3 telephone, 4 fax, 5 and 6 street
        // lines, 7 city, 8 state, 9 zip, 10 saved id or "New Address", 11 country id.
        JSONArray addresses = mobikulCheckoutGetsteponentwoDataResponse.getJSONArray("address");
        int saved = ((Spinner) findViewById(spinnerId)).getSelectedItemPosition();
        String[] fields = {"", "", "", "", "", "", "", "", "", "", getString(R.string.new_address), ""};
        String address;
        boolean stateIsAString = false;
        // A saved address sends only its id at index 10; every other field stays empty and
        // stateIsAString stays false.
        if (saved >= 0 && saved < addresses.length()) {
            fields[10] = addresses.getJSONObject(saved).getString("id");
            address = addresses.getJSONObject(saved).getString("value");
        } else {
            int[] ids = {R.id.checkout_first_name, R.id.checkout_last_name, R.id.checkout_company, R.id.checkout_telephone, R.id.checkout_fax,
                    R.id.checkout_street1, R.id.checkout_street2, R.id.checkout_city, R.id.checkout_state, R.id.checkout_zip};
            // 0 marks an optional field. The loop reads all ten fields, so every empty required
            // field shows its error in one pass.
            int[] errors = {R.string.fname_is_required, R.string.lname_is_required, 0, R.string.telephone_is_required, 0,
                    R.string.street_address_is_required, 0, R.string.city_address_is_required, 0, R.string.zip_is_required};
            boolean valid = true;
            for (int i = 0; i < ids.length; i++) {
                fields[i] = text(form, ids[i]);
                if (errors[i] != 0 && fields[i].isEmpty()) {
                    ((EditText) form.findViewById(ids[i])).setError(getString(errors[i]));
                    valid = false;
                }
            }
            if (!valid) {
                return null;
            }
            JSONObject country = mobikulCheckoutGetsteponentwoDataResponse.getJSONArray("countryData")
                    .getJSONObject(((Spinner) form.findViewById(R.id.checkout_country)).getSelectedItemPosition());
            // Read only after validation passes; a country missing country_id throws, and the
            // caller catches it.
            fields[11] = country.getString("country_id");
            String region = fields[8];
            stateIsAString = !country.has("states");
            // With a state list, the region id replaces the typed text at index 8, and the state's
            // name goes into the address text.
            if (!stateIsAString) {
                JSONObject state = country.getJSONArray("states").getJSONObject(((Spinner) form.findViewById(R.id.checkout_state_spinner)).getSelectedItemPosition());
                fields[8] = state.getString("region_id");
                region = state.getString("name");
            }
            List<String> parts = new ArrayList<>();
            // Empty parts are dropped. Example: first name F, last name L, street 1 Main St, no
            // second line, city C, state S, zip 123 and country X give "F L, 1 Main St, C, S, 123,
            // X".
            for (String part : new String[]{fields[0] + " " + fields[1], fields[5], fields[6], fields[7], region, fields[9], country.getString("name")}) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
            address = TextUtils.join(", ", parts);
        }
        // Only a new address can be saved; a saved one always gives false here.
        boolean save = fields[10].equals(getString(R.string.new_address)) && ((CheckBox) form.findViewById(R.id.checkout_save_in_address_book)).isChecked();
        if (billing) {
            mFinalBillingAddress = address;
            isBillingStateIsAString = stateIsAString;
            isNewBillingSaveInAddressBookChecked = save;
        } else {
            mFinalShippingAddress = address;
            isShipingStateIsAString = stateIsAString;
            isNewShippingSaveInAddressBookChecked = save;
        }
        return fields;
    }

    /** A guest checks out as guest or registers: an email, and for registering a password of 6 or more twice. */
    public void onClickCheckoutMethodContinue(View view) {
        // Checks run in order, and only the first failure shows its error. The two flags are set
        // only when all checks pass, and then exactly one of them is true.
        EditText email = (EditText) findViewById(R.id.checkout_email);
        EditText password = (EditText) findViewById(R.id.checkout_password);
        EditText confirmPassword = (EditText) findViewById(R.id.checkout_confirm_password);
        boolean register = ((RadioGroup) findViewById(R.id.checkout_method_rg)).getCheckedRadioButtonId() == R.id.checkout_register;
        if (!MainActivity.EMAIL_PATTERN.matcher(email.getText().toString().trim()).matches()) {
            email.setError(getString(R.string.enter_valid_email));
        } else if (register && password.length() < 6) {
            password.setError(getString(R.string.password_length_check));
        } else if (register && !password.getText().toString().equals(confirmPassword.getText().toString())) {
            confirmPassword.setError(getString(R.string.password_shud_match));
        } else {
            ischeckout_and_register = register;
            ischeckout_as_guest = !register;
            showStep(R.id.address_step);
        }
    }

    /** Sends the addresses (the billing one twice for "same address") with the checkout method. */
    public void onClickAddressContinue(View view) {
        try {
            // With different addresses, the shipping form is read even when billing failed, so
            // both forms show their errors before the null test returns.
            boolean sameAddress = ((RadioGroup) findViewById(R.id.billing_info_ship_to_same_or_different_address_rg)).getCheckedRadioButtonId() == R.id.sameAddress;
            String[] billing = readAddress(R.id.billing_form, R.id.billing_address_spinner, true);
            String[] shipping = sameAddress ? billing : readAddress(R.id.shipping_form, R.id.shipping_address_spinner, false);
            if (billing == null || shipping == null) {
                return;
            }
            if (sameAddress) {
                // readAddress ran only for billing, so the shipping side copies its text and
                // flags.
                mFinalShippingAddress = mFinalBillingAddress;
                isShipingStateIsAString = isBillingStateIsAString;
                isNewShippingSaveInAddressBookChecked = isNewBillingSaveInAddressBookChecked;
            }
            boolean newBuyer = ischeckout_and_register || ischeckout_as_guest;
            // Layout: 0 method name, 1 to 11 billing fields 0 to 10, 12 to 22 the same for
            // shipping, 23 and 24 their country ids, 25 the same-address flag, 26 email, 27 and 28
            // passwords, 29 checkout method.
            String[] params = new String[30];
            params[0] = "mobikulCheckoutGetstepthreenfourData";
            System.arraycopy(billing, 0, params, 1, 11);
            System.arraycopy(shipping, 0, params, 12, 11);
            params[23] = billing[11];
            params[24] = shipping[11];
            params[25] = sameAddress ? "1" : "0";
            // A guest or a registering buyer gives the typed email; a logged-in customer gives the
            // stored one.
            params[26] = newBuyer ? text(findViewById(R.id.checkout_method_step), R.id.checkout_email) : mCustomerDataShared.getString("customerEmail", "");
            // Passwords are sent untrimmed, and even when their fields are hidden.
            params[27] = ((EditText) findViewById(R.id.checkout_password)).getText().toString();
            params[28] = ((EditText) findViewById(R.id.checkout_confirm_password)).getText().toString();
            params[29] = ischeckout_and_register ? ApplicationConstant.METHOD_REGISTER : ischeckout_as_guest ? ApplicationConstant.METHOD_GUEST : ApplicationConstant.METHOD_CUSTOMER;
            showProgress();
            new VolleyConnection(this).execute(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickShippingMethodContinue(View view) {
        RadioGroup shippingMethods = (RadioGroup) findViewById(R.id.shipping_method_rg);
        // With nothing checked, the id is -1 and the lookup returns null.
        RadioButton checked = (RadioButton) shippingMethods.findViewById(shippingMethods.getCheckedRadioButtonId());
        if (checked == null) {
            Toast.makeText(this, getString(R.string.checkout_select_shipping_method), Toast.LENGTH_SHORT).show();
            return;
        }
        // The tag holds the method code set when onResponse built the buttons.
        mShippingMethodCode = (String) checked.getTag();
        shippingMethodlabel = checked.getText().toString();
        showStep(R.id.payment_step);
    }

    /** The card method needs a card that passes Stripe's checks; then the review is asked for. */
    public void onClickPaymentContinue(View view) {
        if (mPaymentCode.isEmpty()) {
            Toast.makeText(this, getString(R.string.checkout_select_payment_method), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mPaymentCode.equals("lorvilia_stripe")) {
            // The card form is found by a tag built from the payment code, so the payment layout
            // must use the same tag text; the expiry spinners must hold numbers for parseInt.
            View cardForm = findViewById(R.id.payment_info_radio_group).findViewWithTag("layout_form_debit_card" + mPaymentCode);
            mPaymentMethodHelper.validateCardDetails(((Spinner) cardForm.findViewById(R.id.cardType)).getSelectedItem().toString(),
                    text(cardForm, R.id.cardNumber), text(cardForm, R.id.cardCvc),
                    Integer.parseInt(((Spinner) cardForm.findViewById(R.id.expMonth)).getSelectedItem().toString()),
                    Integer.parseInt(((Spinner) cardForm.findViewById(R.id.expYear)).getSelectedItem().toString()));
            if (!isStripeCardValidated) {
                return;
            }
        }
        showProgress();
        // The review request carries the payment code and the shipping code, which is empty for a
        // virtual cart.
        new VolleyConnection(this).execute("mobikulCheckoutGetorderreviewData", mPaymentCode, mShippingMethodCode);
    }

    public void onClickPayNowButton(View view) {
        // FLAG is 1 only after an order is saved, so a cancelled PayPal payment can be retried
        // without saving the order again.
        if (FLAG == 1) {
            // The order is saved already; only its PayPal payment is left.
            new PaypalStandardHelper(this).makePaypalPayment();
            return;
        }
        showProgress();
        // The reply sets FLAG and then either starts PayPal or opens the placed-order screen.
        new VolleyConnection(this).execute("mobikulCheckoutSaveOrder", mPaymentCode);
    }

    /** PayPal's result (request code 1): a confirmed payment is sent as the order status, else the payment waits. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are only passed to the super call.
        if (requestCode != 1) {
            return;
        }
        PaymentConfirmation confirmation = data == null ? null : (PaymentConfirmation) data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
        if (resultCode == RESULT_OK && confirmation != null) {
            try {
                showProgress();
                // Sends the order's increment id, the confirmation as JSON and the proof of
                // payment's state; the reply opens the placed-order screen.
                new VolleyConnection(this).execute("mobikulCheckoutChangeorderStatus", mPaymentCode, mobikulCheckoutSaveOrderData.getString("incrementId"),
                        confirmation.toJSONObject().toString(), confirmation.getProofOfPayment().getState());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A cancel leaves FLAG at 1, so pressing the button again repeats only the payment.
            Toast.makeText(this, getString(R.string.checkout_payment_cancelled), Toast.LENGTH_LONG).show();
        }
    }

    private void orderPlaced() throws JSONException {
        // Both extras come from the saved-order reply as strings.
        Intent intent = new Intent(this, OrderPlaceActivity.class);
        intent.putExtra("incrementId", mobikulCheckoutSaveOrderData.getString("incrementId"));
        intent.putExtra("canReorder", mobikulCheckoutSaveOrderData.getString("canReorder"));
        startActivity(intent);
        // The checkout closes, so going back from the placed order does not return to a spent
        // cart.
        finish();
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Hides the inline progress shown until the first reply; later calls find it already
        // hidden.
        findViewById(R.id.checkout_progress).setVisibility(View.GONE);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        try {
            JSONObject reply = new JSONObject(response);
            // A refusal of the store keeps the screen as it is and shows the store's message.
            if (reply.optInt("error") == 1) {
                new AlertDialog.Builder(this).setTitle(getString(R.string.message)).setMessage(reply.getString("message"))
                        .setPositiveButton(getString(android.R.string.ok), null).show();
                return;
            }
            switch (methodName) {
                case "mobikulCheckoutGetsteponentwoData":
                    mobikulCheckoutGetsteponentwoDataResponse = reply;
                    // Both forms draw on the same saved addresses and countries.
                    fillAddressForm(R.id.billing_form, R.id.billing_address_spinner);
                    fillAddressForm(R.id.shipping_form, R.id.shipping_address_spinner);
                    // A logged-in customer has no checkout method to choose, so the address step
                    // comes first.
                    showStep(mCustomerDataShared.getBoolean("isLoggedIn", false) ? R.id.address_step : R.id.checkout_method_step);
                    break;
                case "mobikulCheckoutGetstepthreenfourData":
                    // The payment step is rebuilt from this reply, so an earlier payment choice is
                    // cleared.
                    mPaymentCode = "";
                    mPaymentMethodHelper = new CheckoutPaymentMethodHelper(this, reply, (LinearLayout) findViewById(R.id.payment_step));
                    mPaymentMethodHelper.loadPaymentMethodLayout();
                    RadioGroup shippingMethods = (RadioGroup) findViewById(R.id.shipping_method_rg);
                    // Old buttons are removed first, so repeating the address step does not
                    // duplicate methods; each button's tag holds the code sent later.
                    shippingMethods.removeAllViews();
                    for (int i = 0; i < reply.getJSONArray("shippingMethods").length(); i++) {
                        JSONObject method = reply.getJSONArray("shippingMethods").getJSONObject(i);
                        RadioButton methodButton = new RadioButton(this);
                        methodButton.setText(method.getString("title") + " - " + method.getString("method") + " " + method.getString("price"));
                        methodButton.setTag(method.getString("code"));
                        shippingMethods.addView(methodButton);
                    }
                    // isVirtual comes from the first reply; a virtual cart skips straight to
                    // payment, with no shipping code.
                    if (mobikulCheckoutGetsteponentwoDataResponse.getBoolean("isVirtual")) {
                        mShippingMethodCode = "";
                        showStep(R.id.payment_step);
                    } else {
                        showStep(R.id.shipping_method_step);
                    }
                    break;
                case "mobikulCheckoutGetorderreviewData":
                    mobikulCheckoutGetorderreviewDataResponseJSON = reply;
                    currencyCode = reply.getString("currencyCode");
                    ((ViewGroup) findViewById(R.id.order_review_details_layout)).removeAllViews();
                    ((ViewGroup) findViewById(R.id.place_order_button_container)).removeAllViews();
                    // The old review views were removed above, so asking again does not pile up a
                    // second review.
                    new CheckoutStepsOrderReviewHelper(this).orderReview();
                    showStep(R.id.review_step);
                    break;
                case "mobikulCheckoutSaveOrder":
                    mobikulCheckoutSaveOrderData = reply;
                    // From here the order exists: the stored quote id and cart count are reset, so
                    // the cart badge shows 0.
                    FLAG = 1;
                    mCustomerDataSharedEditor.putString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID).putString("cartItems", "0").apply();
                    // Only PayPal is paid after saving; every other method goes straight to the
                    // placed-order screen.
                    if (mPaymentCode.equals("paypal_standard")) {
                        new PaypalStandardHelper(this).makePaypalPayment();
                    } else {
                        orderPlaced();
                    }
                    break;
                case "mobikulCheckoutChangeorderStatus":
                    orderPlaced();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the checkout, like back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
