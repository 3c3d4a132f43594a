/*
 * Shows one review in detail: the product image and name, three criterion ratings, the date, the
 * text and the overall rating. onCreate hides the content and requests the review by the "id"
 * extra, along with the screen width. The reply comes through onResponse to onTaskCompleted, which
 * fills the views and then swaps the spinner for the content.
 */
package com.lorvilia.mobikul.ui.activity;

import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewDetailsActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener {

    /**
     * Review id taken from the launching intent and sent with the request.
     */
    String mId;
    JSONObject mainObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_details);
        // Hidden until the reply has filled it, so partly built content is never shown.
        findViewById(R.id.ContainerReviewDetails).setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back);
        mId = getIntent().getExtras().getString("id");
        // The screen width goes along with the id in the request.
        new VolleyConnection(this).execute("mobikulCustomerGetreviewDetail", mId, String.valueOf(getScreenWidth()));
    }

    /**
     * Fills the page from the reply; any exception skips the steps left, so the spinner stays and
     * the content stays hidden.
     */
    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        if (methodName.equals("mobikulCustomerGetreviewDetail")) {
            try {
                mainObject = new JSONObject(backResult);
                // Eight density-independent pixels in real pixels; at density 2.0 this gives 16.
                int margin = (int) (8 * getResources().getDisplayMetrics().density);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(margin,margin,margin,margin);
                View Container = findViewById(R.id.ContainerReviewDetails);
                Container.setPadding(margin, margin, margin, margin);
                Container.setLayoutParams(layoutParams);
                ImageView productReviewImage = (ImageView) findViewById(R.id.productReviewImage);
                Picasso.with(this).load(mainObject.getString("image")).into(productReviewImage);
                TextView reviewProductHeading = (TextView) findViewById(R.id.reviewProductHeading);
                reviewProductHeading.setText(mainObject.getString("name"));
                JSONArray ratingDataArray = mainObject.getJSONArray("ratingData");
                RatingBar price = (RatingBar) findViewById(R.id.rbreviewprice);
                RatingBar value = (RatingBar) findViewById(R.id.rbreviewvalue);
                RatingBar quality = (RatingBar) findViewById(R.id.rbreviewquality);
                LayerDrawable priceStars = (LayerDrawable) price.getProgressDrawable();
                priceStars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                LayerDrawable valueStars = (LayerDrawable) value.getProgressDrawable();
                valueStars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                LayerDrawable qualityStars = (LayerDrawable) quality.getProgressDrawable();
                qualityStars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                // The first three entries go to the price, value and quality bars in that order.
                // Later entries are ignored, and a bar with no entry keeps the rating it has in
                // the layout.
                for(int i=0; i<ratingDataArray.length(); i++){
                    JSONObject ratingData = ratingDataArray.getJSONObject(i);
                    if(i == 0){
                        // Divides by 20 to map a 0–100 value onto stars, so 80 becomes 4.0.
                        price.setRating((Float.parseFloat(ratingData.getString("ratingValue")))/20);
                    }
                    if(i == 1){
                        value.setRating((Float.parseFloat(ratingData.getString("ratingValue")))/20);
                    }
                    if(i == 2){
                        quality.setRating((Float.parseFloat(ratingData.getString("ratingValue")))/20);
                    }
                }
                TextView reviewDate = (TextView) findViewById(R.id.reviewDate);
                reviewDate.setText(mainObject.getString("reviewDate"));
                Log.d("Debug  ", mainObject.getString("reviewDate"));
                TextView reviewDetail = (TextView) findViewById(R.id.reviewDetail);
                reviewDetail.setText(mainObject.getString("reviewDetail"));
                RatingBar averageRating = (RatingBar) findViewById(R.id.averageRating);
                LayerDrawable averageStars = (LayerDrawable) averageRating.getProgressDrawable();
                averageStars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                // The overall "rating" is used as it stands, with no scaling.
                averageRating.setRating(Float.parseFloat((mainObject.getString("rating"))));
                ProgressBar spinner = (ProgressBar) findViewById(R.id.progress);
                spinner.setVisibility(View.GONE);
                findViewById(R.id.ContainerReviewDetails).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return true;
    }

    /**
     * Any menu item, the up arrow included, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Passes the reply to onTaskCompleted, so both callback interfaces use one handler.
     */
    @Override
    public void onResponse(String response, String methodName) {
        onTaskCompleted(response, methodName);
    }
}
