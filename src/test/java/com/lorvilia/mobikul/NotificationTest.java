/*
 * Tests for the notification list and for DataBaseHandler, which keeps the ids of notifications
 * not yet opened. The store helper saves ids before the list opens, rows whose id is saved show a
 * "new" mark, and opening a row deletes its id and sends a broadcast carrying badge_count, which
 * lastBadge reads from the most recent broadcast. The open helper clicks a row's panel and returns
 * the intent that the click started.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.helper.DataBaseHandler;
import com.lorvilia.mobikul.ui.activity.CategoryActivity;
import com.lorvilia.mobikul.ui.activity.NotificationActivity;
import com.lorvilia.mobikul.ui.activity.OtherActivity;
import com.lorvilia.mobikul.ui.activity.ProductActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppTestBase {

    @Test
    public void listShowsTheStandInsNotificationsWithNewMarks() {
        // Only ids 2 and 3 are saved, so rows 1 and 2 show the mark and row 0, which has no saved
        // id, does not.
        store("2", "3");
        LinearLayout rows = openList();
        assertEquals(3, rows.getChildCount());
        assertEquals("Welcome", text(rows.getChildAt(0), R.id.notificationTitle));
        assertEquals(View.GONE, mark(rows, 0).getVisibility());
        assertEquals(View.VISIBLE, mark(rows, 1).getVisibility());
        assertEquals(View.VISIBLE, mark(rows, 2).getVisibility());
    }

    @Test
    public void emptyListSaysSo() {
        NotificationActivity activity = Robolectric.setupActivity(NotificationActivity.class);
        // onResponse is fed an empty JSON array under the list request's name, so no network is
        // used; the container then holds a single TextView with the empty message.
        activity.onResponse("[]", "mobikulExtrasGetnotificationList");
        TextView only = (TextView) ((LinearLayout) activity.findViewById(R.id.notificationContainer)).getChildAt(0);
        assertEquals(activity.getString(R.string.no_notification_to_show), only.getText().toString());
    }

    @Test
    public void openingEachKindOpensItsScreenClearsTheMarkAndLowersTheBadge() {
        // All three ids are saved, so the badge starts at 3 and each open lowers it by one: 2,
        // then 1, then 0.
        store("1", "2", "3");
        LinearLayout rows = openList();
        NotificationActivity activity = (NotificationActivity) rows.getContext();

        Intent message = open(rows, 0);
        assertEquals(OtherActivity.class.getName(), message.getComponent().getClassName());
        // The extra key is spelled exactly as OtherActivity reads it.
        assertEquals("Thanks for shopping with us.", message.getStringExtra("shortDiscription"));
        assertEquals(2, lastBadge());

        Intent category = open(rows, 1);
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("7", category.getStringExtra("ID"));
        assertEquals("Phones", category.getStringExtra("CATEGORY_NAME"));
        assertEquals(1, lastBadge());

        Intent product = open(rows, 2);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("106", product.getStringExtra("idOfProduct"));
        assertEquals(0, lastBadge());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, mark(rows, i).getVisibility());
        }
        // Once all three rows have been opened, the table holds no ids.
        assertTrue(new DataBaseHandler(activity).getAllNotification().isEmpty());
    }

    @Test
    public void otherActivityFromAPushDeletesItsIdAndRefreshesTheBadge() {
        store("1", "2");
        // This intent matches a tap on a push: with fromNotification set, OtherActivity deletes id
        // "1", which leaves ["2"] and a badge of 1.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), OtherActivity.class)
                .putExtra("fromNotification", true).putExtra("notificationId", "1")
                .putExtra("title", "Welcome").putExtra("shortDiscription", "Thanks");
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, push).setup().get();
        assertEquals("Thanks", text(other, R.id.shortDescriptionNotifyOthers));
        assertEquals(List.of("2"), new DataBaseHandler(other).getAllNotification());
        assertEquals(1, lastBadge());
    }

    @Test
    public void storedIdsAreKeptOnceAndUnknownDeletesChangeNothing() {
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
        // Adding "5" twice leaves one row, and deleting the unknown "9" changes nothing and throws
        // nothing.
        db.addNotificationID("5");
        db.addNotificationID("5");
        db.deleteNotification("9");
        assertEquals(List.of("5"), db.getAllNotification());
    }

    private static void store(String... ids) {
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
        for (String id : ids) {
            db.addNotificationID(id);
        }
    }

    private static LinearLayout openList() {
        NotificationActivity activity = Robolectric.setupActivity(NotificationActivity.class);
        LinearLayout rows = activity.findViewById(R.id.notificationContainer);
        // The list is filled from an asynchronous reply, so the first child marks the point at
        // which it is ready.
        waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    private static View mark(LinearLayout rows, int index) {
        return rows.getChildAt(index).findViewById(R.id.newNotificationTitle);
    }

    private static Intent open(LinearLayout rows, int index) {
        rows.getChildAt(index).findViewById(R.id.notificationPanel).performClick();
        // getNextStartedActivity consumes the intent it returns, so each call sees only the screen
        // that its own click started.
        return shadowOf((NotificationActivity) rows.getContext()).getNextStartedActivity();
    }

    private static int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The extra defaults to -1 when it is missing; if nothing was broadcast, sent is empty and
        // get throws.
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }
}
