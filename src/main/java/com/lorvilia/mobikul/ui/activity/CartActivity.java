/*
 * Shows the shopping cart and sends the user's cart actions to the server. onStart requests the
 * cart through VolleyConnection. The reply reaches onTaskCompleted through onResponse, and
 * onTaskCompleted picks a branch by the method-name string. The cart reply is kept in mMainObject
 * and drawn as one inflated row per item, each tagged with its item index, followed by optional
 * total rows. Remove, move to wishlist, update quantities, coupon apply or removal, and empty cart
 * each show a blocking progress dialog and send a request. Their replies close the dialog and, on
 * success, restart the activity so the cart is fetched again. The plus and minus buttons only
 * change the displayed quantity, and checkout is refused until Update Cart sends those quantities.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.helper.MobikulApplication;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link BaseActivity} contains complete flow for the cart page
 */
public class CartActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener {
    /**
     * Static, so every instance shares it. Each cart load sets it back to true, and any item
     * message whose type is not a notice sets it to false. onClickCheckoutBtn checks it.
     */
    static Boolean canProceedToCheckout = true;
    /**
     * Static coupon text. The Apply button in showDialog sets it from the input field, and both
     * the apply and the remove requests send it. If it was never set, String.valueOf sends the
     * four-character text "null".
     */
    static String couponCode;
    /**
     * Sent as the first argument of the coupon request: 0 applies the coupon and 1 removes it.
     */
    private int removeCoupon;
    /**
     * The input field inside the coupon dialog. It is null until showDialog builds that dialog,
     * and onClickDiscountApplyBtn reads it.
     */
    private EditText discoutCOdeET;
    /**
     * Holds one row per cart item. Each row's tag is its item index (an Integer), which
     * isThereAnyNeedToUpdateCart and onClickUpdateCartBtn look up with findViewWithTag.
     */
    private LinearLayout mCartItemItemContainerLL;
    private ProgressBar mProgressBar;
    /**
     * The last parsed cart reply. Every click handler reads item data from it by row index. It
     * stays null until the first reply is handled.
     */
    private JSONObject mMainObject;
    private MobikulApplication mMobikulApplication;
    /**
     * The dialog for the request in flight. Each reply branch in onTaskCompleted dismisses it, so
     * it must be assigned before that reply is handled.
     */
    private ProgressDialog mProgressDialog;
    /** The Empty Cart button, disabled while its request runs. */
    private View mEmptyCartBtn;
    /**
     * Id of the item that a delete or a move to the wishlist targets. If a JSON lookup fails, the
     * field keeps the value from the previous lookup, starting at 0.
     */
    private int mItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Caches the container and the spinner. onStart runs after onCreate and uses both fields.
        bindView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The application object supplies the activity classes for checkout, home, product page
        // and seller profile.
        mMobikulApplication = (MobikulApplication) getApplication();
    }

    private void bindView() {
        mCartItemItemContainerLL = (LinearLayout) findViewById(R.id.cart_item_container_ll);
        mProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen and the new instance made by
        // restartActivity. It hides all content and shows only the spinner until the cart reply
        // arrives.
        mProgressBar.setVisibility(View.VISIBLE);
        Checkout.FLAG = 0;
        ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
        sv.setVisibility(View.GONE);
        findViewById(R.id.svHeader).setVisibility(View.GONE);
        // The only argument is the screen width as text. The reply comes back under the same
        // method name.
        new VolleyConnection(this).execute("mobikulCheckoutGetcartDetails", String.valueOf(getScreenWidth()));
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        // Each case matches a method name that one of this class's request calls sends.
        switch (methodName) {
            case "mobikulCheckoutGetcartDetails":
                try {
                    // A reply of an empty JSON array means there is no cart. Replacing it with an
                    // empty object makes every has() check below fail, so the empty-cart view is
                    // shown.
                    if (backResult.equals("[]")) {
                        mMainObject = new JSONObject();
                    } else {
                        mMainObject = new JSONObject(backResult);
                    }
                    // Reset before drawing so that a block from an earlier load does not carry
                    // over. Item messages below may clear it again.
                    canProceedToCheckout = true;
                    findViewById(R.id.proceedToCheckout2).setVisibility(View.VISIBLE);
                    TextView errorTv = (TextView) findViewById(R.id.errorTv);
                    TextView emptyCart = (TextView) findViewById(R.id.emptyCart);
                    errorTv.setTextSize(14);
                    try {
                        // The cart count is stored in shared preferences as a string. When the
                        // reply has no count, "0" is stored.
                        if (mMainObject.has("cartCount")) {
                            Log.d("DEBUG", mMainObject.getString("cartCount"));
                            mCustomerDataSharedEditor.putString("cartItems", mMainObject.getString("cartCount"));
                            mCustomerDataSharedEditor.apply();
                        } else {
                            mCustomerDataSharedEditor.putString("cartItems", "0");
                            mCustomerDataSharedEditor.apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the presence of "items" chooses the list view over the empty view. An
                    // empty items array still takes this branch and shows a count of (0).
                    if (mMainObject.has("items")) {
                        errorTv.setText("");
                        errorTv.setVisibility(View.GONE);
                        TextView item_on_top = (TextView) findViewById(R.id.itemsOnTop);
                        // For example, a reply with 3 items gives the items label followed by
                        // "(3)".
                        String itemQty = getResources().getString(R.string.items) + "(" + mMainObject.getJSONArray("items").length() + ")";
                        item_on_top.setText(itemQty);
                        // Removes the rows from an earlier draw, so that tags 0..n-1 stay unique
                        // inside the container.
                        mCartItemItemContainerLL.removeAllViews();
                        for (int i = 0; i < mMainObject.getJSONArray("items").length(); i++) {
                            View eachCartItemView = getLayoutInflater().inflate(R.layout.item_cart, mCartItemItemContainerLL, false);
                            mCartItemItemContainerLL.addView(eachCartItemView);
                            // The index tag lets findViewWithTag find this row. The wishlist and
                            // delete handlers also reach this row by walking up from the clicked
                            // view and read the same tag.
                            eachCartItemView.setTag(i);
                            TextView sellerStringTV = (TextView) (eachCartItemView.findViewById(R.id.sellerStringTV));
                            // Only the displayed number changes. The server learns of it only when
                            // onClickUpdateCartBtn sends it.
                            eachCartItemView.findViewById(R.id.add_qty).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {

                                        // If the text is not a number, parseInt throws. The
                                        // exception is caught and the quantity stays as it was.
                                        String val = ((TextView) eachCartItemView.findViewById(R.id.qty)).getText().toString();
                                        String qty = "" + (Integer.parseInt(val) + 1);
                                        ((TextView) eachCartItemView.findViewById(R.id.qty)).setText(qty);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            eachCartItemView.findViewById(R.id.sub_qty).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Lowers the quantity down to a floor of 1. Pressing minus at
                                    // 1 shows a toast and leaves the value at 1.
                                    int val = Integer.parseInt(((TextView) eachCartItemView.findViewById(R.id.qty)).getText().toString());
                                    if (val > 1) {
                                        ((TextView) eachCartItemView.findViewById(R.id.qty)).setText(String.valueOf(val - 1));
                                    } else {
                                        Toast.makeText(CartActivity.this, getString(R.string.min_quantity_set), Toast.LENGTH_SHORT).show();
                                    }


                                }
                            });
                            // The seller line appears only when shopTitle is present. Its tag is
                            // "profileUrl/shopTitle", which openSellerProfile splits on "/".
                            if (mMainObject.getJSONArray("items").getJSONObject(i).has("shopTitle")) {
                                Log.d("DEBUG", mMainObject.getJSONArray("items").getJSONObject(i).toString());
                                sellerStringTV.setTag(mMainObject.getJSONArray("items").getJSONObject(i).getString("profileUrl") + "/" + mMainObject.getJSONArray("items").getJSONObject(i).getString("shopTitle"));
                                sellerStringTV.setVisibility(View.VISIBLE);
                                sellerStringTV.setText(getResources().getString(R.string.by) + ": " + mMainObject.getJSONArray("items").getJSONObject(i).getString("shopTitle"));
                            }
                            ImageView moveTOWishList = (ImageView) eachCartItemView.findViewById(R.id.moveTOWishList);
                            // Guests do not see the move-to-wishlist icon.
                            if (!mCustomerDataShared.getBoolean("isLoggedIn", false)) {
                                moveTOWishList.setVisibility(View.GONE);
                            }
                            ImageView imageView = (ImageView) eachCartItemView.findViewById(R.id.productImage);
                            imageView.setTag(i);
                            // The image is a square with side screen width / 2.5. For example, a
                            // 1080 px width gives 432 px.
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = (int) (getScreenWidth() / 2.5);
                            layoutParams.height = (int) (getScreenWidth() / 2.5);
                            imageView.setLayoutParams(layoutParams);
                            Picasso.with(this).load(mMainObject.getJSONArray("items").getJSONObject(i).getString("image")).into(imageView);
                            // The image and the name share one listener. Both carry the item index
                            // as their tag so the listener can find the product.
                            imageView.setOnClickListener(onClickViewProductPageListener);
                            String pName = mMainObject.getJSONArray("items").getJSONObject(i).getString("name").toUpperCase();
                            TextView productName = (TextView) eachCartItemView.findViewById(R.id.product_name);
                            productName.setText(pName);
                            productName.setTag(i);
                            productName.setOnClickListener(onClickViewProductPageListener);
                            int pQty = mMainObject.getJSONArray("items").getJSONObject(i).getInt("qty");
                            TextView qtyTV = (TextView) eachCartItemView.findViewById(R.id.qtyTV);
                            qtyTV.setTextSize(18);
                            TextView qty = (TextView) eachCartItemView.findViewById(R.id.qty);
                            // A quantity of 0 is shown as 1. isThereAnyNeedToUpdateCart then sees
                            // 0 against 1 for that item, so checkout asks for Update Cart first.
                            if (pQty != 0) {
                                qty.setText(String.valueOf(pQty));
                            } else {
                                qty.setText(String.valueOf(1));
                            }
                            LinearLayout optionsLL = (LinearLayout) eachCartItemView.findViewById(R.id.optionsLL);

                            // For each option, a bold "label:" row is added, followed by one plain
                            // TextView per value. All of them go into optionsLL in order, so the
                            // values follow their label.
                            if (mMainObject.getJSONArray("items").getJSONObject(i).has("options")) {
                                for (int j = 0; j < mMainObject.getJSONArray("items").getJSONObject(i).getJSONArray("options").length(); j++) {
                                    View eachCartOptionView = getLayoutInflater().inflate(R.layout.item_cart_options, optionsLL, false);
                                    optionsLL.addView(eachCartOptionView);
                                    String optionLabel = mMainObject.getJSONArray("items").getJSONObject(i).getJSONArray("options").getJSONObject(j).getString("label") + ":";
                                    TextView labelTv = (TextView) eachCartOptionView.findViewById(R.id.tv1);

                                    labelTv.setText(optionLabel);
                                    labelTv.setTypeface(null, Typeface.BOLD);
                                    labelTv.setTextSize(14);
                                    for (int noOfValue = 0; noOfValue < mMainObject.getJSONArray("items").getJSONObject(i).getJSONArray("options").getJSONObject(j).getJSONArray("value").length(); noOfValue++) {
                                        TextView valueTv = new TextView(this);
                                        valueTv.setTextSize(14);
                                        valueTv.setPadding(5, 0, 0, 0);
                                        valueTv.setText(mMainObject.getJSONArray("items").getJSONObject(i).getJSONArray("options").getJSONObject(j).getJSONArray("value").getString(noOfValue));
                                        optionsLL.addView(valueTv);
                                    }
                                }
                            }

                            LinearLayout errorLL = (LinearLayout) eachCartItemView.findViewById(R.id.errorLL);

                            // Each message is added as "*" followed by its text, in its own row
                            // inside errorLL.
                            if (mMainObject.getJSONArray("items").getJSONObject(i).has("messages")) {
                                for (int j = 0; j < mMainObject.getJSONArray("items").getJSONObject(i).getJSONArray("messages").length(); j++) {
                                    View eachCartOptionErrorView = getLayoutInflater().inflate(R.layout.item_cart_options, errorLL, false);
                                    errorLL.addView(eachCartOptionErrorView);
                                    String errorText = "*" + mMainObject.getJSONArray("items").getJSONObject(i).getJSONArray("messages")
                                            .getJSONObject(j).getString("text");
                                    TextView errorTextTv = (TextView) eachCartOptionErrorView.findViewById(R.id.tv1);
                                    errorTextTv.setText(errorText);
                                    errorTextTv.setTextSize(14);
                                    try {
                                        // A type that contains "notice" anywhere counts as a
                                        // notice. Both branches set the same colour, so only the
                                        // checkout block in the other branch differs.
                                        if (mMainObject.getJSONArray("items").getJSONObject(i).getJSONArray("messages")
                                                .getJSONObject(j).getString("type").contains("notice")) {
                                            errorTextTv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_primary_color));
                                        } else {
                                            // any message other than a notice blocks checkout
                                            canProceedToCheckout = false;
                                            findViewById(R.id.proceedToCheckout2).setVisibility(View.GONE);
                                            errorTextTv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_primary_color));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            productName.setTypeface(Typeface.DEFAULT_BOLD);
                            TextView productPrice = (TextView) eachCartItemView.findViewById(R.id.product_price);
                            // Price and subtotal strings are shown exactly as the server sends
                            // them, after their labels.
                            productPrice.setText(getResources().getString(R.string.price_label) + " " + mMainObject.getJSONArray("items").getJSONObject(i).getString("price"));
                            TextView subTotal = (TextView) eachCartItemView.findViewById(R.id.subTotal);
                            subTotal.setText(getResources().getString(R.string.subtotal_label) + mMainObject.getJSONArray("items").getJSONObject(i).getString("subTotal"));
                        }
                        // Each summary row (subtotal, shipping, discount, grand total) appears
                        // only when its key is present. Each key holds an object with "title" and
                        // "value".
                        if (mMainObject.has("subtotal")) {
                            findViewById(R.id.row_one).setVisibility(View.VISIBLE);
                            TextView tv1 = (TextView) findViewById(R.id.cart_subtotaltitle);
                            tv1.setText(mMainObject.getJSONObject("subtotal").getString("title"));
                            TextView tv2 = (TextView) findViewById(R.id.cart_subtotal);
                            tv2.setText(mMainObject.getJSONObject("subtotal").getString("value"));

                        }
                        if (mMainObject.has("shipping")) {
                            findViewById(R.id.row_two).setVisibility(View.VISIBLE);
                            TextView tv1 = (TextView) findViewById(R.id.cart_shippingtitle);
                            tv1.setText(mMainObject.getJSONObject("shipping").getString("title"));
                            TextView tv2 = (TextView) findViewById(R.id.cart_shipping);
                            tv2.setText(mMainObject.getJSONObject("shipping").getString("value"));

                        }
                        if (mMainObject.has("discount")) {
                            findViewById(R.id.row_three).setVisibility(View.VISIBLE);
                            TextView tv1 = (TextView) findViewById(R.id.cart_discounttitle);
                            tv1.setText(mMainObject.getJSONObject("discount").getString("title"));
                            TextView tv2 = (TextView) findViewById(R.id.cart_discount);
                            tv2.setText(mMainObject.getJSONObject("discount").getString("value"));

                        }
                        // The grand total is also repeated in the header line as "total
                        // label:value".
                        if (mMainObject.has("grandtotal")) {
                            findViewById(R.id.row_four).setVisibility(View.VISIBLE);
                            TextView tv1 = (TextView) findViewById(R.id.cart_grand_totaltitle);
                            tv1.setText(mMainObject.getJSONObject("grandtotal").getString("title"));
                            TextView tv2 = (TextView) findViewById(R.id.cart_grand_total);
                            tv2.setText(mMainObject.getJSONObject("grandtotal").getString("value"));
                            TextView totalAmountOnTop = (TextView) findViewById(R.id.totalAmountOnTop);
                            totalAmountOnTop.setText(getResources().getString(R.string.total_amount)
                                    + ":" + mMainObject.getJSONObject("grandtotal").getString("value"));

                        }
                    } else {
                        // Reached when the reply has no "items" key. The header with the
                        // empty-cart text replaces the list.
                        emptyCart.setText(getResources().getString(R.string.empty_cart));
                        findViewById(R.id.svHeader).setVisibility(View.VISIBLE);
                        findViewById(R.id.scroll_view).setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // A JSON error stops drawing the remaining rows and totals. The block below
                    // still runs and hides the spinner.
                    ex.printStackTrace();
                }
                // Runs whether or not drawing failed. It makes the final choice between the
                // empty-cart header and the scrolling list, again based only on "items".
                try {
                    mProgressBar.setVisibility(View.GONE);
                    if (!mMainObject.has("items")) {
                        findViewById(R.id.svHeader).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.emptyCart)).setText(getResources().getString(R.string.empty_cart));
                        findViewById(R.id.scroll_view).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.svHeader).setVisibility(View.GONE);
                        findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // The reply body is not read. Reloading the screen shows the cart as the server now
            // has it.
            case "mobikulCheckoutWishlistfromCart":
                mProgressDialog.dismiss();
                restartActivity();
                break;
            case "mobikulCheckoutRemovecartItem":
                try {
                    mProgressDialog.dismiss();
                    restartActivity();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case "mobikulCheckoutUpdateCart":
                try {
                    mProgressDialog.dismiss();
                    restartActivity();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case "mobikulCheckoutApplyCoupon":
                try {
                    mProgressDialog.dismiss();
                    // "error" is read as a string and then parsed. A value of 1 shows the message
                    // in a Snackbar and keeps the screen as it is. Any other value shows a toast
                    // and reloads the screen so the new totals appear.
                    JSONObject ApplyConnectionobject = new JSONObject(backResult);
                    if (Integer.parseInt(ApplyConnectionobject.getString("error")) == 1) {
                        Snackbar sb = Snackbar.make(findViewById((android.R.id.content)), ApplyConnectionobject.getString("message"), Snackbar.LENGTH_LONG);
                        ViewGroup group = (ViewGroup) sb.getView();
                        // Places the Snackbar at the bottom centre with the primary colour as its
                        // background.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                                group.getLayoutParams();
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        group.setLayoutParams(params);
                        sb.setActionTextColor(Color.WHITE);
                        group.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_color));
                        sb.show();
                    } else {
                        Toast.makeText(this, ApplyConnectionobject.getString("message"), Toast.LENGTH_SHORT).show();
                        restartActivity();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "mobikulCheckoutEmptyCart":
                try {
                    JSONObject emptyCartConnobject = new JSONObject(backResult);
                    // The screen is reloaded only when status is 1. Any other status, or a reply
                    // that cannot be read, closes the dialog and enables the Empty Cart button again.
                    if (emptyCartConnobject.getInt("status") == 1) {
                        mProgressDialog.dismiss();
                        restartActivity();
                        // This break leaves the whole switch from inside the try, so the re-enable
                        // lines below run only when the status is not 1 or the reply could not be
                        // read.
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mProgressDialog.dismiss();
                mEmptyCartBtn.setEnabled(true);
                break;
        }
    }

    /**
     * Changed quantities come first and give a toast. Otherwise checkout opens only when the flag
     * allows it. When the flag is false, nothing happens.
     */
    public void onClickCheckoutBtn(View v) {
        if (isThereAnyNeedToUpdateCart()) {
            Toast.makeText(this, getString(R.string.update_cart_to_continue_checkout), Toast.LENGTH_SHORT).show();
        } else if (canProceedToCheckout) {
            Intent i = new Intent(this, mMobikulApplication.viewCheckout());
            // Always passes an empty cartKey.
            i.putExtra("cartKey", "");
            startActivity(i);
        }
    }

    /**
     * Compares each fetched quantity with the displayed one, in index order, and returns true at
     * the first mismatch. For example, fetched 2 and shown 3 gives true. Any exception, such as a
     * missing items array or row, ends the check with false.
     */
    private boolean isThereAnyNeedToUpdateCart() {
        try {
            for (int i = 0; i < mMainObject.getJSONArray("items").length(); i++) {
                View child = mCartItemItemContainerLL.findViewWithTag(i);
                if (mMainObject.getJSONArray("items").getJSONObject(i).getInt("qty") != Integer.parseInt(((TextView) child.findViewById(R.id.qty)).getText().toString())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onClickMoveToWishListTV(View v) {
        // The row is three parents above the wishlist icon in the item layout, and its tag is the
        // item index.
        final int childPosition = (int) ((View) v.getParent().getParent().getParent()).getTag();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The progress dialog is shown before the lookup and the request. The
                        // wishlist reply case dismisses it.
                        mProgressDialog = ProgressDialog.show(CartActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        try {
                            // If this lookup throws, the request still goes out with the mItemId
                            // left from an earlier action, which starts at 0.
                            mItemId = mMainObject.getJSONArray("items").getJSONObject(childPosition).getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new VolleyConnection(CartActivity.this).execute("mobikulCheckoutWishlistfromCart", String.valueOf(mItemId));
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.ques_move_to_wishlist)).setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener)
                .setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener).show();
    }

    /**
     * Sends the static couponCode, which the dialog's Apply listener sets just before calling this
     * method. matches("") is true only for empty text, and in that case only the toast is shown.
     */
    public void onClickDiscountApplyBtn() {
        removeCoupon = 0;
        if (!discoutCOdeET.getText().toString().matches("")) {
            // The request is sent before the progress dialog is shown, and the reply case
            // dismisses that dialog.
            new VolleyConnection(this).execute("mobikulCheckoutApplyCoupon", String.valueOf(removeCoupon), String.valueOf(couponCode));
            mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        } else {
            Toast.makeText(this, getString(R.string.coupon_code_is_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always sends a removal with the last stored couponCode, even when the field is empty.
     */
    public void onClickDiscountCancelBtn() {
        removeCoupon = 1;
        new VolleyConnection(this).execute("mobikulCheckoutApplyCoupon", String.valueOf(removeCoupon), String.valueOf(couponCode));
        mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    public void onClickContinueShopBtn(View v) {
        Intent intent = new Intent(this, mMobikulApplication.viewHomeActivity());
        startActivity(intent);
    }

    public void onClickEmptyCartBtn(View v) {
        // Disabled so the request cannot be repeated while it runs. A successful response reloads
        // the screen; any other enables the button again.
        mEmptyCartBtn = v;
        v.setEnabled(false);
        mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        new VolleyConnection(this).execute("mobikulCheckoutEmptyCart");
    }

    /**
     * The progress dialog comes first, and the update reply dismisses it.
     */
    public void onClickUpdateCartBtn(View v) {
        mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        JSONArray updateCartArr = new JSONArray();
        JSONArray itemIDSArray = new JSONArray();
        JSONArray itemQTYsArray = new JSONArray();
        try {
            // Builds two parallel arrays by row index. For example, ids [12,15] with quantities
            // [2,1] means item 12 gets 2 and item 15 gets 1.
            for (int i = 0; i < mMainObject.getJSONArray("items").length(); i++) {
                View child = mCartItemItemContainerLL.findViewWithTag(i);
                JSONObject qtyObj = new JSONObject().put("qty", Integer.parseInt(((TextView) child.findViewById(R.id.qty)).getText().toString()));
                JSONArray qtyArr = new JSONArray().put(qtyObj);
                JSONObject idObj = new JSONObject().put("" + mMainObject.getJSONArray("items").getJSONObject(i).getInt("id"), qtyArr);
                updateCartArr.put(idObj);
                itemQTYsArray.put(Integer.parseInt(((TextView) child.findViewById(R.id.qty)).getText().toString()));
                itemIDSArray.put(mMainObject.getJSONArray("items").getJSONObject(i).getInt("id"));
            }
        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
        }
        // Only the id and quantity arrays are sent, each as JSON text.
        new VolleyConnection(this).execute("mobikulCheckoutUpdateCart", itemIDSArray.toString(), itemQTYsArray.toString());
    }

    public void onClickDeleteItem(View v) {
        // The delete button sits one level deeper than the wishlist icon, so the row is four
        // parents up.
        final int childPosition = (int) ((View) v.getParent().getParent().getParent().getParent()).getTag();
        try {
            mItemId = mMainObject.getJSONArray("items").getJSONObject(childPosition).getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An id of 0 means no item was found, so no confirmation is shown and nothing is sent.
        if (mItemId != 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mProgressDialog = ProgressDialog.show(CartActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                            mProgressDialog.setCanceledOnTouchOutside(false);
                            // Sends the mItemId value as it is when Yes is pressed. The remove
                            // reply then reloads the screen.
                            new VolleyConnection(CartActivity.this).execute("mobikulCheckoutRemovecartItem", String.valueOf(mItemId));
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.are_you_sure)).setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated. Returning true still lets the menu be shown.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openSellerProfile(View v) {
        // Works only when the application supplies a seller profile class. For example, the tag
        // "abc/My Shop" gives profileUrl "abc" and shopName "My Shop".
        if (mMobikulApplication.getClassSellerProfile() != null) {
            String[] tag = v.getTag().toString().split("/");
            Intent openSellerProfile = new Intent(CartActivity.this, mMobikulApplication.getClassSellerProfile());
            openSellerProfile.putExtra("profileUrl", tag[0]);
            openSellerProfile.putExtra("shopName", tag[1]);
            startActivity(openSellerProfile);
        }
    }

    /**
     * Shared by the product image and the name. The view's tag is turned into a string, parsed as
     * the item index, and used to send that item's productId and name.
     */
    private View.OnClickListener onClickViewProductPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(CartActivity.this, mMobikulApplication.viewProductPage());
                intent.putExtra("idOfProduct", mMainObject.getJSONArray("items").getJSONObject(Integer.parseInt(v.getTag() + "")).getString("productId"));
                intent.putExtra("nameOfProduct", mMainObject.getJSONArray("items").getJSONObject(Integer.parseInt(v.getTag() + "")).getString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Finishes this instance and starts the same intent again. The new instance runs onCreate and
     * onStart, which fetch the cart again.
     */
    public void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void showDialog(View v) {
        // Builds the coupon dialog and prefills it with the server's coupon, unless that value is
        // the literal text "null".
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle(getString(R.string.enter_coupon_code));
        discoutCOdeET = (EditText) dialog.findViewById(R.id.code_coupon);
        try {
            if (mMainObject.has("couponCode") && !mMainObject.getString("couponCode").equals("null")) {
                discoutCOdeET.setText(mMainObject.getString("couponCode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialog.show();
        TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends a coupon removal request before closing; it does not just close the
                // dialog.
                onClickDiscountCancelBtn();
                dialog.dismiss();
            }
        });
        TextView apply = (TextView) dialog.findViewById(R.id.btn_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before onClickDiscountApplyBtn runs, because that method sends
                // couponCode and not the field text.
                couponCode = discoutCOdeET.getText().toString();
                onClickDiscountApplyBtn();
                dialog.dismiss();

            }
        });
    }

    @Override
    public void onResponse(String response, String methodName) {
        onTaskCompleted(response, methodName);
    }
}
