/*
 * Builds the navigation drawer's expandable list, where parent rows are menu entries and child
 * rows are stores. Each parent row shows a title and an icon: a remote image for server
 * categories, or a bundled drawable for the fixed entries. Tapping a parent that has no child list
 * can start an activity or swap a fragment into the main container, and then closes the drawer.
 * Tapping a store saves its id, name and code into the "configureView" preferences, sets the
 * default locale from the code, and restarts at the splash screen. Both click paths cast the
 * context, so it must be an Activity that implements OnNavigationDrawerListener.
 */
package com.lorvilia.mobikul.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.helper.MobikulApplication;
import com.lorvilia.mobikul.listener.OnNavigationDrawerListener;
import com.lorvilia.mobikul.model.NavDrawerChildViewHolder;
import com.lorvilia.mobikul.model.NavDrawerParentListItem;
import com.lorvilia.mobikul.model.NavDrawerParentViewHolder;
import com.lorvilia.mobikul.model.StoreData;
import com.lorvilia.mobikul.ui.activity.AdvancedSearchActivity;
import com.lorvilia.mobikul.ui.activity.SearchTermsActivity;
import com.lorvilia.mobikul.ui.activity.SplashScreenActivity;
import com.lorvilia.mobikul.ui.activity.SubcategoryActivity;
import com.lorvilia.mobikul.ui.fragment.AccountinfoFragment;
import com.lorvilia.mobikul.ui.fragment.AddressBookFragment;
import com.lorvilia.mobikul.ui.fragment.DashboardFragment;
import com.lorvilia.mobikul.ui.fragment.MobikulHomeFragment;
import com.lorvilia.mobikul.ui.fragment.MyDownloadsFragment;
import com.lorvilia.mobikul.ui.fragment.MyProductReviewFragment;
import com.lorvilia.mobikul.ui.fragment.MyorderFragment;

import java.util.List;
import java.util.Locale;

/**
 * The bind methods cast each parent to NavDrawerParentListItem and each child to StoreData, so the
 * list must hold only those types.
 */
public class NavDrawerRecyclerViewExpandableAdapter extends ExpandableRecyclerAdapter<NavDrawerParentViewHolder, NavDrawerChildViewHolder> {
    private final Context mContext;
    /**
     * The selected store lives in this file; one editor is reused by every child click.
     */
    private final SharedPreferences mConfigShared;
    private final SharedPreferences.Editor mConfigSharedEditor;
    private final LayoutInflater mInflater;
    /**
     * This is read only to get the seller id sent to the ask-question screen.
     */
    private final SharedPreferences mCustomerDataShared;
    private final FragmentManager mSupportFragmentManager;

    /**
     * The context is later cast to Activity and to OnNavigationDrawerListener, and its application
     * to MobikulApplication, so all three must hold.
     */
    public NavDrawerRecyclerViewExpandableAdapter(@NonNull List<? extends ParentListItem> parentItemList, Context context, FragmentManager supportFragmentManager) {
        super(parentItemList);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mConfigShared = mContext.getSharedPreferences("configureView", Context.MODE_PRIVATE);
        mConfigSharedEditor = mConfigShared.edit();
        mCustomerDataShared = mContext.getSharedPreferences("customerData", Context.MODE_PRIVATE);
        mSupportFragmentManager = supportFragmentManager;
    }

    /**
     * Each parent row inflates its own list_nav_drawer_parent layout without attaching it, and the
     * RecyclerView adds it later.
     */
    @Override
    public NavDrawerParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = mInflater.inflate(R.layout.list_nav_drawer_parent, parentViewGroup, false);
        return new NavDrawerParentViewHolder(view);
    }

    @Override
    public NavDrawerChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        Log.d("DEBUG", "onCreateChildViewHolder: ");
        View view = mInflater.inflate(R.layout.list_nav_drawer_child, childViewGroup, false);
        return new NavDrawerChildViewHolder(view);
    }

    /**
     * The position is captured in the click listener and sent as the "categoryPosition" extra, so
     * it is the value from this bind call and not from the time of the click.
     */
    @Override
    public void onBindParentViewHolder(NavDrawerParentViewHolder navDrawerParentViewHolder, final int position, ParentListItem parentListItem) {
        final NavDrawerParentListItem navDrawerParentListItem = (NavDrawerParentListItem) parentListItem;
        navDrawerParentViewHolder.mTitle.setText(navDrawerParentListItem.getTitle());
        // Server categories load an image from a URL, while fixed entries load a drawable resource
        // id. A type listed in neither case loads no image into the row.
        switch (navDrawerParentListItem.getCategoryType()) {
            case NavDrawerParentListItem.TYPE_CATEGORY://for categories from server
                Picasso.with(mContext).load(navDrawerParentListItem.getImageUrl()).placeholder(R.drawable.placeholder).into(navDrawerParentViewHolder.mImage);
                break;
            case NavDrawerParentListItem.TYPE_STORE:
            case NavDrawerParentListItem.TYPE_MARKETPLACE://market place
            case NavDrawerParentListItem.TYPE_SEARCH_TERM://Search Terms
            case NavDrawerParentListItem.TYPE_ADVANCED_SEARCH_TERM://Advanced Search
            case NavDrawerParentListItem.TYPE_HOME://Home
            case NavDrawerParentListItem.TYPE_CUSTOMER_PROFILE://Account:My Dashboard
            case NavDrawerParentListItem.TYPE_CUSTOMER_ORDER://Account:My Orders
            case NavDrawerParentListItem.TYPE_CUSTOMER_REVIEW://Account:My Product Review
            case NavDrawerParentListItem.TYPE_CUSTOMER_ACCOUNT_INFO://Account:Account Information
            case NavDrawerParentListItem.TYPE_CUSTOMER_ADDRESS_BOOK://Account:Address Book
            case NavDrawerParentListItem.TYPE_CUSTOMER_DOWNLOADS://Account:My Downloadable Products
            case NavDrawerParentListItem.TYPE_SELLER_DASHBOARD://seller:Seller DashBoard
            case NavDrawerParentListItem.TYPE_SELLER_ORDER://seller:Seller Orders
            case NavDrawerParentListItem.TYPE_ASK_QUESTION_TO_ADMIN://seller:Ask Question
                Picasso.with(mContext).load(navDrawerParentListItem.getImageDrawableId()).placeholder(R.drawable.placeholder).into(navDrawerParentViewHolder.mImage);
                break;
        }
        //if childItemList==null then itemView click events works on group item
        if (navDrawerParentListItem.getChildItemList() == null) {
            // Parents with a child list get no click listener from this method.
            navDrawerParentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The intent stays null for types that have no activity, and then no activity
                    // is started.
                    Intent intent = null;
                    switch (navDrawerParentListItem.getCategoryType()) {
                        case NavDrawerParentListItem.TYPE_CATEGORY://for categories from server
                            intent = new Intent(mContext, SubcategoryActivity.class);
                            // For example, a category bound at position 3 opens
                            // SubcategoryActivity with categoryPosition 3.
                            intent.putExtra("categoryPosition", position);
                            break;
                        case NavDrawerParentListItem.TYPE_SEARCH_TERM://Search Terms
                            intent = new Intent(mContext, SearchTermsActivity.class);
                            break;
                        case NavDrawerParentListItem.TYPE_ADVANCED_SEARCH_TERM://Advanced Search
                            intent = new Intent(mContext, AdvancedSearchActivity.class);
                            break;
                        case NavDrawerParentListItem.TYPE_SELLER_DASHBOARD://Seller
                            // The seller screen classes come from MobikulApplication rather than
                            // being named here.
                            intent = new Intent(mContext, ((MobikulApplication) ((Activity) mContext).getApplication()).getClassSellerDashboard());
                            break;
                        case NavDrawerParentListItem.TYPE_SELLER_ORDER://Seller
                            intent = new Intent(mContext, ((MobikulApplication) ((Activity) mContext).getApplication()).getClassSellerOrders());
                            break;
                        case NavDrawerParentListItem.TYPE_ASK_QUESTION_TO_ADMIN://Seller : Ask Question
                            intent = new Intent(mContext, ((MobikulApplication) ((Activity) mContext).getApplication()).getClassAskQuestionToAdmin());
                            // If no seller id is saved, an empty string is sent.
                            intent.putExtra("sellerId", mCustomerDataShared.getString("sellerId", ""));
                            break;
                    }
                    // The two switches cover different types, so one click starts an activity or
                    // commits a fragment, never both. TYPE_STORE appears in neither switch, so
                    // tapping it only closes the drawer.
                    if (intent != null) {
                        mContext.startActivity(intent);
                    }
                    FragmentTransaction fragmentTransaction = mSupportFragmentManager.beginTransaction();

                    Class fragmentClass = null;
                    switch (navDrawerParentListItem.getCategoryType()) {
                        case NavDrawerParentListItem.TYPE_MARKETPLACE://Marketplace
                            // The marketplace fragment class also comes from the application; if
                            // it returns null, no fragment is committed.
                            fragmentClass = ((MobikulApplication) ((Activity) mContext).getApplication()).viewMarketPlaceHome();
                            break;
                        case NavDrawerParentListItem.TYPE_HOME://Home
                            fragmentClass = MobikulHomeFragment.class;
                            break;
                        case NavDrawerParentListItem.TYPE_CUSTOMER_PROFILE://My Dashboard
                            fragmentClass = DashboardFragment.class;
                            break;
                        case NavDrawerParentListItem.TYPE_CUSTOMER_ORDER:
                            fragmentClass = MyorderFragment.class;
                            break;
                        case NavDrawerParentListItem.TYPE_CUSTOMER_REVIEW:
                            fragmentClass = MyProductReviewFragment.class;
                            break;
                        case NavDrawerParentListItem.TYPE_CUSTOMER_ACCOUNT_INFO:
                            fragmentClass = AccountinfoFragment.class;
                            break;
                        case NavDrawerParentListItem.TYPE_CUSTOMER_ADDRESS_BOOK:
                            fragmentClass = AddressBookFragment.class;
                            break;
                        case NavDrawerParentListItem.TYPE_CUSTOMER_DOWNLOADS:
                            fragmentClass = MyDownloadsFragment.class;
                            break;
                    }
                    if (fragmentClass != null) {
                        try {
                            // newInstance needs a public no-argument constructor. If creation
                            // fails, the exception is printed and the drawer still closes.
                            Fragment fragment = (Fragment) fragmentClass.newInstance();
                            fragmentTransaction.replace(R.id.fragment, fragment);
                            // Every fragment from the drawer goes on the back stack under the same
                            // name, so Back returns to the fragment that was shown before.
                            fragmentTransaction.addToBackStack("customer_related_fragment");
                            fragmentTransaction.commit();
                        } catch (Exception e) {
                            // error in creating fragment
                            e.printStackTrace();
                        }
                    }
                    ((OnNavigationDrawerListener) mContext).closeDrawer();
                }
            });
        }
    }

    /**
     * Children are cast to StoreData. A null child leaves the row's text, background and listener
     * as they were.
     */
    @Override
    public void onBindChildViewHolder(NavDrawerChildViewHolder navDrawerChildViewHolder, int position, Object childListItem) {
        final StoreData storeData = (StoreData) childListItem;
        if (storeData != null) {
            navDrawerChildViewHolder.mTitle.setText(storeData.getStoreName());
            // Highlights the store currently saved in preferences, falling back to the default
            // store id when none is saved; a recycled row of another store loses the highlight.
            if (storeData.getStoreId().equals(mConfigShared.getString("storeId", ApplicationConstant.DEFAULT_STORE_ID))) {
                navDrawerChildViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_ivory5));
            } else {
                navDrawerChildViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            // Tapping a store closes the drawer first, then saves the choice and restarts the app
            // flow.
            navDrawerChildViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OnNavigationDrawerListener) mContext).closeDrawer();
                    // The store name is saved under "storeLanguage", next to the id and the code.
                    mConfigSharedEditor.putString("storeId", storeData.getStoreId());
                    mConfigSharedEditor.putString("storeLanguage", storeData.getStoreName());
                    mConfigSharedEditor.putString("storeCode", storeData.getStoreCode());
                    // apply updates the in-memory preferences at once, so the read on the next
                    // line already sees the new code even before it is written to disk.
                    mConfigSharedEditor.apply();

                    // Passing a null code to putString removes the key, and then "en" is used. A
                    // store with code "ar" gives "ar".
                    String selectedLanguage = mConfigShared.getString("storeCode", "en");
                    // The custom font flag is true only when the code is exactly "ar", and false
                    // for every other code, including the "en" default.
                    MobikulApplication.canSetCustomFont = mConfigShared.getString("storeCode", "en").equals("ar");

                    // The store code is used as the language tag. For example, "ar" sets Arabic as
                    // the process-wide default locale.
                    Locale locale = new Locale(selectedLanguage);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    // The new Configuration carries only the locale and is applied to this
                    // context's resources with the current display metrics.
                    mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());

                    // The splash screen starts with CLEAR_TOP and SINGLE_TOP and the current
                    // activity then finishes, so the app loads again under the new store and
                    // locale.
                    Intent intent = new Intent(mContext, SplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                }
            });
        }
    }
}
