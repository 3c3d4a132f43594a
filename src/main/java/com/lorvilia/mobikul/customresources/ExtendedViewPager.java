/*
 * Overrides only the child-scroll test that ViewPager makes before it starts a page drag; every
 * other view keeps ViewPager's own test.
 */
package com.lorvilia.mobikul.customresources;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager whose swipe pans a zoomed TouchImageView while the image can still move that way; only
 * then does it turn the page.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The drag delta is negated, so a finger moving right (dx > 0) asks whether the image
        // still has content off its left edge.
        if (v instanceof TouchImageView) {
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
