/*
 * Robolectric tests that drive the home screen, MainActivity, and check what reaches the views,
 * the shared preferences and the store reached through STAND_IN. Each test starts the app with
 * startApp or a built activity, acts on views found by id, and then waits with waitFor or idles
 * the main looper before it asserts, because server replies arrive off the main thread. The
 * private helpers lay out the navigation drawer's RecyclerView at a fixed size so that its rows
 * have views, find rows by position or by title, and pick product buttons from the new-products
 * row by their tag. Store state is read while holding the store object's lock.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.adapter.NavDrawerRecyclerViewExpandableAdapter;
import com.lorvilia.mobikul.ui.activity.AdvancedSearchActivity;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.LoginActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ProductActivity;
import com.lorvilia.mobikul.ui.activity.SearchTermsActivity;
import com.lorvilia.mobikul.ui.activity.SplashScreenActivity;
import com.lorvilia.mobikul.ui.fragment.MobikulHomeFragment;
import com.lorvilia.standin.Store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends AppTestBase {

    @Test
    public void startShowsTheStandInsCatalog() {
        MainActivity main = startApp();
        // Row 0 is the first category from the catalog reply, so its title shows that the drawer
        // was filled from the store's data.
        assertEquals("Clothing", drawerRow(main, 0).getText().toString());
        assertTrue(((LinearLayout) main.findViewById(R.id.new_product_layout)).getChildCount() > 0);
        assertTrue(((LinearLayout) main.findViewById(R.id.featured_Product_Layout)).getChildCount() > 0);
        // The banner pager only gets an adapter, and dot_group only gets its three children, once
        // the home data has been applied.
        assertNotNull(((android.support.v4.view.ViewPager) main.findViewById(R.id.banner_pager)).getAdapter());
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.dot_group)).getChildCount());
    }

    @Test
    public void addingASimpleProductFillsTheStandInsCartAndTheBadge() {
        MainActivity main = startApp();
        // The button whose tag ends in "/1" is expected to add straight to the cart, while the one
        // ending in "/0" is expected below to open the product page instead.
        View addToCart = productButton(main, "/1");
        addToCart.performClick();
        // The add request is answered asynchronously, and its toast marks the reply, so waiting
        // for the toast puts every check below after the cart was written.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The quote id saved in the customer preferences keys the cart in the store's map; if it
        // were missing, "0" would find no cart and cart.getCount would throw.
        String quoteId = BaseActivity.mCustomerDataShared.getString("quoteId", "0");
        Store.Cart cart = STAND_IN.store().getCarts().get(quoteId);
        assertEquals(1, cart.getCount());
        assertEquals("1", BaseActivity.mCustomerDataShared.getString("cartItems", ""));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The cart menu item's title is the label followed by " (count)", for example "Cart (1)"
        // after one item.
        assertEquals(main.getString(R.string.action_cart) + " (1)", toolbar.getMenu().findItem(R.id.action_cart).getTitle().toString());

        productButton(main, "/0").performClick();
        Intent productPage = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), productPage.getComponent().getClassName());
        com.google.gson.JsonObject needsAChoice = STAND_IN.store().product(productPage.getStringExtra("idOfProduct"));
        // Either a required option or a type other than "simple" explains why the tap opened the
        // page rather than adding to the cart.
        assertTrue(Store.requiredOptions(needsAChoice) || !"simple".equals(needsAChoice.get("typeId").getAsString()));
        // The count is still 1, which proves that the second tap added nothing.
        assertEquals(1, cart.getCount());
    }

    @Test
    public void wishlistAsksAGuestToLogInAndStoresForACustomer() {
        MainActivity guest = startApp();
        wishlistButton(guest).performClick();
        assertEquals(guest.getString(R.string.login_first_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button posts the start of the login screen to the main looper; idling runs
        // it before getNextStartedActivity reads it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // The customer id "1" matches the key that wishlistQuantity reads, so the two must change
        // together.
        logIn("1", AccountTest.MARA, "Mara Quinn");
        // The quantity is read before the tap, so the check holds whatever earlier tests left in
        // the wishlist; one tap adds exactly one unit.
        int before = wishlistQuantity();
        MainActivity customer = startApp();
        wishlistButton(customer).performClick();
        replyDialog();
        assertEquals(before + 1, wishlistQuantity());
    }

    @Test
    public void newsletterSubscribesAValidEmailAndRefusesOthersOnScreen() {
        MainActivity main = startApp();
        EditText email = main.findViewById(R.id.news_letter_field);
        // An empty field must set some error, but the test does not check its text.
        email.setText("");
        main.findViewById(R.id.subscribe).performClick();
        assertNotNull(email.getError());
        email.setText("not-an-email");
        main.findViewById(R.id.subscribe).performClick();
        assertEquals(main.getString(R.string.enter_valid_email), email.getError().toString());
        // No dialog means that neither empty nor malformed input reached the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        email.setText("reader@example.org");
        main.findViewById(R.id.subscribe).performClick();
        assertEquals(main.getString(R.string.Success), shadowOf(replyDialog()).getTitle().toString());
        // Subscribers are keyed by email address.
        assertTrue(STAND_IN.store().getSubscribers().containsKey("reader@example.org"));
    }

    @Test
    public void drawerSwitchesStoreThroughTheSplashAndOpensSearchScreens() {
        MainActivity main = startApp();
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_recycler_view);
        NavDrawerRecyclerViewExpandableAdapter adapter = (NavDrawerRecyclerViewExpandableAdapter) drawer.getAdapter();
        // Rows are found by title, not by fixed position, so the test survives changes in the
        // drawer's order; the advanced search row is expected directly after the search terms row.
        int storeRow = rowWithTitle(main, main.getString(R.string.store));
        int searchTermsRow = rowWithTitle(main, main.getString(R.string.nav_search_terms_label));
        row(main, searchTermsRow + 1).performClick();
        assertEquals(AdvancedSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(main, searchTermsRow).performClick();
        assertEquals(SearchTermsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Expanding the store row inserts its store views after it, so +1 is the first view and +2
        // the second; the layOut call gives the new rows views before one is clicked.
        adapter.expandParent(storeRow);
        layOut(drawer);
        row(main, storeRow + 2).performClick();
        // Choosing the second store view writes storeId "2", finishes the home screen and restarts
        // through the splash, which reloads the catalog in the new language.
        assertEquals("2", BaseActivity.mConfigShared.getString("storeId", ""));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
        MainActivity french = startApp(restart);
        assertEquals("Vêtements", drawerRow(french, 0).getText().toString());
    }

    @Test
    public void aRefusedApiLogInIsShownAndTheSplashGoesOn() {
        // The property is set for this test only, and the finally block clears it so that later
        // tests in the same JVM log in as usual.
        System.setProperty("store.soapPassword", "changed");
        try {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // The splash goes on to start its next screen even after the refusal, so a started
            // activity marks the point at which the toast can be checked.
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            assertEquals("Access denied: wrong API user name or password.", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("store.soapPassword");
        }
    }

    @Test
    public void aHomeScreenStartedWithoutTheSplashsReplyFetchesTheCatalogAndFillsTheDrawer() throws Exception {
        // A new process, as after the system ended the app, holds no store data from the splash.
        java.lang.reflect.Field storeData = MainActivity.class.getDeclaredField("storeDataArr");
        // The field is static, so set takes a null target; clearing it removes data that earlier
        // tests left in this JVM.
        storeData.setAccessible(true);
        storeData.set(null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_recycler_view);
        // The drawer's adapter is only set once the home screen's own fetch has returned.
        waitFor(() -> drawer.getAdapter() != null);
        assertEquals("Clothing", drawerRow(main, 0).getText().toString());
        int storeRow = rowWithTitle(main, main.getString(R.string.store));
        ((NavDrawerRecyclerViewExpandableAdapter) drawer.getAdapter()).expandParent(storeRow);
        // The first child under the expanded store row is the first store view, which is expected
        // to be English.
        assertEquals("English", drawerRow(main, storeRow + 1).getText().toString());
    }

    @Test
    public void aRecreatedHomeScreenKeepsASingleHomeFragment() {
        Intent home = startApp().getIntent();
        // A second activity is built from the same intent; recreate destroys it and builds it
        // again from saved state, and if onCreate added a fresh home fragment each time, two would
        // be counted here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        long homes = controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MobikulHomeFragment).count();
        assertEquals(1, homes);
        assertTrue(((LinearLayout) controller.get().findViewById(R.id.new_product_layout)).getChildCount() > 0);
    }

    /** The banner timer's thread ends when the customer leaves the home screen for the dashboard. */
    @Test
    public void leavingTheHomeScreenStopsItsBannerTimer() throws InterruptedException {
        // The threads that already exist are recorded first, so the filter below keeps only timer
        // threads started by this launch; java.util.Timer names its threads "Timer-" followed by a
        // number.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        MainActivity main = AccountTest.startLoggedIn("1", AccountTest.MARA, "Mara Quinn");
        List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> before.contains(thread) || !thread.getName().startsWith("Timer-"));
        assertEquals(1, timers.size());
        AccountTest.open(main, 1);
        // join waits at most two seconds; a thread that is still alive afterwards means the timer
        // was left running.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    private static View row(MainActivity main, int position) {
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_recycler_view);
        // A RecyclerView only creates views for laid-out rows, and findViewByPosition returns null
        // otherwise; the 4000 px height lets many rows fit.
        layOut(drawer);
        return drawer.getLayoutManager().findViewByPosition(position);
    }

    private static TextView drawerRow(MainActivity main, int position) {
        View row = row(main, position);
        TextView title = row.findViewById(R.id.nav_drawer_parent_title);
        // Parent rows and child rows use different title ids, so the child id is tried when the
        // parent id is absent.
        return title != null ? title : (TextView) row.findViewById(R.id.nav_drawer_child_title);
    }

    private static int rowWithTitle(MainActivity main, String title) {
        // The loop has no end bound: if no row has the title, drawerRow eventually gets a null row
        // and the NullPointerException fails the test.
        for (int i = 0; ; i++) {
            if (drawerRow(main, i).getText().toString().equals(title)) {
                return i;
            }
        }
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    private static View productButton(MainActivity main, String flag) {
        LinearLayout row = main.findViewById(R.id.new_product_layout);
        // As in rowWithTitle, running past the last child gives a null view and fails with a
        // NullPointerException.
        for (int i = 0; ; i++) {
            View button = row.getChildAt(i).findViewById(R.id.add_to_card_btn);
            if (button.getTag().toString().endsWith(flag)) {
                return button;
            }
        }
    }

    private static View wishlistButton(MainActivity main) {
        return ((LinearLayout) main.findViewById(R.id.new_product_layout)).getChildAt(0).findViewById(R.id.action_wishlist);
    }

    private static int wishlistQuantity() {
        synchronized (STAND_IN.store()) {
            // A customer with no wishlist entry gets an empty list, so the sum is 0; the lock
            // keeps the read consistent with writes from the server thread.
            return STAND_IN.store().getWishlists().getOrDefault(1, java.util.List.of()).stream().mapToInt(Store.WishlistItem::getQty).sum();
        }
    }
}
