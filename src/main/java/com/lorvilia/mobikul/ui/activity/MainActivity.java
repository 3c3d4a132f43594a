/*
 * Loads a landing-page JSON either from the launching intent's "mainResponseAsString" extra or,
 * when that is absent, through a VolleyConnection request named "mobikulCatalogGetcategoryList",
 * whose reply comes back through onResponse into onTaskCompleted. initializeConfiguration then
 * parses the categories and category images into static fields, fills the navigation header from
 * mCustomerDataShared, builds the guest drawer menu and adds the home fragment. Tapping the
 * header's email and switcher row swaps a logged-in customer between the guest menu and a customer
 * menu, and sends a guest to LoginActivity. The back key closes the drawer, pops fragments, or
 * needs two presses within 2000 ms to finish.
 */
package com.lorvilia.mobikul.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.adapter.NavDrawerRecyclerViewExpandableAdapter;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.helper.MobikulApplication;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnNavigationDrawerListener;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.model.NavDrawerParentListItem;
import com.lorvilia.mobikul.model.StoreData;
import com.lorvilia.mobikul.ui.fragment.MobikulHomeFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The type Main activity.
 */
@SuppressLint("UseSparseArrays")
public class MainActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener, View.OnClickListener, OnNavigationDrawerListener {

    /**
     * The constant mMobikulApplication.
     */
    public static MobikulApplication mMobikulApplication;

    /**
     * The constant categoriesJSONObject.
     */
    public static JSONObject categoriesJSONObject;

    /**
     * The constant categoryImagesJSON.
     */
    public static JSONArray categoryImagesJSON;

    /**
     * The constant storeDataArr.
     */
    private static JSONArray storeDataArr;

    /**
     * The constant EMAIL_PATTERN.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    /**
     * The Main response as string.
     */
    protected String mainResponseAsString;

    /**
     * The No of categories.
     */
    protected int noOfCategories;

    /**
     * The Landing page response object.
     */
    public JSONObject landingPageResponseObject;

    /**
     * The Main progress bar (large).
     */
    private ProgressBar mMainProgressBar;

    /**
     * The Nav drawer recycler view.
     */
    private RecyclerView mNavDrawerRecyclerView;

    /**
     * The Nav header profile image.
     */
    public CircleImageView mNavHeaderProfileImage;

    /**
     * The Nav header username.
     */
    private TextView mNavHeaderUserName;

    /**
     * The Nav header email.
     */
    private TextView mNavHeaderEmail;

    /**
     * The Drawer layout.
     */
    private DrawerLayout mDrawer;

    /**
     * The Toolbar.
     */
    public Toolbar mToolbar;

    /**
     * The Nav header menu switcher.
     */
    private ImageView mNavHeaderMenuSwitcher;

    /**
     * The Fragment manager.
     */
    protected FragmentManager fragmentManager;

    /**
     * The Is guest menu visible.
     */
    private boolean isGuestMenuVisible = true;

    /**
     * The Back pressed time.
     */
    protected long backPressedTime;

    @Override
    public void onBackPressed() {
        // The drawer is checked first, so back closes an open drawer before any fragment is popped
        // or the exit timer is touched.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);                                                   //Check if drawer is opened or not
        } else if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            // super.onBackPressed pops the top back-stack entry here instead of finishing, because
            // entries remain.
            super.onBackPressed();                                                                      //Check if any fragment exists or not
        } else {
            // backPressedTime starts at 0, so the first press on the root screen always shows the
            // toast.
            long t = System.currentTimeMillis();                                                        //Press back button twice to exit
            // Example: a press at t=50000 against a stored 0 differs by more than 2000, so 50000
            // is stored and the toast shows. A second press at 51500 differs by 1500 and finishes
            // the activity. A difference of exactly 2000 also finishes, since the test is strict.
            if (t - backPressedTime > 2000) {                                                           //if pressed within 2 seconds
                backPressedTime = t;
                Toast.makeText(this, getResources().getString(R.string.press_back_to_exit), Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindView must run before init, because init uses mToolbar, mDrawer and
        // mNavDrawerRecyclerView. setDataFromExtras must run before the null check, because it is
        // what sets landingPageResponseObject.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindView();                                                                                     //bind views
        init();                                                                                         //initialize
        setDataFromExtras();                                                                            //initialize features
        // A null object means no usable extra arrived, so the catalog is fetched and
        // initializeConfiguration runs later from onTaskCompleted instead of here.
        if (landingPageResponseObject == null) {
            getCatalogDataFromApi();
        } else {
            initializeConfiguration();
        }
    }

    /**
     * Method to initialize component
     */
    private void init() {
        // The static reference is reassigned on every onCreate, so it always points at the current
        // application object.
        mMobikulApplication = (MobikulApplication) getApplication();
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.app_logo);
            getSupportActionBar().setTitle("");
        }

        // Passing mToolbar lets the toggle's navigation icon open and close mDrawer; syncState
        // sets that icon to match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        // Auto-measure lets the drawer list size itself to its rows.
        layoutManager.setAutoMeasureEnabled(true);
        mNavDrawerRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Method to bind view
     */
    private void bindView() {
        mNavHeaderProfileImage = (CircleImageView) findViewById(R.id.header_profile_image);
        mNavHeaderUserName = (TextView) findViewById(R.id.nav_header_username);
        mNavHeaderEmail = (TextView) findViewById(R.id.nav_header_email);
        mNavHeaderMenuSwitcher = (ImageView) findViewById(R.id.nav_menu_switcher);
        View mNavHeaderEmailnMenuSwitcher = findViewById(R.id.nav_header_email_n_menu_switcher);
        // Only this row of the header gets a click listener; onClick matches its id to switch
        // menus or open login.
        mNavHeaderEmailnMenuSwitcher.setOnClickListener(this);
        mNavDrawerRecyclerView = (RecyclerView) findViewById(R.id.nav_drawer_recycler_view);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawer = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so canSetCustomFont must already be set when the
        // activity is created for the Calligraphy font wrapper to apply.
        if (MobikulApplication.canSetCustomFont) {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Method to initialize configuration
     */
    protected void initializeConfiguration() {
        try {
            // Both values are read as strings and parsed again. Any missing key or bad JSON jumps
            // to the catch, skipping the header, the drawer menu and the home fragment together.
            categoriesJSONObject = new JSONObject(landingPageResponseObject.getString("categories"));
            categoryImagesJSON = new JSONArray(landingPageResponseObject.getString("categoryImages"));
            initNavigationHeader();
            initNavDrawerRecyclerViewGuestMenu();
            // The fragment manager is assigned only here, so until configuration succeeds
            // onBackPressed skips the back-stack branch.
            fragmentManager = getSupportFragmentManager();
            // Added only when R.id.fragment is empty: a recreated activity gets its fragments back
            // from the saved state.
            if (fragmentManager.findFragmentById(R.id.fragment) == null) {
                fragmentManager.beginTransaction().add(R.id.fragment, new MobikulHomeFragment()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to init layout for guest Menu
     */
    private void initNavDrawerRecyclerViewGuestMenu() {
        try {
            // The children value is compared to the literal text "[]". An empty category list
            // therefore skips the whole guest menu, including the store row and the search rows,
            // and leaves the previous adapter and isGuestMenuVisible as they were.
            if (!categoriesJSONObject.getString("children").equals("[]")) {
                JSONArray defaultCategoryChildrenArray = categoriesJSONObject.getJSONArray("children");
                // The count is stored in the field, so it reflects the most recent build of the
                // guest menu.
                noOfCategories = defaultCategoryChildrenArray.length();
                List<NavDrawerParentListItem> navDrawerParentItemGuestList = new ArrayList<>();

                for (int i = 0; i < noOfCategories; i++) {
                    // The thumbnail can be null when no entry in categoryImagesJSON has a matching
                    // id; the row is still added.
                    String imageUrl = getCategoryThumbnailUrl(defaultCategoryChildrenArray.getJSONObject(i).getInt("category_id"));
                    NavDrawerParentListItem navDrawerParentListItem = new NavDrawerParentListItem(
                            defaultCategoryChildrenArray.getJSONObject(i).getString("name")
                            , null
                            , imageUrl
                            , NavDrawerParentListItem.TYPE_CATEGORY);

                    navDrawerParentItemGuestList.add(navDrawerParentListItem);
                }
                // Only the first element of storeDataArr is read, and its "stores" array becomes
                // the children of the store row. storeDataArr is assigned with
                // landingPageResponseObject, from the extras or from the catalog reply.
                int noOfStores = storeDataArr.getJSONObject(0).getJSONArray("stores").length();
                // Each store row is read from its "name", "id" and "code" keys; a store missing
                // any of them throws and abandons the whole menu build.
                List<StoreData> storeDataList = new ArrayList<>();
                for (int storeIndex = 0; storeIndex < noOfStores; storeIndex++) {
                    storeDataList.add(new StoreData(storeDataArr.getJSONObject(0).getJSONArray("stores").getJSONObject(storeIndex).getString("name"),
                            storeDataArr.getJSONObject(0).getJSONArray("stores").getJSONObject(storeIndex).getString("id"),
                            storeDataArr.getJSONObject(0).getJSONArray("stores").getJSONObject(storeIndex).getString("code")));
                }
                // The store row carries storeDataList as its expandable children and has no image
                // URL; its icon comes from the drawable id set two lines below, on the same object
                // already in the list.
                NavDrawerParentListItem navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.store), storeDataList, null, NavDrawerParentListItem.TYPE_STORE);
                navDrawerParentItemGuestList.add(navDrawerParentListItem);
                navDrawerParentListItem.setImageDrawableId(R.drawable.ic_store);
                // Example: three categories give three category rows, then the store row, then
                // search terms and advanced search, for six rows in all.
                addAdditionalDrawerMenuItem(navDrawerParentItemGuestList);                          //add additional menu item in the drawer are add to guestMenuList
                // A new adapter replaces whatever list was shown, which is how this method also
                // switches back from the customer menu.
                mNavDrawerRecyclerView.setAdapter(new NavDrawerRecyclerViewExpandableAdapter(navDrawerParentItemGuestList, this, getSupportFragmentManager()));
                // onClick reads this flag to decide which menu the next tap on the header should
                // build.
                isGuestMenuVisible = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to init layout for the Navigation Header
     */
    private void initNavigationHeader() {
        // Runs from initializeConfiguration and again from every onStart, so the header shows the
        // current login state whenever the activity becomes visible.
        if (mCustomerDataShared != null) {
            if (mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                // The image is loaded only when a URL is stored; otherwise the view keeps whatever
                // image it already shows.
                if (!mCustomerDataShared.getString("customerProfileImage", "").isEmpty())
                    Picasso.with(this).load(mCustomerDataShared.getString("customerProfileImage", "")).into(mNavHeaderProfileImage);
                mNavHeaderUserName.setText(mCustomerDataShared.getString("customerName", ""));
                mNavHeaderEmail.setText(mCustomerDataShared.getString("customerEmail", ""));
                mNavHeaderMenuSwitcher.setVisibility(View.VISIBLE);
            } else {
                // Guests get no menu switcher, and the email line shows the login-or-register
                // prompt, which a tap on the row acts on in onClick.
                mNavHeaderMenuSwitcher.setVisibility(View.GONE);
                mNavHeaderUserName.setText(mCustomerDataShared.getString("customerName", ""));
                mNavHeaderEmail.setText(getString(R.string.login_or_register));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button only opens the drawer, never closes it, and the item is still passed
            // to super.
            if (mDrawer != null && !mDrawer.isDrawerOpen(GravityCompat.START)) {
                mDrawer.openDrawer(GravityCompat.START);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to get thumbnail url
     * @param category_id - category id
     * @return - String url
     */
    private String getCategoryThumbnailUrl(int category_id) {
        try {
            // The scan is linear and returns the first entry whose "id" matches. Example: looking
            // up 12 in entries with ids 5 and 12 returns the second entry's "thumbnail".
            for (int i = 0; i < categoryImagesJSON.length(); i++) {
                if (category_id == categoryImagesJSON.getJSONObject(i).getInt("id")) {
                    return categoryImagesJSON.getJSONObject(i).getString("thumbnail");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned both when nothing matches and when an entry lacks "id" or "thumbnail".
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        initNavigationHeader();
    }

    /**
     * Method for getting data from Api
     */
    protected void getCatalogDataFromApi() {
        try {
            // The progress bar is hidden again only in onTaskCompleted, when the reply carries
            // this same method name.
            mMainProgressBar.setVisibility(View.VISIBLE);
            // The screen width is sent as the second argument of the request.
            new VolleyConnection(this, this).execute("mobikulCatalogGetcategoryList", String.valueOf(getScreenWidth()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only delegates, so the new intent's extras are ignored, and getIntent in
        // setDataFromExtras still returns the intent that created the activity.
        super.onNewIntent(intent);
    }

    /**
     * Method to get data from bundle
     */
    protected void setDataFromExtras() {
        Bundle extras = getIntent().getExtras();
        // Without the "mainResponseAsString" key nothing is set, and onCreate falls back to the
        // network fetch.
        if (extras != null && extras.containsKey("mainResponseAsString")) {
            mainResponseAsString = extras.getString("mainResponseAsString");
            try {
                landingPageResponseObject = new JSONObject(mainResponseAsString);
                // "storeData" is read as a string and parsed again into the static array that the
                // guest menu reads.
                storeDataArr = new JSONArray(landingPageResponseObject.getString("storeData"));
                // "cartCount" is optional; when present it is saved under "cartItems" and applied
                // before setCartbadge is called.
                if (landingPageResponseObject.has("cartCount")) {
                    mCustomerDataSharedEditor.putString("cartItems", landingPageResponseObject.getString("cartCount"));
                    mCustomerDataSharedEditor.apply();
                    setCartbadge();
                }
            } catch (JSONException e) {
                // If the outer string fails to parse, landingPageResponseObject stays null and
                // onCreate fetches the catalog instead.
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to add other additional Drawer menu item
     *
     * @param navDrawerParentListItemList - List
     */
    protected void addAdditionalDrawerMenuItem(List<NavDrawerParentListItem> navDrawerParentListItemList) {
        //------------- adding the search terms to the navigation drawer---------------
        NavDrawerParentListItem navDrawerParentListSearchTermItem = new NavDrawerParentListItem(
                getString(R.string.nav_search_terms_label), null, null, NavDrawerParentListItem.TYPE_SEARCH_TERM);
        // These two rows always follow the store row; the method is protected, so a subclass can
        // override it to change the tail of the guest menu.
        navDrawerParentListSearchTermItem.setImageDrawableId(R.drawable.ic_search_term);
        navDrawerParentListItemList.add(navDrawerParentListSearchTermItem);

        //------------ adding the advance search to navigation drawer ------------------
        NavDrawerParentListItem navDrawerParentListAdvanceSearchTermItem = new NavDrawerParentListItem(
                getString(R.string.nav_adv_search_label), null, null, NavDrawerParentListItem.TYPE_ADVANCED_SEARCH_TERM);
        navDrawerParentListAdvanceSearchTermItem.setImageDrawableId(R.drawable.ic_advance_search);
        navDrawerParentListItemList.add(navDrawerParentListAdvanceSearchTermItem);

    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        // Replies for any other method name are ignored, which leaves the progress bar as it was.
        if (methodName.equals("mobikulCatalogGetcategoryList")) {
            try {
                // The progress bar is hidden before parsing, so it clears even when the reply is
                // not valid JSON.
                mMainProgressBar.setVisibility(View.GONE);
                landingPageResponseObject = new JSONObject(backResult);
                // The store data is replaced before initializeConfiguration runs, since the guest
                // menu it builds reads storeDataArr.
                storeDataArr = new JSONArray(landingPageResponseObject.getString("storeData"));
                initializeConfiguration();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Volley replies go through the same handler as task completions, so both paths share the
        // method-name check.
        onTaskCompleted(response, methodName);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nav_header_email_n_menu_switcher) {
            // The login flag is read from mCustomerDataShared at tap time, so a login completed
            // elsewhere takes effect on the next tap.
            if (mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                // When the guest menu is showing, the tap builds the customer menu; otherwise it
                // rebuilds the guest menu from the stored category JSON.
                if (isGuestMenuVisible) {
                    NavDrawerParentListItem navDrawerParentListItem;
                    // The list starts with seven fixed rows, in this order: home, dashboard,
                    // orders, reviews, account information, address book and downloads.
                    List<NavDrawerParentListItem> navDrawerParentUserItemList = new ArrayList<>();

                    //========================= HOME ==============================
                    navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.home), null, null, NavDrawerParentListItem.TYPE_HOME);
                    navDrawerParentListItem.setImageDrawableId(R.drawable.nav_ic_home);
                    navDrawerParentUserItemList.add(navDrawerParentListItem);

                    //========================= DASHBOARD ===========================
                    navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.dashboard_action_title), null, null, NavDrawerParentListItem.TYPE_CUSTOMER_PROFILE);
                    navDrawerParentListItem.setImageDrawableId(R.drawable.nav_ic_dashboard);
                    navDrawerParentUserItemList.add(navDrawerParentListItem);

                    //========================= MY ORDER ===========================
                    navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.myorder_action_title), null, null, NavDrawerParentListItem.TYPE_CUSTOMER_ORDER);
                    navDrawerParentListItem.setImageDrawableId(R.drawable.nav_ic_my_order);
                    navDrawerParentUserItemList.add(navDrawerParentListItem);

                    //========================= MY REVIEW ===========================
                    navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.myproreview_action_title), null, null, NavDrawerParentListItem.TYPE_CUSTOMER_REVIEW);
                    navDrawerParentListItem.setImageDrawableId(R.drawable.nav_ic_reviews_circular);
                    navDrawerParentUserItemList.add(navDrawerParentListItem);

                    //========================= ACCOUNT INFORMATION ==========================
                    navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.accountinfo_action_title), null, null, NavDrawerParentListItem.TYPE_CUSTOMER_ACCOUNT_INFO);
                    navDrawerParentListItem.setImageDrawableId(R.drawable.nav_ic_information);
                    navDrawerParentUserItemList.add(navDrawerParentListItem);

                    //========================= ADDRESS BOOK ==========================
                    navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.addrbook_action_title), null, null, NavDrawerParentListItem.TYPE_CUSTOMER_ADDRESS_BOOK);
                    navDrawerParentListItem.setImageDrawableId(R.drawable.nav_ic_address);
                    navDrawerParentUserItemList.add(navDrawerParentListItem);

                    //========================= MY DOWNLOADS ==========================
                    navDrawerParentListItem = new NavDrawerParentListItem(getString(R.string.mydownloads_action_title), null, null, NavDrawerParentListItem.TYPE_CUSTOMER_DOWNLOADS);
                    navDrawerParentListItem.setImageDrawableId(R.drawable.nav_ic_downloads);
                    navDrawerParentUserItemList.add(navDrawerParentListItem);

                    //== Adding additional customer menu items for the marketplace app
                    if(ApplicationConstant.isMarketplaceApp){
                        addAdditionalCustomerDrawerMenuItem(navDrawerParentUserItemList);
                    }

                    // The flag is cleared only after the customer adapter is installed, so the
                    // next tap rebuilds the guest menu.
                    mNavDrawerRecyclerView.setAdapter(new NavDrawerRecyclerViewExpandableAdapter(navDrawerParentUserItemList, this, getSupportFragmentManager()));
                    isGuestMenuVisible = false;
                } else {
                    initNavDrawerRecyclerViewGuestMenu();
                }
            } else {
                // Guests are sent to login, and the drawer is closed so it is not still open when
                // they return.
                startActivity(new Intent(this, LoginActivity.class));
                mDrawer.closeDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Method to add additional menu item in customer menu in the drawer
     * @param navDrawerParentUserItemList - navDrawer Items
     */
    protected void addAdditionalCustomerDrawerMenuItem(List<NavDrawerParentListItem> navDrawerParentUserItemList){}

    @Override
    public void closeDrawer() {
        // Closing is skipped when the drawer is absent or already closed, so callers may call this
        // at any time.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
    }
}
