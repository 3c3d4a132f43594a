/*
 * Shows a product's images as a full-screen swipeable gallery with a strip of thumbnails below it.
 * onCreate reads the product name, a JSON array of image entries and a starting index from the
 * launching intent. It copies each entry's "largeImage" URL into imageUrls, which the inner
 * TouchImageAdapter serves to the pager, and builds one thumbnail per entry from its "smallImage"
 * URL. Thumbnails carry their index as a tag, which changeProductsLargeImage uses to jump the
 * pager to the matching page.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.customresources.ExtendedViewPager;
import com.lorvilia.mobikul.customresources.TouchImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class FullScreenImageScrollactivity extends BaseActivity {

    /**
     * The large image URLs of this activity's pages, read by its adapter.
     */
    private String[] imageUrls;
    private ExtendedViewPager mViewPager;
    private String productName;
    private String productImageArrString;
    private int imageSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A layout inflation error is only logged, and onCreate carries on with the steps below.
        try {
            setContentView(R.layout.activity_view_pager_example);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            productName = extras.getString("productName");
            productImageArrString = extras.getString("productImageArr");
            // getInt returns 0 when the key is absent, so the gallery then opens on the first
            // image.
            imageSelection = extras.getInt("imageSelection");
        }

        // A missing or malformed array leaves the gallery empty.
        JSONArray productImageArr = new JSONArray();
        try {
            productImageArr = new JSONArray(productImageArrString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // There is one slot per entry; an entry without "largeImage" is logged and leaves its slot
        // null, so its page loads no image.
        imageUrls = new String[productImageArr.length()];

        for (int i = 0; i < productImageArr.length(); i++) {
            try {
                imageUrls[i] = productImageArr.getJSONObject(i).getString("largeImage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setTitle(productName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout mSmallImageBtnlayout = (LinearLayout) findViewById(R.id.smallImageBtnlayout);

        for (int i = 0; i < productImageArr.length(); i++) {
            View customView = getLayoutInflater().inflate(R.layout.layout_view_product_small_image_view, mSmallImageBtnlayout, false);
            // Both the thumbnail view and its ImageView carry the index i as an Integer tag, so
            // whichever one receives a click can report its page.
            customView.setTag(i);
            // Stays null, which Picasso loads as no image, when the entry has no "smallImage".
            String smallImageURL = null;

            mSmallImageBtnlayout.addView(customView);
            ImageView smallimageButton = (ImageView) customView.findViewById(R.id.smallimageButton);

            try {
                smallImageURL = productImageArr.getJSONObject(i).getString("smallImage");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            smallimageButton.setTag(i);
            Picasso.with(this).load(smallImageURL).into(smallimageButton);


            // Adds a 1-pixel transparent spacer between neighbouring thumbnails and none after the
            // last; for example, three images give five children: thumb, spacer, thumb, spacer,
            // thumb.
            if (i < productImageArr.length() - 1) {
                View view = new View(this);
                view.setLayoutParams(new ActionBar.LayoutParams(1, ActionBar.LayoutParams.MATCH_PARENT));
                view.setBackgroundColor(Color.TRANSPARENT);
                mSmallImageBtnlayout.addView(view);
            }
        }


        mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new TouchImageAdapter());
        mViewPager.setCurrentItem(imageSelection);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Casts the clicked view's tag back to the index set in onCreate and shows that page; a view
     * without an Integer tag would fail the cast.
     */
    public void changeProductsLargeImage(View v) {
        int imageSelection = (int) v.getTag();
        mViewPager.setCurrentItem(imageSelection);
    }

    /**
     * CUSTOM ADAPTER TO HANDLE PRODUCT IMAGES
     */
    public class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            // Each page is a fresh TouchImageView that also receives the thumbnail scroll view
            // found in the activity layout.
            TouchImageView img = new TouchImageView(container.getContext(),findViewById(R.id.smallImageBtnHSV));
            Picasso.with(FullScreenImageScrollactivity.this).load(imageUrls[position]).into(img);
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The view itself is the page key, which is why isViewFromObject compares by identity
            // and destroyItem removes the key as a view.
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
