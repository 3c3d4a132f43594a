/*
 * Builds a storefront home screen from the landing-page JSON held by the host MainActivity: a
 * timer-driven banner pager, a shop-by-category grid and two horizontal rows of product cards,
 * featured and new. onCreateView inflates the layout and hides the content frame.
 * onActivityCreated then captures the activity and runs the loaders in a fixed order before the
 * frame is shown again. Card views carry string tags of the form "index/flag", where the index
 * selects the Product in that row's list and the flag chooses between opening the product page and
 * sending an add-to-cart request. Wishlist, add-to-cart and newsletter requests go out through
 * VolleyConnection with the fragment as callback, and onResponse hands each reply to
 * onTaskCompleted, which dispatches on the request's method name. The context, root view and one
 * progress dialog live in static fields, so every instance of the fragment shares them.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.model.Product;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.LoginActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the subscribe button, the category tiles, the featured
 * pop-up buttons and the slide panels, and as the callback for both request-result interfaces. One
 * onClick and one onTaskCompleted therefore handle all of those sources.
 */
public class MobikulHomeFragment extends Fragment implements View.OnClickListener, OnAsyncTaskCompleteInterface, OnVolleyResponseListener {
    /**
     * These three are static, so a second instance overwrites the first one's activity, root view
     * and dialog. mContext is set in onActivityCreated and mView in onCreateView, and most methods
     * below dereference both.
     */
    private static MainActivity mContext;
    private static View mView;
    /**
     * Dialog for newsletter and wishlist requests; onTaskCompleted dismisses it in those two
     * cases, while add-to-cart requests use the separate progressdialog field.
     */
    private static ProgressDialog progress;
    /**
     * Holds the banner index last selected, which RemindTask reads on every tick. It is only
     * created when the landing page has at least one banner, and it must exist before the timer
     * starts.
     */
    DetailOnPageChangeListener mDetailOnPageChangeListener;
     /**
      * Both are created in pageSwitcher. The timer is cancelled in onDestroyView or by RemindTask
      * itself.
      */
     RemindTask swipeAtInterval;
     Timer timer;
    /**
     * The banner arrays run in parallel, one slot per pager position. bannerId, bannerProductType
     * and nameOfBanner stay null at positions whose bannerType is neither "product" nor
     * "category".
     */
    String[] bannerId;
    String[] bannerProductType;
    String[] bannerType;
    /**
     * One indicator dot per banner, repainted by DetailOnPageChangeListener whenever the selected
     * page changes.
     */
    private ImageView[] dotList;
    /**
     * Category entries are read by fixed position 0 to 5, both when the tiles are filled and when
     * a tile is tapped.
     */
    private JSONArray featuredCategoryArr;
    private LinearLayout featuredProductLayout;
    /**
     * Index i in each product list matches the card whose root tag is the Integer i. Every index
     * parsed from a tag in a click listener therefore resolves to the Product built from the same
     * JSON element.
     */
    private ArrayList<Product> featuredProducts;
    private JSONArray featuredProductsArr;
    /**
     * Set when banners load, so the first timer tick leaves the pager on its current page instead
     * of advancing.
     */
    private boolean firstTime;
    String[] imageUrls;
    /**
     * Kept from onCreateView because the loaders and the pager adapter inflate cards and banner
     * pages after that method has returned.
     */
    private LayoutInflater inflater;
    private ProgressBar mainProgressBar;
    String[] nameOfBanner;
    /**
     * Reassigned for each card, so after loading it refers to the price view of the last card
     * built.
     */
    private TextView newPrice;
    private LinearLayout newProductLayout;
    private ArrayList<Product> newProducts;
    private JSONArray newProductsArr;
    private ViewPager pager;

    /**
     * Like newPrice, reassigned per card; after loading it holds the name view of the last card
     * built.
     */
    private TextView productName;
    /**
     * Used only by add-to-cart requests; the mobikulCheckoutAddtoCart case of onTaskCompleted
     * dismisses it.
     */
    private ProgressDialog progressdialog;

    /**
     * Inflates the home layout and keeps the inflater for later card and page inflation. The
     * content frame is hidden here so that the sections appear only after loadMainUI has filled
     * all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        try {
            mView = inflater.inflate(R.layout.fragment_mobikul_home, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mView.findViewById(R.id.content_frame).setVisibility(View.GONE);
        return mView;
    }

    /**
     * getActivity is cast to MainActivity, so hosting the fragment in any other activity throws
     * ClassCastException here. Loading starts at this point because the loaders read
     * landingPageResponseObject and getScreenWidth from the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = (MainActivity) getActivity();
        initialize();
    }

    /**
     * Both row layouts are looked up before resetData, which calls removeAllViews on them.
     * loadMainUI runs last because it fills those rows and the other sections.
     */
    private void initialize() {
        bindView();
        mainProgressBar = (ProgressBar) mView.findViewById(R.id.main_progress_bar);
        mainProgressBar.setVisibility(View.VISIBLE);

        featuredProductLayout = (LinearLayout) mView.findViewById(R.id.featured_Product_Layout);
        newProductLayout = (LinearLayout) mView.findViewById(R.id.new_product_layout);
        mView.findViewById(R.id.subscribe).setOnClickListener(this);
        resetData();
        loadMainUI();
    }

    private void bindView() {
    }

    /**
     * If bannerImages is absent, getJSONArray throws JSONException; the catch prints it and the
     * pager section stays as laid out. With at least one banner, the method fills the parallel
     * arrays, sets up the pager and dots, and starts the page timer. An empty array hides the
     * whole pager section.
     */
    private void loadBannerImages() {
        try {
            if (mContext.landingPageResponseObject.getJSONArray("bannerImages").length() != 0) {
                // Parses the string form of the same key into a new JSONArray, whose length sizes
                // all five arrays below.
                JSONArray bannerImagesArr = new JSONArray(mContext.landingPageResponseObject.getString("bannerImages"));
                imageUrls = new String[bannerImagesArr.length()];
                bannerType = new String[bannerImagesArr.length()];
                bannerProductType = new String[bannerImagesArr.length()];
                nameOfBanner = new String[bannerImagesArr.length()];
                bannerId = new String[bannerImagesArr.length()];

                // Every banner needs url and bannerType. "product" banners also read productType,
                // productName and productId, and "category" banners read categoryName and
                // categoryId. A missing key throws and ends the method through the catch, before
                // the pager is set up.
                for (int noOfBannerUrls = 0; noOfBannerUrls < bannerImagesArr.length(); noOfBannerUrls++) {
                    imageUrls[noOfBannerUrls] = bannerImagesArr.getJSONObject(noOfBannerUrls).getString("url");
                    bannerType[noOfBannerUrls] = bannerImagesArr.getJSONObject(noOfBannerUrls).getString("bannerType");

                    if (bannerImagesArr.getJSONObject(noOfBannerUrls).getString("bannerType").equals("product")) {
                        bannerProductType[noOfBannerUrls] = bannerImagesArr.getJSONObject(noOfBannerUrls).getString("productType");
                        nameOfBanner[noOfBannerUrls] = bannerImagesArr.getJSONObject(noOfBannerUrls).getString("productName");
                        bannerId[noOfBannerUrls] = bannerImagesArr.getJSONObject(noOfBannerUrls).getString("productId");
                    } else if (bannerImagesArr.getJSONObject(noOfBannerUrls).getString("bannerType").equals("category")) {
                        nameOfBanner[noOfBannerUrls] = bannerImagesArr.getJSONObject(noOfBannerUrls).getString("categoryName");
                        bannerId[noOfBannerUrls] = bannerImagesArr.getJSONObject(noOfBannerUrls).getString("categoryId");
                    }
                }
                pager = (ViewPager) mView.findViewById(R.id.banner_pager);

                // The adapter keeps the URL array, and its page count is that array's length.
                pager.setAdapter(new ImagePagerAdapter(imageUrls));
                // The pager is as wide as the screen and half as tall, for example 1080 by 540
                // pixels. Integer division drops an odd pixel.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mContext.getScreenWidth(), mContext.getScreenWidth() / 2);

                pager.setLayoutParams(layoutParams);
                mDetailOnPageChangeListener = new DetailOnPageChangeListener();
                // The listener records each selected page and repaints the dots; RemindTask later
                // reads that page.
                pager.addOnPageChangeListener(mDetailOnPageChangeListener);

                ViewGroup group = (ViewGroup) mView.findViewById(R.id.dot_group);
                dotList = new ImageView[imageUrls.length];

                // The first tick of the new timer sees this flag and stays on the current page for
                // one more period.
                firstTime = true;

                // A five-second period. The page-change listener is created above, before this
                // call, because every tick reads its current page.
                pageSwitcher(5, bannerImagesArr.length());

                // The first dot starts focused to match page 0. Each dot is 10 by 10 pixels with
                // 10-pixel margins on the left and right, appended to dot_group in banner order.
                for (int i = 0; i < imageUrls.length; i++) {
                    ImageView dotImage = new ImageView(mContext);
                    dotList[i] = dotImage;

                    if (i == 0) {
                        dotList[i].setBackgroundResource(R.drawable.dot_icon_focused);
                    } else {
                        dotList[i].setBackgroundResource(R.drawable.dot_icon_unfocused);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
                    params.setMargins(10, 0, 10, 0);
                    group.addView(dotImage, params);
                }
            } else {
                // No timer is started on this path, so timer stays null.
                mView.findViewById(R.id.pagerLayout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the banner page at a fixed interval.
     */
    public void pageSwitcher(int seconds, int length) {
        // The task receives the banner count for its bound check.
        swipeAtInterval = new RemindTask(length);
        timer = new Timer(); // At this line a new Thread will be created
        // The first run fires with no delay; with seconds at 5 the period is 5 * 1000 = 5000.
        timer.scheduleAtFixedRate(swipeAtInterval, 0, seconds * 1000); // period
        // in
        // milliseconds
    }

    /**
     * The banner timer is started each time the view is built, so it stops with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // timer is null when no banners were loaded, since pageSwitcher is the only place that
        // creates it.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Fills the sections in this order: banners, categories, featured row, new row. Each loader
     * catches its own exceptions, so a malformed section does not stop the ones after it. The
     * new-row pop-up listener reads featuredProductsArr, which the featured loader sets because it
     * runs first.
     */
    protected void loadMainUI() {
        try {
            loadBannerImages();
            shopByCategory();
            loadFeaturedProduct();
            loadNewProducts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Applies any edits pending on the shared customer-data editor. The spinner is then hidden
        // and the content frame shown, whatever the loaders managed to build.
        BaseActivity.mCustomerDataSharedEditor.apply();
        mainProgressBar.setVisibility(View.GONE);
        mView.findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches on the request name that VolleyConnection was given; any other name falls through
     * the switch with no effect. Each handled case dismisses its progress dialog before parsing,
     * so the spinner closes even when the reply cannot be parsed.
     */
    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        Log.d("DEBUG", "onTaskCompleted");
        switch (methodName) {
            // Logged only; nothing on screen changes.
            case "RegisterForPushNotificationsAsync":
                Log.d("DEBUG", "onTaskCompleted: RegisterForPushNotificationsAsync" + backResult);
                break;

            // errorCode "0" gives the success title and any other value the error title; the
            // server's message is the body either way. A missing field or a reply that is not JSON
            // shows the "Request failed." toast instead.
            case "mobikulExtrasSubscribetoNewsletter":
                try {
                    progress.dismiss();
                    JSONObject mobikulExtrasSubscribetoNewsletterResponseJSON = new JSONObject(backResult);
                    String error = mobikulExtrasSubscribetoNewsletterResponseJSON.getString("errorCode");
                    String message = mobikulExtrasSubscribetoNewsletterResponseJSON.getString("message");
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    // Compared case-insensitively as a string, so the numeric 0 and the text "0"
                    // read the same here.
                    if (error.equalsIgnoreCase("0")) {
                        alert.setTitle(getResources().getString(R.string.Success));
                    } else {
                        alert.setTitle(getResources().getString(R.string.Error));
                    }
                    alert.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        // Pressing OK also clears the newsletter field, whatever the result was.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((EditText) mView.findViewById(R.id.news_letter_field)).setText("");
                        }
                    });
                    alert.setMessage(message).show();
                } catch (JSONException e) {
                    Log.d("DEBUG", "JSONException");
                    Toast.makeText(mContext, "Request failed.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d("DEBUG", "Exception");
                    Toast.makeText(mContext, "Request failed.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;

            // Uses the same pattern as the newsletter case, keyed on status. Any exception here,
            // JSON or otherwise, ends in the "Request Failed." toast.
            case "mobikulCatalogAddtoWishlist":
                try {
                    progress.dismiss();
                    JSONObject wishListAddedResponseJSON = new JSONObject(backResult);

                    String status = wishListAddedResponseJSON.getString("status");
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    // A status of "1" means success and shows the added-to-wishlist string. Any
                    // other status shows the server's message under the error title.
                    if (status.equalsIgnoreCase("1")) {
                        alert.setTitle(getResources().getString(R.string.Success));
                    } else {
                        alert.setTitle(getResources().getString(R.string.Error));
                    }
                    alert.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setMessage(status.equalsIgnoreCase("1") ? getResources().getString(R.string.added_to_wishlist) : wishListAddedResponseJSON.getString("message")).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, "Request Failed.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;

            // cartCount is saved under the "cartItems" key and the badge is refreshed from it. The
            // server message is then toasted.
            case "mobikulCheckoutAddtoCart":
                try {
                    progressdialog.dismiss();
                    JSONObject mobikulCheckoutAddtoCartJSONResponse = new JSONObject(backResult);
                    if (mobikulCheckoutAddtoCartJSONResponse.has("cartCount")) {
                        BaseActivity.mCustomerDataSharedEditor.putString("cartItems", mobikulCheckoutAddtoCartJSONResponse.getString("cartCount"));
                        BaseActivity.mCustomerDataSharedEditor.apply();
                        mContext.setCartbadge();
                    }
                    Toast.makeText(mContext, mobikulCheckoutAddtoCartJSONResponse.getString("message"), Toast.LENGTH_SHORT).show();
                    // quoteId is saved only when error is 0 and the key is present. If error is
                    // missing, getInt throws and a failure toast follows the message toast already
                    // shown.
                    if (mobikulCheckoutAddtoCartJSONResponse.getInt("error") == 0 && mobikulCheckoutAddtoCartJSONResponse.has("quoteId")) {
                        BaseActivity.mCustomerDataSharedEditor.putString("quoteId", mobikulCheckoutAddtoCartJSONResponse.getString("quoteId"));
                        BaseActivity.mCustomerDataSharedEditor.apply();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Request Failed.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Builds one card per element of newProducts. An absent key hides the container, while an
     * empty array leaves it visible with no cards. An exception that escapes the per-card steps
     * ends the loop at that card, and the cards before it stay in place.
     */
    private void loadNewProducts() {
        try {
            if (mContext.landingPageResponseObject.has("newProducts")) {
                newProducts = new ArrayList<>();
                newProductsArr = new JSONArray(mContext.landingPageResponseObject.getJSONArray("newProducts").toString());
                Log.d("DEBUG", "newProductsArr: " + newProductsArr.toString());
                // The row tag is overwritten for each card below and ends as the card count over
                // 3. With no products it keeps this string.
                newProductLayout.setTag("newProducts");
                for (int i = 0; i < newProductsArr.length(); i++) {
                    View newProductGrid = inflater.inflate(R.layout.gridhome, newProductLayout, false);
                    RelativeLayout relative_transtion_panel = (RelativeLayout) newProductGrid.findViewById(R.id.relative_transtion_panel);
                    // A tap on the open panel reaches the fragment's onClick, which hides it at
                    // once without animation.
                    relative_transtion_panel.setOnClickListener(this);
                    // For example, card 2 gets "2/3". The panel, the pop-up button and, until its
                    // retag below, the card root share this string.
                    String tagString1 = i + "/3";
                    relative_transtion_panel.setTag(tagString1);
                    newProductGrid.setTag(tagString1);
                    newProductLayout.setTag(tagString1);
                    // After the last card the row tag reads count/3, for example "4/3" for four
                    // products.
                    if (i + 1 == newProductsArr.length()) {
                        newProductLayout.setTag((i + 1) + "/3");
                    }
                    newProductGrid.findViewById(R.id.addToCartPop).setTag(tagString1);
                    // Toggles this card's slide panel and then closes every other open panel in
                    // both rows. Once the animations end, at most one panel is left open.
                    newProductGrid.findViewById(R.id.addToCartPop).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String[] viewTag = view.getTag().toString().split("/");
                            // A pop-up tag of "2/3" yields index 2. findViewWithTag(2) then
                            // matches the card whose root tag is the Integer 2, not any view
                            // carrying the string "2/3".
                            if (newProductLayout.findViewWithTag(Integer.parseInt(viewTag[0])).findViewById(R.id.relative_transtion_panel).getVisibility() == View.VISIBLE) {
                                SlideToDown(newProductLayout.findViewWithTag(Integer.parseInt(viewTag[0])).findViewById(R.id.relative_transtion_panel));
                            } else {
                                SlideToAbove(newProductLayout.findViewWithTag(Integer.parseInt(viewTag[0])).findViewById(R.id.relative_transtion_panel));
                            }
                            // Then every panel that is still open at a different index in this
                            // row, and every open panel in the featured row, is slid down.
                            for (int noOfNewProducts = 0; noOfNewProducts < newProductsArr.length(); noOfNewProducts++) {
                                // SlideToAbove marks a panel VISIBLE at once, and SlideToDown
                                // leaves it VISIBLE until its animation ends. The index check
                                // keeps the tapped card's own panel out of this pass.
                                if ((newProductLayout.findViewWithTag(noOfNewProducts)).findViewById(R.id.relative_transtion_panel).getVisibility() == View.VISIBLE) {
                                    if (Integer.parseInt(viewTag[0]) != noOfNewProducts) {
                                        SlideToDown(newProductLayout.findViewWithTag(noOfNewProducts).findViewById(R.id.relative_transtion_panel));
                                    }
                                }
                            }

                            // The null check covers a landing page without featuredProducts, where
                            // that array is never set.
                            for (int noOfFeaturedProducts = 0; featuredProductsArr != null && noOfFeaturedProducts < featuredProductsArr.length(); noOfFeaturedProducts++) {
                                if ((featuredProductLayout.findViewWithTag(noOfFeaturedProducts)).findViewById(R.id.relative_transtion_panel).getVisibility() == View.VISIBLE) {
                                    SlideToDown(featuredProductLayout.findViewWithTag(noOfFeaturedProducts).findViewById(R.id.relative_transtion_panel));
                                }
                            }
                        }
                    });
                    // From here the card root's tag is the Integer i, which every
                    // findViewWithTag(int) lookup in this class relies on. It replaces the earlier
                    // string tag.
                    newProductGrid.setTag(i);
                    // The card must be in the row before the findViewWithTag(i) lookup further
                    // down, which searches the row's children.
                    newProductLayout.addView(newProductGrid);
                    ImageView addToCart = (ImageView) newProductGrid.findViewById(R.id.add_to_card_btn);
                    ImageView wishlist = (ImageView) newProductGrid.findViewById(R.id.action_wishlist);
                    String tagString;
                    JSONObject eachProduct = newProductsArr.getJSONObject(i);
                    // The special-price fields are optional and read as "" when absent. A product
                    // missing any other field read in its branch throws JSONException here. The
                    // exception is caught and logged.
                    try {
                        // grouped products take their price from groupedPrice and the others from
                        // formatedPrice. bundle passes formatedMinPrice, formatedMaxPrice and
                        // priceView, while the rest pass two empty strings and the literal "3" in
                        // those slots, or "2" for grouped. Only types outside the three named ones
                        // get the "ADD TO CART" label.
                        if ("configurable".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                            newProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", "", "", "3", eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                        } else if ("bundle".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                            newProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", eachProduct.getString("formatedMinPrice"), eachProduct.getString("formatedMaxPrice"), eachProduct.getString("priceView"), eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                        } else if ("grouped".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                            newProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("groupedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", "", "", "2", eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                        } else {
                            newProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "ADD TO CART", "Add to Wishlist", "Add to Compare", "", "", "3", eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                        }
                    } catch (JSONException e) {
                        // The steps below read newProducts.get(i), so they rely on one Product per
                        // card index. When construction fails, the list is one short, and that get
                        // throws into the outer catch, which ends the row.
                        e.printStackTrace();
                    }
                    newProducts.get(i).setTypeId(eachProduct.getString("typeId"));
                    // sellerString is optional. Without it, the Product keeps the seller string it
                    // was built with.
                    if (eachProduct.has("sellerString")) {
                        try {
                            String sellerString = eachProduct.getString("sellerString");
                            newProducts.get(i).setSellerString(sellerString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Flag 0 gives the view-product icon and sends the tap to the product page;
                    // flag 1 gives the add-to-cart icon and sends an add-to-cart request. Grouped,
                    // bundle and configurable products always get 0. Downloadable products get 0
                    // only when linksPurchasedSeparately is "1", and other types get 0 only when
                    // hasOptions and requiredOptions are both "1". For example, a simple product
                    // with hasOptions "1" and requiredOptions "0" is tagged "i/1".
                    if (("grouped".equalsIgnoreCase(eachProduct.getString("typeId"))) || ("bundle".equalsIgnoreCase(eachProduct.getString("typeId"))) || ("configurable".equalsIgnoreCase(eachProduct.getString("typeId")))) {
                        tagString = "" + i + "/0";
                        addToCart.setImageResource(R.drawable.home_view_product);
                        addToCart.setTag(tagString);
                    } else if ("downloadable".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                        if ("1".equalsIgnoreCase(eachProduct.getString("linksPurchasedSeparately"))) {
                            tagString = "" + i + "/0";
                            addToCart.setImageResource(R.drawable.home_view_product);
                            addToCart.setTag(tagString);
                        } else {
                            tagString = "" + i + "/1";
                            addToCart.setTag(tagString);
                            addToCart.setImageResource(R.drawable.home_add_to_cart);
                        }
                    } else if ("1".equalsIgnoreCase(eachProduct.getString("hasOptions")) && "1".equalsIgnoreCase(eachProduct.getString("requiredOptions"))) {
                        tagString = "" + i + "/0";
                        addToCart.setImageResource(R.drawable.home_view_product);
                        addToCart.setTag(tagString);
                    } else {
                        tagString = "" + i + "/1";
                        addToCart.setTag(tagString);
                        addToCart.setImageResource(R.drawable.home_add_to_cart);
                    }
                    addToCart.setOnClickListener(onClickNewProductAddToCartListener);
                    // productIndex freezes the loop index for the wishlist listener below.
                    final int productIndex = i;
                    // The login state is read at each tap, not when the card is built. A logged-in
                    // user gets a blocking progress dialog and a wishlist request for this
                    // product's id, and anyone else gets a prompt whose OK button opens
                    // LoginActivity.
                    wishlist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Boolean isLoggedIn = BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false);
                            if (isLoggedIn) {
                                // Stored in the static progress field so that the
                                // mobikulCatalogAddtoWishlist case of onTaskCompleted can dismiss
                                // it.
                                progress = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                                progress.setCanceledOnTouchOutside(false);
                                // The product id is looked up through productIndex when the button
                                // is tapped, from the list as it stands then.
                                new VolleyConnection(mContext, MobikulHomeFragment.this).execute("mobikulCatalogAddtoWishlist", newProducts.get(productIndex).getProductId());
                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startActivity(new Intent(mContext, LoginActivity.class));
                                    }
                                });
                                alert.setMessage(getResources().getString(R.string.login_first_message)).show();
                            }
                        }
                    });
                    Product perProduct = newProducts.get(i);
                    // Resolves to the card added above, through its Integer tag.
                    View findChildView = newProductLayout.findViewWithTag(i);
                    ImageView newProductImage = (ImageView) findChildView.findViewById(R.id.productImage);
                    // This flag depends only on hasOptions and requiredOptions, which are read
                    // here for every type, so a product missing either key ends the row through
                    // the outer catch. The image and name listeners open the product page for both
                    // flags.
                    if (("1".equalsIgnoreCase(eachProduct.getString("hasOptions"))) && ("1".equalsIgnoreCase(eachProduct.getString("requiredOptions")))) {
                        tagString = "" + i + "/0";
                        newProductImage.setTag(tagString);
                    } else {
                        tagString = "" + i + "/1";
                        newProductImage.setTag(tagString);
                    }
                    TextView sellerStringTV = (TextView) findChildView.findViewById(R.id.sellerStringTV);
                    // The seller line keeps its layout visibility unless the Product has a
                    // non-empty seller string.
                    if (!perProduct.getSellerString().equals("")) {
                        sellerStringTV.setText(perProduct.getSellerString());
                        sellerStringTV.setVisibility(View.VISIBLE);
                    }

                    newProductImage.setOnClickListener(onClickNewProductImageListener);
                    // The name gets the same flag as the image, and its listener also opens the
                    // product page for both flags.
                    productName = (TextView) findChildView.findViewById(R.id.productName);
                    productName.setClickable(true);
                    if (("1".equalsIgnoreCase(eachProduct.getString("hasOptions"))) && ("1".equalsIgnoreCase(eachProduct.getString("requiredOptions")))) {
                        tagString = "" + i + "/0";
                        productName.setTag(tagString);
                    } else {
                        tagString = "" + i + "/1";
                        productName.setTag(tagString);
                    }
                    productName.setOnClickListener(onClickNewProductNameListener);
                    newPrice = (TextView) findChildView.findViewById(R.id.newPrice);
                    newPrice.setSingleLine(false);
                    productName.setText(perProduct.productName);
                    // The appended newline, together with setSingleLine(false), leaves room for a
                    // second line under the price.
                    newPrice.setText(perProduct.productPrice + "\n");
                    // The image is square, with a side of the screen width divided by 2.5 and
                    // truncated, for example 1080 / 2.5 = 432 pixels.
                    newProductImage.getLayoutParams().width = newProductImage.getLayoutParams().height = (int) (mContext.getScreenWidth() / 2.5);
                    // The placeholder shows until Picasso delivers the thumbnail. Unlike the
                    // featured row, this row does not resize the image.
                    Picasso.with(mContext).load(perProduct.img_url).placeholder(R.drawable.placeholder).into(newProductImage);
                }
            } else {
                // Only an absent key hides the section; an empty array keeps the container visible
                // and empty.
                mView.findViewById(R.id.new_product_layout_container).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds cards the same way as the new row, with these differences. The card root gets its
     * Integer tag right after inflation, and panels and pop-up buttons carry "i/2". Pop-up taps go
     * to the fragment's onClick. Product construction has no inner catch, so a product missing a
     * required key ends the row through the outer catch after its card was added.
     */
    private void loadFeaturedProduct() {
        try {
            if (mContext.landingPageResponseObject.has("featuredProducts")) {
                featuredProducts = new ArrayList<>();
                String tagString;
                featuredProductsArr = new JSONArray(mContext.landingPageResponseObject.getJSONArray("featuredProducts").toString());
                featuredProductLayout.setTag("featuredProducts");
                for (int i = 0; i < featuredProductsArr.length(); i++) {
                    View featuredProductGrid = inflater.inflate(R.layout.gridhome, featuredProductLayout, false);
                    featuredProductGrid.setTag(i);
                    RelativeLayout relative_transtion_panel = (RelativeLayout) featuredProductGrid.findViewById(R.id.relative_transtion_panel);
                    // For example, card 1 gets "1/2" on its panel and pop-up button, and the row
                    // tag ends as count/2.
                    tagString = "" + i + "/2";
                    relative_transtion_panel.setTag(tagString);
                    featuredProductLayout.setTag(tagString);
                    if (i + 1 == featuredProductsArr.length()) {
                        featuredProductLayout.setTag((i + 1) + "/2");
                    }
                    featuredProductGrid.findViewById(R.id.addToCartPop).setTag(tagString);
                    // Handled by the addToCartPop branch of onClick.
                    featuredProductGrid.findViewById(R.id.addToCartPop).setOnClickListener(this);
                    featuredProductLayout.addView(featuredProductGrid);
                    ImageView addToCart = (ImageView) featuredProductGrid.findViewById(R.id.add_to_card_btn);
                    ImageView wishlist = (ImageView) featuredProductGrid.findViewById(R.id.action_wishlist);
                    JSONObject eachProduct = featuredProductsArr.getJSONObject(i);
                    if ("configurable".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                        featuredProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", "", "", "3", eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                    } else if ("bundle".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                        featuredProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", eachProduct.getString("formatedMinPrice"), eachProduct.getString("formatedMaxPrice"), eachProduct.getString("priceView"), eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                    } else if ("grouped".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                        featuredProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("groupedPrice"), null, eachProduct.getString("rating"), "View Details", "Add to Wishlist", "Add to Compare", "", "", "2", eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                    } else {
                        featuredProducts.add(new Product(eachProduct.getString("name"), eachProduct.getString("thumbNail"), eachProduct.getString("formatedPrice"), null, eachProduct.getString("rating"), "ADD TO CART", "Add to Wishlist", "Add to Compare", "", "", "3", eachProduct.optString("formatedSpecialPrice"), eachProduct.optString("isInRange"), eachProduct.optString("specialPrice"), eachProduct.getString("entityId"), "", ""));
                    }
                    featuredProducts.get(i).setTypeId(eachProduct.getString("typeId"));
                    if (eachProduct.has("sellerString")) {
                        try {
                            String sellerString = eachProduct.getString("sellerString");
                            featuredProducts.get(i).setSellerString(sellerString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The icon and flag follow the same rules as the new row: 0 opens the product
                    // page and 1 sends an add-to-cart request.
                    if (("grouped".equalsIgnoreCase(eachProduct.getString("typeId"))) || ("bundle".equalsIgnoreCase(eachProduct.getString("typeId"))) || ("configurable".equalsIgnoreCase(eachProduct.getString("typeId")))) {
                        tagString = "" + i + "/0";
                        addToCart.setImageResource(R.drawable.home_view_product);
                        addToCart.setTag(tagString);
                    } else if ("downloadable".equalsIgnoreCase(eachProduct.getString("typeId"))) {
                        if ("1".equalsIgnoreCase(eachProduct.getString("linksPurchasedSeparately"))) {
                            tagString = "" + i + "/0";
                            addToCart.setImageResource(R.drawable.home_view_product);
                            addToCart.setTag(tagString);
                        } else {
                            tagString = "" + i + "/1";
                            addToCart.setTag(tagString);
                            addToCart.setImageResource(R.drawable.home_add_to_cart);
                        }
                    } else if ("1".equalsIgnoreCase(eachProduct.getString("hasOptions")) && "1".equalsIgnoreCase(eachProduct.getString("requiredOptions"))) {
                        tagString = "" + i + "/0";
                        addToCart.setImageResource(R.drawable.home_view_product);
                        addToCart.setTag(tagString);
                    } else {
                        tagString = "" + i + "/1";
                        addToCart.setTag(tagString);
                        addToCart.setImageResource(R.drawable.home_add_to_cart);
                    }
                    final Product perProduct = featuredProducts.get(i);
                    // findViewWithTag(i) matches the Integer tag set right after inflation; the
                    // card is already in the row at this point.
                    final View findChildView = featuredProductLayout.findViewWithTag(i);
                    TextView sellerStringTV = (TextView) findChildView.findViewById(R.id.sellerStringTV);
                    if (!perProduct.getSellerString().equals("")) {
                        sellerStringTV.setText(perProduct.getSellerString());
                        sellerStringTV.setVisibility(View.VISIBLE);
                    }
                    addToCart.setOnClickListener(OnClickFeatureProductAddToCartListener);
                    // Captures the loop index for the wishlist listener, which looks up
                    // featuredProducts when the button is tapped.
                    final int productIndex = i;
                    wishlist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Boolean isLoggedIn = BaseActivity.mCustomerDataShared.getBoolean("isLoggedIn", false);
                            if (isLoggedIn) {
                                progress = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                                progress.setCanceledOnTouchOutside(false);
                                new VolleyConnection(mContext, MobikulHomeFragment.this).execute("mobikulCatalogAddtoWishlist", featuredProducts.get(productIndex).getProductId());
                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startActivity(new Intent(mContext, LoginActivity.class));
                                    }
                                });
                                alert.setMessage(getResources().getString(R.string.login_first_message)).show();
                            }
                        }
                    });
                    ImageView featuredProductImage = (ImageView) findChildView.findViewById(R.id.productImage);
                    // Panel taps reach onClick, which hides the panel at once.
                    relative_transtion_panel.setOnClickListener(this);
                    // Uses the same flag rule as the new row, although the featured image and name
                    // listeners ignore the flag.
                    if (("1".equalsIgnoreCase(eachProduct.getString("hasOptions"))) && ("1".equalsIgnoreCase(eachProduct.getString("requiredOptions")))) {
                        tagString = "" + i + "/0";
                        featuredProductImage.setTag(tagString);
                    } else {
                        tagString = "" + i + "/1";
                        featuredProductImage.setTag(tagString);
                    }
                    featuredProductImage.setOnClickListener(OnClickFeaturedProductImageListener);
                    productName = (TextView) findChildView.findViewById(R.id.productName);
                    productName.setClickable(true);
                    if (("1".equalsIgnoreCase(eachProduct.getString("hasOptions"))) && ("1".equalsIgnoreCase(eachProduct.getString("requiredOptions")))) {
                        tagString = "" + i + "/0";
                        productName.setTag(tagString);
                    } else {
                        tagString = "" + i + "/1";
                        productName.setTag(tagString);
                    }
                    productName.setOnClickListener(OnClickFeaturedProductNameListener);
                    newPrice = (TextView) findChildView.findViewById(R.id.newPrice);
                    newPrice.setSingleLine(false);
                    productName.setText(perProduct.productName);
                    newPrice.setText(perProduct.productPrice + "\n");
                    featuredProductImage.getLayoutParams().width = featuredProductImage.getLayoutParams().height = (int) (mContext.getScreenWidth() / 2.5);
                    // resize makes Picasso decode the thumbnail at the same square size that was
                    // set on the view above.
                    Picasso.with(mContext).load(perProduct.img_url).placeholder(R.drawable.placeholder).resize((int) (mContext.getScreenWidth() / 2.5), (int) (mContext.getScreenWidth() / 2.5)).into(featuredProductImage);
                }
            } else {
                mView.findViewById(R.id.featured_product_layout_container).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The heading is hidden first and shown again only when there are categories to fill. Without
     * featuredCategories, the heading and both tile rows are hidden. Otherwise the six tiles get
     * their tags, listeners and sizes; then an empty array hides both rows, exactly three
     * categories fill the first row and hide the second, and any other count fills six tiles in
     * order.
     */
    private void shopByCategory() {
        Log.d("DEBUG", "shopByCategory");
        try {
            if (!mContext.landingPageResponseObject.has("featuredCategories")) {
                mView.findViewById(R.id.shop_by_category).setVisibility(View.GONE);
                mView.findViewById(R.id.Product_Layout_Category1).setVisibility(View.GONE);
                mView.findViewById(R.id.Product_Layout_Category2).setVisibility(View.GONE);
            } else {
                mView.findViewById(R.id.shop_by_category).setVisibility(View.GONE);
                // Parses the string form of the key into a new array, which onClick later reads
                // when a tile is tapped.
                featuredCategoryArr = new JSONArray(mContext.landingPageResponseObject.getJSONArray("featuredCategories").toString());
                ImageView category1 = (ImageView) mView.findViewById(R.id.category1);
                ImageView category2 = (ImageView) mView.findViewById(R.id.category2);
                ImageView category3 = (ImageView) mView.findViewById(R.id.category3);
                ImageView category4 = (ImageView) mView.findViewById(R.id.category4);
                ImageView category5 = (ImageView) mView.findViewById(R.id.category5);
                ImageView category6 = (ImageView) mView.findViewById(R.id.category6);
                category1.setTag("category1");
                category2.setTag("category2");
                category3.setTag("category3");
                category4.setTag("category4");
                category5.setTag("category5");
                category6.setTag("category6");
                category1.setOnClickListener(this);
                category2.setOnClickListener(this);
                category3.setOnClickListener(this);
                category4.setOnClickListener(this);
                category5.setOnClickListener(this);
                category6.setOnClickListener(this);
                // Each tile is the screen width divided by 2.5 wide and half the screen width
                // tall, for example 432 by 540 pixels on a 1080-pixel screen.
                category1.setLayoutParams(new RelativeLayout.LayoutParams((int) (mContext.getScreenWidth() / 2.5), mContext.getScreenWidth() / 2));
                category2.setLayoutParams(new RelativeLayout.LayoutParams((int) (mContext.getScreenWidth() / 2.5), mContext.getScreenWidth() / 2));
                category3.setLayoutParams(new RelativeLayout.LayoutParams((int) (mContext.getScreenWidth() / 2.5), mContext.getScreenWidth() / 2));
                category4.setLayoutParams(new RelativeLayout.LayoutParams((int) (mContext.getScreenWidth() / 2.5), mContext.getScreenWidth() / 2));
                category5.setLayoutParams(new RelativeLayout.LayoutParams((int) (mContext.getScreenWidth() / 2.5), mContext.getScreenWidth() / 2));
                category6.setLayoutParams(new RelativeLayout.LayoutParams((int) (mContext.getScreenWidth() / 2.5), mContext.getScreenWidth() / 2));
                // Zero categories leave the heading hidden and both rows gone.
                if (featuredCategoryArr.length() == 0) {
                    mView.findViewById(R.id.Product_Layout_Category1).setVisibility(View.GONE);
                    mView.findViewById(R.id.Product_Layout_Category2).setVisibility(View.GONE);
                } else if (featuredCategoryArr.length() == 3) {
                    // Exactly three categories fill the first row only.
                    mView.findViewById(R.id.shop_by_category).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.Product_Layout_Category2).setVisibility(View.GONE);
                    ((TextView) mView.findViewById(R.id.category1_Label)).setText(featuredCategoryArr.getJSONObject(0).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(0).getString("url")).into(category1);
                    ((TextView) mView.findViewById(R.id.category2_Label)).setText(featuredCategoryArr.getJSONObject(1).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(1).getString("url")).into(category2);
                    ((TextView) mView.findViewById(R.id.category3_Label)).setText(featuredCategoryArr.getJSONObject(2).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(2).getString("url")).into(category3);


                } else {
                    // Counts other than zero and three read indexes 0 to 5. With fewer than six
                    // entries, getJSONObject throws at the first missing index and the catch
                    // leaves the later tiles unfilled; with four categories, for example, tiles 5
                    // and 6 stay empty. Entries past the sixth are not shown.
                    mView.findViewById(R.id.shop_by_category).setVisibility(View.VISIBLE);
                    ((TextView) mView.findViewById(R.id.category1_Label)).setText(featuredCategoryArr.getJSONObject(0).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(0).getString("url")).into(category1);
                    ((TextView) mView.findViewById(R.id.category2_Label)).setText(featuredCategoryArr.getJSONObject(1).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(1).getString("url")).into(category2);
                    ((TextView) mView.findViewById(R.id.category3_Label)).setText(featuredCategoryArr.getJSONObject(2).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(2).getString("url")).into(category3);
                    ((TextView) mView.findViewById(R.id.category4_Label)).setText(featuredCategoryArr.getJSONObject(3).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(3).getString("url")).into(category4);
                    ((TextView) mView.findViewById(R.id.category5_Label)).setText(featuredCategoryArr.getJSONObject(4).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(4).getString("url")).into(category5);
                    ((TextView) mView.findViewById(R.id.category6_Label)).setText(featuredCategoryArr.getJSONObject(5).getString("categoryName"));
                    Picasso.with(mContext).load(featuredCategoryArr.getJSONObject(5).getString("url")).into(category6);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes by view id: the subscribe button, featured pop-up buttons (new-row pop-ups have their
     * own listener) and the slide panels of both rows. Any other view is treated as a category
     * tile and matched by its string tag.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.subscribe) {
            Log.d("DEBUG", "onSubscribe");
            EditText newsLetterField = (EditText) mView.findViewById(R.id.news_letter_field);
            String userEmail = newsLetterField.getText().toString().trim();
            Boolean isFormValidated = true;
            // An address that is empty after trimming gets the field hint plus the required-text
            // string as its error. A non-empty one must match MainActivity.EMAIL_PATTERN, and only
            // a form that passes both checks sends the request.
            if (userEmail.matches("")) {
                newsLetterField.setError((newsLetterField.getHint()) + " " + mContext.getResources().getString(R.string.is_require_text));
                isFormValidated = false;
            } else if (!MainActivity.EMAIL_PATTERN.matcher(userEmail).matches()) {
                newsLetterField.setError(mContext.getResources().getString(R.string.enter_valid_email));
                isFormValidated = false;
            }
            if (isFormValidated) {
                // The reply returns through onResponse to the mobikulExtrasSubscribetoNewsletter
                // case, which dismisses this dialog.
                progress = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.please_wait), mContext.getResources().getString(R.string.processing_request_response), true);
                progress.setCanceledOnTouchOutside(false);
                new VolleyConnection(mContext, this).execute("mobikulExtrasSubscribetoNewsletter", userEmail);
            }
        } else if (v.getId() == R.id.addToCartPop) {
            // A featured pop-up tag such as "1/2" gives card index 1.
            String[] viewTag = v.getTag().toString().split("/");
            // Featured counterpart of the new-products pop-up toggle. It flips this item's panel
            // and then closes open panels at other indexes in this row and every open panel in
            // the new-products row.
            if (featuredProductLayout.findViewWithTag(Integer.parseInt(viewTag[0])).findViewById(R.id.relative_transtion_panel).getVisibility() == View.VISIBLE) {
                SlideToDown(featuredProductLayout.findViewWithTag(Integer.parseInt(viewTag[0])).findViewById(R.id.relative_transtion_panel));
            } else {
                SlideToAbove(featuredProductLayout.findViewWithTag(Integer.parseInt(viewTag[0])).findViewById(R.id.relative_transtion_panel));
            }
            // featuredProductsArr is set whenever a featured pop-up exists, since only
            // loadFeaturedProduct builds those buttons.
            for (int noOfFeaturedProducts = 0; noOfFeaturedProducts < featuredProductsArr.length(); noOfFeaturedProducts++) {
                if ((featuredProductLayout.findViewWithTag(noOfFeaturedProducts)).findViewById(R.id.relative_transtion_panel).getVisibility() == View.VISIBLE) {
                    if (Integer.parseInt(viewTag[0]) != noOfFeaturedProducts) {
                        SlideToDown(featuredProductLayout.findViewWithTag(noOfFeaturedProducts).findViewById(R.id.relative_transtion_panel));
                    }
                }
            }

            // newProductsArr stays null when the landing page has no newProducts key, hence the
            // check.
            for (int noOfNewProducts = 0; newProductsArr != null && noOfNewProducts < newProductsArr.length(); noOfNewProducts++) {
                if ((newProductLayout.findViewWithTag(noOfNewProducts)).findViewById(R.id.relative_transtion_panel).getVisibility() == View.VISIBLE) {
                    SlideToDown(newProductLayout.findViewWithTag(noOfNewProducts).findViewById(R.id.relative_transtion_panel));
                }
            }
        } else if (v.getId() == R.id.relative_transtion_panel) {
            // A tap on the panel itself hides it at once, with no slide animation.
            v.setVisibility(View.GONE);
        } else {
            // A tile tagged "categoryN" maps to featuredCategoryArr index N - 1. The intent
            // carries that entry's categoryId as ID and its categoryName as CATEGORY_NAME. A
            // missing entry or key throws JSONException and the tap does nothing.
            try {
                if (v.getTag().equals("category1")) {
                    Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewCategoryGrid());
                    intent.putExtra("ID", featuredCategoryArr.getJSONObject(0).getString("categoryId"));
                    intent.putExtra("CATEGORY_NAME", featuredCategoryArr.getJSONObject(0).getString("categoryName"));
                    startActivity(intent);

                } else if (v.getTag().equals("category2")) {
                    Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewCategoryGrid());
                    intent.putExtra("ID", featuredCategoryArr.getJSONObject(1).getString("categoryId"));
                    intent.putExtra("CATEGORY_NAME", featuredCategoryArr.getJSONObject(1).getString("categoryName"));
                    startActivity(intent);

                } else if (v.getTag().equals("category3")) {
                    Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewCategoryGrid());
                    intent.putExtra("ID", featuredCategoryArr.getJSONObject(2).getString("categoryId"));
                    intent.putExtra("CATEGORY_NAME", featuredCategoryArr.getJSONObject(2).getString("categoryName"));
                    startActivity(intent);
                } else if (v.getTag().equals("category4")) {
                    Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewCategoryGrid());
                    intent.putExtra("ID", featuredCategoryArr.getJSONObject(3).getString("categoryId"));
                    intent.putExtra("CATEGORY_NAME", featuredCategoryArr.getJSONObject(3).getString("categoryName"));
                    startActivity(intent);
                } else if (v.getTag().equals("category5")) {
                    Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewCategoryGrid());
                    intent.putExtra("ID", featuredCategoryArr.getJSONObject(4).getString("categoryId"));
                    intent.putExtra("CATEGORY_NAME", featuredCategoryArr.getJSONObject(4).getString("categoryName"));
                    startActivity(intent);
                } else if (v.getTag().equals("category6")) {
                    Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewCategoryGrid());
                    intent.putExtra("ID", featuredCategoryArr.getJSONObject(5).getString("categoryId"));
                    intent.putExtra("CATEGORY_NAME", featuredCategoryArr.getJSONObject(5).getString("categoryName"));
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties both rows before new cards are added; any exception is printed and loading
     * continues.
     */
    private void resetData() {
        try {
            featuredProductLayout.removeAllViews();
            newProductLayout.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tag such as "2/0" or "2/1" opens the product page for newProducts index 2. Every image tag
     * carries one of those two flags, so each tap opens the page.
     */
    private View.OnClickListener onClickNewProductImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");
            if (indexFlagPair[1].equals("0") || indexFlagPair[1].equals("1")) {
                Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
                intent.putExtra("idOfProduct", newProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
                intent.putExtra("nameOfProduct", newProducts.get(Integer.parseInt(indexFlagPair[0])).getProductName());
                startActivity(intent);
            }


        }
    };

    /**
     * Name tags are set by the same rule as image tags, so this listener also opens the product
     * page for either flag.
     */
    private View.OnClickListener onClickNewProductNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");
            if (indexFlagPair[1].equals("0") || indexFlagPair[1].equals("1")) {
                Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
                intent.putExtra("idOfProduct", newProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
                intent.putExtra("nameOfProduct", newProducts.get(Integer.parseInt(indexFlagPair[0])).getProductName());
                startActivity(intent);
            }

        }
    };

    /**
     * Flag 0 opens the product page. Flag 1 shows the add-to-cart dialog and sends
     * mobikulCheckoutAddtoCart with two empty strings and the product id. For example, "3/1" adds
     * the product at newProducts index 3 to the cart.
     */
    private View.OnClickListener onClickNewProductAddToCartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");

            if (indexFlagPair[1].equals("0")) {
                Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
                intent.putExtra("idOfProduct", newProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
                intent.putExtra("nameOfProduct", newProducts.get(Integer.parseInt(indexFlagPair[0])).getProductName());
                startActivity(intent);
            }
            if (indexFlagPair[1].equals("1")) {
                // Held in progressdialog, which the mobikulCheckoutAddtoCart case of
                // onTaskCompleted dismisses.
                progressdialog = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                progressdialog.setCanceledOnTouchOutside(false);

                new VolleyConnection(mContext, MobikulHomeFragment.this).execute("mobikulCheckoutAddtoCart", "", "", newProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
            }
        }
    };

    /**
     * Featured-row version of the add-to-cart listener, which reads featuredProducts by the tag's
     * index.
     */
    private View.OnClickListener OnClickFeatureProductAddToCartListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");

            if (indexFlagPair[1].equals("0")) {
                Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
                intent.putExtra("idOfProduct", featuredProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
                intent.putExtra("nameOfProduct", featuredProducts.get(Integer.parseInt(indexFlagPair[0])).getProductName());
                startActivity(intent);
            }
            if (indexFlagPair[1].equals("1")) {
                progressdialog = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                progressdialog.setCanceledOnTouchOutside(false);
                new VolleyConnection(mContext, MobikulHomeFragment.this).execute("mobikulCheckoutAddtoCart", "", "", featuredProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
            }
        }
    };


    /**
     * Uses only the index part of the tag, so both flags open the product page.
     */
    private View.OnClickListener OnClickFeaturedProductImageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");

            Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
            intent.putExtra("idOfProduct", featuredProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
            intent.putExtra("nameOfProduct", featuredProducts.get(Integer.parseInt(indexFlagPair[0])).getProductName());
            startActivity(intent);


        }
    };

    /**
     * Works like the featured image listener, but for the product name.
     */
    private View.OnClickListener OnClickFeaturedProductNameListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String[] indexFlagPair = ((String) v.getTag()).split("/");


            Intent intent = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
            intent.putExtra("idOfProduct", featuredProducts.get(Integer.parseInt(indexFlagPair[0])).getProductId());
            intent.putExtra("nameOfProduct", featuredProducts.get(Integer.parseInt(indexFlagPair[0])).getProductName());
            startActivity(intent);


        }
    };

    /**
     * Slides the view up over 400 ms, from 5.2 times its own height below its place to its place.
     * It is made visible before the start so that the animation draws, and fill-after holds the
     * end position until the listener clears the animation and keeps it visible. For a 100-pixel
     * panel the start offset is 520 pixels.
     */
    public void SlideToAbove(final View v) {
        Animation slide;
        slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        slide.setDuration(400);
        slide.setFillEnabled(true);
        slide.setFillAfter(true);
        v.setVisibility(View.VISIBLE);
        v.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    // slide the view from its current position downwards, then hide it
    public void SlideToDown(final View v) {
        // Mirrors SlideToAbove, moving the view from its place to 5.2 heights below over 400 ms.
        // The view stays VISIBLE for those 400 ms, so the panel-closing loops still treat it as
        // open, and it becomes GONE only at the end.
        Animation slide;
        slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f);

        slide.setDuration(400);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        v.setVisibility(View.VISIBLE);
        v.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Forwards every Volley reply to onTaskCompleted, so both callback paths share one dispatcher
     * keyed by method name.
     */
    @Override
    public void onResponse(String response, String methodName) {
        Log.d("DEBUG", "onResponse() returned: " + methodName + " " + response);
        onTaskCompleted(response, methodName);
    }

 
    /**
     * Builds one pager page per banner URL. The page position is also the index into the
     * fragment's parallel banner arrays, which each page's click listener reads.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private String[] images;

        ImagePagerAdapter(String[] images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.length;
        }

        /**
         * Removes the page view that instantiateItem returned as that page's key object.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Each page is inflated, gets its image from Picasso and is added to the container. The
         * page view itself is returned as the key, which isViewFromObject compares against.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = inflater.inflate(R.layout.item_view_pager_banner, container, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // "product" banners open the product page and "category" banners the category
                    // grid, each with the banner's id and name from the parallel arrays.
                    if (bannerType[position].equals("product")) {
                        intent = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
                        intent.putExtra("idOfProduct", bannerId[position]);
                        intent.putExtra("nameOfProduct", nameOfBanner[position]);
                    }
                    if (bannerType[position].equals("category")) {
                        intent = new Intent(mContext, MainActivity.mMobikulApplication.viewCategoryGrid());
                        intent.putExtra("ID", bannerId[position]);
                        intent.putExtra("CATEGORY_NAME", nameOfBanner[position]);
                    }

                    // A banner of another type, or with bannerId "0", has no target, so the tap
                    // does nothing.
                    if (intent != null && !bannerId[position].equals("0")) {
                        startActivity(intent);
                    }
                }
            });

            // The click listener does not depend on this load, so a tap works before the image
            // arrives.
            Picasso.with(mContext).load(images[position]).into(imageView);

            container.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * Keeps currentPage in step with the pager and repaints the dots so that only the selected one
     * is focused. currentPage starts at 0 before any selection.
     */
    public class DetailOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private int currentPage;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            // dotList was sized from imageUrls, so both arrays share this bound.
            for (int i = 0; i < imageUrls.length; i++) {
                if (i == position) {
                    dotList[i].setBackgroundResource(R.drawable.dot_icon_focused);
                } else {
                    dotList[i].setBackgroundResource(R.drawable.dot_icon_unfocused);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        public int getCurrentPage() {
            return currentPage;
        }
    }

    /**
     * Advances the banner pager one page per timer tick and wraps to the first page after the
     * last.
     */
    class RemindTask extends TimerTask {
        private int page;
        int noOfBanners;
        int nextPage;

        RemindTask(int noOfBanners) {
            this.noOfBanners = noOfBanners;
        }

        @Override
        public void run() {
            // Timer ticks run on the timer's own thread, so the pager is moved inside
            // runOnUiThread.
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    // setCurrentItem fires onPageSelected, which updates currentPage. Each tick
                    // therefore starts from the page now shown, including one the user swiped to.
                    page = mDetailOnPageChangeListener.getCurrentPage();
                    nextPage = page + 1;

                    // On the first tick nextPage equals page, so the opening banner stays for one
                    // more period.
                    if (firstTime) {
                        nextPage = page;
                        firstTime = false;
                    }

                    if
                            (page > noOfBanners) {
                        timer.cancel();
                    } else {
                        // The last page wraps to 0. With three banners, the pages shown after
                        // successive ticks are 0, 1, 2, 0, 1.
                        if (page == imageUrls.length - 1) {
                            pager.setCurrentItem(0);
                        } else {
                            pager.setCurrentItem(nextPage);
                        }
                    }

                }
            });
        }
    }
}
