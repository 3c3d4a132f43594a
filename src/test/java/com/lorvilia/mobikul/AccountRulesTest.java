/*
 * Drives the login, sign-up, password-change and address forms with missing or bad values and
 * checks that each field shows its own error while no dialog appears, which shows that no request
 * went out. Values that only the server can refuse are then sent, and its answer is read through
 * reply. The last test adds eleven orders to customer 1 in STORE and scrolls the order list page
 * by page until every order is loaded. It then compares the shown ids with all ids in descending
 * order and removes the added orders afterwards.
 */
package com.lorvilia.mobikul;

import static com.lorvilia.mobikul.AccountTest.MARA;
import static com.lorvilia.mobikul.AccountTest.STORE;
import static com.lorvilia.mobikul.AccountTest.reply;
import static com.lorvilia.mobikul.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorvilia.mobikul.model.MyOrderInfo;
import com.lorvilia.mobikul.ui.activity.CreateAccountActivity;
import com.lorvilia.mobikul.ui.activity.LoginActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.NewAddressFormActivity;
import com.lorvilia.mobikul.ui.fragment.AddressBookFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The form checks and the paging the account screens rest on. */
public class AccountRulesTest extends AppTestBase {

    /**
     * Returns the error set on the EditText with this id, or null when the field passed its check;
     * the CharSequence is turned into a String so that assertEquals can compare it with a literal.
     */
    static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void logInAndSignUpRefuseMissingOrBadInput() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // With both fields empty, one click must flag both fields at once rather than stop at the
        // first.
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Email Address is required", error(login, R.id.login_email));
        assertEquals("Password is required", error(login, R.id.login_password));
        assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());

        CreateAccountActivity create = Robolectric.setupActivity(CreateAccountActivity.class);
        type(create, R.id.firstname, "Mara");
        type(create, R.id.lastname, "Quinn");
        type(create, R.id.email_address, "mara.quinn.example.com");
        type(create, R.id.regpassword, "secret123");
        type(create, R.id.confirmation, "secret124");
        // createPost runs the same checks as the button; here the email has no @ and the
        // confirmation differs in its last digit, so both fields are flagged in one pass.
        create.createPost(null);
        assertEquals("Please enter a valid email address.", error(create, R.id.email_address));
        assertEquals("The passwords must match.", error(create, R.id.confirmation));
        assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());
        type(create, R.id.email_address, MARA);
        type(create, R.id.confirmation, "secret123");
        // With every field valid the form sends the request, and the duplicate email is refused in
        // the server's reply dialog rather than by a field error.
        assertEquals("There is already an account with this email address.", reply(() -> create.createPost(null)));
    }

    @Test
    public void passwordChangeNeedsTheCurrentPasswordAndALongNewOne() {
        logIn("1", MARA, "Mara Quinn");
        MainActivity main = startApp();
        AccountTest.open(main, 4);
        waitFor(() -> main.findViewById(R.id.accinfoContainer).getVisibility() == View.VISIBLE);
        ((CheckBox) main.findViewById(R.id.changePassword)).setChecked(true);
        type(main, R.id.accinfopasswordValueai, "secret999");
        type(main, R.id.accinfonewpasswordValueai, "abc12");
        type(main, R.id.accinfonewconfirmpasswordValueai, "abc12");
        // "abc12" has 5 characters, one short of the 6 the message asks for, so the new-password
        // field is flagged before anything is sent.
        main.findViewById(R.id.button1).performClick();
        assertEquals("The new password must be at least 6 characters long.", error(main, R.id.accinfonewpasswordValueai));
        assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());

        type(main, R.id.accinfonewpasswordValueai, "abc123");
        type(main, R.id.accinfonewconfirmpasswordValueai, "abc123");
        // At 6 characters the form passes its checks, and the wrong current password, secret999,
        // is refused by the server.
        assertEquals("Invalid current password.", reply(() -> main.findViewById(R.id.button1).performClick()));
        // The stored password is still the seed one, so the refused request changed nothing.
        assertEquals("secret123", AccountTest.customer("1").getPassword());
    }

    @Test
    public void addressFormRequiresTheAddressFields() {
        logIn("1", MARA, "Mara Quinn");
        AddressBookFragment.lock = 0;
        NewAddressFormActivity form = Robolectric.setupActivity(NewAddressFormActivity.class);
        waitFor(() -> form.findViewById(R.id.addr_main_container).getVisibility() == View.VISIBLE);
        // Idling the main looper runs the work the form posted while loading, so its fields are
        // settled before they are typed into.
        shadowOf(Looper.getMainLooper()).idle();
        // A first name of one space counts as missing, so blank text is treated as empty; the last
        // name, left as the form loaded it, passes.
        type(form, R.id.addBookfirstnameValue, " ");
        form.saveData(null);
        assertEquals(form.getString(R.string.fname_is_required), error(form, R.id.addBookfirstnameValue));
        assertNull(error(form, R.id.addBooklastnameValue));
        assertEquals(form.getString(R.string.telephone_is_required), error(form, R.id.addBookTelephoneValue));
        assertEquals(form.getString(R.string.street_address_is_required), error(form, R.id.addBookStreetAddValue));
        assertEquals(form.getString(R.string.city_address_is_required), error(form, R.id.addBookCityValue));
        assertEquals(form.getString(R.string.zip_is_required), error(form, R.id.addBookZipValue));
        assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void orderListPagesThroughAllOrders() {
        List<JsonObject> added = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        synchronized (STORE) {
            List<JsonObject> orders = STORE.customer("1").getOrders();
            // i runs from 10 to 20, giving eleven deep copies of the first order with ids
            // "100000110" to "100000120"; because they are copies, the seed order itself is
            // untouched.
            for (int i = 10; i < 21; i++) {
                JsonObject order = orders.get(0).deepCopy();
                order.addProperty("incrementId", "1000001" + i);
                added.add(order);
            }
            orders.addAll(added);
            orders.forEach(o -> expected.add(o.get("incrementId").getAsString()));
        }
        // Sorting the id strings and reversing them puts the newest first, e.g. "100000120" before
        // "100000001", which is the order the list must show.
        expected.sort(null);
        java.util.Collections.reverse(expected);
        try {
            logIn("1", MARA, "Mara Quinn");
            MainActivity main = startApp();
            AccountTest.open(main, 2);
            ListView list = AccountTest.list(main, R.id.myorderLayout);
            // The first page holds 10 orders, so at least one more page is needed for the 11
            // added.
            assertEquals(10, list.getAdapter().getCount());
            while (list.getAdapter().getCount() < expected.size()) {
                int loaded = list.getAdapter().getCount();
                // The list is laid out 100000 pixels tall so that every loaded row is on screen
                // when the scroll listener is told scrolling has stopped; this is what the test
                // uses to make the list ask for its next page.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 100000);
                shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                // Each round must add rows before the next scroll, so the loop ends only once the
                // count reaches every expected order.
                waitFor(() -> list.getAdapter().getCount() > loaded);
            }
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                shown.add(((MyOrderInfo) list.getAdapter().getItem(i)).order_id);
            }
            assertEquals(expected, shown);
        } finally {
            synchronized (STORE) {
                // Removing the added copies in finally restores the seed orders even when an
                // assertion failed, so later tests see the original list.
                STORE.customer("1").getOrders().removeAll(added);
            }
        }
    }
}
