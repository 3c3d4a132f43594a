/*
 * Fetches product reviews through VolleyConnection under the method name
 * "mobikulCustomerGetproReviews", sending a page number and the screen width, and shows them in a
 * ListView. The first response builds the row list, the adapter and a scroll listener. Later
 * responses arrive while isLoading is true, and their rows are appended to the same adapter. The
 * scroll listener asks for the next page when scrolling stops on the last loaded row and fewer
 * rows than the server's totalCount are loaded. An empty first page shows a message in place of
 * the list. Row taps open either the product page or the review details screen.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.model.MyProductReviewData;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ReviewDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both callback interfaces lead to onTaskCompleted, because onResponse only forwards to it, so
 * either connection path is handled in one place.
 */
public class MyProductReviewFragment extends Fragment implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener{
    private MainActivity mContext;

    /**
     * Holds the most recently parsed response. The scroll listener reads totalCount from this
     * field, so after each next page it compares against the newest value.
     */
    JSONObject mainObject;
    private View mView;
    List<MyProductReviewData> myProductReviewList;
    /**
     * Reassigned to the row being drawn on each getView call. The click handlers do not read it;
     * they read view tags instead.
     */
    public MyProductReviewData reviewData;
    /**
     * Running count of reviews loaded across all pages. Two pages of 10 give 20, so the next
     * request fires only when position 19 is the last visible row.
     */
    int totalItems;
    Toast toast;
    /**
     * Starts at 1 for the first request and is incremented just before each next-page request.
     */
    int pageNumber = 1;
    /**
     * Set from the moment a next-page request is sent until its response is handled. It steers
     * that response to the append branch and blocks repeat requests while one is pending.
     */
    boolean isLoading;
    MyProductReviewDataAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_my_pro_review, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be MainActivity; the cast throws otherwise. getScreenWidth and the
        // connection both depend on this reference.
        mContext = ((MainActivity) getActivity());
        init();
    }

    private void init() {
        (( LinearLayout)mView.findViewById(R.id.myproreviewContainer)).setVisibility(View.GONE);
        // Requests page 1; the result comes back through onResponse or onTaskCompleted.
        new VolleyConnection(mContext, this).execute("mobikulCustomerGetproReviews", String.valueOf(pageNumber), String.valueOf(mContext.getScreenWidth()));
    }


    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        // Responses for any other method name are ignored.
        if (methodName.equals("mobikulCustomerGetproReviews")) {
            try {
                if (isLoading) {
                    // Next page requested by scrolling: append its reviews to the existing list
                    mainObject = new JSONObject(backResult);
                    mView.findViewById(R.id.myProductReviewRequestBar).setVisibility(View.GONE);
                    // A fresh list holds only the new page, because adapter.addAll appends to the
                    // rows the adapter already shows.
                    myProductReviewList = new ArrayList<>();
                    totalItems += mainObject.getJSONArray("allReviews").length();
                    for (int i = 0; i < (mainObject.getJSONArray("allReviews")).length(); i++) {
                        JSONObject each = mainObject.getJSONArray("allReviews").getJSONObject(i);
                        myProductReviewList.add(new MyProductReviewData(each.getString("id"), each.getString("proName"), each.getString("date"), each.getString("details"), each.getString("productId"),each.getString("typeId"),each.getString("thumbNail")));
                    }
                    adapter.addAll(myProductReviewList);
                    // Clearing the flag lets the next scroll to the bottom request another page.
                    isLoading = false;
                }else{
                    mainObject = new JSONObject(backResult);
                    String reviewString = mainObject.getString("allReviews");
                    // Compares the raw array text, so a first page with no reviews takes the else
                    // branch and shows the message instead of a list.
                    if(!reviewString.equals("[]")) {
                        ListView myproreviewLayout = (ListView) mView.findViewById(R.id.myproreviewLayout);
                        totalItems += mainObject.getJSONArray("allReviews").length();
                        myProductReviewList = new ArrayList<>();
                        for (int i = 0; i < (mainObject.getJSONArray("allReviews")).length(); i++) {
                            JSONObject each = mainObject.getJSONArray("allReviews").getJSONObject(i);
                            myProductReviewList.add(new MyProductReviewData(each.getString("id"), each.getString("proName"), each.getString("date"), each.getString("details"), each.getString("productId"),each.getString("typeId"),each.getString("thumbNail")));
                        }
                        myproreviewLayout.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                try{
                                    // All four conditions must hold. With totalItems 20 and
                                    // totalCount 35, a stop on position 19 with no request pending
                                    // loads the next page; at 35 of 35 nothing fires.
                                    if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (totalItems - 1) && (totalItems < Integer.parseInt(mainObject.getString("totalCount"))) && !isLoading) {
                                        mView.findViewById(R.id.myProductReviewRequestBar).setVisibility(View.VISIBLE);
                                        isLoading = true;
                                        // The page counter advances before the call, so the
                                        // request for page 2 follows page 1.
                                        ++pageNumber;
                                        new VolleyConnection(mContext, MyProductReviewFragment.this).execute("mobikulCustomerGetproReviews", String.valueOf(pageNumber), String.valueOf(mContext.getScreenWidth()));
                                    }
                                }catch(Exception e){e.printStackTrace();}
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                try {
                                    if (toast != null) {
                                        // The text joins the last visible position plus one, the
                                        // resource string and totalCount, separated by spaces.
                                        // Reusing a single toast updates it in place rather than
                                        // stacking new ones on each scroll event.
                                        toast.setText((view.getLastVisiblePosition() + 1) + " " + getResources().getString(R.string.of_toast_for_no_of_item) + " " + mainObject.getString("totalCount"));
                                    } else {
                                        toast = Toast.makeText(mContext, (view.getLastVisiblePosition() + 1) + " " + getResources().getString(R.string.of_toast_for_no_of_item) + " " + mainObject.getString("totalCount"), Toast.LENGTH_SHORT);
                                    }
                                    toast.show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The adapter is kept in a field so that later pages can be appended to
                        // it.
                        adapter = new MyProductReviewDataAdapter(mContext, myProductReviewList);
                        myproreviewLayout.setAdapter(adapter);
                    }else{
                        View listContainer = mView.findViewById(R.id.listContainer);
                        TextView noReviewView = new TextView(mContext);
                        noReviewView.setPadding(6, 6, 0, 0);
                        noReviewView.setText(getResources().getString(R.string.no_review_done));
                        noReviewView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((RelativeLayout)listContainer).addView(noReviewView);
                    }
                    // The spinner is hidden and the container shown on both branches, whether or
                    // not reviews were found.
                    ProgressBar spinner = (ProgressBar) mView.findViewById(R.id.myproreviewprogress);
                    spinner.setVisibility(View.GONE);
                    (( LinearLayout)mView.findViewById(R.id.myproreviewContainer)).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class MyProductReviewDataAdapter extends ArrayAdapter<MyProductReviewData> {
        public MyProductReviewDataAdapter(Context context, List<MyProductReviewData> myList) {
            super(context, R.layout.custom_my_product_review, myList);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                reviewData = getItem(position);
                convertView = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.custom_my_product_review, parent, false);

                ImageView productReviewImage = (ImageView) convertView.findViewById(R.id.review_product_image);
                Log.d("Image URL",reviewData.productImage);
                // Picasso fetches the thumbnail URL asynchronously into the row's image view.
                Picasso.with(mContext).load(reviewData.productImage).into(productReviewImage);

                TextView proNameView = (TextView)convertView.findViewById(R.id.review_producname);
                proNameView.setText(getResources().getString(R.string.product_name) + reviewData.productName);
                // The position is stored on the view so that the click handler looks up the item
                // when tapped.
                proNameView.setTag(position);

                proNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        // The array order is id, type, name; productActivityListener reads only
                        // indices 0 and 2.
                        String[] data = {  getItem(position).productId, getItem(position).productType, getItem(position).productName };
                        productActivityListener(data);
                    }
                });
                TextView dateView = (TextView) convertView.findViewById(R.id.review_date);
                dateView.setText(getResources().getString(R.string.date) + reviewData.date);

                TextView detailsView = (TextView) convertView.findViewById(R.id.review_description);
                detailsView.setText(getResources().getString(R.string.desciption) + reviewData.description);

                TextView viewDetail = (TextView) convertView.findViewById(R.id.review_keep_reading);
                // The review key travels in the tag and becomes the "id" extra for
                // ReviewDetailsActivity.
                viewDetail.setTag(reviewData.key);
                viewDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String idOfChild = (String) v.getTag();
                        Intent i = new Intent(mContext, ReviewDetailsActivity.class);
                        i.putExtra("id", idOfChild);
                        startActivity(i);
                    }
                });
            }catch(Exception e){e.printStackTrace();}
            return convertView;
        }
    }

    void productActivityListener(String[] value) {
        // The target activity class comes from the application object held by MainActivity.
        Intent productActivity = new Intent(mContext, MainActivity.mMobikulApplication.viewProductPage());
        productActivity.putExtra("idOfProduct", value[0]);
        productActivity.putExtra("nameOfProduct", value[2]);
        startActivity(productActivity);
    }

    @Override
    public void onResponse(String response, String methodName) {
        onTaskCompleted(response, methodName);
    }
}
