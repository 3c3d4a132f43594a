/*
 * Every screen built on this class caches the MobikulApplication in onCreate, and refreshes the
 * cart title in onResume and again after the menu is inflated. The shared-preference fields are
 * static, so every screen reads and writes the same stores. setCartbadge reads the cart count from
 * them, so mCustomerDataShared must be set before any screen resumes. The menu items open the
 * cart, notification and wishlist screens, and search hands its query to CategoryActivity.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.helper.MobikulApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's screens: the shared preferences (set by MobikulApplication), the options menu
 * with search, cart badge, notifications and wishlist, and small helpers.
 */
public class BaseActivity extends AppCompatActivity {

    public static SharedPreferences mCustomerDataShared;
    public static SharedPreferences.Editor mCustomerDataSharedEditor;
    public static SharedPreferences mConfigShared;
    public static SharedPreferences.Editor mConfigSharedEditor;

    protected MobikulApplication mMobikulApplication;
    /**
     * Null until onCreateOptionsMenu runs; a subclass that overrides that method without calling
     * it leaves the badge unset.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMobikulApplication = (MobikulApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a count changed elsewhere, as after a log-in, is
        // shown.
        setCartbadge();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets Calligraphy apply its fonts to this screen's
        // inflated views; with the flag off, the plain context is used.
        if (MobikulApplication.canSetCustomFont) {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenu = menu;
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Search submissions use CategoryActivity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, CategoryActivity.class)));
        // The menu may be created after onResume ran, while mMenu was still null, so the badge is
        // set here as well.
        setCartbadge();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        if (id == R.id.action_cart) {
            intent = new Intent(this, CartActivity.class);
        } else if (id == R.id.action_notification) {
            intent = new Intent(this, NotificationActivity.class);
        } else if (id == R.id.action_wishlist_menu) {
            intent = new Intent(this, MyWishlistActivity.class);
        }
        // Items other than these three fall through to the default handling.
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored cart count on the cart item of the options menu, once the menu exists.
     */
    public void setCartbadge() {
        if (mMenu != null && mMenu.findItem(R.id.action_cart) != null) {
            // Example: a stored cartItems of "3" gives the cart title followed by " (3)", and no
            // stored value shows (0).
            mMenu.findItem(R.id.action_cart).setTitle(getString(R.string.action_cart) + " (" + mCustomerDataShared.getString("cartItems", "0") + ")");
        }
    }

    public void onCLickLoginButton() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public View line() {
        View line = new View(this);
        // A 1-pixel, full-width separator whose LinearLayout parameters suit a LinearLayout
        // parent; darkLine replaces them with 2 pixels.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
        return line;
    }

    public static AlertDialog.Builder getAlertdialog(Context context, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
                                                     String negativeText, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        // Returns the builder without showing it, so the caller can still adjust it and must call
        // show.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(cancelable);
    }
}
