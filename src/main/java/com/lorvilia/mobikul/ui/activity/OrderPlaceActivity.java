/*
 * Shows the increment id of a just-placed order and offers three ways out. Tapping the id opens
 * that order's details and finishes this screen. The continue button and the up arrow return to
 * the home activity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.lorvilia.mobikul.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorvilia.mobikul.R;

public class OrderPlaceActivity extends BaseActivity {

    String incrementId, canReorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_placed);
        // The starting intent must carry extras with incrementId and canReorder; if it has none,
        // getExtras() returns null and this line throws.
        incrementId = getIntent().getExtras().getString("incrementId");
        canReorder = getIntent().getExtras().getString("canReorder");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back);

        final TextView placedOrderId = (TextView)findViewById(R.id.placedOrderId);
        placedOrderId.setText(incrementId);

        placedOrderId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewOrder = new Intent(OrderPlaceActivity.this, ViewMyOrderActivity.class);
                // The increment id is passed as orderId, with canReorder forwarded unchanged.
                viewOrder.putExtra("orderId", incrementId);
                viewOrder.putExtra("canReorder", canReorder);
                startActivity(viewOrder);
                finish();
            }
        });
    }

    /**
     * When home is already in the task, CLEAR_TOP removes every activity above it, this screen
     * included, so this method does not call finish.
     */
    public void onClickContinueShopBtn(View view){
        Intent intent = new Intent(this, mMobikulApplication.viewHomeActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Unlike the continue button, the up arrow also finishes this screen itself.
            Intent intent = new Intent(this, mMobikulApplication.viewHomeActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
