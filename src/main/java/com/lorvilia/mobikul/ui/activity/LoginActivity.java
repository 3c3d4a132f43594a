/*
 * Each button first validates its fields. send then shows a blocking progress dialog and passes a
 * method name and its arguments to VolleyConnection. The reply comes back in onResponse with that
 * method name; onResponse dismisses the dialog and either stores the customer or shows the store's
 * message.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen, started without extras. A successful "mobikulCustomerLogIn" stores the customer
 * data the other screens read and closes it; it also asks for a password reset link and opens
 * CreateAccountActivity.
 */
public class LoginActivity extends BaseActivity implements OnVolleyResponseListener {

    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so this screen shows no search or cart, and mMenu in BaseActivity
        // stays null.
        return true;
    }

    /**
     * The trimmed text of the field, or null when it is empty; the field's error tells which.
     */
    private String required(int fieldId, int titleId) {
        EditText field = (EditText) findViewById(fieldId);
        String text = field.getText().toString().trim();
        // A null error clears a message left from an earlier attempt once the field is filled.
        field.setError(text.isEmpty() ? getString(titleId) + getString(R.string.is_require_text) : null);
        return text.isEmpty() ? null : text;
    }

    private void send(String... params) {
        progress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.processing_request_response), true);
        progress.setCanceledOnTouchOutside(false);
        // The first parameter names the store method, and the rest follow as its arguments.
        new VolleyConnection(this).execute(params);
    }

    public void logIn(View v) {
        // Both fields are checked before the test below, so both errors can show at once.
        String email = required(R.id.login_email, R.string.signupFormEmailTitle);
        String password = required(R.id.login_password, R.string.signupFormPasswordTitle);
        if (email != null && password != null) {
            // The screen width in pixels goes as the last argument.
            send("mobikulCustomerLogIn", email, password, String.valueOf(getScreenWidth()));
        }
    }

    public void forgotPassword(View v) {
        String email = required(R.id.login_email, R.string.signupFormEmailTitle);
        if (email != null) {
            send("mobikulCustomerForgotpasswordPost", email);
        }
    }

    public void createAccount(View v) {
        // This screen is closed, so going back from the new one does not return to the log-in
        // form.
        startActivity(new Intent(this, CreateAccountActivity.class));
        finish();
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Dismissed before parsing, so a reply that is not JSON still frees the screen and is only
        // logged.
        progress.dismiss();
        try {
            JSONObject reply = new JSONObject(response);
            // status is compared with the string "true". Every other reply, including any answer
            // to the reset request, shows the store's message instead.
            if (methodName.equals("mobikulCustomerLogIn") && reply.getString("status").equals("true")) {
                // The server has put the guest quote's items into the customer's cart, so the
                // guest quote id is dropped.
                mCustomerDataSharedEditor.putBoolean("isLoggedIn", true)
                        .putString("customerId", reply.getString("customerId"))
                        .putString("customerEmail", reply.getString("customerEmail"))
                        .putString("customerName", reply.getString("customerName"))
                        .putString("customerProfileImage", reply.getString("customerProfileImage"))
                        .putString("quoteId", ApplicationConstant.DEFAULT_QUOTE_ID)
                        .putString("cartItems", reply.getString("cartCount"))
                        .apply();
                finish();
            } else {
                new AlertDialog.Builder(this).setMessage(reply.getString("message"))
                        .setPositiveButton(getString(android.R.string.ok), null).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
