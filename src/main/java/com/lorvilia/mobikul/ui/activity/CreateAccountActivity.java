/*
 * Sign-up screen: createPost reads and trims the form, checks every field locally, and sends a
 * create-customer request only if all checks pass. The server reply reaches onTaskCompleted,
 * directly or through onResponse, which stores the login data in shared preferences on success and
 * opens the home screen, or shows the server's message as an error. A progress dialog covers the
 * wait between the two steps.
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
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity implements OnAsyncTaskCompleteInterface , OnVolleyResponseListener {
    private ProgressDialog progress;
    /**
     * The local part allows letters, digits, "_", "-" and "+" in dot-separated segments; the
     * domain must end with a dot and at least two letters, so a value with no dot after "@" fails.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        init();
    }

    private void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * Every selected item finishes the screen; with no menu inflated, in practice this is the up
     * arrow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("DEBUG" , "onOptionsItemSelected");
        finish();
        return super.onOptionsItemSelected(item);
    }
    /**
     * All fields are trimmed, so whitespace-only input counts as empty and the password is sent
     * without leading or trailing spaces. Every check runs without returning early, so each
     * invalid field shows its error at once.
     */
    public void createPost(View v) {
        EditText firstNameField = (EditText) findViewById(R.id.firstname);
        String firstName = firstNameField.getText().toString().trim();
        EditText lastNameField = (EditText) findViewById(R.id.lastname);
        String lastName = lastNameField.getText().toString().trim();
        EditText emailAddrField = (EditText) findViewById(R.id.email_address);
        String emailAddr = emailAddrField.getText().toString().trim();
        EditText passwordField = (EditText) findViewById(R.id.regpassword);
        String password = passwordField.getText().toString().trim();
        EditText confirmationField = (EditText) findViewById(R.id.confirmation);
        String confirmation = confirmationField.getText().toString().trim();
        CheckBox is_subscribedField = (CheckBox) findViewById(R.id.is_subscribed);
        Boolean isChecked = is_subscribedField.isChecked();

        Boolean isFormValidated = true, confirmationPasswordFilled = false, passwordFilled = false;

        // matches("") is true only for an empty string.
        if (firstName.matches("")) {
            firstNameField.setError(getResources().getString(R.string.signupFormFirstNameTitle) + " " + getResources().getString(R.string.is_require_text));
            isFormValidated = false;
        } else {
            firstNameField.setError(null);
        }
        if (lastName.matches("")) {
            lastNameField.setError(getResources().getString(R.string.signupFormLastNameTitle) + " " + getResources().getString(R.string.is_require_text));
            isFormValidated = false;
        } else {
            lastNameField.setError(null);
        }
        if (emailAddr.matches("")) {
            emailAddrField.setError(getResources().getString(R.string.signupFormEmailTitle) + " " + getResources().getString(R.string.is_require_text));
            isFormValidated = false;
        } else if (!EMAIL_PATTERN.matcher(emailAddr).matches()) {
            emailAddrField.setError(getResources().getString(R.string.enter_valid_email));
            isFormValidated = false;
        }
        //for password validation
        if (password.matches("")) {
            passwordField.setError(getResources().getString(R.string.signupFormPasswordTitle) + " " + getResources().getString(R.string.is_require_text));
            isFormValidated = false;
        } else {
            passwordFilled = true;
        }
        if (confirmation.matches("")) {
            confirmationField.setError(getResources().getString(R.string.signupFormConfPasswordTitle) + " " + getResources().getString(R.string.is_require_text));
            isFormValidated = false;
        } else {
            confirmationPasswordFilled = true;
        }
        // A mismatch is reported only when both passwords are filled, so an empty one shows the
        // required error instead.
        if (passwordFilled && confirmationPasswordFilled && !password.equals(confirmation)) {
            confirmationField.setError(getResources().getString(R.string.password_shud_match));
            isFormValidated = false;
        }

        if(isFormValidated) {
            // Not dismissible by an outside touch; it is dismissed in onTaskCompleted once the
            // reply arrives.
            progress = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                    getResources().getString(R.string.processing_request_response), true);
            progress.setCanceledOnTouchOutside(false);

            // Arguments go in this order: first name, last name, email, password, and the
            // subscribe flag as "true" or "false".
            new VolleyConnection(this).execute("mobikulCustomerCreatePost", firstName, lastName, emailAddr, password, isChecked.toString());
        }
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        if (methodName.equals("mobikulCustomerCreatePost")) {
            try {
                // Dismissed before parsing, so the dialog closes even when the reply is not valid
                // JSON.
                progress.dismiss();
                JSONObject mainObject = new JSONObject(backResult);
                // Success is the string "true" in "status"; any other value takes the error branch
                // with the server's "customerMsg".
                if (mainObject.getString("status").equals("true")) {

                    String customerName = mainObject.getString("customerName");
                    String customerEmail = mainObject.getString("customerEmail");
                    String customerId = mainObject.getString("customerId");

                    // Marks the user as logged in and resets quoteId to the default; apply writes
                    // in the background.
                    mCustomerDataSharedEditor.putBoolean("isLoggedIn",true);
                    mCustomerDataSharedEditor.putString("customerEmail",customerEmail);
                    mCustomerDataSharedEditor.putString("customerName",customerName);
                    mCustomerDataSharedEditor.putString("customerId",customerId);
                    mCustomerDataSharedEditor.putString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID);
                    mCustomerDataSharedEditor.apply();

                    showAlert(mainObject.getString("customerMsg"), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // finish keeps the back button from returning to the sign-up form
                            // after a successful account creation.
                            Intent intent_name = new Intent(CreateAccountActivity.this , mMobikulApplication.viewHomeActivity());
                            startActivity(intent_name);
                            finish();

                        }
                    });

                } else {
                    showAlert(mainObject.getString("customerMsg"), getResources().getString(R.string.Error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Covers unparsable replies and missing keys alike; with a null listener, OK only
                // closes the dialog.
                showAlert(getResources().getString(R.string.error_please_try_again), getResources().getString(R.string.Error), null);
            }
        }
    }

    /**
     * The success path passes an empty title, so only the message shows.
     */
    private void showAlert(String message, String title, DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(getResources().getString(android.R.string.ok), onPositiveButtonClickListener);
        alert.setMessage(message)
                .show();
    }

    @Override
    public void onResponse(String response, String methodName) {
        onTaskCompleted(response, methodName);
    }
}
