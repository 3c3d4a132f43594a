/*
 * Runs each customer-account screen of the app under Robolectric the way a customer would, against
 * STORE, the data behind the server STAND_IN runs, and checks both the screens and STORE
 * afterwards. Shared helpers type text and wait for the dialog that carries a reply (reply),
 * confirm it (ok), and open a row of the customer drawer (open). Other helpers hand an address
 * form's result back to its screen (addressForm) and find items in popup menus. Tests that change
 * seed customer 1 restore it in finally or work on a fresh customer from newCustomer, and
 * dropMarasCart removes customer 1's carts after every test.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.android.volley.NoConnectionError;
import com.google.gson.JsonObject;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.model.DownloadableProductInfo;
import com.lorvilia.mobikul.model.MyOrderInfo;
import com.lorvilia.mobikul.model.MyProductReviewData;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.CartActivity;
import com.lorvilia.mobikul.ui.activity.CreateAccountActivity;
import com.lorvilia.mobikul.ui.activity.LoginActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.MyWishlistActivity;
import com.lorvilia.mobikul.ui.activity.NewAddressFormActivity;
import com.lorvilia.mobikul.ui.activity.ReviewDetailsActivity;
import com.lorvilia.mobikul.ui.activity.ViewMyOrderActivity;
import com.lorvilia.standin.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The customer account's screens, one test each, run as a customer would against the stand-in. */
public class AccountTest extends AppTestBase {

    /**
     * Email of seed customer 1, whose password is secret123 in the tests below.
     */
    static final String MARA = "mara.quinn@example.com";
    /**
     * Shared data behind STAND_IN; code here holds its monitor with synchronized while reading or
     * changing it, the same lock the other account test class uses.
     */
    static final Store STORE = STAND_IN.store();

    /** The carts these tests fill for the seed customer are emptied again. */
    @After
    public void dropMarasCart() {
        synchronized (STORE) {
            // Integer.valueOf(1).equals(...) is false for a null customer id, so carts without a
            // customer are kept and only customer 1's carts are removed.
            STORE.getCarts().values().removeIf(cart -> Integer.valueOf(1).equals(cart.getCustomerId()));
        }
    }

    static Store.Customer customer(String id) {
        synchronized (STORE) {
            return STORE.customer(id);
        }
    }

    static int cartCount(String customerId) {
        synchronized (STORE) {
            // Passing false and treating a null cart as 0 items means a customer who never filled
            // a cart counts as 0 instead of failing.
            Store.Cart cart = STORE.customerCart(STORE.customer(customerId), false);
            return cart == null ? 0 : cart.getCount();
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }


    /** Runs the action, waits for the dialog the reply brings (not a progress dialog) and returns its message. */
    static String reply(Runnable action) {
        // Remembering the latest dialog first lets the wait tell a new dialog apart from one left
        // by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // A ProgressDialog is also an AlertDialog, so the wait skips the progress dialog shown
        // while a request runs and stops only at the dialog that carries the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void ok() {
        // Presses the positive button of the latest dialog, then idles the main looper so whatever
        // the click posted runs before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes a new customer through the app's create-account request and logs the app in as them; returns the id. */
    static String newCustomer(String first, String last) {
        // System.nanoTime makes each email unique, e.g. "alan" followed by the current nanosecond
        // count and "@example.com", so repeated runs never hit the duplicate-email refusal.
        String email = first.toLowerCase() + System.nanoTime() + "@example.com";
        // A one-element array lets the listener lambda store the reply, since a lambda cannot
        // assign a local; a non-null entry marks that the request has finished.
        String[] reply = new String[1];
        // The request goes through the app's own VolleyConnection, so the customer is created the
        // same way the sign-up screen creates one.
        new VolleyConnection(RuntimeEnvironment.getApplication(), (response, method) -> reply[0] = response)
                .execute("mobikulCustomerCreatePost", first, last, email, "secret123", "false");
        waitFor(() -> reply[0] != null);
        // The new id is read back from STORE by email rather than from the reply text.
        String id = String.valueOf(STORE.customerByEmail(email).getId());
        logIn(id, email, first + " " + last);
        return id;
    }

    /** Switches the drawer of a logged-in app to the customer menu and opens its row (1 dashboard ... 6 downloads). */
    static Fragment open(MainActivity main, int row) {
        main.findViewById(R.id.nav_header_email_n_menu_switcher).performClick();
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_recycler_view);
        // The drawer is measured and laid out by hand at 480 by 4000 so the RecyclerView creates
        // its row views; without this, getChildAt would find no row to click.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 480, 4000);
        drawer.getChildAt(row).performClick();
        // The wait ends only when the container holds a fragment with a view that is not
        // MobikulHomeFragment, so the chosen screen must have replaced the home screen; merely
        // checking for a fragment would return the home one.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView() != null
                && !main.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass().getSimpleName().equals("MobikulHomeFragment"));
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Logs in before starting, so MainActivity comes up already as that customer.
     */
    static MainActivity startLoggedIn(String id, String email, String name) {
        logIn(id, email, name);
        return startApp();
    }

    static ListView list(MainActivity main, int id) {
        ListView list = main.findViewById(id);
        // The adapter is set once the screen's data has arrived, so waiting for it avoids reading
        // an empty list.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** What a gallery's content provider answers for a picked image: its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test after the provider is created; query hands it out as it is.
         */
        String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Fills the address form the screen started, saves it and hands the form's result back to the screen. */
    static void addressForm(MainActivity main, Consumer<NewAddressFormActivity> edit) {
        // The form is built from the intent the screen actually started, so it gets whatever
        // extras the screen put there, and the result can be matched back to that request at
        // receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        NewAddressFormActivity form = Robolectric.buildActivity(NewAddressFormActivity.class, started.intent).setup().get();
        waitFor(() -> form.findViewById(R.id.addr_main_container).getVisibility() == View.VISIBLE);
        // Idling once the container is visible runs the work the form still has queued, so the
        // form is settled before edit changes it.
        shadowOf(Looper.getMainLooper()).idle();
        edit.accept(form);
        // Saving must end in the confirmation reply; ok then closes that dialog so that the form
        // sets its result.
        assertEquals("The address has been saved.", reply(() -> form.saveData(null)));
        ok();
        // The form's result code goes back with the started intent, which is how Robolectric finds
        // the request code for the screen's onActivityResult; idling then lets the screen act on
        // it and reload.
        shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The address book's cards once the list has (re)loaded. */
    static LinearLayout cards(MainActivity main, int count) {
        // Waiting for the exact count lets the same helper also wait out a reload after an add (3
        // cards) or a delete (2 cards) instead of reading the old cards.
        waitFor(() -> main.findViewById(R.id.address_container) != null
                && ((ViewGroup) main.findViewById(R.id.address_container)).getChildCount() == count);
        return main.findViewById(R.id.address_container);
    }

    static JsonObject address(int index) {
        synchronized (STORE) {
            // Indexes 0 and 1 are the addresses the address-book test keeps as billing and
            // shipping; later indexes are additional addresses.
            return customer("1").getAddresses().get(index);
        }
    }

    static void additionalAddressMenu(MainActivity main, int item) {
        // Child 2 of the three cards is the one additional address, and its image button opens a
        // PopupMenu.
        cards(main, 3).getChildAt(2).findViewById(R.id.popupimageview1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The chosen item is handed straight to the click listener taken from the popup's shadow.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Clicks the item with this title in the support library's popup menu on screen. */
    static void clickPopupItem(Activity activity, String title) {
        // The support library's popup shows in a window of its own, so every root view the window
        // manager holds is searched, not just the activity's views.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            // find returns the first ListView in each root, depth first; a root without one gives
            // null, and the inner loop is then skipped.
            ListView menu = find(root, ListView.class);
            for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++) {
                if (menu.getAdapter().getItem(i) instanceof MenuItem && title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                    // performItemClick with position and id both set to i does what a tap on that
                    // row does, which reaches the menu's listener.
                    menu.performItemClick(null, i, i);
                    return;
                }
            }
        }
        // Reached only when no window held an item with this title.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search from view, the view itself included, that returns the first match in
     * child order or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static LinearLayout wishlistRows(MyWishlistActivity wishlist) {
        // The layout becomes visible once the wishlist has loaded, so the rows read after this are
        // filled.
        waitFor(() -> wishlist.findViewById(R.id.mywishlistLayout).getVisibility() == View.VISIBLE);
        return wishlist.findViewById(R.id.mywishlistLayout);
    }

    @Test
    public void logInShowsTheCustomerAndKeepsTheGuestCart() {
        String quote;
        synchronized (STORE) {
            // Two of product 101 go into a new cart without a customer (null), whose quote id the
            // app is then given as the guest's cart. Product 106 goes into customer 1's cart,
            // created if needed (true), so both carts exist before log-in.
            quote = STORE.addToCart(null, STORE.buy(STORE.product("101"), new JsonObject(), 2, "1"), "1").getQuoteId();
            STORE.addToCart(STORE.customerCart(STORE.customer("1"), true), STORE.buy(STORE.product("106"), new JsonObject(), 1, "1"), "1");
        }
        BaseActivity.mCustomerDataSharedEditor.putString("quoteId", quote).apply();
        // before already counts the 106 item in customer 1's cart, so the merge shows as exactly
        // before + 2.
        int before = cartCount("1");
        MainActivity main = startApp();
        main.findViewById(R.id.nav_header_email_n_menu_switcher).performClick();
        LoginActivity login = started(main, LoginActivity.class);
        type(login, R.id.login_email, MARA);
        type(login, R.id.login_password, "secret12");
        // One wrong character in the password is refused in a reply dialog, and the login screen
        // stays open.
        assertEquals("Invalid login or password.", reply(() -> login.findViewById(R.id.login_button).performClick()));

        type(login, R.id.login_password, "secret123");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // Finishing the login screen does not by itself move main through onStart and onResume
        // here, so the test calls them; the checks below show that main refreshes its header and
        // cart label on this path.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
        // The guest's 2 units of 101 now count toward customer 1's cart: with before at 1, for
        // example, the label reads "Cart (3)".
        assertTrue(ProductPageTest.texts(main.getWindow().getDecorView()).contains("Cart (" + (before + 2) + ")"));
        assertEquals(customer("1").getName(), text(main, R.id.nav_header_username));
        assertEquals(MARA, text(main, R.id.nav_header_email));
        assertEquals(before + 2, cartCount("1"));
        assertEquals(String.valueOf(before + 2), BaseActivity.mCustomerDataShared.getString("cartItems", ""));
        // The guest quote id is replaced by "0" once its items have moved into the customer's
        // cart.
        assertEquals("0", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
    }

    @Test
    public void forgottenPasswordShowsTheStandInsAnswer() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_email, MARA);
        assertEquals("A link to reset your password has been sent to " + MARA + ".", reply(() -> login.findViewById(R.id.forgot_password).performClick()));
        type(login, R.id.login_email, "nobody@example.com");
        // An unknown email gets a refusal that names it, not the reset message.
        assertEquals("There is no account with the email address nobody@example.com.",
                reply(() -> login.findViewById(R.id.forgot_password).performClick()));
    }

    @Test
    public void createAccountLogsTheNewCustomerIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.create_account_button).performClick();
        CreateAccountActivity create = started(login, CreateAccountActivity.class);
        // nanoTime keeps the email unused, so the sign-up is not refused as a duplicate.
        String email = "ada" + System.nanoTime() + "@example.com";
        type(create, R.id.firstname, "Ada");
        type(create, R.id.lastname, "Byron");
        type(create, R.id.email_address, email);
        type(create, R.id.regpassword, "analytic1");
        type(create, R.id.confirmation, "analytic1");
        // Clicking the box once ticks it, which the stored customer's newsletter flag confirms
        // below.
        create.findViewById(R.id.is_subscribed).performClick();
        assertEquals("Thank you for registering with Main Website.", reply(() -> create.createPost(null)));
        // Confirming the thank-you dialog finishes the sign-up screen.
        ok();
        assertTrue(create.isFinishing());
        Store.Customer ada = STORE.customerByEmail(email);
        assertEquals("Ada Byron", ada.getName());
        assertTrue(ada.isNewsletter());
        assertTrue(BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false));
        assertEquals(String.valueOf(ada.getId()), BaseActivity.mCustomerDataShared.getString("customerId", ""));
        assertEquals(email, BaseActivity.mCustomerDataShared.getString("customerEmail", ""));
    }

    @Test
    public void dashboardShowsTheAccountAndOpensAnOrder() {
        MainActivity main = startLoggedIn("1", MARA, "Mara Quinn");
        open(main, 1);
        waitFor(() -> main.findViewById(R.id.dashboardContainer).getVisibility() == View.VISIBLE);
        Store.Customer mara = customer("1");
        assertEquals(mara.getName(), text(main, R.id.customername));
        assertEquals(MARA, text(main, R.id.customermailid));
        assertTrue(text(main, R.id.billingaddress).contains("12 Orchard Lane\nFresno, California, 93650\nUnited States"));
        assertTrue(text(main, R.id.shippingaddress).contains("Quinn Design\n8 rue des Lilas\nBât. B\nLyon, 69003\nFrance"));
        assertEquals(mara.isNewsletter(), ((CheckBox) main.findViewById(R.id.cbsuscribe)).isChecked());
        LinearLayout orders = main.findViewById(R.id.orderLayout);
        // The dashboard lists at most five recent orders: a customer with 3 orders shows 3 rows,
        // and one with 8 shows 5.
        assertEquals(Math.min(5, mara.getOrders().size()), orders.getChildCount());
        List<String> reviews = new ArrayList<>();
        LinearLayout reviewLayout = main.findViewById(R.id.reviewLayout);
        for (int i = 0; i < reviewLayout.getChildCount(); i++) {
            reviews.add(text(reviewLayout.getChildAt(i), R.id.recentreviewproducname));
        }
        assertTrue(reviews.contains("Classic Cotton T-Shirt") && reviews.contains("Learning Java (e-book)"));

        String first = text(orders.getChildAt(0), R.id.myorderId);
        orders.getChildAt(0).findViewById(R.id.floatingvieworder).performClick();
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewMyOrderActivity.class.getName(), order.getComponent().getClassName());
        // The dashboard shows the order id with a leading "#", while ViewMyOrderActivity gets it
        // in the orderId extra without one.
        assertEquals(first, "#" + order.getStringExtra("orderId"));
    }

    @Test
    public void profilePictureFromTheLibraryIsUploadedAndShown() throws Exception {
        File picture = File.createTempFile("picked", ".png");
        // A picture 37 wide and 23 high; its width of 37 is what identifies it in the image views
        // later.
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Registering the gallery under the authority "media" makes the content URI below resolve
        // to it, and it answers with the picture's path.
        Robolectric.buildContentProvider(Gallery.class).create("media").get().path = picture.getPath();
        MainActivity main = startLoggedIn("1", MARA, "Mara Quinn");
        Fragment dashboard = open(main, 1);
        waitFor(() -> main.findViewById(R.id.dashboardContainer).getVisibility() == View.VISIBLE);

        // onActivityResult with request code 1, RESULT_OK and a media URI plays the part of the
        // image picker returning, after which the dashboard uploads the file.
        dashboard.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The stored profile image URL stays empty until the upload's reply arrives.
        waitFor(() -> !BaseActivity.mCustomerDataShared.getString("customerProfileImage", "").isEmpty());
        String url = BaseActivity.mCustomerDataShared.getString("customerProfileImage", "");
        assertTrue(url.startsWith(STAND_IN.homeUrl() + "/customerfiles/picture/1/"));
        try (InputStream served = new URL(url).openStream()) {
            // The bytes the server sends back at that URL match the picked file exactly.
            assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), served.readAllBytes()));
        }
        // Both the dashboard's image and the drawer header's image must end up showing the new
        // picture.
        for (int id : new int[]{R.id.profile_image, R.id.header_profile_image}) {
            ImageView image = main.findViewById(id);
            // Picasso hands its results over in timed batches: the clock has to move on.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 37;
            });
        }
    }

    @Test
    public void accountInfoSavesTheNewName() {
        // A fresh customer leaves the seed customer's name unchanged for the other tests.
        String id = newCustomer("Alan", "Turing");
        MainActivity main = startApp();
        open(main, 4);
        waitFor(() -> main.findViewById(R.id.accinfoContainer).getVisibility() == View.VISIBLE);
        assertEquals("Alan", text(main, R.id.accinfofirstnameValueai));
        type(main, R.id.accinfofirstnameValueai, "Alan M.");
        main.findViewById(R.id.button1).performClick();
        // The saved name reaches shared preferences as first and last name joined by a space.
        waitFor(() -> BaseActivity.mCustomerDataShared.getString("customerName", "").equals("Alan M. Turing"));
        assertEquals("Alan M.", customer(id).getFirstname());
        // After onStart, the drawer header reads the new name.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        assertEquals("Alan M. Turing", text(main, R.id.nav_header_username));
    }

    @Test
    public void addressBookAddsEditsAndDeletesAddresses() {
        List<JsonObject> seed = new ArrayList<>();
        synchronized (STORE) {
            // Deep copies of the seed addresses are kept so that finally can restore them,
            // whatever the test changed.
            customer("1").getAddresses().forEach(a -> seed.add(a.deepCopy()));
        }
        try {
            MainActivity main = startLoggedIn("1", MARA, "Mara Quinn");
            open(main, 5);
            // Cards 0 and 1 are the billing and shipping addresses; each edit goes through
            // addressForm, which saves the form and hands the result back to the book.
            cards(main, 2).getChildAt(0).findViewById(R.id.editit).performClick();
            addressForm(main, form -> type(form, R.id.addBookTelephoneValue, "555-0199"));
            cards(main, 2).getChildAt(1).findViewById(R.id.editit).performClick();
            addressForm(main, form -> {
                type(form, R.id.addBookCompanyValue, "Quinn Studio");
                type(form, R.id.addBookStateValue, "Rhône");
            });
            assertEquals("555-0199", address(0).get("telephone").getAsString());
            assertEquals("Quinn Studio, Rhône", address(1).get("company").getAsString() + ", " + address(1).get("region").getAsString());
            // Copies taken now let the checks after the add show that the two existing addresses
            // were not overwritten.
            JsonObject billing = address(0).deepCopy();
            JsonObject shipping = address(1).deepCopy();

            main.findViewById(R.id.add_new_address).performClick();
            addressForm(main, form -> {
                type(form, R.id.addBookTelephoneValue, "555-0123");
                type(form, R.id.addBookStreetAddValue, "1 Harbor Road");
                type(form, R.id.addBookCityValue, "Albany");
                type(form, R.id.addBookZipValue, "12207");
                ((Spinner) form.findViewById(R.id.statesSpinner)).setSelection(1);
                // Idling lets the spinner's selection reach the form before saving; position 1
                // shows on the new card as New York.
                shadowOf(Looper.getMainLooper()).idle();
            });
            assertTrue(text(cards(main, 3).getChildAt(2), R.id.main_address1).startsWith("Mara Quinn\n1 Harbor Road\nAlbany, New York, 12207"));
            assertEquals(billing, address(0));
            assertEquals(shipping, address(1));

            additionalAddressMenu(main, R.id.edit_popup_menu);
            addressForm(main, form -> type(form, R.id.addBookCityValue, "Troy"));
            assertEquals("Troy", address(2).get("city").getAsString());
            additionalAddressMenu(main, R.id.delete_popup_menu);
            // The delete item asks for confirmation; ok confirms it, reply waits for the server's
            // answer dialog, and the next line closes that dialog with its negative button.
            reply(() -> ok());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Waiting for two cards means the deleted address has left the list.
            cards(main, 2);
            assertEquals(2, customer("1").getAddresses().size());
        } finally {
            synchronized (STORE) {
                customer("1").getAddresses().clear();
                // clear followed by addAll puts the seed addresses back into the same list object
                // that STORE holds.
                customer("1").getAddresses().addAll(seed);
            }
        }
    }

    @Test
    public void newCustomersFirstBillingAddressTakesItsStateFromTheList() {
        // A new customer has no addresses, so the billing form offers the state spinner for the
        // first one.
        String id = newCustomer("Edith", "Clarke");
        MainActivity main = startApp();
        open(main, 1);
        waitFor(() -> main.findViewById(R.id.dashboardContainer).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.manageaddress).performClick();
        // manageaddress opens a support-library popup, and its item is picked by the edit-billing
        // label.
        clickPopupItem(main, main.getString(R.string.edit_billing_address_activity_label));
        addressForm(main, form -> {
            assertEquals(View.VISIBLE, form.findViewById(R.id.statesSpinner).getVisibility());
            type(form, R.id.addBookTelephoneValue, "555-0142");
            type(form, R.id.addBookStreetAddValue, "3 Elm Street");
            type(form, R.id.addBookCityValue, "Austin");
            type(form, R.id.addBookZipValue, "73301");
            ((Spinner) form.findViewById(R.id.statesSpinner)).setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Spinner position 2 is stored as the region Texas, on the customer's first address at
        // index 0.
        assertEquals("Texas", customer(id).getAddresses().get(0).get("region").getAsString());
    }

    @Test
    public void ordersShowEveryItemAndReorderFillsTheCart() {
        MainActivity main = startLoggedIn("1", MARA, "Mara Quinn");
        open(main, 2);
        ListView list = list(main, R.id.myorderLayout);
        // The first page holds at most 10 orders.
        assertEquals(Math.min(10, customer("1").getOrders().size()), list.getAdapter().getCount());
        int position = 0;
        // Finds the row of seed order 100000001 wherever the first page has put it.
        while (!((MyOrderInfo) list.getAdapter().getItem(position)).order_id.equals("100000001")) {
            position++;
        }
        // getView with no recycled view builds the row the way the list would, without laying the
        // list out.
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(ProductPageTest.texts(row).startsWith("Order\n#100000001\n"));
        row.findViewById(R.id.floatingvieworder).performClick();
        ViewMyOrderActivity order = started(main, ViewMyOrderActivity.class);
        // The buttons container fills once the order details have loaded, so the texts read after
        // it are final.
        waitFor(() -> ((ViewGroup) order.findViewById(R.id.linearLaoyutBtns)).getChildCount() > 0);
        String items = text(order, R.id.tv_ordered_products);
        assertTrue(items, items.startsWith("CLASSIC COTTON T-SHIRT\n") && items.contains("Ordered: 2\n Shipped: 2\nLEARNING JAVA (E-BOOK)\nFiles: PDF edition\n"));
        assertTrue(text(order, R.id.tv_order_billingaddress).startsWith("Mara Quinn\n12 Orchard Lane\n"));
        assertTrue(text(order, R.id.tv_order_shippingaddress).startsWith("Mara Quinn\nQuinn Design\n8 rue des Lilas\n"));
        assertEquals("Flat Rate - Fixed", text(order, R.id.tv_order_shippingmethod));
        assertEquals("Check / Money order", text(order, R.id.tv_order_paymentmethod));
        // A subtotal of 41.98 plus 5.00 flat-rate shipping gives the grand total of 46.98.
        assertEquals("$41.98", text(order, R.id.tv_order_subtotal));
        assertEquals("$5.00", text(order, R.id.tv_order_shipping));
        assertEquals("$46.98", text(order, R.id.tv_order_grand_total));

        int before = cartCount("1");
        // Reorder puts the order's items back in the cart and opens CartActivity; 3 more items is
        // the quantity it must add.
        order.findViewById(R.id.tv_can_reorder).performClick();
        waitFor(() -> shadowOf(order).peekNextStartedActivity() != null);
        assertEquals(CartActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before + 3, cartCount("1"));
    }

    @Test
    public void myReviewsListAndOneReviewsRatings() {
        MainActivity main = startLoggedIn("1", MARA, "Mara Quinn");
        open(main, 3);
        ListView list = list(main, R.id.myproreviewLayout);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((MyProductReviewData) list.getAdapter().getItem(i)).key);
        }
        assertTrue(keys.contains("1") && keys.contains("6"));
        // indexOf("1") finds the row of review 1 wherever it sits in the list.
        list.getAdapter().getView(keys.indexOf("1"), null, list).findViewById(R.id.review_keep_reading).performClick();
        ReviewDetailsActivity review = started(main, ReviewDetailsActivity.class);
        waitFor(() -> review.findViewById(R.id.ContainerReviewDetails).getVisibility() == View.VISIBLE);
        assertEquals("Classic Cotton T-Shirt", text(review, R.id.reviewProductHeading));
        assertEquals("Soft and keeps its shape after washing.", text(review, R.id.reviewDetail));
        assertEquals(4, ((RatingBar) review.findViewById(R.id.rbreviewprice)).getRating(), 0.01);
        assertEquals(5, ((RatingBar) review.findViewById(R.id.rbreviewvalue)).getRating(), 0.01);
        assertEquals(5, ((RatingBar) review.findViewById(R.id.rbreviewquality)).getRating(), 0.01);
        // The average is compared with Store.rating within 0.5 because a RatingBar snaps its value
        // to its step, which is 0.5 by default.
        assertEquals(Store.rating(STORE.product("101")), ((RatingBar) review.findViewById(R.id.averageRating)).getRating(), 0.5);
    }

    @Test
    public void downloadHandsTheFileToTheDownloadManager() throws Exception {
        MainActivity main = startLoggedIn("1", MARA, "Mara Quinn");
        open(main, 6);
        ListView list = list(main, R.id.mydownloadsLayout);
        // The last row of the downloads list is the e-book link from order 100000001.
        DownloadableProductInfo link = (DownloadableProductInfo) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("100000001", link.incrementId);
        assertEquals("Learning Java (e-book) - PDF edition", link.proName);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.download_btn).performClick();
        DownloadManager manager = main.getSystemService(DownloadManager.class);
        // The download only reaches DownloadManager after the app has fetched the link, so the
        // test waits for exactly one request.
        waitFor(() -> shadowOf(manager).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("learning-java.pdf", shadowOf(request).getTitle().toString());
        String url = shadowOf(request).getUri().toString();
        // The request points at the file under the server's customerfiles path, and its title is
        // the file name.
        assertEquals(STAND_IN.homeUrl() + "/customerfiles/download/100000001-1/learning-java.pdf", url);
        try (InputStream file = new URL(url).openStream()) {
            // Fetching the URL returns the body the server holds for this link.
            assertEquals("Learning Java (e-book) - PDF edition\n", new String(file.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The connection is lost and the customer dismisses the no-connection alert: saving and
     * downloading stop waiting. (The requests did go out; their replies are awaited so that they
     * land in this test.)
     */
    @Test
    public void aLostConnectionEndsTheWaitOfSavingAndDownloading() {
        newCustomer("Edsger", "Dijkstra");
        MainActivity main = startApp();
        // The account information fragment is itself the request listener, so the test can deliver
        // a reply to it directly.
        OnVolleyResponseListener info = (OnVolleyResponseListener) open(main, 4);
        waitFor(() -> main.findViewById(R.id.accinfoContainer).getVisibility() == View.VISIBLE);
        type(main, R.id.accinfofirstnameValueai, "Edsger W.");
        main.findViewById(R.id.button1).performClick();
        AlertDialog saving = ShadowAlertDialog.getLatestAlertDialog();
        // The NoConnectionError's toString text is delivered as the reply to the edit request; the
        // progress dialog must close and the try-again message must show.
        info.onResponse(new NoConnectionError().toString(), "mobikulCustomerEditPost");
        assertFalse(saving.isShowing());
        assertEquals(main.getString(R.string.error_please_try_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The real request still went out, and waiting for its reply lets it land here rather than
        // in a later test.
        waitFor(() -> BaseActivity.mCustomerDataShared.getString("customerName", "").equals("Edsger W. Dijkstra"));

        MainActivity mara = startLoggedIn("1", MARA, "Mara Quinn");
        // The downloads fragment is also the listener, so the same failure can be handed to it.
        OnVolleyResponseListener downloads = (OnVolleyResponseListener) open(mara, 6);
        ListView list = list(mara, R.id.mydownloadsLayout);
        list.getAdapter().getView(0, null, list).findViewById(R.id.download_btn).performClick();
        AlertDialog fetching = ShadowAlertDialog.getLatestAlertDialog();
        downloads.onResponse(new NoConnectionError().toString(), "mobikulCustomerDownloadProduct");
        assertFalse(fetching.isShowing());
        // Waiting for the real download request keeps it from landing in a later test.
        waitFor(() -> shadowOf(mara.getSystemService(DownloadManager.class)).getRequestCount() == 1);
    }

    @Test
    public void wishlistUpdatesRemovesAndMovesToTheCart() {
        String id = newCustomer("Grace", "Hopper");
        List<Store.WishlistItem> items;
        synchronized (STORE) {
            // Products 101 and 106 are added in this order and appear as rows 0 and 1 below.
            STORE.addToWishlist(STORE.customer(id), 101, "1");
            STORE.addToWishlist(STORE.customer(id), 106, "1");
            // The test reads this list again after each change, so it relies on it being STORE's
            // own list rather than a copy.
            items = STORE.wishlistOf(STORE.customer(id));
        }
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_wishlist_menu);
        MyWishlistActivity wishlist = started(main, MyWishlistActivity.class);
        LinearLayout rows = wishlistRows(wishlist);
        assertEquals("Classic Cotton T-Shirt", text(rows.getChildAt(0), R.id.name));
        assertEquals("Wireless Headphones", text(rows.getChildAt(1), R.id.name));

        // add_qty raises the first row's quantity from 1 to 2 before the update is sent.
        rows.getChildAt(0).findViewById(R.id.add_qty).performClick();
        type(wishlist, R.id.update_wishlist_et, "For the office");
        wishlist.updateMyWishlist(null);
        // The update finishes this wishlist screen and starts a new one, which the next step picks
        // up with started.
        waitFor(wishlist::isFinishing);
        assertEquals(2, items.get(0).getQty());
        assertEquals("For the office", items.get(0).getDescription());

        MyWishlistActivity second = started(wishlist, MyWishlistActivity.class);
        wishlistRows(second).getChildAt(1).findViewById(R.id.remove_item).performClick();
        // The remove icon opens a support-library popup; its delete item is then confirmed with
        // ok.
        clickPopupItem(second, second.getString(R.string.delete));
        ok();
        waitFor(second::isFinishing);
        assertEquals(1, items.size());

        MyWishlistActivity third = started(second, MyWishlistActivity.class);
        assertEquals("2", text(wishlistRows(third), R.id.qty));
        // Moving to the cart takes the remaining item with its quantity of 2, so the cart holds 2
        // and the wishlist ends up empty.
        third.findViewById(R.id.add_to_card_btn).performClick();
        ok();
        waitFor(third::isFinishing);
        assertTrue(items.isEmpty());
        assertEquals(2, cartCount(id));
        assertEquals("You added Classic Cotton T-Shirt to your shopping cart.", ShadowToast.getTextOfLatestToast());
    }
}
