/*
 * Tests for the product page, ProductActivity, and for the gallery and review screens it opens,
 * with cart, wishlist and review writes checked against the store reached through STAND_IN. page
 * builds the activity with the extras that product lists pass, loaded waits until the product
 * layout is visible, and tab selects a pager item and idles so that its fragment exists. touch,
 * doubleTap and swipeLeft build timed MotionEvents for the gesture handling, and texts flattens a
 * view tree into newline-separated text for content checks. Store reads happen inside the store
 * object's lock.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.customresources.TouchImageView;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.FullScreenImageScrollactivity;
import com.lorvilia.mobikul.ui.activity.LoginActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ProductActivity;
import com.lorvilia.mobikul.ui.activity.ReviewActivity;
import com.lorvilia.mobikul.ui.fragment.DescriptionTabFragment;
import com.lorvilia.mobikul.ui.fragment.FeaturedTabFragment;
import com.lorvilia.mobikul.ui.fragment.ReviewsTabFragment;
import com.lorvilia.standin.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ProductPageTest extends AppTestBase {

    /** The product page as the lists start it. */
    static ActivityController<ProductActivity> page(String id) {
        // setup runs the activity through create, start and resume, and the controller is returned
        // so that tests can pause, restart or recreate the page.
        return Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("idOfProduct", id).putExtra("nameOfProduct", "x")).setup();
    }

    static ProductActivity open(String id) {
        return loaded(page(id).get());
    }

    static ProductActivity loaded(ProductActivity page) {
        // product_layout only becomes visible once the product reply has been shown, so it marks a
        // fully loaded page.
        waitFor(() -> page.findViewById(R.id.product_layout).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The view of the tab at this position, once the pager shows it. */
    static View tab(ProductActivity page, int position, Class<? extends Fragment> type) {
        ((ViewPager) page.findViewById(R.id.product_tabs_pager)).setCurrentItem(position);
        // setCurrentItem queues fragment transactions, and idling runs them so the fragment and
        // its view exist; the first fragment of the given type is returned, and an AssertionError
        // is thrown if there is none.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** Waits for the next toast and returns its text. */
    static String nextToast(int shown) {
        // The caller passes the number of toasts already shown; for example, nextToast(1) after
        // one earlier toast waits for the second and returns its text.
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static void touch(View view, int action, float x, float y, long downTime, long time) {
        // A metaState of 0 means no modifier keys; the event is recycled after dispatch because
        // obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps start 100 ms apart and each lasts 30 ms, close enough to count as a double tap;
        // idling 500 ms afterwards lets the detector's pending timeouts run so the gesture
        // completes.
        for (long down : new long[]{t, t + 100}) {
            touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, down, down);
            touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, down, down + 30);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger drawn 200 px to the left across the view. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // The finger starts at 80% of the width and moves 50 px four times at 20 ms steps, then
        // lifts 200 px to the left at 100 ms, about 2000 px per second.
        float x = view.getWidth() * 0.8f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y, t, t);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x - 50 * i, y, t, t + 20 * i);
        }
        touch(view, MotionEvent.ACTION_UP, x - 200, y, t, t + 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Store.Cart guestCart() {
        // guestQuote returns null when nothing has been added yet, which the required-option test
        // relies on.
        return STAND_IN.store().guestQuote(BaseActivity.mCustomerDataShared.getString("quoteId", ""));
    }

    static String texts(View view) {
        // TextViews, including their subclasses such as Button and EditText, give their text plus
        // a newline; groups recurse in child order; any other view adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void productFromTheHomeScreenShowsTheStoresData() {
        MainActivity main = startApp();
        LinearLayout featured = main.findViewById(R.id.featured_Product_Layout);
        // The tag is the Integer 0, matched with equals, which selects the first featured product.
        featured.findViewWithTag(0).findViewById(R.id.productImage).performClick();
        ProductActivity page = loaded(started(main, ProductActivity.class));

        assertEquals("Classic Cotton T-Shirt", text(page, R.id.product_name));
        assertEquals("$14.99", text(page, R.id.product_price));
        // The gallery holds one view per product image, so this product has two.
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.product_gallery_layout)).getChildCount());
        ViewPager pager = page.findViewById(R.id.product_tabs_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Additional Information", pager.getAdapter().getPageTitle(1).toString());
        WebView description = tab(page, 0, DescriptionTabFragment.class).findViewById(R.id.product_desc_wv);
        // The description is loaded with loadDataWithBaseURL, and the shadow keeps the last data
        // it was given.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("soft combed cotton"));
        TableLayout information = tab(page, 1, FeaturedTabFragment.class).findViewById(R.id.feature_layout);
        assertEquals(2, information.getChildCount());
        assertTrue(texts(information).startsWith("Material\n100% cotton\n"));
        String reviews = texts(tab(page, 2, ReviewsTabFragment.class));
        // A review is rendered as title, text, nickname and date, followed by its rating labels,
        // in that order.
        assertTrue(reviews, reviews.contains("Comfortable\nSoft and keeps its shape after washing.\nMara\n2024-02-11\nQuality\n"));
    }

    @Test
    public void aTappedImageOpensTheGalleryThereAndAThumbnailTurnsThePage() {
        ProductActivity page = open("101");
        ((LinearLayout) page.findViewById(R.id.product_gallery_layout)).getChildAt(1).performClick();
        FullScreenImageScrollactivity gallery = started(page, FullScreenImageScrollactivity.class);
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ((LinearLayout) gallery.findViewById(R.id.smallImageBtnlayout)).getChildAt(0).findViewById(R.id.smallimageButton).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aZoomedImagePansInsteadOfTurningThePageAndATapTogglesTheThumbnails() {
        ProductActivity page = open("101");
        ((LinearLayout) page.findViewById(R.id.product_gallery_layout)).getChildAt(0).performClick();
        FullScreenImageScrollactivity gallery = started(page, FullScreenImageScrollactivity.class);
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        TouchImageView image = (TouchImageView) pager.getChildAt(0);
        // The image needs its drawable and its size before scroll limits can be computed.
        waitFor(() -> image.getDrawable() != null && image.getWidth() > 0);
        // Unzoomed, the image fits its width and cannot scroll, so swipes pass on to the pager.
        assertFalse(image.canScrollHorizontally(1));

        doubleTap(image);
        // After a double tap the image is zoomed and can scroll both ways; the swipe is then taken
        // by panning, so the page stays at 0 and the image can now scroll back to the left.
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(image.canScrollHorizontally(-1));

        doubleTap(image);
        // A second double tap restores the fitted scale, so the same swipe now turns to page 1.
        assertFalse(image.canScrollHorizontally(1) || image.canScrollHorizontally(-1));
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());

        View strip = gallery.findViewById(R.id.smallImageBtnHSV);
        long t = SystemClock.uptimeMillis();
        touch(image, MotionEvent.ACTION_DOWN, 10, 10, t, t);
        touch(image, MotionEvent.ACTION_UP, 10, 10, t, t + 30);
        // Idling 500 ms lets the double-tap window pass, so the tap counts as a single tap and
        // hides the thumbnail strip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void addToCartWithQuantityTwo() {
        ProductActivity page = open("101");
        ((EditText) page.findViewById(R.id.product_qty)).setText("2");
        page.findViewById(R.id.add_to_cart_btn).performClick();
        assertEquals("You added Classic Cotton T-Shirt to your shopping cart.", nextToast(0));
        synchronized (STAND_IN.store()) {
            // The cart count is the summed quantity, so one line of quantity 2 reads 2.
            assertEquals(2, guestCart().getCount());
        }
        assertEquals("2", BaseActivity.mCustomerDataShared.getString("cartItems", ""));
        // The decor view's text includes the toolbar, where the cart title shows the new count.
        assertTrue(texts(page.getWindow().getDecorView()).contains("Cart (2)"));
    }

    @Test
    public void aRequiredChoiceIsNeededAndGoesWithTheCartLine() {
        ProductActivity page = open("102");
        page.findViewById(R.id.add_to_cart_btn).performClick();
        assertEquals("Please specify the product's required option(s).", nextToast(0));
        // The refused add created no guest cart, so the lookup gives null.
        assertNull(guestCart());

        LinearLayout choices = page.findViewById(R.id.product_choices_layout);
        assertEquals("Size *", ((TextView) choices.getChildAt(0)).getText().toString());
        // Required choices are labelled with " *", and priced ones show their surcharge after two
        // spaces.
        assertEquals("Gift message  +$2.00", ((TextView) choices.getChildAt(2)).getText().toString());
        Spinner size = (Spinner) choices.getChildAt(1);
        assertEquals("L  +$3.00", size.getAdapter().getItem(3));
        size.setSelection(3);
        ((EditText) choices.getChildAt(3)).setText("For Ann");
        page.findViewById(R.id.add_to_cart_btn).performClick();
        assertEquals("You added Summer Dress to your shopping cart.", nextToast(1));
        synchronized (STAND_IN.store()) {
            Store.CartItem line = guestCart().getItems().get(0);
            // The cart line keeps each chosen option as a label with a list of values, in the
            // order the choices appear on the page.
            assertEquals("[{\"label\":\"Size\",\"value\":[\"L\"]},{\"label\":\"Gift message\",\"value\":[\"For Ann\"]}]", line.getOptions().toString());
            assertEquals(44.0, line.getPrice(), 0.001);
        }
    }

    @Test
    public void wishlistWhenLoggedInAndTheLogInPromptForAGuest() {
        ProductActivity guestPage = open("106");
        guestPage.findViewById(R.id.add_to_wishlist_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please log in first.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(guestPage).getNextStartedActivity().getComponent().getClassName());

        logIn("1", AccountTest.MARA, "Mara Quinn");
        ProductActivity page = open("106");
        page.findViewById(R.id.add_to_wishlist_btn).performClick();
        // The guest's login prompt can still be the latest dialog, so the wait matches the exact
        // reply text; String.valueOf turns a missing message into "null" rather than throwing.
        waitFor(() -> "Wireless Headphones has been added to your wishlist.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        synchronized (STAND_IN.store()) {
            assertTrue(STAND_IN.store().getWishlists().get(1).stream().anyMatch(item -> item.getProductId() == 106));
        }
    }

    @Test
    public void aCompleteReviewIsStoredAndShowsOnTheProductPage() {
        // The controller is kept so that the page can later be stopped and restarted to reload.
        ActivityController<ProductActivity> controller = page("104");
        ProductActivity page = loaded(controller.get());
        page.findViewById(R.id.write_review_btn).performClick();
        ReviewActivity review = started(page, ReviewActivity.class);
        waitFor(() -> review.findViewById(R.id.review_container_cv).getVisibility() == View.VISIBLE);
        TableLayout averages = review.findViewById(R.id.productRatingContainer);
        assertEquals("Quality\nPrice\nValue\n", texts(averages));
        // Row 1 of the averages table is Price, and its second child is the rating bar showing the
        // mean of the existing review.
        assertEquals(3.0, ((RatingBar) ((ViewGroup) averages.getChildAt(1)).getChildAt(1)).getRating(), 0.01);
        assertTrue(texts(review.findViewById(R.id.reviewLayout)).startsWith("Great battery\nLasts two days.\n"));
        assertEquals("Total 1 customer reviews", text(review, R.id.totalReviews));

        ((EditText) review.findViewById(R.id.nicknameField)).setText("Kim");
        ((EditText) review.findViewById(R.id.sammaryField)).setText("Solid");
        ((EditText) review.findViewById(R.id.reviewField)).setText("Good value for the money.");
        LinearLayout form = review.findViewById(R.id.feedback_form_rating_layout);
        for (int i = 0; i < 3; i++) {
            ((RatingBar) form.findViewWithTag("RatingBar" + i)).setRating(4 - i);
        }
        review.findViewById(R.id.submit_review_btn).performClick();
        assertEquals("Your review has been saved.", nextToast(0));
        synchronized (STAND_IN.store()) {
            assertEquals("{\"1\":4,\"2\":3,\"3\":2}", STAND_IN.store().product("104").getAsJsonArray("reviews").get(1).getAsJsonObject().get("ratings").toString());
        }

        ViewPager pager = page.findViewById(R.id.product_tabs_pager);
        Object shown = pager.getAdapter();
        controller.pause().stop().restart();
        // Restarting reloads the product, and a new adapter object replacing the old one marks the
        // point at which the reload has been applied.
        waitFor(() -> pager.getAdapter() != shown);
        assertTrue(texts(tab(page, 2, ReviewsTabFragment.class)).contains("Total 2 customer reviews\n"));
        assertTrue(texts(tab(page, 2, ReviewsTabFragment.class)).contains("Solid\nGood value for the money.\nKim\n"));
    }

    @Test
    public void theReviewFormRefusesAnEmptyFieldOrAnUnsetRating() {
        ProductActivity page = open("106");
        page.findViewById(R.id.write_review_btn).performClick();
        ReviewActivity review = started(page, ReviewActivity.class);
        waitFor(() -> review.findViewById(R.id.review_container_cv).getVisibility() == View.VISIBLE);
        EditText nickname = review.findViewById(R.id.nicknameField);
        Button submit = review.findViewById(R.id.submit_review_btn);
        submit.performClick();
        // With every field empty, the nickname is the first field given an error.
        assertNotNull(nickname.getError());

        nickname.setText("Kim");
        ((EditText) review.findViewById(R.id.sammaryField)).setText("Solid");
        ((EditText) review.findViewById(R.id.reviewField)).setText("Good.");
        ((RatingBar) review.findViewById(R.id.feedback_form_rating_layout).findViewWithTag("RatingBar0")).setRating(5);
        submit.performClick();
        // The text fields now pass, but with only one of the three ratings set the form is refused
        // with a dialog.
        assertNull(nickname.getError());
        assertEquals("Please select one of each of the ratings above.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A full second of idling gives any request that was wrongly sent time to land, so the
        // review count of 1 shows that nothing was stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        synchronized (STAND_IN.store()) {
            assertEquals(1, STAND_IN.store().product("106").getAsJsonArray("reviews").size());
        }
    }

    @Test
    public void aHalfStarCountsAsAWholeStarAndReplacesAnEarlierRating() {
        ProductActivity page = open("106");
        page.findViewById(R.id.write_review_btn).performClick();
        ReviewActivity review = started(page, ReviewActivity.class);
        waitFor(() -> review.findViewById(R.id.review_container_cv).getVisibility() == View.VISIBLE);
        ((EditText) review.findViewById(R.id.nicknameField)).setText("Kim");
        ((EditText) review.findViewById(R.id.sammaryField)).setText("Fine");
        ((EditText) review.findViewById(R.id.reviewField)).setText("Does the job.");
        LinearLayout form = review.findViewById(R.id.feedback_form_rating_layout);
        for (int i = 0; i < 3; i++) {
            RatingBar bar = form.findViewWithTag("RatingBar" + i);
            bar.setRating(3);
            // Each bar goes from 3 stars to 0.5, and the saved value is 1 for each, so the later
            // half star replaces the earlier rating and is rounded up to a whole star.
            bar.setRating(0.5f);
        }
        review.findViewById(R.id.submit_review_btn).performClick();
        assertEquals("Your review has been saved.", nextToast(0));
        String saved;
        synchronized (STAND_IN.store()) {
            com.google.gson.JsonArray reviews = STAND_IN.store().product("106").getAsJsonArray("reviews");
            // The new review is removed again, so product 106 keeps the single review that the
            // other tests count on.
            saved = reviews.remove(reviews.size() - 1).getAsJsonObject().get("ratings").toString();
        }
        assertEquals("{\"1\":1,\"2\":1,\"3\":1}", saved);
    }

    @Test
    public void withoutAdditionalInformationTheSecondTabIsReviewsAndOffersTheFirstReview() {
        ProductActivity page = open("110");
        ViewPager pager = page.findViewById(R.id.product_tabs_pager);
        // With no additional information there are only two tabs, and Reviews moves to position 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Reviews", pager.getAdapter().getPageTitle(1).toString());
        tab(page, 1, ReviewsTabFragment.class).findViewById(R.id.first_review_tv).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), intent.getComponent().getClassName());
        // The first-review link starts ReviewActivity with the product's id and name taken from
        // the loaded page.
        assertEquals("110", intent.getStringExtra("productId"));
        assertEquals("Kitchen Starter Set", intent.getStringExtra("productName"));
    }

    /** A rotation recreates the page: the tabs the system brings back show the same product. */
    @Test
    public void theTabsKeepTheirContentWhenThePageIsRecreated() {
        ActivityController<ProductActivity> controller = page("101");
        // Showing tab 1 first means that the recreated activity restores the pager's fragments
        // from saved state rather than building them new.
        tab(loaded(controller.get()), 1, FeaturedTabFragment.class);
        ProductActivity page = loaded(controller.recreate().get());
        // On the middle tab all three tabs are built: these are the ones the system brought back.
        WebView description = tab(page, 1, DescriptionTabFragment.class).findViewById(R.id.product_desc_wv);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("soft combed cotton"));
        assertTrue(texts(tab(page, 1, FeaturedTabFragment.class)).startsWith("Material\n100% cotton\n"));
        assertTrue(texts(tab(page, 1, ReviewsTabFragment.class)).contains("Comfortable\nSoft and keeps its shape after washing.\nMara\n"));

        // The page for product 110 is recreated as well, to check that the restored reviews tab
        // still knows the product name it passes on.
        controller = page("110");
        loaded(controller.get());
        page = loaded(controller.recreate().get());
        tab(page, 1, ReviewsTabFragment.class).findViewById(R.id.first_review_tv).performClick();
        assertEquals("Kitchen Starter Set", shadowOf(page).getNextStartedActivity().getStringExtra("productName"));
    }

    @Test
    public void choicesOfEachKindReachTheCart() {
        ProductActivity hoodie = open("103");
        ((Spinner) ((LinearLayout) hoodie.findViewById(R.id.product_choices_layout)).getChildAt(1)).setSelection(3);
        hoodie.findViewById(R.id.add_to_cart_btn).performClick();
        nextToast(0);
        ProductActivity album = open("109");
        ((CheckBox) ((LinearLayout) ((LinearLayout) album.findViewById(R.id.product_choices_layout)).getChildAt(1)).getChildAt(1)).setChecked(true);
        album.findViewById(R.id.add_to_cart_btn).performClick();
        nextToast(1);
        ProductActivity set = open("110");
        LinearLayout choices = set.findViewById(R.id.product_choices_layout);
        // The grouped product lists each member with its price, and the EditText after it sets
        // that member's quantity.
        assertEquals("Bamboo Cutting Board  $15.00", ((TextView) choices.getChildAt(2)).getText().toString());
        ((EditText) choices.getChildAt(3)).setText("2");
        set.findViewById(R.id.add_to_cart_btn).performClick();
        // Each add waits for its own toast, so all three lines exist before the cart is read.
        nextToast(2);
        synchronized (STAND_IN.store()) {
            StringBuilder lines = new StringBuilder();
            guestCart().getItems().forEach(item -> lines.append(item.getProductId()).append(' ').append(item.getQty()).append(' ').append(item.getBuyRequest()).append('\n'));
            // Each line reads product id, quantity and buy request; the grouped add is recorded as
            // its member product with quantity 2 and an empty request.
            assertEquals("103 1 {\"super_attribute\":{\"141\":\"23\"}}\n109 1 {\"links\":[\"3\"]}\n112 2 {}\n", lines.toString());
        }
    }

    @Test
    public void aProductTheStoreDoesNotHaveClosesThePage() {
        ProductActivity page = page("999").get();
        // A missing product shows this toast and finishes the page, so the test does not wait for
        // a loaded page first.
        assertEquals("The product was not found.", nextToast(0));
        assertTrue(page.isFinishing());
    }
}
