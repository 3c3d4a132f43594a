/*
 * Shows an address form for the signed-in customer, fills it from server data and sends the edited
 * address back. onCreate hides the form, runs init to prefill the name and pick addressId from
 * AddressBookFragment.lock and the intent extras, then requests "mobikulCustomerAddressformData".
 * The reply reaches onTaskCompleted, directly or through onResponse; it fills the fields of a
 * stored address and builds the country spinner, whose listener either builds the state spinner or
 * shows a free-text state field. Those listeners set country_id, state_id and the static
 * stateType, which saveData then reads. saveData checks the required fields and requests
 * "mobikulCustomerAddressSave"; a dialog shows the reply and closes the activity with RESULT_OK
 * when status is "1".
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.ui.fragment.AddressBookFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces, but onResponse only forwards to onTaskCompleted, so every
 * reply is handled in one place and told apart by its method name.
 */
@SuppressWarnings("ALL")
public class NewAddressFormActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener {

    /**
     * Static and set in init(): "0" (a new address) for lock 0, else the edited address's id from
     * the extra that lock 1, 2 or 3 names.
     */
    public static String addressId = "0";
    /**
     * 0 means the state comes from the dropdown and is sent as region_id; 1 means it is typed into
     * the edit field and sent as region. Only the country listener sets it, and because it is
     * static, a new instance starts with the last value set until a country is selected.
     */
    public static int stateType;
    /** Empty until the state dropdown reports a selection, so saving before then asks for the state. */
    String state_id = "";
    /**
     * Holds getIntent() only when lock is 1, 2 or 3; nothing else reads it.
     */
    Intent intent;
    Spinner stateDropdown;
    EditText stateEditField;
    /**
     * Set only by the country spinner listener, so it stays null until a country is reported as
     * selected, and saveData passes it on as it is.
     */
    String country_id;
    /**
     * saveData resets it to true on every call, and any failed required-field check sets it to
     * false.
     */
    boolean isFormValidated = true;
    /**
     * Set from the mere presence of the "ShippingId" extra; in saveData it forces default_shipping
     * to "1".
     */
    private boolean mIsCalledFromEditShippingAddress;
    /**
     * Set from the "BillingId" extra; it forces default_billing to "1", but only when the shipping
     * flag is not also set.
     */
    private boolean mIsCalledFromEditBillingAddress;
    /**
     * Shown when a save request starts and dismissed only when OK is tapped in the result dialog,
     * so it stays behind that dialog until then.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
        // The form stays hidden until the form data arrives; onTaskCompleted shows it and hides
        // the progress bar.
        findViewById(R.id.addr_main_container).setVisibility(View.GONE);

        // init must run before the request because it sets addressId, which the request sends.
        init();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sends "0" for a new address or the stored address id for an edit, so the server can
        // return that address with the country list.
        new VolleyConnection(this).execute("mobikulCustomerAddressformData", addressId);

    }

    private void init() {
        try {
            // Splits only at the first space, with limit 2: "Ana Maria Lopez" gives first name
            // "Ana" and last name "Maria Lopez". A name with no space fills only the first name.
            String customerFullName = mCustomerDataShared.getString("customerName", "");
            String[] nameParts = customerFullName.split(" ", 2); //Splitting on the basis of 1st space
            if (nameParts.length > 0) {
                ((EditText) findViewById(R.id.addBookfirstnameValue)).setText(nameParts[0]);
                if (nameParts.length > 1) {
                    ((EditText) findViewById(R.id.addBooklastnameValue)).setText(nameParts[1]);
                }
            }
            // Both state widgets are looked up once here because the country listener later
            // switches between them.
            stateEditField = (EditText) findViewById(R.id.addBookStateValue);

            stateDropdown = (Spinner) findViewById(R.id.statesSpinner);
            // The state dropdown stays hidden until a country that has a "states" list is
            // selected.
            stateDropdown.setVisibility(View.GONE);
            // Both extras can be present; saveData then gives the shipping flag precedence through
            // its else-if.
            if (getIntent().hasExtra("ShippingId")) {
                mIsCalledFromEditShippingAddress = true;
            }
            if (getIntent().hasExtra("BillingId")) {
                mIsCalledFromEditBillingAddress = true;
            }
            // Reset on every init because addressId is static; without it, a new-address form
            // would send the id left by an earlier edit.
            addressId = "0";
            // Lock 1, 2 and 3 each read the id from a different extra. If that extra is missing,
            // addressId becomes null.
            if (AddressBookFragment.lock == 1) {
                intent = getIntent();
                addressId = intent.getStringExtra("BillingId");
            }
            if (AddressBookFragment.lock == 2) {
                intent = getIntent();
                addressId = intent.getStringExtra("ShippingId");
            }
            if (AddressBookFragment.lock == 3) {
                intent = getIntent();
                addressId = intent.getStringExtra("address_id");
            }

            // The default billing and shipping checkboxes stay visible only for lock 0 and lock 3.
            if (AddressBookFragment.lock != 0 && AddressBookFragment.lock != 3) {
                ((CheckBox) findViewById(R.id.defualtBillingAdd)).setVisibility(View.GONE);
                ((CheckBox) findViewById(R.id.defualtShippingAdd)).setVisibility(View.GONE);
            }
            // An "activity_title" extra, when present, replaces the action bar title.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("activity_title")) {
                getSupportActionBar().setTitle(getIntent().getExtras().getString("activity_title"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No menu is inflated, so the bar shows only the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every selected item, the home/up arrow included, cancels the form and closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        setResult(RESULT_CANCELED);
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler. Each field is trimmed, so input made only
     * of spaces counts as empty.
     */
    public void saveData(View v) {

        EditText firstNameField = (EditText) findViewById(R.id.addBookfirstnameValue);
        String firstName = firstNameField.getText().toString().trim();

        EditText lastNameField = (EditText) findViewById(R.id.addBooklastnameValue);
        String lastName = lastNameField.getText().toString().trim();

        EditText companyField = (EditText) findViewById(R.id.addBookCompanyValue);
        String company = companyField.getText().toString().trim();

        EditText telephoneField = (EditText) findViewById(R.id.addBookTelephoneValue);
        String telephone = telephoneField.getText().toString().trim();

        EditText faxField = (EditText) findViewById(R.id.addBookFaxValue);
        String fax = faxField.getText().toString().trim();

        EditText streetAdd1Field = (EditText) findViewById(R.id.addBookStreetAddValue);
        String streetAdd1 = streetAdd1Field.getText().toString().trim();

        EditText streetAdd2Field = (EditText) findViewById(R.id.addBookStreetAddSecondValue);
        String streetAdd2 = streetAdd2Field.getText().toString().trim();

        EditText cityField = (EditText) findViewById(R.id.addBookCityValue);
        String city = cityField.getText().toString().trim();

        EditText zipField = (EditText) findViewById(R.id.addBookZipValue);
        String zip = zipField.getText().toString().trim();

        EditText addBookStateValue = (EditText) findViewById(R.id.addBookStateValue);
        String state;
        String defaultBillingValue = "0";
        String defaultShippingValue = "0";
        isFormValidated = true;

        // With stateType 1 the state is the typed text; otherwise it is state_id from the
        // dropdown, which stays empty if no state was ever selected.
        if (stateType == 1) {
            state = addBookStateValue.getText().toString().trim();

        } else {
            state = this.state_id;
        }

        // The default flags can only move from "0" to "1", so the order of the checkbox and
        // edit-flag steps does not change the result. An edit opened with "ShippingId" sends
        // default_shipping "1" even though its checkboxes are hidden.
        CheckBox defaultBilling = (CheckBox) findViewById(R.id.defualtBillingAdd);
        if (defaultBilling.isChecked()) {
            defaultBillingValue = "1";
        }

        if (mIsCalledFromEditShippingAddress) {
            defaultShippingValue = "1";
        } else if (mIsCalledFromEditBillingAddress) {
            defaultBillingValue = "1";
        }

        CheckBox defualtShipping = (CheckBox) findViewById(R.id.defualtShippingAdd);
        if (defualtShipping.isChecked()) {
            defaultShippingValue = "1";
        }

        // matches("") is true only for the empty string. Every check runs instead of stopping at
        // the first failure, so all missing fields show their errors at once. Company and fax are
        // optional.
        if (firstName.matches("")) {
            firstNameField.setError(this.getResources().getString(R.string.fname_is_required));
            isFormValidated = false;
        } else {
            firstNameField.setError(null);
        }
        if (lastName.matches("")) {
            lastNameField.setError(this.getResources().getString(R.string.lname_is_required));
            isFormValidated = false;
        } else {
            lastNameField.setError(null);
        }
        if (telephone.matches("")) {
            telephoneField.setError(this.getResources().getString(R.string.telephone_is_required));
            isFormValidated = false;
        } else {
            telephoneField.setError(null);
        }

        if (streetAdd1.matches("")) {
            streetAdd1Field.setError(this.getResources().getString(R.string.street_address_is_required));
            isFormValidated = false;
        } else {
            streetAdd1Field.setError(null);
        }
        if (city.matches("")) {
            cityField.setError(this.getResources().getString(R.string.city_address_is_required));
            isFormValidated = false;
        } else {
            cityField.setError(null);
        }

        // The error is always set on the state edit text, including when the dropdown is the
        // visible state input and the edit text is hidden.
        if (state.matches("")) {
            addBookStateValue.setError(this.getResources().getString(R.string.state_is_required));
            isFormValidated = false;
        } else {
            addBookStateValue.setError(null);
        }

        if (zip.matches("")) {
            zipField.setError(this.getResources().getString(R.string.zip_is_required));
            isFormValidated = false;
        } else {
            zipField.setError(null);
        }

        // The dialog cannot be dismissed by touching outside it. The request's arguments follow
        // the same order as the parameters of createMobikulCustomerAddressSaveData.
        if (isFormValidated) {
            progress = ProgressDialog.show(this, this.getResources().getString(R.string.please_wait), this.getResources().getString(R.string.processing_request_response), true);
            progress.setCanceledOnTouchOutside(false);
            new VolleyConnection(this).execute("mobikulCustomerAddressSave", firstName, lastName, company, telephone, fax, streetAdd1, streetAdd2, city, state, zip, country_id, defaultBillingValue, defaultShippingValue);

        }
    }

    /**
     * Builds a request body such as
     * {"storeId":…,"customerId":…,"addressId":"0","addressData":{"firstname":…,"street":[line1,line2],…}}.
     * Missing stored values fall back to ApplicationConstant.DEFAULT_STORE_ID and an empty
     * customer id. Any exception while building it makes the method return null.
     */
    private String createMobikulCustomerAddressSaveData(String firstName, String lastName, String company, String telephone, String fax, String streetAdd1, String streetAdd2,
                                                        String city, String state, String zip, String country_id, String defaultBillingValue, String defaultShippingValue) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("storeId", mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID));
            jo.put("customerId", mCustomerDataShared.getString("customerId", ""));
            jo.put("addressId", addressId);
            JSONObject saveData = new JSONObject();
            saveData.put("firstname", firstName);
            saveData.put("lastname", lastName);
            saveData.put("company", company);
            saveData.put("telephone", telephone);
            saveData.put("fax", fax);
            JSONArray streetAdd = new JSONArray();
            // Both street lines are always written, so an empty second line is sent as "" at index
            // 1.
            streetAdd.put(0, streetAdd1);
            streetAdd.put(1, streetAdd2);
            saveData.put("street", streetAdd);
            saveData.put("city", city);
            // The static stateType picks the key: a dropdown choice goes as region_id, typed text
            // goes as region.
            if (stateType == 0) {
                saveData.put("region_id", state);
            } else {
                saveData.put("region", state);
            }
            saveData.put("postcode", zip);
            saveData.put("country_id", country_id);
            saveData.put("default_billing", defaultBillingValue);
            saveData.put("default_shipping", defaultShippingValue);
            jo.put("addressData", saveData);
            return jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {

        // Form-data reply: it fills a stored address and builds the country and state choices.
        if (methodName.equals("mobikulCustomerAddressformData")) {
            try {
                // If the reply does not parse, the outer catch only prints the error, so the form
                // stays hidden and the progress bar keeps showing.
                final JSONObject mobikulCustomerAddressformData = new JSONObject(backResult);
                ProgressBar spinner = (ProgressBar) findViewById(R.id.addbookprogress);
                spinner.setVisibility(View.GONE);
                findViewById(R.id.addr_main_container).setVisibility(View.VISIBLE);
                // The separate try means a missing required key in the stored address stops the
                // prefill there, while the country list below is still built. Fields filled before
                // the failing key keep their values.
                try {
                    // A stored address is used only when lock is not 0 and the reply includes
                    // "addressData".
                    if (AddressBookFragment.lock != 0 && mobikulCustomerAddressformData.has("addressData")) {
                        JSONObject addressData = mobikulCustomerAddressformData.getJSONObject("addressData");
                        Log.d("", addressData + "");

                        EditText firstName = (EditText) findViewById(R.id.addBookfirstnameValue);
                        firstName.setText(addressData.getString("firstname"));

                        EditText lastName = (EditText) findViewById(R.id.addBooklastnameValue);
                        lastName.setText(addressData.getString("lastname"));

                        EditText company = (EditText) findViewById(R.id.addBookCompanyValue);
                        // Company and fax are read only when present; the other keys use getString
                        // and throw when they are absent.
                        if (addressData.has("company")) {
                            company.setText(addressData.getString("company"));
                        }

                        EditText telephone = (EditText) findViewById(R.id.addBookTelephoneValue);
                        telephone.setText(addressData.getString("telephone"));

                        EditText fax = (EditText) findViewById(R.id.addBookFaxValue);
                        if (addressData.has("fax")) {
                            fax.setText(addressData.getString("fax"));
                        }

                        EditText street1 = (EditText) findViewById(R.id.addBookStreetAddValue);
                        street1.setText(addressData.getJSONArray("street").getString(0));

                        // The second street line is filled only when the stored street array has
                        // more than one entry.
                        if (addressData.getJSONArray("street").length() > 1) {
                            EditText street2 = (EditText) findViewById(R.id.addBookStreetAddSecondValue);
                            street2.setText(addressData.getJSONArray("street").getString(1));
                        }

                        EditText city = (EditText) findViewById(R.id.addBookCityValue);
                        city.setText(addressData.getString("city"));

                        EditText state = (EditText) findViewById(R.id.addBookStateValue);
                        // The region text goes into the edit text. The dropdown is matched
                        // separately by region_id, and a country with states clears this text.
                        state.setText(addressData.getString("region"));

                        EditText zip = (EditText) findViewById(R.id.addBookZipValue);
                        zip.setText(addressData.getString("postcode"));

                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // countries keeps the reply's order, so a spinner position is also an index into
                // "countryData". countryPosition starts at 0, the first country, and for a stored
                // address becomes the index whose country_id matches, compared without case; if
                // several match, the last one wins.
                JSONArray countryArray = mobikulCustomerAddressformData.getJSONArray("countryData");
                String[] countries = new String[countryArray.length()];
                int countryPosition = 0;
                for (int i = 0; i < countryArray.length(); i++) {
                    JSONObject country = countryArray.getJSONObject(i);
                    countries[i] = country.getString("name");
                    String code = country.getString("country_id");

                    if (AddressBookFragment.lock != 0 && mobikulCustomerAddressformData.has("addressData") && code.equalsIgnoreCase(mobikulCustomerAddressformData.getJSONObject("addressData").getString("country_id"))) {
                        countryPosition = i;
                    }
                }

                Spinner dropdown = (Spinner) findViewById(R.id.countrySpinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);
                dropdown.setAdapter(adapter);
                // The stored country is preselected. country_id and the state widgets are set only
                // through the listener attached below.
                dropdown.setSelection(countryPosition);
                dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        try {
                            // Looks the country up again by position in the parsed reply, which
                            // works because the adapter and "countryData" share the same order.
                            JSONObject countryData = mobikulCustomerAddressformData.getJSONArray("countryData").getJSONObject(position);
                            country_id = countryData.getString("country_id");
                            // A country with a "states" array gets a dropdown; a country without
                            // one gets the free-text state field.
                            if (countryData.has("states")) {
                                JSONArray statesArray = countryData.getJSONArray("states");
                                String[] states = new String[statesArray.length()];
                                int statePosition = 0;
                                for (int i = 0; i < statesArray.length(); i++) {
                                    JSONObject stateData = statesArray.getJSONObject(i);
                                    states[i] = stateData.getString("name");
                                    String stateCode = stateData.getString("region_id");

                                    // Matches on region_id so the dropdown opens on the saved
                                    // state. With no match, no saved address or a saved address
                                    // without region_id it opens on the first state.
                                    if (AddressBookFragment.lock != 0 && mobikulCustomerAddressformData.has("addressData") && stateCode.equalsIgnoreCase(mobikulCustomerAddressformData.getJSONObject("addressData").optString("region_id"))) {
                                        statePosition = i;
                                    }


                                }

                                // Kept final so the state listener reads the states of the country
                                // that was selected when the listener was made.
                                final int countryIndex = position;
                                stateDropdown.setVisibility(View.VISIBLE);
                                stateDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                        try {
                                            // Stores the region_id of the chosen state, which
                                            // saveData checks and sends when stateType is 0.
                                            state_id = mobikulCustomerAddressformData.getJSONArray("countryData").getJSONObject(countryIndex).getJSONArray("states").getJSONObject(position).getString("region_id");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                                stateEditField.setVisibility(View.GONE);
                                // Clears any typed or prefilled region text, because the state now
                                // comes from the dropdown.
                                stateEditField.setText("");
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(NewAddressFormActivity.this, android.R.layout.simple_spinner_item, states);
                                stateDropdown.setAdapter(adapter);
                                stateDropdown.setSelection(statePosition);
                                // Tells saveData to use state_id and tells the JSON builder to
                                // send it as region_id.
                                stateType = 0;
                            } else {
                                stateDropdown.setVisibility(View.GONE);
                                stateEditField.setVisibility(View.VISIBLE);
                                // The typed text becomes the state value. Any earlier state_id is
                                // kept but not read while stateType is 1.
                                stateType = 1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Save reply: its "message" is shown in a dialog with a single OK button.
        if (methodName.equals("mobikulCustomerAddressSave")) {
            try {
                final JSONObject mobikulCustomerAddressSaveData = new JSONObject(backResult);
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(this.getResources().getString(R.string.message))
                        .setPositiveButton(this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Dismisses both the dialog and the progress dialog that saveData
                                // opened. The activity closes only when status is "1"; otherwise
                                // the form stays open for another attempt.
                                progress.dismiss();
                                try {
                                    if (mobikulCustomerAddressSaveData.getString("status").equalsIgnoreCase("1")) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                alert.setMessage(mobikulCustomerAddressSaveData.getString("message")).show();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Hands the network reply to onTaskCompleted, which tells the two requests apart by method
     * name.
     */
    @Override
    public void onResponse(String response, String methodName) {
        this.onTaskCompleted(response, methodName);
    }
}
