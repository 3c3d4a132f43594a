/*
 * Subclass of MobikulCheckout that only adds a debug log of its runtime class name when created
 * with a persistent-state bundle.
 */
package com.lorvilia.mobikul.ui.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

public class Checkout extends MobikulCheckout {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        Log.d("DEBUG" , "getClass()"+ getClass().getName());
    }
}
