/*
 * Robolectric tests that drive the catalog screens: the drawer and subcategory screens, the
 * product list with paging, the list and grid switch, sorting, layered filters, cart and wishlist
 * buttons, quick search, search terms and advanced search. Most tests open CategoryActivity from
 * an intent built by category() or a search intent and wait until its adapter exists. names() then
 * lays the RecyclerView out tall enough that every page loads. Sort and filter screens are built
 * from the intent the list started for result, and finished() feeds their result back into the
 * list. Static fields such as SorterActivity.directionId, CategoryActivity.selectedSortData and
 * filterData carry state between screens, and the tests reset or assert them.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvilia.mobikul.helper.MySuggestionProvider;
import com.lorvilia.mobikul.ui.activity.AdvancedSearchActivity;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.CategoryActivity;
import com.lorvilia.mobikul.ui.activity.LayeredNavigationActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ProductActivity;
import com.lorvilia.mobikul.ui.activity.SearchTermsActivity;
import com.lorvilia.mobikul.ui.activity.SorterActivity;
import com.lorvilia.mobikul.ui.activity.SubcategoryActivity;
import com.lorvilia.standin.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CatalogTest extends AppTestBase {

    /**
     * directionId is static, so it would carry over from one test to the next; resetting it before
     * every test keeps a previous test's sort taps from changing what the first sort tap in this
     * test picks.
     */
    @Before
    public void firstSortOption() {
        SorterActivity.directionId = -1;
    }

    @Test
    public void drawerCategoryOpensASubCategorysProducts() {
        MainActivity main = startApp();
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_recycler_view);
        // The drawer is not laid out by any window here, so measuring and laying it out at 480 by
        // 4000 is what creates its row views; without this, getChildAt(0) returns null.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 480, 4000);
        // Row 0 is Clothing, which has subcategories, so a SubcategoryActivity opens rather than a
        // product list.
        drawer.getChildAt(0).performClick();
        SubcategoryActivity clothing = started(main, SubcategoryActivity.class);
        RecyclerView subs = clothing.findViewById(R.id.subcategory_recycler_view);
        assertEquals(Arrays.asList("Men", "Women"), texts(subs, R.id.nav_drawer_parent_title));
        clothing.findViewById(R.id.subcategory_all_products).performClick();
        // The all-products button passes the category id 3 and name Clothing in the same ID and
        // CATEGORY_NAME extras that category() builds below.
        Intent all = shadowOf(clothing).getNextStartedActivity();
        assertEquals("3", all.getStringExtra("ID"));
        assertEquals("Clothing", all.getStringExtra("CATEGORY_NAME"));

        subs.getChildAt(0).performClick();
        CategoryActivity men = started(clothing, CategoryActivity.class);
        // The product list arrives after the activity is resumed, and myAdapter stays null until
        // it does, so every read of the list waits for it first.
        waitFor(() -> men.myAdapter != null);
        assertEquals("Men", men.getTitle().toString());
        // Unlike the Electronics check below, this compares against a literal, so it holds only
        // while the default string resources read "Total" and "items found".
        assertEquals("Total 2 items found", text(men, R.id.notificationMessage));
        assertEquals(Arrays.asList("Classic Cotton T-Shirt", "Zip Hoodie"), names(men));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        CategoryActivity electronics = open(category("6", "Electronics"));
        RecyclerView list = electronics.findViewById(R.id.my_recycler_view);
        // Electronics has 4 products but the first page holds 3: the count is 3 while the total
        // message already says 4.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(electronics.getString(R.string.total) + " 4 " + electronics.getString(R.string.items_found), text(electronics, R.id.notificationMessage));
        // Bringing row 2, the last loaded row, into view asks for the next page, which brings the
        // count to 4.
        list.scrollToPosition(2);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Scrolling to the true last row and idling the main looper must not start another load:
        // the progress view stays hidden once all 4 of 4 are shown.
        list.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, electronics.findViewById(R.id.category_progress).getVisibility());
        assertEquals(Arrays.asList("Smartphone X2", "Basic Phone", "Wireless Headphones", "Extended Warranty (2 years)"), names(electronics));
    }

    @Test
    public void listAndGridSwitchKeepsTheProductsAndIsRemembered() {
        CategoryActivity men = open(category("4", "Men"));
        RecyclerView list = men.findViewById(R.id.my_recycler_view);
        // The first tap moves from list to grid; product_translation_rl is looked up to show that
        // the rows are now built from the grid layout.
        men.findViewById(R.id.view_switcher_Image_button).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Classic Cotton T-Shirt", "Zip Hoodie"), names(men));
        assertTrue(list.getChildAt(0).findViewById(R.id.product_translation_rl) != null);

        // A fresh activity for the same category starts in grid mode, so the choice outlives the
        // activity.
        CategoryActivity again = open(category("4", "Men"));
        RecyclerView grid = again.findViewById(R.id.my_recycler_view);
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Classic Cotton T-Shirt", "Zip Hoodie"), names(again));
        // Switching back to list keeps the same two products, and addToCart1 in row 0 shows that
        // list rows are bound again.
        again.findViewById(R.id.view_switcher_Image_button).performClick();
        assertEquals(Arrays.asList("Classic Cotton T-Shirt", "Zip Hoodie"), names(again));
        assertTrue(grid.getChildAt(0).findViewById(R.id.addToCart1) != null);
        // getBoolean defaults to true here, so this passes only if the switch back to list stored
        // false under isGridView.
        assertTrue(!BaseActivity.mConfigShared.getBoolean("isGridView", true));
    }

    @Test
    public void sortingReordersTheListFromPageOne() {
        CategoryActivity electronics = open(category("6", "Electronics"));
        // Tapping Price once sorts cheapest first, from the warranty to the smartphone; tapping
        // the same option again reverses the order, which is why directionId is reset before each
        // test.
        sort(electronics, "Price");
        assertEquals(Arrays.asList("Extended Warranty (2 years)", "Basic Phone", "Wireless Headphones", "Smartphone X2"), names(electronics));
        sort(electronics, "Price");
        assertEquals(Arrays.asList("Smartphone X2", "Wireless Headphones", "Basic Phone", "Extended Warranty (2 years)"), names(electronics));
    }

    @Test
    public void filteringNarrowsTheListAndRemovingTheFilterBringsItBack() {
        CategoryActivity electronics = open(category("6", "Electronics"));
        LayeredNavigationActivity filter = filter(electronics);
        // Filter options are labelled with the value and its product count, so "Black(2)" gives
        // exactly two products.
        choose(electronics, filter, "Black(2)");
        assertEquals(Arrays.asList("Smartphone X2", "Wireless Headphones"), names(electronics));

        filter = filter(electronics);
        LinearLayout selected = filter.findViewById(R.id.selected_filters_layout);
        // Each selected-filter row shows "Attribute:Value" in child 0, and child 2 removes that
        // filter; removing it brings back all 4 products.
        assertEquals("Color:Black", ((TextView) ((ViewGroup) selected.getChildAt(0)).getChildAt(0)).getText().toString());
        finished(electronics, filter, ((ViewGroup) selected.getChildAt(0)).getChildAt(2));
        assertEquals(4, names(electronics).size());

        choose(electronics, filter(electronics), "Voltra(3)");
        assertEquals(Arrays.asList("Smartphone X2", "Basic Phone", "Extended Warranty (2 years)"), names(electronics));
        filter = filter(electronics);
        // clear_all drops every selected filter at once, so the Voltra filter's 3 products go back
        // to 4.
        finished(electronics, filter, filter.findViewById(R.id.clear_all));
        assertEquals(4, names(electronics).size());

        CategoryActivity ebooks = open(category("10", "E-books"));
        // E-books has no filter options, so tapping shop_by only shows a toast and starts no
        // filter screen.
        ebooks.findViewById(R.id.shop_by_tv).performClick();
        assertEquals(ebooks.getString(R.string.filter_options_are_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productsGoToTheCartAndTheWishlistFromTheList() {
        CategoryActivity men = open(category("4", "Men"));
        RecyclerView list = men.findViewById(R.id.my_recycler_view);
        // Called only for its layout side effect, so that getChildAt below finds bound rows.
        names(men);
        // The T-shirt goes straight into the guest cart; its quote id is read back from
        // mCustomerDataShared to find that cart in the store.
        list.getChildAt(0).findViewById(R.id.addToCart1).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You added Classic Cotton T-Shirt to your shopping cart.", ShadowToast.getTextOfLatestToast());
        // The store is read while holding its monitor, as every store read in this class does, so
        // the check doesn't interleave with other code that locks it.
        synchronized (STAND_IN.store()) {
            Store.Cart cart = STAND_IN.store().guestQuote(BaseActivity.mCustomerDataShared.getString("quoteId", ""));
            assertEquals(101, cart.getItems().get(0).getProductId());
        }

        // The Zip Hoodie (id 103) can't be added from the list; its cart button opens
        // ProductActivity with the product id instead.
        list.getChildAt(1).findViewById(R.id.addToCart1).performClick();
        Intent product = shadowOf(men).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("103", product.getStringExtra("idOfProduct"));

        list.getChildAt(0).findViewById(R.id.action_wishlist).performClick();
        // As a guest, the wishlist button shows an alert asking for login rather than saving
        // anything.
        assertEquals(men.getString(R.string.login_first_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        logIn("1", AccountTest.MARA, "Mara Quinn");
        list.getChildAt(0).findViewById(R.id.action_wishlist).performClick();
        // String.valueOf turns a missing title into "null", so the condition stays false until the
        // Success alert appears.
        waitFor(() -> men.getString(R.string.Success).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        synchronized (STAND_IN.store()) {
            // Customer id 1, used in logIn above, now has product 101 in its wishlist.
            assertTrue(STAND_IN.store().getWishlists().get(1).stream().anyMatch(item -> item.getProductId() == 101));
        }
    }

    @Test
    public void quickSearchListsMatchesAndSavesTheQuery() {
        // An ACTION_SEARCH intent with a query makes CategoryActivity show search results instead
        // of a category.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName("com.lorvilia.mobikul", CategoryActivity.class.getName())
                .putExtra(SearchManager.QUERY, "phone");
        CategoryActivity found = open(search);
        assertEquals(Arrays.asList("Smartphone X2", "Basic Phone", "Wireless Headphones"), names(found));
        // Search results offer no filters, so shop_by is hidden.
        assertEquals(View.GONE, found.findViewById(R.id.shop_by_tv).getVisibility());
        // The query is saved through MySuggestionProvider after the results show, so the cursor is
        // polled until its first row holds "phone"; try-with-resources closes each polled cursor.
        waitFor(() -> {
            try (Cursor saved = found.getContentResolver().query(Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/suggestions"),
                    new String[]{"query"}, null, null, null)) {
                return saved.moveToFirst() && saved.getString(0).equals("phone");
            }
        });

        // putExtra replaces the QUERY extra on the same intent; a query with no matches shows a
        // total of 0 and an empty list.
        CategoryActivity none = open(search.putExtra(SearchManager.QUERY, "submarine"));
        assertEquals(none.getString(R.string.total) + " 0 " + none.getString(R.string.items_found), text(none, R.id.notificationMessage));
        assertEquals(0, names(none).size());
    }

    @Test
    public void searchTermsShowAndListTheirProducts() {
        SearchTermsActivity terms = Robolectric.setupActivity(SearchTermsActivity.class);
        LinearLayout container = terms.findViewById(R.id.searchTermsContainer);
        waitFor(() -> container.getChildCount() > 0);
        List<String> shown = new ArrayList<>();
        // Only even children are read as term labels; the odd children are skipped.
        for (int i = 0; i < container.getChildCount(); i += 2) {
            shown.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("shirt", "phone", "headphones", "knife", "jazz"), shown);
        // Child 4 is the third term, "headphones" (0 is shirt, 2 is phone), and the list it opens
        // takes the term as its title.
        container.getChildAt(4).performClick();
        CategoryActivity headphones = started(terms, CategoryActivity.class);
        waitFor(() -> headphones.myAdapter != null);
        assertEquals("headphones", headphones.getTitle().toString());
        assertEquals(Arrays.asList("Wireless Headphones"), names(headphones));
    }

    @Test
    public void advancedSearchListsTheProductsMatchingTheFilledFields() {
        AdvancedSearchActivity form = Robolectric.setupActivity(AdvancedSearchActivity.class);
        View fields = form.findViewById(R.id.container);
        // The form's fields are shown only after they load, so nothing is filled in before the
        // container turns visible.
        waitFor(() -> fields.getVisibility() == View.VISIBLE);
        // Submitting with nothing filled shows an alert and starts no activity.
        form.findViewById(R.id.search_fab).performClick();
        assertEquals(form.getString(R.string.select_one_search_term), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(form).getNextStartedActivity() == null);

        ((EditText) fields.findViewWithTag("inputType/0")).setText("phone");
        // The color checkboxes are found by tag with a rising index until none is left, and only
        // Black ends up checked.
        for (int i = 0; fields.findViewWithTag("inputType/4/check/" + i) != null; i++) {
            CheckBox color = fields.findViewWithTag("inputType/4/check/" + i);
            color.setChecked(color.getText().toString().equals("Black"));
        }
        form.findViewById(R.id.search_fab).performClick();
        CategoryActivity found = started(form, CategoryActivity.class);
        waitFor(() -> found.myAdapter != null);
        assertEquals(Arrays.asList("Smartphone X2", "Wireless Headphones"), names(found));

        ((EditText) fields.findViewWithTag("inputType/3").findViewWithTag("priceFrom")).setText("50");
        ((EditText) fields.findViewWithTag("inputType/3").findViewWithTag("priceTo")).setText("100");
        // The name and the Black color stay set from the first search, so adding a price range of
        // 50 to 100 narrows the two matches to one.
        form.findViewById(R.id.search_fab).performClick();
        CategoryActivity cheaper = started(form, CategoryActivity.class);
        waitFor(() -> cheaper.myAdapter != null);
        assertEquals(Arrays.asList("Wireless Headphones"), names(cheaper));
    }

    // ---- rules the list, filter and search screens rest on ----

    @Test
    public void thePriceLineFollowsThePriceView() {
        // Row 0 has a special price: the special $14.99 goes in newPrice and the regular $19.99
        // stays visible in price with a strike-through.
        CategoryActivity clothing = open(category("3", "Clothing"));
        RecyclerView list = clothing.findViewById(R.id.my_recycler_view);
        names(clothing);
        TextView special = list.getChildAt(0).findViewById(R.id.price);
        assertEquals("$14.99", text(list.getChildAt(0), R.id.newPrice));
        assertEquals("$19.99", special.getText().toString());
        assertEquals(View.VISIBLE, special.getVisibility());
        // The bitwise AND is non-zero only when the strike-through flag is among the paint flags.
        assertTrue((special.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Row 2 has no special price, so newPrice holds the price followed by a line break and the
        // price view is hidden.
        assertEquals("$45.00\n", text(list.getChildAt(2), R.id.newPrice));
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.price).getVisibility());

        CategoryActivity kitchen = open(category("12", "Home & Kitchen"));
        names(kitchen);
        // The first kitchen product's price line starts with the starting_at_ text, which follows
        // from that product having a choice.
        assertEquals(kitchen.getString(R.string.starting_at_) + "$15.00\n",
                text(((RecyclerView) kitchen.findViewById(R.id.my_recycler_view)).getChildAt(0), R.id.newPrice));
    }

    @Test
    public void onlyProductsWithoutAChoiceGoStraightToTheCart() {
        CategoryActivity books = open(category("9", "Books & Music"));
        RecyclerView list = books.findViewById(R.id.my_recycler_view);
        assertEquals(Arrays.asList("Learning Java (e-book)", "Jazz Evenings (album)"), names(books));
        // Row 1, the album (id 109), has a choice, so its cart button opens the product screen.
        list.getChildAt(1).findViewById(R.id.addToCart1).performClick();
        assertEquals("109", shadowOf(books).getNextStartedActivity().getStringExtra("idOfProduct"));
        // Row 0, the e-book (id 108), goes straight into the guest cart and starts no activity.
        list.getChildAt(0).findViewById(R.id.addToCart1).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(shadowOf(books).getNextStartedActivity() == null);
        synchronized (STAND_IN.store()) {
            assertEquals(108, STAND_IN.store().guestQuote(BaseActivity.mCustomerDataShared.getString("quoteId", "")).getItems().get(0).getProductId());
        }

        CategoryActivity women = open(category("5", "Women"));
        names(women);
        ((RecyclerView) women.findViewById(R.id.my_recycler_view)).getChildAt(0).findViewById(R.id.addToCart1).performClick();
        // The first Women product (id 102) also opens the product screen instead of the cart.
        assertEquals("102", shadowOf(women).getNextStartedActivity().getStringExtra("idOfProduct"));
    }

    @Test
    public void sortAndFilterGoTogetherInTheRequest() {
        CategoryActivity electronics = open(category("6", "Electronics"));
        choose(electronics, filter(electronics), "Voltra(3)");
        // Sorting keeps the Voltra filter: only its 3 products come back, A to Z, and a second
        // Name tap gives Z to A.
        sort(electronics, "Name");
        assertEquals(Arrays.asList("Basic Phone", "Extended Warranty (2 years)", "Smartphone X2"), names(electronics));
        sort(electronics, "Name");
        assertEquals(Arrays.asList("Smartphone X2", "Extended Warranty (2 years)", "Basic Phone"), names(electronics));
        // After both taps the static fields hold the sort and the filter together, so each reload
        // uses both.
        assertEquals("[\"name\",\"1\"]", CategoryActivity.selectedSortData.toString());
        assertEquals("[[\"Voltra\",null],[\"manufacturer\",null]]", CategoryActivity.filterData.toString());
    }

    @Test
    public void aNewSearchFromTheResultsStartsAtPageOne() {
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName("com.lorvilia.mobikul", CategoryActivity.class.getName())
                .putExtra(SearchManager.QUERY, "e");
        // The controller is kept so that a later intent can be delivered to the same activity with
        // newIntent.
        ActivityController<CategoryActivity> results = Robolectric.buildActivity(CategoryActivity.class, search).setup();
        CategoryActivity list = results.get();
        waitFor(() -> list.myAdapter != null);
        RecyclerView products = list.findViewById(R.id.my_recycler_view);
        // Bringing row 2 into view loads page two, after which the query "e" shows 6 products.
        products.scrollToPosition(2);
        waitFor(() -> products.getAdapter().getItemCount() == 6);
        // newIntent builds a new adapter, so holding the old one lets the wait detect when the new
        // query's list is in place.
        CategoryActivity.MyAdapter first = list.myAdapter;
        results.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "phone"));
        waitFor(() -> list.myAdapter != first);
        assertEquals("phone", list.getTitle().toString());
        // Only page one of "phone" shows, not six rows carried over from the previous query.
        assertEquals(Arrays.asList("Smartphone X2", "Basic Phone", "Wireless Headphones"), names(list));
    }

    @Test
    public void aNewIntentForTheShownListDropsTheEarlierSearchAndFilter() {
        ActivityController<CategoryActivity> shown = Robolectric.buildActivity(CategoryActivity.class, category("12", "Home & Kitchen")).setup();
        CategoryActivity list = shown.get();
        waitFor(() -> list.myAdapter != null);
        // Silver(1) narrows Home & Kitchen to the knife before a new intent arrives.
        choose(list, filter(list), "Silver(1)");
        assertEquals(Arrays.asList("Chef's Knife"), names(list));

        CategoryActivity.MyAdapter kitchen = list.myAdapter;
        shown.newIntent(new Intent(Intent.ACTION_SEARCH).setClassName("com.lorvilia.mobikul", CategoryActivity.class.getName())
                .putExtra(SearchManager.QUERY, "phone"));
        // A search intent for the same activity drops the Silver filter: all three phone results
        // come back.
        waitFor(() -> list.myAdapter != kitchen);
        assertEquals(Arrays.asList("Smartphone X2", "Basic Phone", "Wireless Headphones"), names(list));

        CategoryActivity.MyAdapter phones = list.myAdapter;
        shown.newIntent(category("6", "Electronics"));
        waitFor(() -> list.myAdapter != phones);
        // A category intent after a search gives back the category title, its 4 products, the
        // shop_by entry and a filter screen with nothing selected.
        assertEquals("Electronics", list.getTitle().toString());
        assertEquals(4, names(list).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.shop_by_tv).getVisibility());
        LayeredNavigationActivity filter = filter(list);
        assertEquals(0, ((LinearLayout) filter.findViewById(R.id.selected_filters_layout)).getChildCount());
        choose(list, filter, "Voltra(3)");
        assertEquals(Arrays.asList("Smartphone X2", "Basic Phone", "Extended Warranty (2 years)"), names(list));
    }

    @Test
    public void aSecondOptionTappedBeforeTheFilterScreenClosesTakesThePlaceOfTheFirst() {
        CategoryActivity kitchen = open(category("12", "Home & Kitchen"));
        LayeredNavigationActivity filter = filter(kitchen);
        // option() clicks Silver without delivering a result, and finished() then clicks Brown, so
        // only Brown's result reaches the list.
        option(filter, "Silver(1)").performClick();
        finished(kitchen, filter, option(filter, "Brown(1)"));
        assertEquals(Arrays.asList("Bamboo Cutting Board"), names(kitchen));
        LinearLayout selected = filter(kitchen).findViewById(R.id.selected_filters_layout);
        // One selected filter, Brown, is left; Silver has not been added beside it.
        assertEquals(1, selected.getChildCount());
        assertEquals("Color:Brown", ((TextView) ((ViewGroup) selected.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aRowScrolledBackIntoUseShowsNoStruckPriceForAProductWithoutOne() {
        CategoryActivity found = open(new Intent(Intent.ACTION_SEARCH).setClassName("com.lorvilia.mobikul", CategoryActivity.class.getName())
                .putExtra(SearchManager.QUERY, "e"));
        RecyclerView list = found.findViewById(R.id.my_recycler_view);
        layOut(list, 20000);
        // With the list laid out 20000 high, row 0's height becomes both the window height and the
        // scroll step below.
        int row = list.getChildAt(0).getHeight();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.price).getVisibility());
        // A window one row high, scrolled a row at a time: the T-shirt's row view comes back for
        // the fourth product.
        layOut(list, row);
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, row);
            // Each one-row scroll can bring the last loaded row into view and start a page load,
            // so the loop waits for the progress view to hide before laying out again.
            waitFor(() -> found.findViewById(R.id.category_progress).getVisibility() != View.VISIBLE);
            layOut(list, row);
        }
        View phone = list.getLayoutManager().findViewByPosition(3);
        assertEquals("Smartphone X2", text(phone, R.id.productName));
        // The smartphone has no special price, so its reused row must hide the price view that the
        // T-shirt had shown.
        assertEquals(View.GONE, phone.findViewById(R.id.price).getVisibility());
    }

    // ---- helpers ----

    private static Intent category(String id, String name) {
        // Carries the same ID and CATEGORY_NAME extras that the subcategory screen sends, so
        // opening a list here matches opening it from there.
        return new Intent().setClassName("com.lorvilia.mobikul", CategoryActivity.class.getName()).putExtra("ID", id).putExtra("CATEGORY_NAME", name);
    }

    private static CategoryActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume, but its products arrive
        // later, hence the wait for myAdapter.
        CategoryActivity list = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        waitFor(() -> list.myAdapter != null);
        return list;
    }

    /** The product names the list shows once scrolled to its end; each page loads as its last row comes into view. */
    private static List<String> names(CategoryActivity list) {
        RecyclerView products = list.findViewById(R.id.my_recycler_view);
        View progress = list.findViewById(R.id.category_progress);
        // The loop waits for any load to end and then lays out; if that layout brings the last row
        // into view and starts the next page, the progress view shows and the loop runs again.
        do {
            waitFor(() -> progress.getVisibility() != View.VISIBLE);
            // A fixed 320 by 20000 layout is tall enough here that every loaded row is attached as
            // a child and bound.
            products.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            products.layout(0, 0, 320, 20000);
        } while (progress.getVisibility() == View.VISIBLE);
        return texts(products, R.id.productName);
    }

    /**
     * Returns one text per attached child in child order, so rows that are not laid out are left
     * out.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }


    /** Picks a sort option in SorterActivity and hands its result back to the list, which reloads. */
    private static void sort(CategoryActivity list, String label) {
        // sortBy is called directly with a null view; the request is only peeked, leaving it
        // queued for finished() to take.
        list.sortBy(null);
        ShadowActivity.IntentForResult request = shadowOf(list).peekNextStartedActivityForResult();
        SorterActivity sorter = Robolectric.buildActivity(SorterActivity.class, request.intent).setup().get();
        LinearLayout rows = sorter.findViewById(R.id.layout);
        // Options sit at even indexes with the label in child 0; the label is trimmed before it is
        // compared.
        for (int i = 0; i < rows.getChildCount(); i += 2) {
            if (((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString().trim().equals(label)) {
                finished(list, sorter, rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no sort option " + label);
    }

    private static LayeredNavigationActivity filter(CategoryActivity list) {
        // Tapping shop_by starts the filter screen for result; peeking leaves that request queued
        // for finished().
        list.findViewById(R.id.shop_by_tv).performClick();
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LayeredNavigationActivity.class, intent).setup().get();
    }

    private static void choose(CategoryActivity list, LayeredNavigationActivity filter, String option) {
        LinearLayout attributes = filter.findViewById(R.id.container_ll);
        for (int i = 0; i < attributes.getChildCount(); i++) {
            // Only ViewGroup children hold options, and every child of such a group is treated as
            // a RadioButton whose label includes the count, as in "Black(2)".
            if (attributes.getChildAt(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) attributes.getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (((RadioButton) group.getChildAt(j)).getText().toString().equals(option)) {
                        finished(list, filter, group.getChildAt(j));
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no filter option " + option);
    }

    /**
     * Unlike choose(), this only finds the button inside a RadioGroup and does not click it, so a
     * test can click without delivering a result.
     */
    private static RadioButton option(LayeredNavigationActivity filter, String label) {
        LinearLayout attributes = filter.findViewById(R.id.container_ll);
        for (int i = 0; i < attributes.getChildCount(); i++) {
            if (attributes.getChildAt(i) instanceof RadioGroup) {
                for (int j = 0; j < ((RadioGroup) attributes.getChildAt(i)).getChildCount(); j++) {
                    RadioButton button = (RadioButton) ((RadioGroup) attributes.getChildAt(i)).getChildAt(j);
                    if (button.getText().toString().equals(label)) {
                        return button;
                    }
                }
            }
        }
        throw new AssertionError("no filter option " + label);
    }

    private static void layOut(RecyclerView list, int height) {
        // Exact measure specs make the list 320 wide and exactly the given height, so this height
        // decides how many rows are attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, height);
    }

    /** Clicks the view, which finishes the screen, and hands the screen's result to the list. */
    private static void finished(CategoryActivity list, Activity screen, View click) {
        click.performClick();
        // The click must finish the screen; otherwise there is no result to hand back.
        assertTrue(screen.isFinishing());
        // Consumes the request that filter() or sort() only peeked, so the next peek sees the next
        // screen's request.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The list shows a dialog while it reloads with the new result, and waiting until it is
        // hidden means the reload has ended.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }
}
