/*
 * Shows the splash layout while a single category-list request, carrying the screen width, runs.
 * Whatever reply arrives is passed unparsed to the activity class that
 * mMobikulApplication.viewHomeActivity() returns. The splash then finishes so Back does not lead
 * to it.
 */
package com.lorvilia.mobikul.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

/**
 * The launcher. It loads the store's catalog for the current store and hands the reply to the
 * home screen, which then shows it without asking again.
 */
public class SplashScreenActivity extends BaseActivity implements OnVolleyResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        new VolleyConnection(this, this).execute("mobikulCatalogGetcategoryList", String.valueOf(getScreenWidth()));
    }

    @Override
    public void onResponse(String response, String methodName) {
        Intent intent = new Intent(this, mMobikulApplication.viewHomeActivity());
        intent.putExtra("mainResponseAsString", response);
        startActivity(intent);
        finish();
    }
}
