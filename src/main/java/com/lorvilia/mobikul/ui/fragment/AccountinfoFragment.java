/*
 * Shows and edits the customer's account details: first name, last name, email and, when a check
 * box is ticked, a password change. Once the activity exists, init hides the form and the password
 * section, and a load request is sent. Its reply fills the three fields, hides the spinner and
 * reveals the form. The submit button checks every field, then shows a blocking progress dialog
 * and sends the edit request with seven values. The edit reply reaches onTaskCompleted through
 * onResponse. On success it writes the form's name and email through the editor held by
 * BaseActivity and shows a snackbar; otherwise it shows an error dialog.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountinfoFragment extends Fragment implements View.OnClickListener, OnAsyncTaskCompleteInterface, OnVolleyResponseListener {


    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    /**
     * The fields and most other views are looked up through the activity's whole view tree, not
     * mView. The fragment's view must already be attached for that, which is why init runs in
     * onActivityCreated.
     */
    private MainActivity mContext;
    private View mView;
    /**
     * Holds 1 while the change-password box is ticked and 0 otherwise, starting at 0. It decides
     * whether the password fields are read and checked, and it is sent as a string with the edit
     * request.
     */
    private int passwordValidate;
    /**
     * Created only when a form that passed every check is submitted, and dismissed by the edit
     * reply handler.
     */
    private ProgressDialog progress;
    /**
     * Assigned only when the load reply is handled.
     */
    private ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept so that init can find the submit button inside this fragment's own
        // view.
        mView = inflater.inflate(R.layout.activity_accountinfo, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mContext = (MainActivity) getActivity();
        init();
        // Sent after init so the form stays hidden until the reply fills it. This fragment is
        // passed as the listener, and its onResponse hands the reply to onTaskCompleted under the
        // same method name.
        new VolleyConnection(mContext, this).execute("mobikulCustomerGetaccountinfoData");
    }


    private void init() {
        // The submit button is the only view looked up through mView; everything else is found
        // through the activity.
        mView.findViewById(R.id.button1).setOnClickListener(this);

        // The form stays hidden until the load reply has filled the name and email fields.
        LinearLayout accinfoContainer = (LinearLayout) mContext.findViewById(R.id.accinfoContainer);
        accinfoContainer.setVisibility(View.GONE);

        // The password section starts hidden, which matches the initial passwordValidate of 0.
        LinearLayout passwrodLayout = (LinearLayout) mContext.findViewById(R.id.passwrodLayout);
        passwrodLayout.setVisibility(View.GONE);

        CheckBox changePassword = (CheckBox) mContext.findViewById(R.id.changePassword);


        // Visibility and the flag change together, so the password fields are validated only while
        // they are shown.
        changePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (isChecked) {
                    LinearLayout passwrodLayout = (LinearLayout) mContext.findViewById(R.id.passwrodLayout);
                    passwrodLayout.setVisibility(View.VISIBLE);
                    passwordValidate = 1;
                } else {
                    LinearLayout passwrodLayout = (LinearLayout) mContext.findViewById(R.id.passwrodLayout);
                    passwrodLayout.setVisibility(View.GONE);
                    passwordValidate = 0;
                }

            }

        });
    }

    @Override
    public void onClick(final View v) {
        // button1 is the only view registered with this listener.
        if (v.getId() == R.id.button1) {


            EditText firstNameField = (EditText) mContext.findViewById(R.id.accinfofirstnameValueai);
            String firstName = firstNameField.getText().toString().trim();

            EditText lastNameField = (EditText) mContext.findViewById(R.id.accinfolastnameTitleai);
            String lastName = lastNameField.getText().toString().trim();

            EditText emailAddrField = (EditText) mContext.findViewById(R.id.accinfoemailValueai);
            String emailAddr = emailAddrField.getText().toString().trim();


            EditText passwordField = (EditText) mContext.findViewById(R.id.accinfopasswordValueai);

            EditText newPasswordField = (EditText) mContext.findViewById(R.id.accinfonewpasswordValueai);

            EditText confirmationField = (EditText) mContext.findViewById(R.id.accinfonewconfirmpasswordValueai);


            // The three password values default to empty strings, so the request always carries
            // them. When the box is unticked they are sent empty along with the flag "0".
            String password = "";
            String newPassword = "";
            String confirmation = "";

            // Every check runs instead of stopping at the first failure, so each invalid field
            // shows its own error at once.
            Boolean isFormValidated = true;
            // The mismatch check needs both flags. A new password that is empty or too short
            // therefore gets only its length or required error, not a mismatch error as well.
            Boolean confirmationPasswordFilled = false;
            Boolean passwordFilled = false;

            // matches("") is true only for an empty string. Because the value is trimmed first, a
            // field holding only spaces also counts as empty.
            if (firstName.matches("")) {
                // The error text is the field's hint followed by the shared "is required" suffix
                // string.
                firstNameField.setError(firstNameField.getHint() + getResources().getString(R.string.is_require_text));
                isFormValidated = false;
            }

            if (lastName.matches("")) {
                lastNameField.setError(lastNameField.getHint() + getResources().getString(R.string.is_require_text));
                isFormValidated = false;
            }

            if (emailAddr.matches("")) {
                emailAddrField.setError(emailAddrField.getHint() + getResources().getString(R.string.is_require_text));
                isFormValidated = false;
            } else if (!EMAIL_PATTERN.matcher(emailAddr).matches()) {
                emailAddrField.setError(getResources().getString(R.string.enter_valid_email));
                isFormValidated = false;
            }

            if (passwordValidate == 1) {
                // The password fields are read only while the change box is ticked.
                password = passwordField.getText().toString().trim();
                newPassword = newPasswordField.getText().toString().trim();
                confirmation = confirmationField.getText().toString().trim();

                if (password.matches("")) {
                    passwordField.setError(getResources().getString(R.string.password_required));
                    isFormValidated = false;
                } else if (password.length() < 6) {
                    passwordField.setError(getResources().getString(R.string.password_length_check));
                    isFormValidated = false;
                }

                if (newPassword.matches("")) {
                    newPasswordField.setError(getResources().getString(R.string.new_password) + getResources().getString(R.string.is_require_text));
                    isFormValidated = false;
                } else if (newPassword.length() < 6) {
                    newPasswordField.setError(getResources().getString(R.string.new_password_length_check));
                    isFormValidated = false;
                } else {
                    passwordFilled = true;
                }

                if (confirmation.matches("")) {
                    confirmationField.setError(getResources().getString(R.string.confirm_password) + getResources().getString(R.string.is_require_text));
                    isFormValidated = false;
                } else {
                    confirmationPasswordFilled = true;
                }

                // Example: new password "secret1" and confirmation "secret2" are both filled, but
                // they differ, so the confirmation field gets the mismatch error.
                if (passwordFilled && confirmationPasswordFilled) {
                    if (!newPassword.equals(confirmation)) // returns true if mismatch
                    {
                        confirmationField.setError(getResources().getString(R.string.password_shud_match));
                        isFormValidated = false;
                    }
                }

            }
            // If any check failed, nothing is sent and the field errors are all that the user
            // sees.
            if (isFormValidated) {
                progress = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                // Stops a touch outside the dialog from dismissing it while the request is in
                // flight.
                progress.setCanceledOnTouchOutside(false);
                // The order is first name, last name, email, flag ("1" or "0"), current password,
                // new password, confirmation.
                new VolleyConnection(mContext, this).execute("mobikulCustomerEditPost", firstName, lastName, emailAddr, String.valueOf(passwordValidate), password, newPassword, confirmation);
            }


        }

    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {


        // Replies are dispatched by method name; any other name is ignored.
        if (methodName.equals("mobikulCustomerGetaccountinfoData")) {
            try {
                // getString throws if a key is missing. The catch then only prints the error, so
                // the spinner stays visible and the form stays hidden.
                JSONObject mobikulCustomerGetaccountinfoData = new JSONObject(backResult);

                TextView accinfofirstnameValuetext = (TextView) mContext.findViewById(R.id.accinfofirstnameValueai);
                accinfofirstnameValuetext.setText(mobikulCustomerGetaccountinfoData.getString("firstName"));

                TextView accinfolastnameValuetext = (TextView) mContext.findViewById(R.id.accinfolastnameTitleai);
                accinfolastnameValuetext.setText(mobikulCustomerGetaccountinfoData.getString("lastName"));

                TextView accinfoemailValuetext = (TextView) mContext.findViewById(R.id.accinfoemailValueai);
                accinfoemailValuetext.setText(mobikulCustomerGetaccountinfoData.getString("email"));

                spinner = (ProgressBar) mContext.findViewById(R.id.accountinfoprogress);
                spinner.setVisibility(View.GONE);


                LinearLayout accinfoContainer = (LinearLayout) mContext.findViewById(R.id.accinfoContainer);
                accinfoContainer.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        else if (methodName.equals("mobikulCustomerEditPost")) {
            try {
                JSONObject mobikulCustomerEditPostData = new JSONObject(backResult);
                String returnStatus = mobikulCustomerEditPostData.getString("error");
                Log.d("return data", mobikulCustomerEditPostData.toString());
                // The string "0" in "error" means success. Only then is the stored login state
                // updated.
                if (returnStatus.equals("0")) {

                    BaseActivity.mCustomerDataSharedEditor.putBoolean("isLoggedIn", true);

                    // The stored email and name come from the form as submitted, not from the
                    // server's reply.
                    String emailAddr = ((EditText) mContext.findViewById(R.id.accinfoemailValueai)).getText().toString().trim();
                    BaseActivity.mCustomerDataSharedEditor.putString("customerEmail", emailAddr);

                    String firstName = ((EditText) mContext.findViewById(R.id.accinfofirstnameValueai)).getText().toString().trim();
                    String lastName = ((EditText) mContext.findViewById(R.id.accinfolastnameTitleai)).getText().toString().trim();
                    // The stored name is first and last name joined by one space, for example "Ana
                    // Ruiz".
                    BaseActivity.mCustomerDataSharedEditor.putString("customerName", firstName + " " + lastName);
                    // apply commits the editor's pending changes without waiting for the write to
                    // finish.
                    BaseActivity.mCustomerDataSharedEditor.apply();
                }
                // The progress dialog is dismissed before either the success snackbar or the error
                // dialog is shown.
                progress.dismiss();
                // This reads the same key a second time; "0" has no letter case, so the branch
                // agrees with the check above.
                if (mobikulCustomerEditPostData.getString("error").equalsIgnoreCase("0")) {

                    Snackbar sb = Snackbar.make(mContext.findViewById(android.R.id.content), getResources().getString(R.string.toast_account_updated), Snackbar.LENGTH_LONG);  // Snackbar.make(View, text, duration)

                    ViewGroup group = (ViewGroup) sb.getView();

                    // The snackbar's own view is recoloured with the dark primary colour and then
                    // placed at the bottom, centred horizontally.
                    group.setBackgroundColor(ContextCompat.getColor(mContext, R.color.dark_primary_color));

                    FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) group.getLayoutParams());
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    group.setLayoutParams(params);


                    sb.setAction("Undo", null);
                    sb.setActionTextColor(Color.RED);
                    sb.show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                            .setTitle(getResources().getString(R.string.Error))
                            .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // The server's "message" is shown as it is; if that key is absent this throws
                    // and the catch below shows the general error instead.
                    alert.setMessage(mobikulCustomerEditPostData.getString("message")).show();
                }
                spinner.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that cannot be read (or a failed connection) still ends the wait, and
                // says so.
                progress.dismiss();
                new AlertDialog.Builder(mContext).setTitle(R.string.Error).setMessage(R.string.error_please_try_again).setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Both callback interfaces share one handler, so every reply follows the same method-name
        // dispatch.
        this.onTaskCompleted(response, methodName);

    }
}
