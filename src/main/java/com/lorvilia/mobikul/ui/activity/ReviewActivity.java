/*
 * Shows a product's overall ratings and customer reviews, and lets the user submit a review of
 * their own. onCreate shows the product named in the intent and requests its rating details. The
 * reply comes through onResponse to onTaskCompleted, which parses it into mMainResponseObj and
 * builds the rating table, the review list and the rating form from it. The form's rating bars
 * write the chosen option values and form ids into userReviewRating and userReviewRatingID, which
 * onClick checks and sends as a save request. The save reply comes back through the same handler,
 * which shows its message, resets the form and closes the progress dialog.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener, View.OnClickListener {

    /**
     * Parsed reply of the rating-details request, null until that reply arrives; the builders read
     * it, and so do the form's rating listeners each time a star count changes.
     */
    private JSONObject mMainResponseObj;
    private TextView mProductPriceTV;
    TextView mFirstReviewTV;
    LinearLayout mReviewLayout;
    CardView mReviewContainerCV;
    private Button mSubmitReviewBtn;
    String mProductName;
    String mProductId;
    private String mProductPrice;
    String mProductUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // All four extras come from the launching intent; the price is shown only later, in
        // initialise.
        mProductId = getIntent().getStringExtra("productId");
        mProductUrl = getIntent().getStringExtra("productURL");
        mProductName = getIntent().getStringExtra("productName");
        mProductPrice = getIntent().getStringExtra("productPrice");
        ((TextView)findViewById(R.id.productName)).setText(mProductName);
        // The image is resized to a square whose side is the screen width, and shows the
        // placeholder until it loads.
        Picasso.with(this).load(mProductUrl).resize(getScreenWidth(), getScreenWidth()).placeholder(R.drawable.placeholder).into(((ImageView)findViewById(R.id.product_image)));
        // The reply is handled in onTaskCompleted, which works on the views that bindView and
        // initialise set up below.
        new VolleyConnection(this).execute("mobikulCatalogGetproductratingDetails", mProductId);
        bindView();
        initialise();
    }

    private void bindView() {
        mFirstReviewTV = (TextView) findViewById(R.id.firstReview);
        mReviewContainerCV = (CardView) findViewById(R.id.review_container_cv);
        mReviewLayout = (LinearLayout) findViewById(R.id.reviewLayout);
        mProductPriceTV = ((TextView) findViewById(R.id.productPrice));
        mSubmitReviewBtn = (Button) findViewById(R.id.submit_review_btn);
    }

    private void initialise() {
        // Both stay hidden until the rating-details reply decides whether to show the review card
        // or the first-review prompt.
        mFirstReviewTV.setVisibility(View.GONE);
        mReviewContainerCV.setVisibility(View.GONE);
        mProductPriceTV.setText(getResources().getString(R.string.price_)+mProductPrice);
        mSubmitReviewBtn.setOnClickListener(this);
    }

    /**
     * Label and bar views of the overall rating table, one pair per "ratingData" entry, filled by
     * loadRatingByUser.
     */
    TextView ratingLabels[];
    RatingBar ratePoints[];
    /**
     * Adds one table row per "ratingData" entry, holding its "ratingCode" text and a small bar set
     * to its "ratingValue", and keeps the views in the two arrays above.
     */
    private void loadRatingByUser(int ratingLength) {
        ratingLabels = new TextView[ratingLength];
        ratePoints = new RatingBar[ratingLength];
        productRatingContainer = (TableLayout) findViewById(R.id.productRatingContainer);
        for (int i = 0; i < ratingLength; i++) {
            try {
                JSONObject ratingCodeAndValue = mMainResponseObj.getJSONArray("ratingData").getJSONObject(i);
                TableRow tableRow = new TableRow(this);
                tableRow.setLayoutParams(new TableRow.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
                ratingLabels[i] = new TextView(this);
                ratePoints[i] = new RatingBar(this,null,android.R.attr.ratingBarStyleSmall);
                changeRatingBarLayoutDirection(ratePoints[i]);
                ratingLabels[i].setText(ratingCodeAndValue.getString("ratingCode"));
                // The value is used directly as a star count, so "4" shows four stars; a value
                // that is not a number throws here, before the row is added.
                ratePoints[i].setRating(Float.parseFloat(ratingCodeAndValue.getString("ratingValue")));
                tableRow.addView(ratingLabels[i]);
                tableRow.addView(ratePoints[i]);
                ((LayerDrawable)ratePoints[i].getProgressDrawable()).getDrawable(2)
                        .setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.rating_star_color),
                                android.graphics.PorterDuff.Mode.SRC_ATOP);
                // The row is added only after its bar's third drawable layer, the filled stars, is
                // tinted with the rating colour.
                productRatingContainer.addView(tableRow);
            } catch (Exception e) {
                e.printStackTrace();
                // The first bad entry ends the loop, and the rows added before it stay in the
                // table.
                break;
            }
        }
    }

    /**
     * Builds a gray divider as wide as its parent and two pixels high; LayoutParams sizes are in
     * pixels, so the height does not scale with screen density.
     */
    @Override
    public View line() {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.gray));
        return v;
    }

    /**
     * Appends each of the first reviewLength entries of "reviewList" to mReviewLayout in this
     * order: underlined bold title, italic details, a table with one labelled small bar per
     * rating, author, then date.
     */
    public void createReview(int reviewLength) {
        for (int i = 0; i < reviewLength; i++) {
            try {
                JSONObject reviewListAttributes = mMainResponseObj.getJSONArray("reviewList").getJSONObject(i);
                TextView title = new TextView(this);
                TextView details = new TextView(this);
                TextView reviewBy = new TextView(this);
                TextView reviewOn = new TextView(this);
                title.setText(reviewListAttributes.getString("title"));
                title.setTextSize(18);
                title.setTypeface(null, Typeface.BOLD);
                title.setPadding(0,5,5,5);
                title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                details.setText(reviewListAttributes.getString("details"));
                details.setTypeface(null, Typeface.ITALIC);
                reviewBy.setText(reviewListAttributes.getString("reviewBy"));
                reviewBy.setTextSize(14);
                reviewBy.setTypeface(null, Typeface.BOLD_ITALIC);
                reviewOn.setText(reviewListAttributes.getString("reviewOn"));
                reviewOn.setPadding(0,3,0,4);
                // Read before any view is added, so a review with no "ratings" array adds nothing;
                // a failure later, inside the rating loop, leaves that review's title, details and
                // a partial table without author or date.
                JSONArray ratings = reviewListAttributes.getJSONArray("ratings");
                mReviewLayout.addView(title);
                mReviewLayout.addView(details);
                TableLayout tableLayout = new TableLayout(this);
                TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                tableLayout.setLayoutParams(tableParams);
                mReviewLayout.addView(tableLayout);
                for (int j = 0; j < ratings.length(); j++) {
                    TableRow tableRow = new TableRow(this);
                    JSONObject ratingAttributes = ratings.getJSONObject(j);
                    TextView ratingLabel = new TextView(this);
                    RatingBar ratingBar = new RatingBar(this,null,android.R.attr.ratingBarStyleSmall);
                    ratingLabel.setText(ratingAttributes.getString("label"));
                    LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    ratingLabel.setPadding(0,0,10,0);
                    // Used as a star count as it stands; a value that is not a number throws and
                    // ends the whole review loop.
                    ratingBar.setRating(Float.parseFloat(ratingAttributes.getString("value")));
                    tableRow.addView(ratingLabel);
                    tableRow.addView(ratingBar);
                    tableLayout.addView(tableRow);
                }
                mReviewLayout.addView(reviewBy);
                mReviewLayout.addView(reviewOn);
            } catch (Exception e) {
                Log.d("Error1111", e.toString());
                // Stops at the first bad review; the reviews before it stay shown.
                break;
            }
        }
    }

    private void changeRatingBarLayoutDirection(RatingBar ratingBar) {
        // setLayoutDirection exists only from API 17, so older devices keep their default. Forcing
        // left-to-right makes the stars fill from the left even in right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ratingBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Names of the "ratingFormData" entries in reply order. Index i matches rating bar i and slot
     * i of userReviewRating and userReviewRatingID.
     */
    ArrayList<String> ratingBoxLabels;
    /**
     * Builds one label and one rating bar per entry of ratingBoxLabels, which must be filled
     * before this call, and allocates the two arrays the bars write into.
     */
    private void createForm(int ratingLength){

        LinearLayout formLayout = (LinearLayout) findViewById(R.id.feedback_form_rating_layout);
        SharedPreferences customerDataShared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
        EditText nicknameField = (EditText) findViewById(R.id.nicknameField);
        // Prefills the nickname with the stored customer name, or leaves it empty when none is
        // stored.
        nicknameField.setText(customerDataShared.getString("customerName", ""));
        userReviewRating = new String[ratingLength];
        userReviewRatingID = new String[ratingLength];
        for (int i = 0; i < ratingLength; i++) {
            try {
                // Starts at "0" so an untouched slot still parses as a number; the matching id
                // slot stays null until the bar's listener runs.
                userReviewRating[i] = "0";
                TextView ratingLabel = new TextView(this);
                RatingBar ratingBar = new RatingBar(this);
                // Whole stars only, as each star stands for one option in "values".
                ratingBar.setStepSize(1);
                changeRatingBarLayoutDirection(ratingBar);
                ((LayerDrawable)ratingBar.getProgressDrawable()).getDrawable(2)
                        .setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.rating_star_color),
                                android.graphics.PorterDuff.Mode.SRC_ATOP);
                // The tag lets onClick and the save handler find bar i again with findViewWithTag.
                ratingBar.setTag("RatingBar"+i);
                ratingLabel.setText(ratingBoxLabels.get(i));
                ratingLabel.setTypeface(null, Typeface.BOLD);
                ratingLabel.setTextSize(15);
                ratingBar.setLayoutParams(new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // A final copy of i that the listener below can capture, so each bar writes only
                // to its own slots.
                final int barIndex = i;
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        try {
                            // Finds the form entry whose "name" equals this bar's label, stores
                            // its "id", and maps the star count to an option in "values". For
                            // example, 3 stars gives values[2]. If "values" is too short, the
                            // JSONException leaves the slot unchanged. With duplicate names, the
                            // last match wins.
                            for (int x = 0; x < mMainResponseObj.getJSONArray("ratingFormData").length(); x++) {
                                JSONObject ratingFormDataObj = mMainResponseObj.getJSONArray("ratingFormData").getJSONObject(x);
                                if (ratingFormDataObj.getString("name").equals(ratingBoxLabels.get(barIndex))) {
                                    userReviewRatingID[barIndex] = ratingFormDataObj.getString("id");
                                    // Zero stars, as after the reset with setRating(0), stores "0"
                                    // instead of an option value.
                                    if (rating != 0) {
                                        userReviewRating[barIndex] = (ratingFormDataObj.getJSONArray("values").getString((int) rating - 1));
                                    } else {
                                        userReviewRating[barIndex] = "0";
                                    }
                                }
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Added as a pair, label first, so the form shows each name just before its bar.
                formLayout.addView(ratingLabel);
                formLayout.addView(ratingBar);
            } catch (Exception e) {
                Log.d("Error111", e.toString());
                break;
            }
        }
    }

    /**
     * Table that loadRatingByUser fills with the overall ratings.
     */
    TableLayout productRatingContainer;

    /**
     * Handles both replies and tells them apart by the request name passed with each one.
     */
    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        if (methodName.equals("mobikulCatalogGetproductratingDetails")) {
            try {
                // An exception from here on skips every step that is left, so the spinner stays
                // visible and the review card stays hidden.
                mMainResponseObj = new JSONObject(backResult);
                loadRatingByUser(mMainResponseObj.getJSONArray("ratingData").length());
                // With no reviews, the list and the total line are hidden and the first-review
                // prompt is shown.
                if (mMainResponseObj.getJSONArray("reviewList").length() != 0) {
                    createReview(mMainResponseObj.getJSONArray("reviewList").length());
                } else {
                    mReviewLayout.setVisibility(View.GONE);
                    mFirstReviewTV.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.totalReviews)).setVisibility(View.GONE);
                }
                // Rebuilt in the same order as "ratingFormData", so the bar index in createForm
                // matches the index of the form entry.
                ratingBoxLabels = new ArrayList<String>();
                for (int noOfRatingoption=0; noOfRatingoption < mMainResponseObj.getJSONArray("ratingFormData").length(); noOfRatingoption++){
                    ratingBoxLabels.add(mMainResponseObj.getJSONArray("ratingFormData").getJSONObject(noOfRatingoption).getString("name"));
                }
                createForm(ratingBoxLabels.size());
                TextView Total = (TextView) findViewById(R.id.totalReviews);
                // With three reviews, this shows the total string, a space, "3", then the
                // customer-reviews string.
                Total.setText(getResources().getString(R.string.total) + " " + mMainResponseObj.getJSONArray("reviewList").length() + getResources().getString(R.string._customer_reviews));

                spinner = (ProgressBar) findViewById(R.id.reviewlistprogress);
                spinner.setVisibility(View.GONE);
                mReviewContainerCV.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        else if (methodName.equals("mobikulCustomerSaveReview")) {
            try {
                JSONObject StoreCustomersReviewConnectionResponse = new JSONObject(backResult);
                if(StoreCustomersReviewConnectionResponse != null) {
                    try {
                        Toast.makeText(getApplicationContext(),
                                StoreCustomersReviewConnectionResponse.getString("message"),
                                Toast.LENGTH_SHORT).show();
                        LinearLayout formLayout = (LinearLayout) findViewById(R.id.feedback_form_rating_layout);
                        // Sets every form bar back to zero stars. setRating fires each bar's
                        // listener, which writes "0" back into its slot; a bar already at zero
                        // fires nothing and keeps its "0". The nickname below is also cleared and
                        // not filled in again from the stored name.
                        for(int noOfRatingBars=0; noOfRatingBars < userReviewRatingID.length; noOfRatingBars++) {
                            RatingBar ratingBar = (RatingBar) formLayout.findViewWithTag("RatingBar" +noOfRatingBars);
                            ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            ratingBar.setRating(0);
                        }
                        ((EditText) findViewById(R.id.reviewField)).setText("");
                        ((EditText) findViewById(R.id.sammaryField)).setText("");
                        ((EditText) findViewById(R.id.nicknameField)).setText("");
                        // Dismissed after all fields are reset, or by the catches below when the
                        // reply has no message or is not JSON.
                        saveReviewProgress.dismiss();
                    } catch (JSONException e) {
                        saveReviewProgress.dismiss();
                        e.printStackTrace();
                    }
                }
            }catch (Exception e) {
                // Also reached when the reply is not JSON, so the dialog closes in that case too.
                saveReviewProgress.dismiss();
                e.printStackTrace();
            }
        }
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
     * Returns true without adding any items, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return true;
    }

    private ProgressBar spinner;
    /**
     * Option value chosen for each form bar, as a string, "0" while the bar is unrated.
     */
    String[] userReviewRating;
    /**
     * Form entry id for each bar, set the first time its listener finds an entry with the same
     * name.
     */
    String[] userReviewRatingID;
    /**
     * The review as sent: product id, a ratings object, detail, title and nickname.
     */
    protected JSONObject userInputResponseJSON;

    /**
     * Handles only the submit button: checks the form, builds the request and shows a progress
     * dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit_review_btn:
                Boolean continueToSaveReview = true;
                EditText reviewField = (EditText) findViewById(R.id.reviewField);
                reviewField.setSelected(false);
                EditText sammaryField = (EditText) findViewById(R.id.sammaryField);
                EditText nicknameField = (EditText) findViewById(R.id.nicknameField);
                // All three fields are checked before anything stops the save, so every empty
                // field shows its error at the same time.
                if(reviewField.getText().toString().equals("")){
                    reviewField.setError(getResources().getString(R.string.this_is_a_required_field_));
                    continueToSaveReview = false;
                }else{
                    reviewField.setError(null);
                }
                if(sammaryField.getText().toString().equals("")){
                    sammaryField.setError(getResources().getString(R.string.this_is_a_required_field_));
                    continueToSaveReview = false;
                }else{
                    sammaryField.setError(null);
                }
                if(nicknameField.getText().toString().equals("")){
                    nicknameField.setError(getResources().getString(R.string.this_is_a_required_field_));
                    continueToSaveReview = false;
                }else{
                    nicknameField.setError(null);
                }
                LinearLayout formLayout = (LinearLayout) findViewById(R.id.feedback_form_rating_layout);
                // Stops at the first bar left at zero and shows a single dialog for it.
                for(int noOfRatingBars=0; noOfRatingBars < userReviewRatingID.length; noOfRatingBars++) {
                    RatingBar ratingBar = (RatingBar) formLayout.findViewWithTag("RatingBar" +noOfRatingBars);
                    LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.rating_star_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    if(ratingBar.getRating() == 0){
                        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                        dlgAlert.setMessage(R.string.please_select_one_of_each_of_the_ratings);
                        dlgAlert.setPositiveButton(getResources().getString(android.R.string.ok), null);
                        dlgAlert.setCancelable(true);
                        dlgAlert.create().show();
                        continueToSaveReview = false;
                        break;
                    }
                }
                if(continueToSaveReview){
                    String[] userReviewData = new String[3];
                    userReviewData[0] = reviewField.getText().toString();
                    userReviewData[1] = sammaryField.getText().toString();
                    userReviewData[2] = nicknameField.getText().toString();
                    JSONArray userReviewRatingJSON = new JSONArray(Arrays.asList(userReviewRating));
                    JSONArray userReviewRatingIDJSON = new JSONArray(Arrays.asList(userReviewRatingID));
                    int noOfRating;
                    userInputResponseJSON = new JSONObject();
                    JSONObject ratingObject = new JSONObject();
                    // Maps each id to its option value as an int. For example, ids ["7","9"] with
                    // values ["3","5"] give {"7":3,"9":5}. A value that is not an integer is
                    // skipped, and if two ids are the same the later one replaces the earlier.
                    for(noOfRating = 0; noOfRating < userReviewRatingIDJSON.length(); noOfRating++) {
                        try {
                            ratingObject.put(userReviewRatingIDJSON.get(noOfRating).toString(), Integer.parseInt(userReviewRatingJSON.get(noOfRating).toString()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    try {
                        userInputResponseJSON.put("id", mProductId);
                        userInputResponseJSON.put("ratings", ratingObject);
                        userInputResponseJSON.put("detail", userReviewData[0]);
                        userInputResponseJSON.put("title", userReviewData[1]);
                        userInputResponseJSON.put("nickname", userReviewData[2]);
                        Log.d("response by user", userInputResponseJSON.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The server call takes its arguments by position: product id, the ratings
                        // object as a JSON string, detail, title and nickname.
                        new VolleyConnection(this).execute("mobikulCustomerSaveReview", userInputResponseJSON.getString("id"), userInputResponseJSON.getJSONObject("ratings").toString(), userInputResponseJSON.getString("detail"), userInputResponseJSON.getString("title"), userInputResponseJSON.getString("nickname"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Shown after the request is queued. It is dismissed by the save-response
                    // handler, which a failed save reaches too.
                    saveReviewProgress = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                            getResources().getString(R.string.processing_request_response), true);
                    saveReviewProgress.setCanceledOnTouchOutside(false);
                }
                break;
        }
    }

    /**
     * Shown by onClick and dismissed by the handler for the save reply.
     */
    protected ProgressDialog saveReviewProgress;

    /**
     * Sends the reply to the same handler that onTaskCompleted callers use, so both callback
     * interfaces share one dispatch by request name.
     */
    @Override
    public void onResponse(String response, String methodName) {
        onTaskCompleted(response, methodName);
    }
}
