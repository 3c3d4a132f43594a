/*
 * Shows a paged list or grid of products from one of four sources: a text search, an advanced
 * search, a seller's collection or a category. handleIntent clears paging and the mode fields.
 * initialize reads the intent to pick the mode and resets the filter and sort arrays, then
 * callMainCategoryDataConnection sends the matching request through VolleyConnection, whose reply
 * reaches onTaskCompleted directly or through onResponse. The first reply builds MyAdapter and a
 * scroll listener that asks for the next page when the last loaded row shows; later replies are
 * appended while mLoading is set. Results from the sort and filter screens come back through
 * onActivityResult, which restarts at page one, and adapter rows carry index/flag tags that its
 * click handlers split to open a product, add to the cart or add to the wishlist.
 */
package com.lorvilia.mobikul.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.helper.DataBaseHandler;
import com.lorvilia.mobikul.helper.MobikulApplication;
import com.lorvilia.mobikul.helper.MySuggestionProvider;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.model.Product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both reply interfaces so a VolleyConnection built with this activity can answer
 * either way; onResponse only logs and forwards to onTaskCompleted, which dispatches on the
 * service name.
 */
@SuppressWarnings("ALL")
public class CategoryActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener, View.OnClickListener {

    /**
     * View type code for list rows; MyAdapter.getItemViewType returns it and onCreateViewHolder
     * inflates item_product_list_view for it.
     */
    public static int LAYOUT_ITEM_LIST = 1;
    /**
     * Has no initializer, so it starts at the int default 0, which keeps it distinct from
     * LAYOUT_ITEM_LIST's 1 and serves as the grid view type.
     */
    public static int LAYOUT_ITEM_GRID;
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult to tell the
     * filter screen's result from the sort screen's.
     */
    static final int INTENT_LAYERED_NAVIGATION_REQUEST = 1;
    static final int INTENT_SORT_BY_REQUEST = 2;
    /**
     * Static, so shared by every instance; reset to false on create and on each new intent, and
     * when true it lets the filter button open LayeredNavigationActivity even when the current
     * layeredData array is empty.
     */
    public static boolean isFilterClick = false;
    /**
     * Static sort and filter arrays sent as JSON text with catalog requests; initialize replaces
     * both with empty arrays and onActivityResult resends them as they stand, so
     * callMainCategoryDataConnection needs both non-null.
     */
    public static JSONArray selectedSortData;
    public static JSONArray filterData;
    /**
     * The last parsed reply; the scroll listener, the adapter and the filter and sort launchers
     * read totalCount, layeredData and sortingData from it, and each appended page replaces it.
     */
    public JSONObject mMainObject;
    public MyAdapter myAdapter;
    /**
     * Products loaded so far across pages; compared with totalCount to decide whether another page
     * exists, and reset to zero whenever paging restarts.
     */
    public int mTotalItemRecieved;
    /**
     * Page to request; starts at 1, goes back to 1 on a new intent or a sort or filter result, and
     * is raised only by the scroll listener.
     */
    protected int pageNumber = 1;
    /**
     * One toast reused by the scroll listener, so rapid scrolling updates a single message instead
     * of stacking new ones.
     */
    protected Toast mToast;
    private MobikulApplication mMobikulApplication;
    private String categoryId;
    private View mShopByTV;
    private ImageView mViewSwticherIV;
    private RecyclerView mRecyclerView;
    /**
     * Mode fields checked in this order by callMainCategoryDataConnection: a non-empty searchQuery
     * wins, then queryStringJSON, then mProfileUrl, and categoryId is used when all are unset.
     */
    private String searchQuery = "";
    private String queryStringJSON;
    private ProgressDialog mProgressDialog;
    private String mProfileUrl;
    /**
     * True while a follow-up page is in flight; it keeps the scroll listener from firing duplicate
     * requests and tells onTaskCompleted to append rather than rebuild the adapter.
     */
    private boolean mLoading;
    /**
     * Static key of the product array in replies. The first page of each load sets it to whichever
     * of categoryData, sellerCollection or productCollection the reply holds, and appended pages
     * read the same key; being static, it carries over to a later instance until that instance's
     * first reply sets it.
     */
    private static String CATEGORY_DATA_JSON_KEY = "categoryData";
    /**
     * Set by MyAdapter.onCreateViewHolder to the row just inflated, so the ViewHolder constructor
     * and onBindViewHolder can reach it; parent is the RecyclerView handed in when grid rows are
     * created.
     */
    private View view;
    ViewGroup parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        isFilterClick = false;
        // This dialog stays up until onTaskCompleted dismisses it on the first catalog reply; a
        // touch outside it does not cancel it.
        mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        handleIntent();
    }

    /**
     * Shared by onCreate and onNewIntent. Views are rebound, filter and sort arrays are recreated,
     * the previous intent's query and paging are cleared, and the first page is requested for
     * whatever the current intent asks for.
     */
    public void handleIntent() {
        // Clearing the mode fields first matters: callMainCategoryDataConnection picks its request
        // by the first set field, so a value left from the previous intent would outrank the new
        // one.
        pageNumber = 1;
        mTotalItemRecieved = 0;
        searchQuery = "";
        queryStringJSON = null;
        mProfileUrl = null;
        // bindView must come before initialize, which sets listeners and a layout manager on these
        // views, and initialize must come before the request because it sets the mode fields and
        // the non-null sort and filter arrays.
        bindView();
        initialize();
        callMainCategoryDataConnection();
    }

    private void bindView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mShopByTV = findViewById(R.id.shop_by_tv);
        mViewSwticherIV = (ImageView) findViewById(R.id.view_switcher_Image_button);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which initialize reads for the mode and
        // title; without it the old search or category would be loaded again.
        setIntent(intent);
        handleIntent();
    }


    /**
     * Both search modes send query, sort, screen width and page; the seller collection puts the
     * page first and adds filters, and the category list adds filters at the end. The method name
     * sent comes back with the reply and selects the onTaskCompleted branch. Example: a category
     * intent with ID 12 on page 2 and no sort or filter sends 12, [], the width, 2 and [].
     */
    private void callMainCategoryDataConnection() {
        if (!searchQuery.isEmpty()) {
            new VolleyConnection(this).execute("mobikulCatalogGetcatalogsearchResult", searchQuery, selectedSortData.toString(),
                    String.valueOf(getScreenWidth()), String.valueOf(pageNumber));
        } else if (queryStringJSON != null) {
            new VolleyConnection(this).execute("mobikulCatalogGetadvancedsearchResult", queryStringJSON, selectedSortData.toString(),
                    String.valueOf(getScreenWidth()), String.valueOf(pageNumber));
        } else if (mProfileUrl != null) {
            new VolleyConnection(this).execute("mobikulmpMarketplaceGetsellerCollection", String.valueOf(pageNumber),
                    String.valueOf(getScreenWidth()), mProfileUrl, filterData.toString(), selectedSortData.toString());
        } else {
            new VolleyConnection(this).execute("mobikulCatalogGetcategoryproductList", categoryId, selectedSortData.toString(),
                    String.valueOf(getScreenWidth()), String.valueOf(pageNumber), filterData.toString());
        }
    }


    private void initialize() {
        mMobikulApplication = ((MobikulApplication) this.getApplication());
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is handled by onOptionsItemSelected, which finishes the
        // activity.
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Every new intent starts with no filter and no sort, and with the filter button shown
        // until a search mode or the response hides it.
        filterData = new JSONArray();
        isFilterClick = false;
        selectedSortData = new JSONArray();
        mShopByTV.setVisibility(View.VISIBLE);
        mShopByTV.setOnClickListener(this);
        mViewSwticherIV.setOnClickListener(this);
        String title = "";
        Bundle extras = getIntent().getExtras();
        // With no extras the title stays empty and categoryId keeps whatever it held, so the
        // request falls to the category branch.
        if (extras != null) {
            // A system search intent is checked before any extra key, then queryStringJSON,
            // searchTerm and profileUrl in that order; the first match sets the mode.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
                title = searchQuery;
                mShopByTV.setVisibility(View.GONE);
                // Only system search queries are saved as recent suggestions; a searchTerm extra
                // runs the same search without being recorded.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
                suggestions.saveRecentQuery(searchQuery, null);
            } else if (extras.containsKey("queryStringJSON")) {
                queryStringJSON = extras.getString("queryStringJSON");
                title = getString(R.string.nav_adv_search_label);
                mShopByTV.setVisibility(View.GONE);
            } else if (extras.containsKey("searchTerm")) {
                title = extras.getString("searchTerm");
                searchQuery = title;
                mShopByTV.setVisibility(View.GONE);
            } else if (extras.containsKey("profileUrl")) {
                title = getIntent().getExtras().getString("shopName") + " " + getString(R.string.collection);
                mProfileUrl = getIntent().getExtras().getString("profileUrl");
            } else {
                title = extras.getString("CATEGORY_NAME");
                categoryId = extras.getString("ID");
            }
        }
        setTitle(title);

        // Opening from a notification deletes that notification's stored row before
        // setNotificationBadge counts the rest, so the badge no longer includes it.
        if (getIntent().hasExtra("fromNotification")) {
            Log.d("DEBUG", "INSIDE otherActivty ACTIVITY");
            DataBaseHandler db = new DataBaseHandler(this);
            if (extras != null) {
                db.deleteNotification(extras.getString("notificationId"));
            }
            db.close();
        }
        setNotificationBadge();

        LinearLayoutManager mLayoutManager;
        // The saved isGridView choice picks a two-column grid or a single list, and the switcher
        // icon shows the other layout a tap would change to.
        if (mConfigShared.getBoolean("isGridView", false)) {
            mLayoutManager = new GridLayoutManager(this, 2);
            mViewSwticherIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_list, null));
        } else {
            mLayoutManager = new LinearLayoutManager(this);
            mViewSwticherIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_grid, null));
        }
        mRecyclerView.setLayoutManager(mLayoutManager);

    }

    /**
     * Sets the launcher badge to the number of notification ids in the local database, logging
     * each id; only a ShortcutBadgeException is caught here.
     */
    private void setNotificationBadge() {
        try {
            DataBaseHandler db = new DataBaseHandler(this);
            Log.d("DEBUG: ", "DataBaseHandler.. BaseACtivity");
            Log.d("DEBUG: ", "Reading all notificationId..");
            List<String> notificationIdList = db.getAllNotification();
            for (String notificationId : notificationIdList) {
                Log.d("DEBUG notificationId: ", notificationId);
            }
            db.close();
            ShortcutBadger.setBadge(getApplicationContext(), notificationIdList.size());
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onTaskCompleted(String backResult, String methodName) {

        // The four catalog method names share one handler because their replies are read the same
        // way; which array holds the products is detected from the reply itself.
        switch (methodName) {
            case "mobikulCatalogGetcatalogsearchResult":
            case "mobikulCatalogGetadvancedsearchResult":
            case "mobikulCatalogGetcategoryproductList":
            case "mobikulmpMarketplaceGetsellerCollection":
                Log.d("DEBUG", "onTaskCompleted: ");
                // Closes whichever progress dialog is current, whether it was opened in onCreate,
                // onActivityResult or a row action.
                mProgressDialog.dismiss();
                try {
                    // mLoading is set only by the scroll listener, so true means this reply is a
                    // follow-up page to append; false means a first page and the adapter is
                    // rebuilt.
                    if (mLoading) {
                        mMainObject = new JSONObject(backResult);
                        findViewById(R.id.category_progress).setVisibility(View.GONE);
                        JSONArray json_array = mMainObject.getJSONArray(CATEGORY_DATA_JSON_KEY);
                        // Example: with 20 rows loaded and a page of 20 arriving, the count
                        // becomes 40 and the new products follow index 19.
                        mTotalItemRecieved += json_array.length();
                        myAdapter.addAll(items(json_array));
                        myAdapter.notifyDataSetChanged();
                        mLoading = false;
                    } else {
                        mMainObject = new JSONObject(backResult);
                        Iterator<?> keys = mMainObject.keys();
                        // Keys are scanned in the JSONObject's iteration order; if a reply holds
                        // more than one of the three collection keys the last one met wins, and if
                        // it holds none the previous key is kept.
                        while (keys.hasNext()) {
                            String currentLoadingKey = (String) keys.next();
                            switch (currentLoadingKey) {
                                case "categoryData":
                                case "sellerCollection":
                                case "productCollection":
                                    CATEGORY_DATA_JSON_KEY = currentLoadingKey;
                                    break;
                            }
                        }
                        TextView categoryTitle = (TextView) findViewById(R.id.notificationMessage);
                        myAdapter = null;
                        // totalCount must parse as an integer; otherwise the exception is caught
                        // below, myAdapter stays null and nothing is shown for this reply, which
                        // also leaves the layout switcher inactive.
                        categoryTitle.setText(getResources().getString(R.string.total) + " " + (Integer.parseInt(mMainObject.getString("totalCount"))) + " " + getResources().getString(R.string.items_found));

                        // layeredData sent as an empty string means no filters, so the filter
                        // button is hidden; an array, even an empty one, leaves it shown and
                        // onClick decides.
                        if (mMainObject.has("layeredData") && mMainObject.getString("layeredData").equals("")) {
                            mShopByTV.setVisibility(View.GONE);
                        }

                        // A new adapter replaces the old one, so results from an earlier sort,
                        // filter or intent are dropped and only this page is shown.
                        myAdapter = new MyAdapter(this, items(mMainObject.getJSONArray(CATEGORY_DATA_JSON_KEY)), mMobikulApplication);
                        mTotalItemRecieved += mMainObject.getJSONArray(CATEGORY_DATA_JSON_KEY).length();
                        mRecyclerView.setAdapter(myAdapter);
                        // The listener reads mMainObject, mTotalItemRecieved and mLoading on each
                        // scroll, so it always works with the latest reply's values.
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                int lastVisibleItem = 0;
                                // The cast follows the saved layout choice, with the other cast as
                                // fallback; GridLayoutManager extends LinearLayoutManager, so the
                                // LinearLayoutManager cast succeeds for either kind.
                                if (mConfigShared.getBoolean("isGridView", false)) {
                                    try {
                                        lastVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    } catch (Exception e) {
                                        lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    }
                                } else {
                                    try {
                                        lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    } catch (Exception e) {
                                        lastVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    }
                                }
                                try {

                                    // The count is one-based: with the last visible index 9 and
                                    // totalCount 45 it reads 10 of 45, and it is shown only while
                                    // scrolling down by more than 5 pixels.
                                    if (mToast != null) {
                                        mToast.setText(lastVisibleItem + 1 + " " + getResources().getString(R.string.of_toast_for_no_of_item) + " " + mMainObject.getString("totalCount"));
                                    } else {
                                        mToast = Toast.makeText(CategoryActivity.this, lastVisibleItem + 1 + " " + getResources().getString(R.string.of_toast_for_no_of_item) + " " + mMainObject.getString("totalCount"), Toast.LENGTH_SHORT);
                                    }
                                    if (dy > 5)

                                        mToast.show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A scroll step of more than 80 pixels either way hides the total
                                // banner; nothing in this activity sets it visible again.
                                if (dy < -80 || dy > 80) {

                                    findViewById(R.id.notificationMessage).setVisibility(View.GONE);
                                }

                                try {
                                    // A next page is asked for only when the last loaded row is
                                    // visible and more exist. Example: totalCount 45 with 40
                                    // loaded; reaching index 39 sets mLoading, asks for the next
                                    // page and shows the footer spinner, while at 45 loaded no
                                    // request is made.
                                    if (lastVisibleItem == (mTotalItemRecieved - 1)) {
                                        if (mTotalItemRecieved < Integer.parseInt(mMainObject.getString("totalCount"))) {
                                            if (!mLoading) {
                                                mLoading = true;
                                                pageNumber += 1;
                                                findViewById(R.id.category_progress).setVisibility(View.VISIBLE);
                                                callMainCategoryDataConnection();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The list container is revealed only after a first page has been applied.
                        findViewById(R.id.listCategoryContainer).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // The reply's message is shown as a toast; a cartCount is stored and refreshes the
            // cart badge, and a quoteId is stored. A reply without a message throws before those
            // steps and is only logged.
            case "mobikulCheckoutAddtoCart":
                mProgressDialog.dismiss();
                try {
                    JSONObject mobikulCheckoutAddtoCartResponseJSON = new JSONObject(backResult);
                    Toast.makeText(getApplicationContext(), mobikulCheckoutAddtoCartResponseJSON.getString("message"), Toast.LENGTH_SHORT).show();
                    Log.d("CheckoutAddtoCartResponseObj", mobikulCheckoutAddtoCartResponseJSON.toString());
                    if (mobikulCheckoutAddtoCartResponseJSON.has("cartCount")) {
                        mCustomerDataSharedEditor.putString("cartItems", mobikulCheckoutAddtoCartResponseJSON.getString("cartCount"));
                        mCustomerDataSharedEditor.apply();
                        setCartbadge();
                    }
                    if (mobikulCheckoutAddtoCartResponseJSON.has("quoteId")) {
                        mCustomerDataSharedEditor.putString("quoteId", mobikulCheckoutAddtoCartResponseJSON.getString("quoteId"));
                        mCustomerDataSharedEditor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "mobikulCatalogAddtoWishlist":
                try {
                    // The dialog is dismissed before parsing, so a reply that fails to parse still
                    // closes it and shows the failure toast.
                    mProgressDialog.dismiss();
                    JSONObject mobikulCatalogAddtoWishlistResponseJSON = new JSONObject(backResult);
                    String status = mobikulCatalogAddtoWishlistResponseJSON.getString("status");
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    // A status of "1" gives a Success title, anything else an Error title and the
                    // reply's message.
                    if (status.equalsIgnoreCase("1"))
                        alert.setTitle(getResources().getString(R.string.Success));
                    else
                        alert.setTitle(getResources().getString(R.string.Error));
                    alert.setNegativeButton(getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alert.setMessage(status.equalsIgnoreCase("1") ? getResources().getString(R.string.added_to_wishlist) : mobikulCatalogAddtoWishlistResponseJSON.getString("message")).show();
                } catch (Exception e) {
                    Toast.makeText(this, "Request Failed.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Builds one Product per JSON entry, choosing price, label and priceView by typeId:
     * configurable and the default case use formatedPrice and priceView 3, bundle takes priceView
     * from the reply, and grouped uses groupedPrice, priceView 2 and empty option flags. Only the
     * default case is labelled ADD TO CART; the others say View Details. A missing key throws,
     * ends the loop and returns the products built so far.
     */
    private List<Product> items(JSONArray categoryData) {
        List<Product> products = new ArrayList<>();

        try {
            for (int i = 0; i < categoryData.length(); i++) {

                JSONObject eachProduct = categoryData.getJSONObject(i);
                if ("configurable".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                    products.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", eachProduct.has("formatedMinPrice") ? eachProduct.getString("formatedMinPrice") : "",
                            eachProduct.has("formatedMaxPrice") ? eachProduct.getString("formatedMaxPrice") : "", "3", eachProduct.getString("formatedSpecialPrice"), eachProduct.getString("isInRange"), eachProduct.getString("specialPrice"), eachProduct.getString("entityId"), eachProduct.getString("hasOptions"), eachProduct.getString("requiredOptions")));
                } else if ("bundle".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                    products.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", eachProduct.has("formatedMinPrice") ? eachProduct.getString("formatedMinPrice") : "",
                            eachProduct.has("formatedMaxPrice") ? eachProduct.getString("formatedMaxPrice") : "", eachProduct.getString("priceView"), eachProduct.getString("formatedSpecialPrice"), eachProduct.getString("isInRange"), eachProduct.getString("specialPrice"), eachProduct.getString("entityId"), eachProduct.getString("hasOptions"), eachProduct.getString("requiredOptions")));

                } else if ("grouped".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                    products.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("groupedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", eachProduct.has("formatedMinPrice") ? eachProduct.getString("formatedMinPrice") : "", eachProduct.has("formatedMaxPrice") ? eachProduct.getString("formatedMaxPrice") : "", "2", eachProduct.getString("formatedSpecialPrice"), eachProduct.getString("isInRange"), eachProduct.getString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                } else {
                    products.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "ADD TO CART", "Add to Wishlist", "Add to Compare", eachProduct.has("formatedMinPrice") ? eachProduct.getString("formatedMinPrice") : "", eachProduct.has("formatedMaxPrice") ? eachProduct.getString("formatedMaxPrice") : "", "3", eachProduct.getString("formatedSpecialPrice"), eachProduct.getString("isInRange"), eachProduct.getString("specialPrice"), eachProduct.getString("entityId"), eachProduct.getString("hasOptions"), eachProduct.getString("requiredOptions")));
                }
                // products.get(i) is the entry just added, because each pass adds exactly one
                // product, at index i.
                if ("downloadable".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                    products.get(i).setLinksPurchasedSeparately(eachProduct.getString("linksPurchasedSeparately"));
                }
                products.get(i).setTypeId(eachProduct.getString("typeId"));
                // Called for each product with its JSON and index after the type is set.
                addSellerData(eachProduct, products, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Empty here, so products get seller data only if a subclass overrides it; the adapter shows
     * whatever seller string a product carries.
     */
    protected void addSellerData(JSONObject eachProduct, List<Product> products, int i) {
    }

    /**
     * Passes the current reply's sortingData to SorterActivity as JSON text; if it is missing, the
     * exception is logged and the screen still opens without labels, returning under
     * INTENT_SORT_BY_REQUEST.
     */
    public void sortBy(View v) {

        Intent sortIntent = new Intent(getApplicationContext(), SorterActivity.class);
        try {
            sortIntent.putExtra("sortingLabels", this.mMainObject.getJSONArray("sortingData").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivityForResult(sortIntent, INTENT_SORT_BY_REQUEST);
    }

    /**
     * Both request codes do the same on RESULT_OK: a new progress dialog, paging back to page one
     * and a new request with the static sort and filter arrays as they now stand. Any other result
     * changes nothing, and because mLoading stays false the reply rebuilds the adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == INTENT_LAYERED_NAVIGATION_REQUEST) {
                if (resultCode == RESULT_OK) {

                    mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                            getResources().getString(R.string.processing_request_response), true);
                    mProgressDialog.setCanceledOnTouchOutside(true);
                    pageNumber = 1;
                    mTotalItemRecieved = 0;
                    callMainCategoryDataConnection();
                }
            }

            if (requestCode == INTENT_SORT_BY_REQUEST) {
                if (resultCode == RESULT_OK) {
                    mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                            getResources().getString(R.string.processing_request_response), true);
                    mProgressDialog.setCanceledOnTouchOutside(true);
                    pageNumber = 1;
                    mTotalItemRecieved = 0;
                    callMainCategoryDataConnection();
                    Log.d("RESULT_CANCELED", "INTENT_SORT_BY_REQUEST");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the view from 5.2 times its own height below up to its place over 400 ms; fill-after
     * holds the end position, and when done the animation is cleared and the view left visible.
     */
    public void SlideToAbove(final View view) {
        view.setVisibility(View.VISIBLE);
        //ANIMATION CODE
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        slide.setDuration(400);
        slide.setFillEnabled(true);
        slide.setFillAfter(true);
        view.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * The reverse of SlideToAbove: moves the view down by 5.2 times its height, then clears the
     * animation and sets it GONE so the footer no longer takes space or touches.
     */
    public void SlideToDown(final View view) {
        view.setVisibility(View.VISIBLE);
        //ANIMATION CODE
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f);

        slide.setDuration(400);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);

        view.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this screen instead of opening a parent activity.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The filter screen opens when the current reply has a non-empty layeredData array or
        // isFilterClick is set. If no reply has arrived, or layeredData is missing or not an
        // array, the first lookup throws and the click does nothing, even with isFilterClick set.
        if (v.getId() == R.id.shop_by_tv) {
            try {
                if ((mMainObject.getJSONArray("layeredData").length() != 0) || (isFilterClick)) {
                    Intent filterIntent = new Intent(getApplicationContext(), LayeredNavigationActivity.class);
                    try {
                        filterIntent.putExtra("layeredData", this.mMainObject.getJSONArray("layeredData").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivityForResult(filterIntent, INTENT_LAYERED_NAVIGATION_REQUEST);
                } else {
                    Toast.makeText(this.getApplicationContext(), R.string.filter_options_are_not_available, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.view_switcher_Image_button && myAdapter != null) {
            // Swaps the layout manager and the adapter's view type together, and saves the choice.
            // The scroll listener and new adapters read "isGridView" to match. Nothing switches
            // before a first page has built the adapter.
            if (myAdapter.getViewType() == LAYOUT_ITEM_GRID) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                mViewSwticherIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_grid, null));
                myAdapter.setType(LAYOUT_ITEM_LIST);
                mConfigSharedEditor.putBoolean("isGridView", false);
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                myAdapter.setType(LAYOUT_ITEM_GRID);
                mViewSwticherIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_list, null));
                mConfigSharedEditor.putBoolean("isGridView", true);
            }
            mConfigSharedEditor.apply();
        }
    }

    @Override
    public void onResponse(String response, String serviceCalled) {
        // Logs the raw reply and service name, then hands both to onTaskCompleted.
        Log.d("DEBUG", "onResponse: response " + response);
        Log.d("DEBUG", "onResponse: methodName " + serviceCalled);
        onTaskCompleted(response, serviceCalled);
    }

    /**
     * Binds Product rows in one layout at a time: viewType is a single value for the whole
     * adapter, read from isGridView at construction and changed by setType. Row controls carry
     * index/flag tags that the click handlers split to find the product and the action.
     */
    @SuppressWarnings("deprecation")
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<Product> mDataset;
        private Context mContext;
        /**
         * Display width in pixels, read once at construction and used to size each row's image
         * area.
         */
        int screen_width;
        private int viewType;
        private MobikulApplication mMobikulApplication;

        public MyAdapter(Context context, List<Product> list, MobikulApplication mMobikulApplication) {
            mDataset = list;
            mContext = context;
            screen_width = getScreenWidth();
            // Points the shared BaseActivity preferences at the "configureView" file in private
            // mode before reading "isGridView".
            BaseActivity.mConfigShared = mContext.getSharedPreferences("configureView", Context.MODE_PRIVATE);
            this.mMobikulApplication = mMobikulApplication;
            if (BaseActivity.mConfigShared.getBoolean("isGridView", false)) {
                viewType = LAYOUT_ITEM_GRID;
            } else {
                viewType = LAYOUT_ITEM_LIST;
            }
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView productName;
            public TextView newPrice;
            public TextView sellerStringTV;
            public ImageView productImage;
            public TextView price;
            /**
             * Looked up in CategoryActivity.this.view, which onCreateViewHolder sets to this very
             * row just before building the holder; null when the row layout has no
             * product_translation_rl.
             */
            private final RelativeLayout rl_footer;
            public RatingBar ratingBar;
            public View addToCart;
            public Button addToCart1;
            public View wishlist;
            public RelativeLayout productImageLayout;

            // Providing a reference to the views of the item
            public ViewHolder(View v) {
                super(v);
                productName = (TextView) v.findViewById(R.id.productName);
                productImage = (ImageView) v.findViewById(R.id.productImage);
                productImageLayout = (RelativeLayout) v.findViewById(R.id.productImageLayout);

                RelativeLayout.LayoutParams prodImgLayoutparams = ((RelativeLayout.LayoutParams) productImageLayout.getLayoutParams());
                // The image area is half the screen width on each side in both layouts: a
                // 1080-pixel screen gives 540 by 540.
                prodImgLayoutparams.width = screen_width / 2;

                if (viewType == LAYOUT_ITEM_GRID)
                    prodImgLayoutparams.height = screen_width / 2;
                else
                    prodImgLayoutparams.height = screen_width / 2;

                productImageLayout.setLayoutParams(prodImgLayoutparams);
                newPrice = (TextView) v.findViewById(R.id.newPrice);
                price = (TextView) v.findViewById(R.id.price);
                // The regular price starts hidden; onBindViewHolder shows it only for an in-range
                // special price.
                price.setVisibility(View.GONE);
                ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
                ratingBar.setVisibility(View.VISIBLE);
                sellerStringTV = (TextView) v.findViewById(R.id.sellerStringTV);
                addToCart = v.findViewById(R.id.add_to_card_btn);
                addToCart1 = (Button) v.findViewById(R.id.addToCart1);
                rl_footer = (RelativeLayout) CategoryActivity.this.view.findViewById(R.id.product_translation_rl);
                wishlist = v.findViewById(R.id.action_wishlist);
            }
        }


        /**
         * Gives the layout now in use; onClick compares it with LAYOUT_ITEM_GRID to pick the
         * switch direction.
         */
        public int getViewType() {
            return viewType;
        }

        /**
         * Changes the type returned for every position; onClick pairs it with a matching new
         * layout manager.
         */
        public void setType(int viewType) {
            this.viewType = viewType;
        }

        /**
         * Same type for every position, so all rows on screen share one layout.
         */
        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        /**
         * Width of the default display in pixels; mContext must be an Activity for the cast to
         * succeed.
         */
        private int getScreenWidth() {
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size.x;
        }


        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            CategoryActivity.this.view = null;
            // Grid rows also keep the parent so onBindViewHolder can tag it; list rows keep only
            // the inflated view.
            if (viewType == LAYOUT_ITEM_GRID) {
                CategoryActivity.this.view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_grid_view, parent, false);
                CategoryActivity.this.parent = parent;
            }
            if (viewType == LAYOUT_ITEM_LIST) {
                CategoryActivity.this.view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_list_view, parent, false);
            }
            ViewHolder vh = new ViewHolder(CategoryActivity.this.view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final Product perProduct = mDataset.get(position);

            // Grid rows tag the footer, the last inflated row and the RecyclerView with
            // position/2. For the final product the RecyclerView tag becomes count/2: with
            // totalCount 10, binding position 9 sets 10/2.
            if (viewType == LAYOUT_ITEM_GRID) {
                String indexFlagPairGridView = position + "/2";
                if (holder.rl_footer != null) {
                    holder.rl_footer.setTag(indexFlagPairGridView);
                }
                view.setTag(indexFlagPairGridView);
                parent.setTag(indexFlagPairGridView);
                try {
                    if ((position + 1) == (Integer.parseInt(mMainObject.getString("totalCount")))) {
                        parent.setTag((position + 1) + "/" + "2");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String indexFlagPair = "";
            // The image tag's flag is 0 only when hasOptions and requiredOptions are both 1, else
            // 1; onClickProductImage opens the product page for either flag.
            if ("1".equalsIgnoreCase(perProduct.hasOptions) && "1".equalsIgnoreCase(perProduct.requiredOptions)) {
                indexFlagPair = position + "/0";    //here 0 index is for check id that product have custom options then navigate to product view page
                holder.productImage.setTag(indexFlagPair);

            } else {
                indexFlagPair = position + "/1";
                holder.productImage.setTag(indexFlagPair);

            }

            // Listeners are set on every bind, replacing those from the product this recycled row
            // showed before.
            holder.wishlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickWishlist(v);
                }
            });

            holder.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onClickProductImage(v);
                }
            });
            // Picasso loads the thumbnail URL into the image view without blocking the bind.
            Picasso.with(mContext).load(mDataset.get(position).img_url).into(holder.productImage);

            holder.productName.setClickable(true);

            // The wishlist tag's flag is 8 in both branches; onClickWishlist reads only the index
            // part.
            if ("1".equalsIgnoreCase(perProduct.hasOptions) && "1".equalsIgnoreCase(perProduct.requiredOptions)) {
                indexFlagPair = position + "/8";
                holder.wishlist.setTag(indexFlagPair);
            } else {
                indexFlagPair = position + "/8";
                holder.wishlist.setTag(indexFlagPair);
            }
            holder.productName.setText(perProduct.productName);
            // In grid layout a name tap first slides down every visible footer on screen, then
            // toggles this row's footer; in list layout only this row's footer, if it has one, is
            // toggled.
            holder.productName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                        View eachRecyclerChildView = mRecyclerView.getChildAt(i);
                        if (getItemViewType(position) == LAYOUT_ITEM_GRID) {  //for Grid View
                            if (eachRecyclerChildView.findViewById(R.id.product_translation_rl).getVisibility() == View.VISIBLE)  //for Grid View
                                SlideToDown(eachRecyclerChildView.findViewById(R.id.product_translation_rl));
                        }
                    }
                    if (holder.rl_footer != null) {
                        if (holder.rl_footer.getVisibility() == View.VISIBLE) {
                            SlideToDown(holder.rl_footer);
                        } else {
                            SlideToAbove(holder.rl_footer);
                        }
                    }
                }
            });
            // Layer 2 of the rating bar's drawable is tinted with the star color; the rating
            // string must parse as a float or binding throws.
            LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), PorterDuff.Mode.SRC_ATOP);
            holder.ratingBar.setRating(Float.parseFloat(perProduct.rating));

            holder.newPrice.setSingleLine(false);

            // priceView "0" shows a min–max range, "1" "as low as" the minimum, and "2" "starting
            // at" the price. Otherwise, a special price stored as the literal text "null" shows
            // the plain price. When isInRange is "1", the special price is shown above the regular
            // price, which is struck through at 11.5 sp; a recycled row hides it for the others.
            holder.price.setVisibility(View.GONE);
            if ("0".equalsIgnoreCase(perProduct.priceView)) {
                holder.newPrice.setText(mContext.getResources().getString(R.string.from_) + perProduct.formatedMinPrice + mContext.getResources().getString(R.string._to_) + perProduct.formatedMaxPrice);
            } else if ("1".equalsIgnoreCase(perProduct.priceView)) {
                holder.newPrice.setText(mContext.getResources().getString(R.string.as_low_as_) + perProduct.formatedMinPrice + "\n");
            } else if ("2".equalsIgnoreCase(perProduct.priceView)) {
                holder.newPrice.setText(mContext.getResources().getString(R.string.starting_at_) + perProduct.productPrice + "\n");
            } else if (perProduct.nonFormatedSpecialPrice.equalsIgnoreCase("null")) {
                holder.newPrice.setText(perProduct.productPrice + "\n");
            } else if ("1".equalsIgnoreCase(perProduct.range)) {
                holder.newPrice.setText(perProduct.formatedSpecialPrice);
                holder.price.setText(perProduct.productPrice);
                holder.price.setPaintFlags(holder.newPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.price.setTextSize(11.5f);
                holder.price.setVisibility(View.VISIBLE);
            } else {
                holder.newPrice.setText(perProduct.productPrice + "\n");
            }

            // Seller details are handled in a separate protected method so that only this line
            // depends on seller data.
            loadAvailableSellerDetail(perProduct, holder.sellerStringTV);

            //Handling Add To Cart Button Condition
            if ("grouped".equalsIgnoreCase(perProduct.getTypeId()) || "bundle".equalsIgnoreCase(perProduct.getTypeId()) || "configurable".equalsIgnoreCase(perProduct.getTypeId())) {
                // Grouped, bundle and configurable products always get flag 0, so their cart
                // control opens the product page; in grid rows the icon becomes the view-product
                // image.
                indexFlagPair = position + "/0";           // 0 in indexFlagPair means if it has custom options then navigate to product view page
                if (viewType == LAYOUT_ITEM_GRID) {
                    ((ImageView) holder.addToCart).setImageResource(R.drawable.home_view_product);
                    holder.addToCart.setTag(indexFlagPair);
                } else if (viewType == LAYOUT_ITEM_LIST) {
                    holder.addToCart1.setTag(indexFlagPair);
                }
            } else {
                // Downloadable products go to the product page only when their links are bought
                // separately; otherwise they are added directly like plain products.
                if ("downloadable".equalsIgnoreCase(perProduct.getTypeId())) {
                    if ("1".equalsIgnoreCase(perProduct.linksPurchasedSeparately)) {
                        indexFlagPair = position + "/0";       // 0 in indexFlagPair means if it has custom options then navigate to product view page
                        if (viewType == LAYOUT_ITEM_GRID) {
                            ((ImageView) holder.addToCart).setImageResource(R.drawable.home_view_product);
                            holder.addToCart.setTag(indexFlagPair);
                        } else if (viewType == LAYOUT_ITEM_LIST) {
                            holder.addToCart1.setTag(indexFlagPair);
                        }
                    } else {
                        indexFlagPair = position + "/1";                    // 1 in indexFlagPair means if it has no custom options then navigate to cart page directly
                        if (viewType == LAYOUT_ITEM_LIST) {
                            holder.addToCart1.setTag(indexFlagPair);
                            holder.addToCart1.setText(CategoryActivity.this.getString(R.string.add_to_cart));
                        }
                        if (viewType == LAYOUT_ITEM_GRID) {
                            ((ImageView) holder.addToCart).setImageResource(R.drawable.home_add_to_cart);
                            holder.addToCart.setTag(indexFlagPair);
                        }
                    }
                } else {
                    // Remaining types use the same option test as the image tag: both flags 1
                    // means the product page, anything else a direct add with the add-to-cart text
                    // or icon.
                    if ("1".equalsIgnoreCase(perProduct.hasOptions) && "1".equalsIgnoreCase(perProduct.requiredOptions)) {
                        indexFlagPair = position + "/0";       // 0 in indexFlagPair means if it has custom options then navigate to product view page
                        if (viewType == LAYOUT_ITEM_GRID) {
                            ((ImageView) holder.addToCart).setImageResource(R.drawable.home_view_product);
                            holder.addToCart.setTag(indexFlagPair);
                        } else if (viewType == LAYOUT_ITEM_LIST) {
                            holder.addToCart1.setTag(indexFlagPair);
                        }
                    } else {
                        indexFlagPair = position + "/1";                    // 1 in indexFlagPair means if it has no custom options then navigate to cart page directly
                        if (viewType == LAYOUT_ITEM_LIST) {
                            holder.addToCart1.setTag(indexFlagPair);
                            holder.addToCart1.setText(CategoryActivity.this.getString(R.string.add_to_cart));
                        }
                        if (viewType == LAYOUT_ITEM_GRID) {
                            ((ImageView) holder.addToCart).setImageResource(R.drawable.home_add_to_cart);
                            holder.addToCart.setTag(indexFlagPair);
                        }
                    }
                }
            }

            // Only the control for the current layout gets a listener: the image button in grid
            // rows, addToCart1 in list rows.
            if (viewType == LAYOUT_ITEM_GRID) {
                holder.addToCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickAddToCart(v);
                    }
                });
            }
            if (viewType == LAYOUT_ITEM_LIST) {
                holder.addToCart1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickAddToCart(v);
                    }
                });
            }
        }

        /**
         * An empty seller string leaves the view as it was; a non-empty one is shown.
         */
        protected void loadAvailableSellerDetail(Product perProduct, TextView sellerStringTV) {
            if (!perProduct.getSellerString().equals("")) {
                sellerStringTV.setVisibility(View.VISIBLE);
                sellerStringTV.setText(perProduct.getSellerString());
            }
        }


        @Override
        public int getItemCount() {
            return mDataset.size();
        }


        // Perform Add to wishlist task
        private void onClickWishlist(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");
            // Not-logged-in users get a dialog whose OK runs onCLickLoginButton; logged-in users
            // get a progress dialog and a wishlist request for the product at the tag's index,
            // answered in onTaskCompleted.
            Boolean isLoggedIn = mCustomerDataShared.getBoolean("isLoggedIn", false);
            if (!isLoggedIn) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setNegativeButton(CategoryActivity.this.getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alert.setPositiveButton(CategoryActivity.this.getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CategoryActivity.this.onCLickLoginButton();
                            }
                        });

                alert.setMessage(CategoryActivity.this.getResources().getString(R.string.login_first_message)).show();
            } else {
                mProgressDialog = ProgressDialog.show(mContext, CategoryActivity.this.getResources().getString(R.string.please_wait),
                        CategoryActivity.this.getResources().getString(R.string.processing_request_response), true);
                mProgressDialog.setCanceledOnTouchOutside(true);

                new VolleyConnection(CategoryActivity.this).execute("mobikulCatalogAddtoWishlist", mDataset.get(Integer.parseInt(indexFlagPair[0])).getProductId());
            }
        }


        /**
         * Only flags 0 and 1 act, and both open the page class given by viewProductPage with the
         * product id and name.
         */
        protected void onClickProductImage(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");

            if (indexFlagPair[1].equals("0") || indexFlagPair[1].equals("1")) {  //Either flag opens the product view page
                Intent intent = new Intent(mContext, mMobikulApplication.viewProductPage());
                intent.putExtra("idOfProduct", mDataset.get(Integer.parseInt(indexFlagPair[0])).getProductId());
                intent.putExtra("nameOfProduct", mDataset.get(Integer.parseInt(indexFlagPair[0])).getProductName());
                mContext.startActivity(intent);
            }
        }

        /**
         * Flag 0 opens the product page so required options can be chosen; flag 1 adds directly.
         * Example: tag 4/1 adds the product at index 4 to the cart.
         */
        protected void onClickAddToCart(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");
            if (indexFlagPair[1].equals("0")) {  //For product with custom options that is Required
                Intent intent = new Intent(mContext, mMobikulApplication.viewProductPage());
                intent.putExtra("idOfProduct", mDataset.get(Integer.parseInt(indexFlagPair[0])).getProductId());
                intent.putExtra("nameOfProduct", mDataset.get(Integer.parseInt(indexFlagPair[0])).getProductName());
                mContext.startActivity(intent);
            }
            if (indexFlagPair[1].equals("1")) {  // For product with custom options that is not Required
                addToCart(indexFlagPair);
            }
        }


        // Perform add to cart task for product without configurable option

        @SuppressWarnings("unchecked")
        protected void addToCart(String indexFlagPair[]) {

            // Checks the flag again, then sends the add-to-cart request with two empty strings and
            // the product id; an outside touch cannot close this dialog, and onTaskCompleted
            // dismisses it when the reply arrives.
            if (indexFlagPair[1].equals("1")) {

                mProgressDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.please_wait),
                        mContext.getResources().getString(R.string.processing_request_response), true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                new VolleyConnection(CategoryActivity.this).execute("mobikulCheckoutAddtoCart",
                        "", "", mDataset.get(Integer.parseInt(indexFlagPair[0])).getProductId());
            }
        }

        /**
         * Appends to the list given to the constructor; the caller must call notifyDataSetChanged,
         * as onTaskCompleted does.
         */
        public void addAll(List<Product> items) {
            mDataset.addAll(items);
        }

    }
}
