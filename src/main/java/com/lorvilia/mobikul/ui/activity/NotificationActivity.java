/*
 * Downloads the notification list from the server, shows one row per entry and sends each tap to a
 * screen chosen by the entry's type. onCreate starts the request through VolleyConnection under
 * the method name "mobikulExtrasGetnotificationList". The reply arrives in onResponse, which
 * passes it to onTaskCompleted to build the rows. Ids kept in the local DataBaseHandler decide
 * which rows show the new marker. Every tap removes that row's id from the database and sets the
 * launcher badge to the number of ids left.
 */
package com.lorvilia.mobikul.ui.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.helper.DataBaseHandler;
import com.lorvilia.mobikul.helper.MobikulApplication;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener {

    private MobikulApplication mMobikulApplication;
    /**
     * Parsed server reply. Click listeners read their entry back from it by index, so it must not
     * change after the rows are built.
     */
    private JSONArray mobikulExtrasGetnotificationListData;
    LinearLayout notificationLayout;
    /**
     * Overwritten on each loop pass in onTaskCompleted, so it only holds the id of the row
     * currently being built.
     */
    String notificationId;
    /**
     * Opened in onCreate and shared by onTaskCompleted and deleteNotificationIdFromDataBase.
     */
    private DataBaseHandler db;
    JSONObject eachNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        mMobikulApplication = (MobikulApplication) getApplication();
        db = new DataBaseHandler(this);
        // Set up the toolbar as action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set notificationLayout.
        notificationLayout = (LinearLayout) findViewById(R.id.notificationLayout);
        // Kept hidden until the server reply arrives; onTaskCompleted then makes it visible and
        // hides the spinner.
        notificationLayout.setVisibility(View.GONE);

        // Get screen width and height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Set padding of the main container.
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        LinearLayout notificationContainer = (LinearLayout) findViewById(R.id.notificationContainer);
        // Padding is 6 dp converted to pixels and truncated, so at density 2.0 every side gets 12
        // px.
        notificationContainer.setPadding(padding, padding, padding, padding);
        // Get notification list from server.
        new VolleyConnection(this).execute("mobikulExtrasGetnotificationList");
    }

    /**
     * Removes one id from the local store, then sets the launcher badge to the count of ids still
     * stored; with 3 stored ids, deleting one sets the badge to 2. A badge failure is only
     * printed, and the database change stays.
     */
    private void deleteNotificationIdFromDataBase(String notificationId){
        Log.d("DEBUG", "deleteNotificationIdFromDataBase notificationId "+notificationId);
        db.deleteNotification(notificationId);
        List<String> notificationIdList = db.getAllNotification();
        try {
            ShortcutBadger.setBadge(getApplicationContext(), notificationIdList.size());
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        db.close();
    }
    /**
     * Called when the notification list has been downloaded from server.
     * @param backResult
     * @param methodName
     */
    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        // Only the notification-list reply is handled; any other method name is ignored.
        if(methodName.equals("mobikulExtrasGetnotificationList")){
            try{
                ProgressBar spinner = (ProgressBar)findViewById(R.id.main_progress_bar);
                spinner.setVisibility(View.GONE);
                notificationLayout.setVisibility(View.VISIBLE);
                // A reply that is not a JSON array throws here and goes to the outer catch, which
                // leaves the spinner hidden and the list empty.
                mobikulExtrasGetnotificationListData = new JSONArray(backResult);
                // Ids still in the local store are the notifications treated as new in the marker
                // check below.
                List<String> notificationIdList = db.getAllNotification();
                for (String id : notificationIdList) {
                    Log.d("DEBUG notificationId: ", id);
                }

                final LinearLayout notificationContainer = (LinearLayout) findViewById(R.id.notificationContainer);
                // An empty array gets a single text row in place of any notification rows.
                if(mobikulExtrasGetnotificationListData.length()==0){
                    TextView noItemTV = new TextView(this);
                    noItemTV.setText(getResources().getString(R.string.no_notification_to_show));
                    notificationContainer.addView(noItemTV);
                }
                for (int i=0; i<mobikulExtrasGetnotificationListData.length();i++) {
                    // The row is inflated with attachToRoot false and then added explicitly, so
                    // the container's layout params apply and the view is attached only once.
                    View eachNotificationView = getLayoutInflater().inflate( R.layout.item_notification, notificationContainer, false);
                    notificationContainer.addView(eachNotificationView);
                    eachNotification = mobikulExtrasGetnotificationListData.getJSONObject(i);
                    try {
                        notificationId = eachNotification.optString("id");
                        eachNotificationView.setTag(notificationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final LinearLayout notificationPanel = (LinearLayout) eachNotificationView.findViewById(R.id.notificationPanel);
                    final String title = eachNotification.optString("title");
                    final String shortDiscription = eachNotification.optString("content");
                    // Captured per row so each listener re-reads its own entry from the array,
                    // because eachNotification is overwritten on the next pass.
                    final int notificationIndex = i;
                    // getString throws if notificationType is missing, and the outer catch then
                    // stops building all remaining rows. Type "3" opens OtherActivity with the
                    // title and content, "2" opens the category grid, and any other value opens
                    // the product page.
                    if(eachNotification.getString("notificationType").equalsIgnoreCase("3")){
                        notificationPanel.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              Intent intent = new Intent(NotificationActivity.this,OtherActivity.class);
                              intent.putExtra("title",title);
                              intent.putExtra("shortDiscription",shortDiscription);
                              try {
                              // A failure to read the id only skips the deletion; the screen still
                              // opens.
                              deleteNotificationIdFromDataBase(mobikulExtrasGetnotificationListData.getJSONObject(notificationIndex).getString("id"));
                              } catch (JSONException e) {
                                  e.printStackTrace();
                              }
                              v.findViewById(R.id.newNotificationTitle).setVisibility(View.GONE);
                              startActivity(intent);
                          }
                     });
                    }else if(eachNotification.getString("notificationType").equalsIgnoreCase("2")){
                        notificationPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NotificationActivity.this,mMobikulApplication.viewCategoryGrid());

                                try {
                                    // Deletion runs before the category fields are read. A missing
                                    // categoryId or categoryName therefore leaves the id deleted
                                    // but opens nothing.
                                    deleteNotificationIdFromDataBase(mobikulExtrasGetnotificationListData.getJSONObject(notificationIndex).getString("id"));
                                    intent.putExtra("ID", mobikulExtrasGetnotificationListData.getJSONObject(notificationIndex).getString("categoryId"));
                                    intent.putExtra("CATEGORY_NAME", mobikulExtrasGetnotificationListData.getJSONObject(notificationIndex).getString("categoryName"));
                                    v.findViewById(R.id.newNotificationTitle).setVisibility(View.GONE);
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    Log.d("type2", "2" +e);
                                }

                            }
                        });
                    }else{
                        notificationPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Same order as the category case: delete, hide the marker,
                                    // then read productId and productName. A missing field is
                                    // printed and no page opens.
                                    deleteNotificationIdFromDataBase(mobikulExtrasGetnotificationListData.getJSONObject(notificationIndex).getString("id"));
                                    v.findViewById(R.id.newNotificationTitle).setVisibility(View.GONE);
                                    Intent intent = new Intent(NotificationActivity.this,mMobikulApplication.viewProductPage());
                                    intent.putExtra("idOfProduct", mobikulExtrasGetnotificationListData.getJSONObject(notificationIndex).getString("productId"));
                                    intent.putExtra("nameOfProduct", mobikulExtrasGetnotificationListData.getJSONObject(notificationIndex).getString("productName"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                   }
                    // Uses the id just read for this row. A match shows the new marker, which a
                    // tap hides again.
                    if(notificationIdList.contains(notificationId)){
                        Log.d("DEBUG", "notificationId "+notificationId+" MATCHEs with DATABSE");
                        eachNotificationView.findViewById(R.id.newNotificationTitle).setVisibility(View.VISIBLE);

                    }else{
                        Log.d("DEBUG", "notificationId "+notificationId+" DONOT MATCHEs with DATABSE");
                    }

                    TextView notificationTitle = (TextView) eachNotificationView.findViewById(R.id.notificationTitle);
                    TextView shortDescriptionNotify = (TextView) eachNotificationView.findViewById(R.id.shortDescriptionNotify);

                    notificationTitle.setText(eachNotification.optString("title"));
                    shortDescriptionNotify.setText(eachNotification.optString("content"));
                }
            }catch (Exception e){
                // Any other error ends the loop early, and rows already added stay on screen.
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Volley replies go through the same handler as task completions.
        onTaskCompleted(response, methodName);
    }

}
