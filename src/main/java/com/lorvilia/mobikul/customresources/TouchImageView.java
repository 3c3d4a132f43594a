package com.lorvilia.mobikul.customresources;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    public TouchImageView(Context context, View thumbnailStrip) {
        super(context);
    }
}
