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
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import com.lorvilia.mobikul.ui.fragment.DashboardFragment;
import com.lorvilia.standin.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The customer account's jobs, one test each, run as a customer would against the stand-in. */
public class AccountTest extends AppTestBase {

    static final String MARA = "mara.quinn@example.com";
    static final Store STORE = STAND_IN.store();

    /** The carts these tests fill for the seed customer are emptied again. */
    @After
    public void dropMarasCart() {
        synchronized (STORE) {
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
            Store.Cart cart = STORE.customerCart(STORE.customer(customerId), false);
            return cart == null ? 0 : cart.getCount();
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Runs the action, waits for the dialog the reply brings (not a progress dialog) and returns its message. */
    static String reply(Runnable action) {
        ShadowAlertDialog.reset();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Makes a new customer through the app's create-account request and logs the app in as them; returns the id. */
    static String newCustomer(Context context, String first, String last) {
        String email = first.toLowerCase() + System.nanoTime() + "@example.com";
        String[] reply = new String[1];
        new com.lorvilia.mobikul.connection.VolleyConnection(context, (response, method) -> reply[0] = response)
                .execute("mobikulCustomerCreatePost", first, last, email, "secret123", "false");
        waitFor(() -> reply[0] != null);
        String id = String.valueOf(STORE.customerByEmail(email).getId());
        logIn(id, email, first + " " + last);
        return id;
    }

    /** Switches the drawer of a logged-in app to the customer menu and opens its row (1 dashboard ... 6 downloads). */
    static Fragment open(MainActivity main, int row) {
        main.findViewById(R.id.nav_header_email_n_menu_switcher).performClick();
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_recycler_view);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 480, 4000);
        drawer.getChildAt(row).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView() != null
                && !main.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass().getSimpleName().equals("MobikulHomeFragment"));
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static MainActivity startLoggedIn(String id, String email, String name) {
        logIn(id, email, name);
        return startApp();
    }

    static ListView list(MainActivity main, int id) {
        ListView list = main.findViewById(id);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void logInShowsTheCustomerAndKeepsTheGuestCart() {
        String quote;
        synchronized (STORE) {
            quote = STORE.addToCart(null, STORE.buy(STORE.product("101"), new JsonObject(), 2, "1"), "1").getQuoteId();
        }
        BaseActivity.mCustomerDataSharedEditor.putString("quoteId", quote).apply();
        int before = cartCount("1");
        MainActivity main = startApp();
        main.findViewById(R.id.nav_header_email_n_menu_switcher).performClick();
        LoginActivity login = started(main, LoginActivity.class);
        type(login, R.id.login_email, MARA);
        type(login, R.id.login_password, "secret12");
        assertEquals("Invalid login or password.", reply(() -> login.findViewById(R.id.login_button).performClick()));

        type(login, R.id.login_password, "secret123");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        assertEquals(customer("1").getName(), text(main, R.id.nav_header_username));
        assertEquals(MARA, text(main, R.id.nav_header_email));
        assertEquals(before + 2, cartCount("1"));
        assertEquals(String.valueOf(before + 2), BaseActivity.mCustomerDataShared.getString("cartItems", ""));
        assertEquals("0", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
    }

    @Test
    public void forgottenPasswordShowsTheStandInsAnswer() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_email, MARA);
        assertEquals("A link to reset your password has been sent to " + MARA + ".", reply(() -> login.findViewById(R.id.forgot_password).performClick()));
        type(login, R.id.login_email, "nobody@example.com");
        assertEquals("There is no account with the email address nobody@example.com.",
                reply(() -> login.findViewById(R.id.forgot_password).performClick()));
    }

    @Test
    public void createAccountLogsTheNewCustomerIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.create_account_button).performClick();
        CreateAccountActivity create = started(login, CreateAccountActivity.class);
        String email = "ada" + System.nanoTime() + "@example.com";
        type(create, R.id.firstname, "Ada");
        type(create, R.id.lastname, "Byron");
        type(create, R.id.email_address, email);
        type(create, R.id.regpassword, "analytic1");
        type(create, R.id.confirmation, "analytic1");
        create.findViewById(R.id.is_subscribed).performClick();
        assertEquals("Thank you for registering with Main Website.", reply(() -> create.createPost(null)));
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
        Fragment dashboard = open(main, 1);
        waitFor(() -> main.findViewById(R.id.dashboardContainer).getVisibility() == View.VISIBLE);
        Store.Customer mara = customer("1");
        assertEquals(mara.getName(), text(main, R.id.customername));
        assertEquals(MARA, text(main, R.id.customermailid));
        assertTrue(text(main, R.id.billingaddress).contains("12 Orchard Lane\nFresno, California, 93650\nUnited States"));
        assertTrue(text(main, R.id.shippingaddress).contains("Quinn Design\n8 rue des Lilas\nBât. B\nLyon, 69003\nFrance"));
        assertEquals(mara.isNewsletter(), ((android.widget.CheckBox) main.findViewById(R.id.cbsuscribe)).isChecked());
        LinearLayout orders = main.findViewById(R.id.orderLayout);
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
        assertEquals(first, "#" + order.getStringExtra("orderId"));
        assertTrue(dashboard instanceof DashboardFragment);
    }

    /** What a gallery's content provider answers for a picked image: its file. */
    public static class Gallery extends ContentProvider {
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

    @Test
    public void profilePictureFromTheLibraryIsUploadedAndShown() throws Exception {
        File picture = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", picture);
        Robolectric.buildContentProvider(Gallery.class).create("media").get().path = picture.getPath();
        MainActivity main = startLoggedIn("1", MARA, "Mara Quinn");
        Fragment dashboard = open(main, 1);
        waitFor(() -> main.findViewById(R.id.dashboardContainer).getVisibility() == View.VISIBLE);

        dashboard.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> !BaseActivity.mCustomerDataShared.getString("customerProfileImage", "").isEmpty());
        String url = BaseActivity.mCustomerDataShared.getString("customerProfileImage", "");
        assertTrue(url.startsWith(STAND_IN.homeUrl() + "/customerfiles/picture/1/"));
        try (InputStream served = new URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(picture.toPath()), served.readAllBytes()));
        }
        for (int id : new int[]{R.id.profile_image, R.id.header_profile_image}) {
            android.widget.ImageView image = main.findViewById(id);
            // Picasso hands its results over in timed batches: the clock has to move on.
            waitFor(() -> {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 37;
            });
        }
    }

    @Test
    public void accountInfoSavesTheNewName() {
        String id = newCustomer(RuntimeEnvironment.getApplication(), "Alan", "Turing");
        MainActivity main = startApp();
        open(main, 4);
        waitFor(() -> main.findViewById(R.id.accinfoContainer).getVisibility() == View.VISIBLE);
        assertEquals("Alan", text(main, R.id.accinfofirstnameValueai));
        type(main, R.id.accinfofirstnameValueai, "Alan M.");
        main.findViewById(R.id.button1).performClick();
        waitFor(() -> customer(id).getFirstname().equals("Alan M."));
        waitFor(() -> BaseActivity.mCustomerDataShared.getString("customerName", "").equals("Alan M. Turing"));
    }
}
