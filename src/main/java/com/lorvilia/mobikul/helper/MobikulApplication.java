package com.lorvilia.mobikul.helper;

import android.annotation.SuppressLint;
import android.app.Application;

import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.CategoryActivity;
import com.lorvilia.mobikul.ui.activity.Checkout;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ProductActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Runs before any activity. It fills BaseActivity's static preference fields, which activities
 * read without checking for null.
 */
public class MobikulApplication extends Application {

    // Flag to know whether to set custom calligraphy font or not
    public static boolean canSetCustomFont = false;

    /**
     * Editors are obtained once and kept for the whole process, so the lint warning about an
     * uncommitted edit() is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize shared preferences and their editors (for customer data)
        BaseActivity.mCustomerDataShared = getSharedPreferences("customerData", MODE_PRIVATE);
        // This single editor is shared app-wide. Changes made through it persist only when a
        // caller commits or applies.
        BaseActivity.mCustomerDataSharedEditor = BaseActivity.mCustomerDataShared.edit();

        // Initialize shared preferences and their editors (for configuration data)
        BaseActivity.mConfigShared = getApplicationContext().getSharedPreferences("configureView", MODE_PRIVATE);
        BaseActivity.mConfigSharedEditor = BaseActivity.mConfigShared.edit();

        // update calligraphy
        changeApplicationCalligraphy();
    }

    // Updates calligraphy font as per requirement
    private void changeApplicationCalligraphy() {
        // if current store code is ar than set arabic font
        if (BaseActivity.mConfigShared.getString("storeCode", "en").equals("ar")) {
            // The store code is read once at startup, so switching to or from "ar" takes effect
            // only after the process restarts. An unset code defaults to "en".
            canSetCustomFont = true;
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/NotoKufiArabic-Regular.ttf")
                    .build()
            );
        }
    }

    /**
     * These return the activity classes to launch for each screen.
     */
    public Class viewCategoryGrid() {
        return CategoryActivity.class;
    }

    public Class viewProductPage() {
        return ProductActivity.class;
    }

    public Class viewCheckout() {
        return Checkout.class;
    }

    /**
     * The seller and marketplace getters return null here, so callers must handle null before
     * starting an activity.
     */
    public Class<?> getClassSellerProfile() {
        return null;
    }

    public Class<?> getClassSellerDashboard() {
        return null;
    }

    public Class<?> getClassSellerOrders() {
        return null;
    }

    public Class<?> getClassAskQuestionToAdmin() {
        return null;
    }

    public Class<?> viewMarketPlaceHome() {
        return null;
    }

    public Class<?> viewHomeActivity() {
        return MainActivity.class;
    }
}
