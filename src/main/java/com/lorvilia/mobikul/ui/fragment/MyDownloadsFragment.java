/*
 * Lists the customer's downloadable purchases page by page and starts file downloads.
 * onActivityCreated requests page 1 through VolleyConnection, and replies arrive in
 * onTaskCompleted, which branches on the method name; onResponse forwards there too. The first
 * page reply builds the adapter and installs a scroll listener that requests further pages, and
 * the isLoading flag routes those later replies to an append branch. A row's download button
 * requests a link by the item's hash, and a successful reply hands the URL to the system
 * DownloadManager.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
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
import com.lorvilia.mobikul.model.DownloadableProductInfo;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ViewMyOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDownloadsFragment extends Fragment implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener {
    /**
     * Page last requested. It starts at 1 and the scroll listener increments it before each
     * further request.
     */
    private int mPageNumber = 1; //for paging
    /**
     * Rows received so far across all pages. The scroll listener compares it with the last visible
     * position and the server's totalCount.
     */
    private int totalItems;
    /**
     * 1 while a follow-up page request is pending, 0 otherwise. When a listing reply arrives, 1
     * sends it to the append branch rather than the first-page branch.
     */
    private int isLoading;
    /**
     * A single Toast reused by onScroll, so the position text updates in place rather than
     * stacking new toasts.
     */
    private Toast toast;
    /**
     * Next index handed to a popup-menu button as its tag. It matches the position of the entries
     * getView appends to download_title, downloads and download_date at the same time.
     */
    private int popup_tag;// unique
    private MainActivity mContext;
    private View mView;
    /**
     * Message from the last parsed item whose isOrderExist is "0". Every greyed order number shows
     * this same message when tapped.
     */
    private String errorMessage;
    /**
     * Created by a download button click and dismissed when the mobikulCustomerDownloadProduct
     * reply is handled.
     */
    private ProgressDialog progressDialog;
    private ProgressBar mMainProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_my_downloads, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must be a MainActivity, or this cast throws ClassCastException.
        mContext = (MainActivity) getActivity();
        // init runs before the request so the lists and the progress bar exist before any reply is
        // handled.
        init();
        //making http call
        new VolleyConnection(mContext, this).execute("mobikulCustomerGetmyDownloads", String.valueOf(mPageNumber));

    }

    /**
     * The popup lists are recreated empty here, so they restart whenever the activity is created
     * again.
     */
    private void init() {
        download_title = new ArrayList<>();
        downloads = new ArrayList<>();
        download_date = new ArrayList<>();
        mMainProgressBar = (ProgressBar) mView.findViewById(R.id.main_progress_bar);
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        // Two kinds of reply share this callback: listing pages and a single download link.
        if (methodName.equals("mobikulCustomerGetmyDownloads")) {
            try {
                //All the works related the lazy loading in list
                if (isLoading == 1) {
                    JSONObject lazyMobikulCustomerGetmyDownloads = new JSONObject(backResult);
                    if (mView.findViewById(R.id.myDownloadableProductRequestBar) != null) {
                        mView.findViewById(R.id.myDownloadableProductRequestBar).setVisibility(View.GONE);
                    }
                    List<DownloadableProductInfo> downloadProductInfo = new ArrayList<>();
                    // Counted before the items are parsed, e.g. 10 rows held plus a 10-row page
                    // gives 20.
                    totalItems += lazyMobikulCustomerGetmyDownloads.getJSONArray("allDownloads").length();
                    JSONArray mydownloads = new JSONArray(lazyMobikulCustomerGetmyDownloads.getString("allDownloads"));
                    for (int i = 0; i < mydownloads.length(); i++) {
                        // Unlike the first page, there is no per-item try here, so one malformed
                        // item abandons the whole page.
                        JSONObject each = new JSONObject(mydownloads.getJSONObject(i).toString());
                        //parse json
                        downloadProductInfo.add(new DownloadableProductInfo(
                                each.getString("incrementId"),
                                each.getString("date"),
                                each.getString("proName"),
                                each.getString("status"),
                                each.getString("remainingDownloads"),
                                each.getString("canReorder"),
                                each.getString("hash"),
                                each.getString("isOrderExist")
                        ));
                        if (each.getString("isOrderExist").equalsIgnoreCase("0")) {
                            errorMessage = each.getString("message");
                        }

                    }
                    //adding data to the list
                    downloadableDataAdapter.addAll(downloadProductInfo);
                    //changing the loading state to not loading
                    isLoading = 0;
                    return;
                }

                // First-page path: fill the list or show the no-downloads text, then reveal the
                // content.
                JSONObject mobikulCustomerGetmyDownloadsData = new JSONObject(backResult);
                List<DownloadableProductInfo> downloadProductInfo = new ArrayList<>();
                String mydownloadsString = mobikulCustomerGetmyDownloadsData.getString("allDownloads");
                // The raw text is compared with "[]", so only that exact text counts as empty; any
                // other spelling of an empty array takes the list branch with zero rows.
                if (!mydownloadsString.equals("[]")) {
                    ListView downloadableList = (ListView) mView.findViewById(R.id.mydownloadsLayout);

                    totalItems += mobikulCustomerGetmyDownloadsData.getJSONArray("allDownloads").length();

                    JSONArray mydownloads = new JSONArray(mydownloadsString);
                    for (int i = 0; i < mydownloads.length(); i++) {
                        JSONObject each = new JSONObject(mydownloads.getJSONObject(i).toString());
                        //parse json
                        try {
                            downloadProductInfo.add(new DownloadableProductInfo(
                                    each.getString("incrementId"),
                                    each.getString("date"),
                                    each.getString("proName"),
                                    each.getString("status"),
                                    each.getString("remainingDownloads"),
                                    each.getString("canReorder"),
                                    each.getString("hash"),
                                    each.getString("isOrderExist")
                            ));
                            if (each.getString("isOrderExist").equalsIgnoreCase("0")) {
                                errorMessage = each.getString("message");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //all the listeners to handle lazy loading
                    downloadableList.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            try {
                                // Fetches the next page only when scrolling is idle, the
                                // last loaded row is visible, fewer than totalCount rows are
                                // loaded, and no request is pending. E.g. totalItems 10,
                                // totalCount 25, last visible position 9 requests page 2.
                                // totalCount is always read from the first page's response
                                // captured here.
                                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == totalItems - 1 && totalItems < Integer.parseInt(mobikulCustomerGetmyDownloadsData.getString("totalCount")) && isLoading == 0) {
                                    mView.findViewById(R.id.myDownloadableProductRequestBar).setVisibility(View.VISIBLE);
                                    isLoading = 1;
                                    mPageNumber++;
                                    new VolleyConnection(mContext, MyDownloadsFragment.this).execute("mobikulCustomerGetmyDownloads", String.valueOf(mPageNumber));
                                }
                            } catch (NumberFormatException | JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            try {
                                if (toast != null) {
                                    // The toast shows the last visible position plus one, then the
                                    // string resource, then the server total, e.g. 10 followed by
                                    // the text and 25.
                                    toast.setText(view.getLastVisiblePosition() + 1 + getResources().getString(R.string.of_toast_for_no_of_item) + mobikulCustomerGetmyDownloadsData.getString("totalCount")); // single Toast is reused again and again that to be in same place everytime.
                                } else {
                                    toast = Toast.makeText(mContext, (view.getLastVisiblePosition() + 1) + getResources().getString(R.string.of_toast_for_no_of_item) + mobikulCustomerGetmyDownloadsData.getString("totalCount"), Toast.LENGTH_SHORT);
                                }
                                toast.show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    //initializing the list
                    downloadableDataAdapter = new DownloadableDataAdapter(mContext, downloadProductInfo);
                    downloadableList.setAdapter(downloadableDataAdapter);
                } else {
                    // Empty case: hide the request bar and add a message view to listContainer,
                    // which must be a RelativeLayout for the cast below.
                    mView.findViewById(R.id.myDownloadableProductRequestBar).setVisibility(View.GONE);
                    View listContainer = mView.findViewById(R.id.listContainer);
                    TextView noDownloadsView = new TextView(mContext);
                    noDownloadsView.setPadding(6, 6, 0, 0);
                    noDownloadsView.setText(getResources().getString(R.string.not_purchased_downloadable));
                    noDownloadsView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout) listContainer).addView(noDownloadsView);
                }
                // Both first-page branches end by hiding the main progress bar and showing the
                // download container.
                mMainProgressBar.setVisibility(View.GONE);
                mView.findViewById(R.id.download_container).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (methodName.equals("mobikulCustomerDownloadProduct")) {
            try {
                JSONObject mobikulCustomerDownloadProductData = new JSONObject(backResult);
                // The dialog is dismissed before success is checked, so it closes on both
                // outcomes.
                progressDialog.dismiss();
                // success is compared as the string "1"; any other value shows the server's
                // message instead.
                if (mobikulCustomerDownloadProductData.getString("success").equals("1")) {
                    String url = mobikulCustomerDownloadProductData.getString("url");
                    String fileName = mobikulCustomerDownloadProductData.getString("fileName");
                    Log.d("", url);
                    Log.d("", fileName);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDescription(getResources().getString(R.string.download_started));
                    request.setTitle(fileName);
                    // Media scanning and the completion notification are set only on API level 11
                    // and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    // The file is saved under the public Downloads directory with the
                    // server-supplied file name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    manager.enqueue(request);


                } else {
                    Toast.makeText(mContext, mobikulCustomerDownloadProductData.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that cannot be read (or a failed connection) still closes the dialog.
                progressDialog.dismiss();
            }

        }
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Volley replies take the same path as the other completion callback.
        onTaskCompleted(response, methodName);
    }

    /**
     * Parallel lists indexed by the popup_tag value stored on each row's menu button.
     */
    private ArrayList<String> download_title;
    private ArrayList<String> download_date;
    private ArrayList<String> downloads;
    private DownloadableDataAdapter downloadableDataAdapter;


    /*Below lines are for showing My Downloadable Products*/
    //for 'My Downloadable product' adapter
    class DownloadableDataAdapter extends ArrayAdapter<DownloadableProductInfo> {
        // Java constructor
        public DownloadableDataAdapter(Context context, List<DownloadableProductInfo> myList) {
            super(context, R.layout.item_my_downloadable_product, myList);
        }


        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final DownloadableProductInfo orderData = getItem(position);
                convertView = new CardView(getContext());
                final TextView idView;
                ImageView download_btn;
                try {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The passed-in convertView is not reused; every call inflates a fresh row.
                    convertView = inflater.inflate(R.layout.item_my_downloadable_product, parent, false); // the custom layout shown for each list item
                    idView = (TextView) convertView.findViewById(R.id.order_no);
                    // isOrderExist "0" greys the order number, and tapping it shows errorMessage
                    // instead of opening the order.
                    if (orderData.isOrderExist.equalsIgnoreCase("0")) {
                        idView.setTextColor(Color.GRAY);
                        idView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(mContext, errorMessage + "", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // The id and reorder flag are joined with "/" and split apart in onClick,
                        // e.g. tag "42/1" gives orderId "42" and canReorder "1".
                        idView.setTag(orderData.incrementId + "/" + orderData.canReorder);
                        idView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] value = v.getTag().toString().split("/");
                                Intent viewMyOrder = new Intent(mContext, ViewMyOrderActivity.class);
                                viewMyOrder.putExtra("orderId", value[0]);
                                viewMyOrder.putExtra("canReorder", value[1]);
                                startActivity(viewMyOrder);
                            }
                        });
                    }
                    idView.setText(getResources().getString(R.string.order_no) + orderData.incrementId);
                    ImageView download_menu = (ImageView) convertView.findViewById(R.id.download_menu);
                    download_menu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                PopupMenu popup = new PopupMenu(mContext, v);
                                // The button's tag is parsed back to an index into the three lists
                                // filled below.
                                popup.getMenu().add(getResources().getString(R.string.title) + download_title.get(Integer.parseInt(v.getTag().toString())));
                                popup.getMenu().add(getResources().getString(R.string.remaining_downloads) + downloads.get(Integer.parseInt(v.getTag().toString())));
                                popup.getMenu().add(download_date.get(Integer.parseInt(v.getTag().toString())));
                                popup.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The tag and the three appends happen together, so index n always matches the
                    // nth appended entries. getView runs on every redraw of a row, so each redraw
                    // appends new entries under a new index.
                    download_menu.setTag(popup_tag++);
                    download_title.add(orderData.proName);
                    downloads.add(orderData.remainingDownloads);
                    download_date.add(orderData.date);
                    TextView statusView = (TextView) convertView.findViewById(R.id.status);
                    statusView.setText(getResources().getString(R.string.status) + orderData.status);
                    download_btn = (ImageView) convertView.findViewById(R.id.download_btn);
                    // The hash is what the server receives to identify the file in the
                    // mobikulCustomerDownloadProduct request.
                    download_btn.setTag(orderData.hash);
                    download_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Indeterminate dialog that stays up until onTaskCompleted handles the
                            // download reply.
                            progressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.please_wait) + " " + getResources().getString(R.string.processing_request_response), true);
                            new VolleyConnection(mContext, MyDownloadsFragment.this).execute("mobikulCustomerDownloadProduct", (String) v.getTag());
                        }
                    });
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }


            // If anything above threw, the view returned may be only partly set up.
            return convertView; // Here superclass will take this view and show it in list.
        }

    }

}
