/*
 * Fetches orders through VolleyConnection under the method name "mobikulCustomerGetallOrders" with
 * a page number, and lists them as cards in a ListView. The first response builds the rows, the
 * adapter and a scroll listener. Later pages are requested when scrolling stops at the last loaded
 * row, and they are appended while isLoading equals 1. The scroll listener captures the first
 * response object, so totalCount and the toast total both come from page 1. An empty first page
 * adds a "no orders" text instead of the list. Tapping a card's image opens ViewMyOrderActivity
 * with that order's id and reorder flag.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.model.MyOrderInfo;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ViewMyOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both callback interfaces lead to onTaskCompleted, because onResponse only forwards to it.
 */
public class MyorderFragment extends Fragment implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener{
    private MainActivity mContext;
    private View mView;
    private Toast toast;
    /**
     * Running count of orders loaded across pages. It is compared with the last visible position
     * and with totalCount to decide whether another page exists.
     */
    private int totalItems;
    private int pageNumber = 1;
    /**
     * Used as a flag: 1 from sending a next-page request until its response is handled, 0
     * otherwise. It routes the response to the append branch and blocks duplicate requests.
     */
    private int isLoading;
    MyOrderInfoAdapter adapter;
    List<MyOrderInfo> orderInfo;
    /**
     * Reassigned for each order while parsing; it only carries values inside the loops.
     */
    JSONObject each;
    ListView myOrderList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_myorder, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be MainActivity; the cast throws otherwise.
        mContext = ((MainActivity) getActivity());
        init();
    }

    private void init() {
        (( RelativeLayout)mView.findViewById(R.id.myorderContainer)).setVisibility(View.GONE);
        // Requests page 1; the result returns through onResponse.
        new VolleyConnection(mContext, this).execute("mobikulCustomerGetallOrders", String.valueOf(pageNumber));
    }


    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        // Responses for any other method name are ignored.
        if (methodName.equals("mobikulCustomerGetallOrders")) {
            try {
                if(isLoading == 1){
                    JSONObject tempmobikulCustomerGetallLazyOrdersData = new JSONObject(backResult);
                    mView.findViewById(R.id.myOrderRequestBar).setVisibility(View.GONE);
                    // Holds only the new page, because adapter.addAll appends to the rows already
                    // shown.
                    orderInfo = new ArrayList<>();
                    totalItems += tempmobikulCustomerGetallLazyOrdersData.getJSONArray("allOrders").length();
                    for (int i = 0; i < (tempmobikulCustomerGetallLazyOrdersData.getJSONArray("allOrders")).length(); i++) {
                        each = tempmobikulCustomerGetallLazyOrdersData.getJSONArray("allOrders").getJSONObject(i);
                        orderInfo.add(new MyOrderInfo(each.getString("order_id"), each.getString("date"), each.getString("ship_to"), each.getString("status"), each.getString("order_total"), each.getString("canReorder")));
                    }
                    // Appends to the adapter built on the first load and refreshes the list.
                    adapter.addAll(orderInfo);
                    // Resetting the flag lets the next scroll to the bottom fetch another page.
                    isLoading = 0;
                }else {
                    // Declared final so that the scroll listener can capture it. Every later check
                    // and toast reads totalCount from this first response.
                    final JSONObject mobikulCustomerGetallOrdersData = new JSONObject(backResult);
                    JSONArray allOrders = mobikulCustomerGetallOrdersData.getJSONArray("allOrders");
                    // Compares the serialized array with "[]", so an empty first page shows the
                    // message branch.
                    if (!allOrders.toString().equals("[]")) {
                        totalItems += mobikulCustomerGetallOrdersData.getJSONArray("allOrders").length();
                        orderInfo = new ArrayList<>();
                        myOrderList = (ListView) mView.findViewById(R.id.myorderLayout);
                        for (int i = 0; i < (mobikulCustomerGetallOrdersData.getJSONArray("allOrders")).length(); i++) {
                            each = allOrders.getJSONObject(i);

                            orderInfo.add(new MyOrderInfo(each.getString("order_id"), each.getString("date"), each.getString("ship_to"), each.getString("status"), each.getString("order_total"), each.getString("canReorder")));
                        }
                        myOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                try {
                                    // With totalItems 10 and totalCount 25, stopping on position 9
                                    // with no request pending sends page 2. When totalItems
                                    // reaches 25, no further request is sent.
                                    if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (totalItems - 1) && (totalItems < Integer.parseInt(mobikulCustomerGetallOrdersData.getString("totalCount"))) && isLoading == 0) {
                                        mView.findViewById(R.id.myOrderRequestBar).setVisibility(View.VISIBLE);
                                        isLoading = 1;
                                        ++pageNumber;
                                        new VolleyConnection(mContext, MyorderFragment.this).execute("mobikulCustomerGetallOrders", String.valueOf(pageNumber));
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                try {
                                    if (toast != null) {
                                        // The parts are joined with no spaces added, so any
                                        // spacing must come from the resource string.
                                        toast.setText((view.getLastVisiblePosition() + 1) + getResources().getString(R.string.of_toast_for_no_of_item) + mobikulCustomerGetallOrdersData.getString("totalCount"));
                                    } else {
                                        toast = Toast.makeText(mContext, (view.getLastVisiblePosition() + 1) + getResources().getString(R.string.of_toast_for_no_of_item) + mobikulCustomerGetallOrdersData.getString("totalCount"), Toast.LENGTH_SHORT);
                                    }
                                    toast.show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        adapter = new MyOrderInfoAdapter(mContext, orderInfo);
                        myOrderList.setAdapter(adapter);
                    }else{
                        // The message is added to the list's RelativeLayout parent, and the list
                        // itself remains empty.
                        View myorderContainer = mView.findViewById(R.id.myorderContainerList);
                        TextView noOrderView = new TextView(mContext);
                        noOrderView.setPadding(6, 6, 0, 0);
                        noOrderView.setText(getResources().getString(R.string.no_order_placed));
                        noOrderView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((RelativeLayout)myorderContainer).addView(noOrderView);
                    }
                    // Hidden on both branches, together with showing the container.
                    ProgressBar spinner = (ProgressBar) mView.findViewById(R.id.myorderprogress);
                    spinner.setVisibility(View.GONE);
                    (( RelativeLayout)mView.findViewById(R.id.myorderContainer)).setVisibility(View.VISIBLE);
                }
            }catch(Exception e){e.printStackTrace();}
        }
    }

    @Override
    public void onResponse(String response, String methodName) {
        onTaskCompleted(response, methodName);
    }

    class MyOrderInfoAdapter extends ArrayAdapter<MyOrderInfo> {
        public MyOrderInfoAdapter(Context context, List<MyOrderInfo> myList) {
            super(context, R.layout.item_my_order, myList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                MyOrderInfo orderData = getItem(position);
                // This CardView is replaced on the next line, so each row is freshly inflated from
                // item_my_order.
                convertView = new CardView(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_my_order, parent, false);

                // Converts 10 dp to pixels and gives half to each side. At density 2.0 that is 20
                // px, so 10 px per side and 20 px between two adjacent cards.
                int spaceBetweenTwoCards = (int) ( 10 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(spaceBetweenTwoCards / 2, spaceBetweenTwoCards / 2, spaceBetweenTwoCards / 2, spaceBetweenTwoCards / 2);

                View container = convertView.findViewById(R.id.my_order_card_view);
                container.setLayoutParams(layoutParams);

                ImageView orderView = (ImageView)convertView.findViewById(R.id.floatingvieworder);
                // Packs the id and reorder flag as "id/flag". The split in the click handler
                // assumes the order id contains no slash.
                orderView.setTag(orderData.order_id + "/" + orderData.canReorder);
                orderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Index 0 is the order id and index 1 is canReorder, matching the tag
                        // order.
                        String[] idOfChild = ((String)v.getTag()).split("/");
                        Intent i = new Intent(mContext, ViewMyOrderActivity.class);
                        i.putExtra("orderId", idOfChild[0]);
                        i.putExtra("canReorder", idOfChild[1]);
                        startActivity(i);
                    }
                });

                TextView idView = (TextView) convertView.findViewById(R.id.myorderId);
                idView.setText("#" + orderData.order_id);
                idView.setTypeface(null, Typeface.BOLD);

                TextView dateView = (TextView) convertView.findViewById(R.id.myorderdate);
                dateView.setText(orderData.date);
                dateView.setTypeface(null, Typeface.BOLD);

                // An empty ship_to leaves the layout's own text in that view.
                if(!orderData.ship_to.equalsIgnoreCase("")) {
                    TextView shiptoView = (TextView) convertView.findViewById(R.id.myordershipto);
                    shiptoView.setText(orderData.ship_to);
                    shiptoView.setTypeface(null, Typeface.BOLD);
                }

                TextView ordertotalView = (TextView) convertView.findViewById(R.id.myorderordertotal);
                ordertotalView.setText(orderData.order_total);
                ordertotalView.setTypeface(null, Typeface.BOLD);

                TextView statusView = (TextView) convertView.findViewById(R.id.myorderstatus);
                statusView.setText(orderData.status);
                statusView.setTypeface(null, Typeface.BOLD);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
