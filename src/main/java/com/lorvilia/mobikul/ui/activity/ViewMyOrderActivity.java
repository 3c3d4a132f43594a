/*
 * Shows the details of one order and lets the user reorder it. onCreate reads the "orderId" and
 * "canReorder" extras and sends a "mobikulCustomerGetorderDetail" request. onResponse passes each
 * reply to onTaskCompleted, which branches on the method name. The detail branch inflates
 * custom_order_view_page, fills in addresses, payment, item lines and totals, then hides the
 * spinner and attaches the page. The reorder link sends "mobikulCustomerReOrder" behind a
 * ProgressDialog. The reorder branch dismisses that dialog, then opens CartActivity or shows the
 * server's message in an alert.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewMyOrderActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener {
    /**
     * Shown as the order heading with a leading "#", and sent as the argument of both requests.
     */
    String orderId;
    /**
     * Compared case-insensitively with "true"; any other value hides the reorder link.
     */
    String canReorder;
    LinearLayout Container;
    /**
     * Created when the reorder link is tapped. The reorder branch dismisses it on success, on an
     * error message, and when parsing fails.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_customer_order);
        orderId = getIntent().getExtras().getString("orderId");
        canReorder = getIntent().getExtras().getString("canReorder");
        // Enabling back flow
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back);
        // The request name must match the first branch in onTaskCompleted.
        new VolleyConnection(this).execute("mobikulCustomerGetorderDetail",orderId);
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        if(methodName.equals("mobikulCustomerGetorderDetail")) {

            try {
                TextView reOrder;
                JSONObject mobikulCustomerGetorderDetailData = new JSONObject(backResult);

                Container = (LinearLayout) findViewById(R.id.linearLaoyutBtns);
                // Not attached yet. It is added at the end only after every field is filled. Any
                // missing required key skips the add; the catch then hides the spinner and says so.
                LinearLayout child = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_order_view_page, Container,false);

                TextView myOrderHeading = (TextView) child.findViewById(R.id.tv_order_id);
                myOrderHeading.setText("#" + orderId);

                TextView viewDate = (TextView) child.findViewById(R.id.tv_order_date);
                viewDate.setText(mobikulCustomerGetorderDetailData.getString("orderDate"));
                
                // The reorder link gets a click handler only when canReorder is "true". Otherwise
                // it is removed from the layout.
                if(canReorder.equalsIgnoreCase("true")){
                    reOrder = (TextView) child.findViewById(R.id.tv_can_reorder);
                    reOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A modal, indeterminate dialog. With outside touches ignored, it
                            // stays until the reorder reply dismisses it.
                            progress = ProgressDialog.show(ViewMyOrderActivity.this, null, getResources().getString(R.string.loading), true);
                            progress.setCanceledOnTouchOutside(false);
                            new VolleyConnection(ViewMyOrderActivity.this).execute("mobikulCustomerReOrder",orderId);
                        }
                    });
                }else{
                    child.findViewById(R.id.tv_can_reorder).setVisibility(View.GONE);
                }

                // Shipping details are optional; when the key is absent, these views keep their
                // layout defaults. When it is present, "shippingMethod" is required too, and a
                // missing one throws into the catch.
                if(mobikulCustomerGetorderDetailData.has("shippingAddress")) {

                    TextView shippingHeading = (TextView) child.findViewById(R.id.tv_order_shippingaddressheading);
                    shippingHeading.setText(R.string.shipping_address_);

                    JSONArray shippingAddress = mobikulCustomerGetorderDetailData.getJSONArray("shippingAddress");
                    for (int i = 0; i < shippingAddress.length(); i++) {
                        TextView shippingAddressDetails = (TextView) child.findViewById(R.id.tv_order_shippingaddress);
                        // Each line is appended with a newline after whatever text the view
                        // already holds. For example, ["A","B"] adds "A\nB\n".
                        shippingAddressDetails.setText(shippingAddressDetails.getText() + shippingAddress.getString(i) + "\n");
                    }
                    TextView shippingMethodheading = (TextView) child.findViewById(R.id.tv_order_shippingmethodheading);
                    shippingMethodheading.setText(R.string.shipping_method_);

                    TextView shippingMethod = (TextView) child.findViewById(R.id.tv_order_shippingmethod);
                    shippingMethod.setText(mobikulCustomerGetorderDetailData.getString("shippingMethod"));
                }

                TextView billingHeading = (TextView) child.findViewById(R.id.tv_order_billingaddressheading);
                billingHeading.setText(R.string.billing_address_);

                // Unlike shipping, billingAddress, billingMethod, items, totals and grandTotal are
                // required. A missing key throws and aborts the whole page with an error toast.
                JSONArray billingAddress = mobikulCustomerGetorderDetailData.getJSONArray("billingAddress");
                for (int i = 0; i < billingAddress.length(); i++) {
                    TextView billingAddressDetails = (TextView) child.findViewById(R.id.tv_order_billingaddress);
                    billingAddressDetails.setText(billingAddressDetails.getText() + billingAddress.getString(i) + "\n");
                }

                TextView bellingMethodheading = (TextView) child.findViewById(R.id.tv_order_paymentmethodheading);
                bellingMethodheading.setText(R.string.payment_method_);

                TextView bellingMethod = (TextView) child.findViewById(R.id.tv_order_paymentmethod);
                bellingMethod.setText(mobikulCustomerGetorderDetailData.getString("billingMethod"));

                TextView itemOrdered = (TextView) child.findViewById(R.id.tv_ordered_productsheading);
                itemOrdered.setText(R.string.item_ordered);

                TextView name = (TextView) child.findViewById(R.id.tv_ordered_products);
                TextView subTotal = null;

                JSONArray items = mobikulCustomerGetorderDetailData.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // Each item starts with its name in upper case. Later lines for the item are
                    // appended to the same view.
                    name.setText(name.getText() + item.getString("name").toUpperCase() + "\n");
                    // The "option" array is read only when the item has more than five keys. For
                    // example, an item with name, sku, price, qty and subTotal has exactly five
                    // keys, so it is skipped; a sixth key makes "option" required.
                    if (item.length() > 5) {
                        JSONArray option = item.getJSONArray("option");
                        for (int j = 0; j < option.length(); j++) {
                            JSONObject optionItems = option.getJSONObject(j);
                            // Label and value are joined with no separator between them and no
                            // newline after.
                            name.setText(name.getText() + optionItems.getString("label") + optionItems.getString("value"));
                        }
                    }
                    name.setText(name.getText() + "\n" + getResources().getString(R.string.sku_) + item.getString("sku"));
                    name.setText(name.getText() + "\n" + getResources().getString(R.string.price_) + item.getString("price"));
                    name.setText(name.getText() + "\n" + getResources().getString(R.string.qty));
                    JSONObject qtyitems = item.getJSONObject("qty");
                    // The loop runs once per key in qty, but each pass reads a fixed key by
                    // position: Ordered, Shipped, Canceled, then Refunded. For example, with two
                    // keys only Ordered and Shipped are read, whatever the keys are. A named key
                    // that is missing throws, and a value of "0" adds no line.
                    for (int j = 0; j < qtyitems.length(); j++) {
                        switch (j) {
                            case 0:
                                if (!qtyitems.getString("Ordered").equalsIgnoreCase("0")) {
                                    name.setText(name.getText() + getResources().getString(R.string._ordered_) + qtyitems.getInt("Ordered") + "\n");
                                }
                                break;
                            case 1:
                                if (!qtyitems.getString("Shipped").equalsIgnoreCase("0")) {
                                    name.setText(name.getText() + getResources().getString(R.string._shipped_) + qtyitems.getInt("Shipped") + "\n");
                                }
                                break;
                            case 2:
                                if (!qtyitems.getString("Canceled").equalsIgnoreCase("0")) {
                                    name.setText(name.getText() + getResources().getString(R.string._canceled_) + qtyitems.getInt("Canceled") + "\n");
                                }
                                break;
                            case 3:
                                if (!qtyitems.getString("Refunded").equalsIgnoreCase("0")) {
                                    name.setText(name.getText() + getResources().getString(R.string._refunded_) + qtyitems.getInt("Refunded") + "\n");
                                }
                                break;
                        }
                    }
                    // Every item writes its own subtotal here, so each one replaces the one
                    // before.
                    subTotal = (TextView) child.findViewById(R.id.tv_order_subtotal);
                    subTotal.setText(item.getString("subTotal"));
                }

                JSONObject totals = mobikulCustomerGetorderDetailData.getJSONObject("totals");

                // This is the same view as the per-item subtotal set in the loop. The order total
                // replaces whatever the last item wrote.
                TextView subTotalValue = (TextView) child.findViewById(R.id.tv_order_subtotal);
                subTotalValue.setText(totals.getJSONObject("subtotal").getString("value"));

                // Only the discount row is hidden when its total is absent. Shipping and tax views
                // keep their layout defaults when their keys are missing.
                if (totals.has("discount")) {
                    TextView tv_order_discount = (TextView) child.findViewById(R.id.tv_order_discount);
                    tv_order_discount.setText(totals.getJSONObject("discount").getString("value"));
                }else{
                    child.findViewById(R.id.discount_tr).setVisibility(View.GONE);
                }

                if (totals.has("shipping")) {
                    TextView shippingHandlingValue = (TextView) child.findViewById(R.id.tv_order_shipping);
                    shippingHandlingValue.setText(totals.getJSONObject("shipping").getString("value"));
                }

                if (totals.has("tax")) {
                    TextView taxValue = (TextView) child.findViewById(R.id.tv_order_tax);
                    taxValue.setText(totals.getJSONObject("tax").getString("value"));
                }

                TextView grandTotalValue = (TextView) child.findViewById(R.id.tv_order_grand_total);
                grandTotalValue.setText(totals.getJSONObject("grandTotal").getString("value"));

                // The spinner is hidden and the page attached only after every field above has
                // been set without throwing.
                ProgressBar spinner = (ProgressBar) findViewById(R.id.myproreviewprogress);
                spinner.setVisibility(View.GONE);
                Container.addView(child);
            } catch (Exception e) {
                // Any parse error or missing required key ends here. The spinner hides, a toast
                // asks the user to retry, and the page is never attached.
                e.printStackTrace();
                findViewById(R.id.myproreviewprogress).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }else if(methodName.equals("mobikulCustomerReOrder")){
            try {
                JSONObject mobikulCustomerReOrderData = new JSONObject(backResult);
                // The dialog is dismissed only after parsing succeeds. If the reply is not JSON,
                // the catch below dismisses it instead.
                progress.dismiss();
                // An "error" value of "0" counts as success: the message shows as a toast and the
                // cart opens. Any other value shows the message in an alert instead.
                if(mobikulCustomerReOrderData.getString("error").equalsIgnoreCase("0")) {
                    Toast.makeText(getApplicationContext(), mobikulCustomerReOrderData.getString("message"), Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(this, CartActivity.class);
                    startActivity(i);
                }else{
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    // The OK button only closes the alert, and the user stays on this order page.
                    alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alert.setMessage(mobikulCustomerReOrderData.getString("message")).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
            }
        }
    }

    /*******************************************************ActionBar Style**********************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the menu is empty apart from the up arrow.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*****************************************************VOLLEY CALLBACK************************************************************/
    @Override
    public void onResponse(String response, String methodName) {
        // Both the order detail reply and the reorder reply come through here and are split by
        // method name.
        onTaskCompleted(response, methodName);
    }
}
