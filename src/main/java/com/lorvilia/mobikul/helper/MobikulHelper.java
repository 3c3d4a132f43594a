/*
 * Wraps the screen's Context so its helpers can build drawables with the right resources; the only
 * helper here lays a dark gradient over a bitmap.
 */
package com.lorvilia.mobikul.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Small drawing helpers shared by the screens.
 */
public class MobikulHelper {

    private final Context mContext;

    public MobikulHelper(Context context) {
        mContext = context;
    }

    /**
     * The bitmap under a gradient that darkens towards the bottom, so that white text on it
     * stays readable.
     */
    public Drawable getGradientDrawable(Bitmap bitmap) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.argb(170, 0, 0, 0)});
        // Layers draw in array order, so the gradient sits over the bitmap; its bottom colour has
        // alpha 170 of 255, which is about two-thirds opaque black.
        return new LayerDrawable(new Drawable[]{new BitmapDrawable(mContext.getResources(), bitmap), gradient});
    }
}
