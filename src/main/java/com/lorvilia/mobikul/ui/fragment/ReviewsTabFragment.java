/*
 * Shows a product's customer reviews in a tab. The product JSON travels as a string argument and
 * is parsed in onCreateView, where its "reviewList" array picks the layout. With reviews, a total
 * line is set and each review's views are appended to mReviewLayout, with line() supplying a
 * divider after each review's text. With none, a prompt opens ReviewActivity carrying the
 * product's id, first large image, name and price. onCreateView must set mReviewLayout and
 * reviewList before loadCustomerReviews reads them.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.ui.activity.ReviewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ReviewsTabFragment extends Fragment {

    private Context mContext;
    private LinearLayout mReviewLayout;
    private JSONArray reviewList;
    JSONObject mMainObject;

    /**
     * The system uses this empty constructor when it recreates the fragment, so mContext is then
     * filled in onCreateView instead.
     */
    public ReviewsTabFragment() {
    }

    // The product travels in the arguments, so a fragment the system recreates keeps it.
    @SuppressLint("ValidFragment")
    public ReviewsTabFragment(Context context, JSONObject mMainObject) {
        Bundle arguments = new Bundle();
        arguments.putString("mainObject", mMainObject.toString());
        setArguments(arguments);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = null;
        // Reassigned here so the context is present whichever constructor built the fragment.
        mContext = getActivity();
        try {
            mMainObject = new JSONObject(getArguments().getString("mainObject"));
            try {
                reviewList = mMainObject.getJSONArray("reviewList");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty array chooses the first-review prompt; any non-empty array chooses the list
            // layout.
            if(reviewList.length() != 0) {
                convertView = inflater.inflate(R.layout.activity_reviews_tab, container, false);
                convertView.setTag("review_in_product_desc_elv");
                mReviewLayout = (LinearLayout) convertView.findViewById(R.id.reviewLayout);
                // This has to follow the lookup above, because loadCustomerReviews searches
                // mReviewLayout for the total view and appends every review to it.
                loadCustomerReviews(reviewList.length());
            }
            else {
                convertView = inflater.inflate(R.layout.item_first_review, container, false);
                TextView firstReviewText = (TextView) convertView.findViewById(R.id.first_review_tv);
                firstReviewText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ReviewActivity.class);
                        try {
                            intent.putExtra("productId", mMainObject.getString("id"));
                            // Only the first gallery entry's "largeImage" is sent; if a key is
                            // missing, the exception is printed and the activity still starts with
                            // the extras put before the failure.
                            intent.putExtra("productURL", mMainObject.getJSONArray("imageGallery").getJSONObject(0).getString("largeImage"));
                            intent.putExtra("productName", mMainObject.getString("name"));
                            intent.putExtra("productPrice", mMainObject.getString("formatedFinalPrice"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }

    public void loadCustomerReviews(int reviewLength) {
        TextView Total = (TextView) mReviewLayout.findViewById(R.id.totalReviews);
        // For three reviews this gives the total string, a space, "3", then the customer-reviews
        // string appended with no added space.
        Total.setText(mContext.getString(R.string.total) + " " + reviewList.length() + getString(R.string._customer_reviews));
        try {
            // Each review appends, in order, title, details, author, date, a divider, then one
            // table per rating.
            for (int i = 0; i < reviewLength; i++) {
                TextView titleTV = new TextView(mContext);
                titleTV.setText(reviewList.getJSONObject(i).getString("title"));
                titleTV.setTextSize(12);
                titleTV.setTypeface(null, Typeface.BOLD_ITALIC);
                titleTV.setPaintFlags(titleTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mReviewLayout.addView(titleTV);

                TextView detailTV = new TextView(mContext);
                detailTV.setText(reviewList.getJSONObject(i).getString("details"));
                mReviewLayout.addView(detailTV);

                TextView reviewBy = new TextView(mContext);
                reviewBy.setText(reviewList.getJSONObject(i).getString("reviewBy"));
                reviewBy.setTextSize(12);
                reviewBy.setTypeface(null, Typeface.BOLD);
                mReviewLayout.addView(reviewBy);

                TextView reviewOn = new TextView(mContext);
                reviewOn.setText(reviewList.getJSONObject(i).getString("reviewOn"));
                reviewOn.setTypeface(null, Typeface.ITALIC);
                reviewOn.setPadding(0, 3, 0, 4);
                mReviewLayout.addView(reviewOn);

                mReviewLayout.addView(line());

                // A review whose "ratings" array is empty adds only its text views and divider.
                JSONArray ratings = reviewList.getJSONObject(i).getJSONArray("ratings");
                for (int j = 0; j < ratings.length(); j++) {

                    // Each rating gets its own one-row TableLayout, so its label and star bar sit
                    // side by side.
                    TableLayout tableLayout = new TableLayout(mContext);
                    TableRow tableRow = new TableRow(mContext);
                    tableLayout.addView(tableRow);

                    TextView ratingLabel = new TextView(mContext);
                    ratingLabel.setText(ratings.getJSONObject(j).getString("label"));
                    ratingLabel.setPadding(0, 0, 10, 0);

                    RatingBar ratingBar = new RatingBar(mContext, null, android.R.attr.ratingBarStyleSmall);
                    LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                    // Only the layer at index 2 of the bar's progress drawable is tinted; SRC_ATOP
                    // keeps that layer's shape while replacing its color.
                    stars.getDrawable(2).setColorFilter(ContextCompat.getColor(mContext.getApplicationContext(), R.color.rating_star_color), PorterDuff.Mode.SRC_ATOP);
                    // The value arrives as a string, so "4" becomes 4.0 stars; a non-numeric value
                    // throws NumberFormatException.
                    ratingBar.setRating(Float.parseFloat(ratings.getJSONObject(j).getString("value")));

                    tableRow.addView(ratingLabel);
                    tableRow.addView(ratingBar);

                    mReviewLayout.addView(tableLayout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // line after a review to differentiate it from other reviews
    public View line() {
        View view = new View(mContext);
        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_ivory5));
        // Full width and one pixel high; the margins below put 10 pixels above and 20 below the
        // line.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, 10, 0, 20);
        view.setLayoutParams(layoutParams);
        return view;
    }
}
