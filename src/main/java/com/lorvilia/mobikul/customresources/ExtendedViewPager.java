package com.lorvilia.mobikul.customresources;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
