/*
 * Shows a notification's title and content, taken from the title and shortDiscription extras, with
 * an up arrow that acts as back. When started with a fromNotification extra, it first deletes the
 * notificationId extra from the local DataBaseHandler. It then sets the launcher badge to the
 * number of ids left.
 */
package com.lorvilia.mobikul.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.helper.DataBaseHandler;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class OtherActivity extends BaseActivity {


    String title, shortDiscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        // Extras are required here; a start without them leaves bundle null, and the title lookup
        // throws.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        // Only the presence of the flag matters, not its value. Starts without it, such as the one
        // from NotificationActivity, skip the deletion here.
        if (getIntent().hasExtra("fromNotification")) {
            Log.d("DEBUG","INSIDE otherActivty ACTIVITY");
            DataBaseHandler db = new DataBaseHandler(this);
            db.deleteNotification(bundle.getString("notificationId"));
            db.close();
            setNotificationBadge();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        shortDiscription = bundle.getString("shortDiscription");
        TextView notificationTitle = (TextView) findViewById(R.id.notificationOthersTitle);
        TextView shortDescriptionNotify = (TextView) findViewById(R.id.shortDescriptionNotifyOthers);

        notificationTitle.setText(title);
        shortDescriptionNotify.setText(shortDiscription);
    }
    /**
     * Opens its own handler, reads the remaining ids, closes the handler, then sets the badge to
     * that count; with zero ids left the badge is set to 0. Badge errors are printed and ignored.
     */
    private void setNotificationBadge() {
        try {
            DataBaseHandler db = new DataBaseHandler(this);
            Log.d("DEBUG: ", "DataBaseHandler.. BaseACtivity");
            Log.d("DEBUG: ", "Reading all notificationId..");
            List<String> notificationIdList = db.getAllNotification();
            for (String id : notificationIdList) {
                Log.d("DEBUG notificationId: ", id);
            }
            db.close();
            ShortcutBadger.setBadge(getApplicationContext(), notificationIdList.size());
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow simply goes back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
