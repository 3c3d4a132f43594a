/*
 * Shows the customer's wishlist. VolleyConnection fetches the data, and one card is built per
 * item. From a card the user can open the product, change its quantity and note, add it to the
 * cart or remove it. Every request is started with a method-name string, and its reply comes back
 * through onResponse or onTaskCompleted, which switch on that same name. mainObject holds the last
 * fetched reply, and the click listeners look up item fields by the position stored in view tags.
 * After a remove or update reply, or a successful add to cart, the activity restarts itself with
 * its own intent so the list is fetched again.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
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

public class MyWishlistActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener{

    /**
     * Parsed reply of the wishlist fetch, set in createWishlistItems. The listeners and
     * updateMyWishlist read wishlistData from it by item position, which works because the views
     * carrying those listeners are only created after it is assigned.
     */
    private JSONObject mainObject;
    /**
     * Blocking dialog shown before each change request and dismissed in onTaskCompleted. The first
     * fetch uses the layout's spinner instead, so the fetch branch never touches this field.
     */
    private ProgressDialog mProgressDialog;
    private MobikulApplication mMobikulApplication;
    /**
     * Shared by each card's name and product image. Both views carry the item's position in
     * wishlistData as an Integer tag, set in createWishlistItems.
     */
    private View.OnClickListener onClickNameAndImageListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // The cast relies on the tag being the Integer set with setTag(i).
            int index= (int) v.getTag();
            String productName="";
            String productId="";

            // If a field is missing, both values stay empty strings and the product page still
            // opens with empty extras.
            try {
                productName= mainObject.getJSONArray("wishlistData").getJSONObject(index).getString("name");
                productId= mainObject.getJSONArray("wishlistData").getJSONObject(index).getString("productId");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // The product page class comes from the application object rather than being fixed
            // here.
            Intent intent=new Intent(MyWishlistActivity.this,mMobikulApplication.viewProductPage());
            intent.putExtra("idOfProduct",productId);
            intent.putExtra("nameOfProduct",productName);
            startActivity(intent);
        }
    };

    /**
     * Unlike the other listeners, the remove view's tag is the item's id string, not its position,
     * so it is passed straight to the remove request.
     */
    private View.OnClickListener onClickDeleteItemListener=new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            PopupMenu popup =new PopupMenu(MyWishlistActivity.this,v);
            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.custom_pop_up_menu_wishlist, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Any other menu item is consumed by returning true and does nothing.
                    if (item.getItemId() == R.id.delete_item) {

                        final String itemId = (String) v.getTag();
                        AlertDialog.Builder alert = new AlertDialog.Builder(MyWishlistActivity.this);
                        alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Shown before the request is sent; the
                                // "mobikulCustomerRemovefromWishlist" branch of onTaskCompleted
                                // dismisses it.
                                mProgressDialog = ProgressDialog.show(MyWishlistActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.updating_wishlist), true);
                                mProgressDialog.setCanceledOnTouchOutside(false);
                                new VolleyConnection(MyWishlistActivity.this).execute("mobikulCustomerRemovefromWishlist",itemId);
                            }
                        });
                        alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setMessage(getResources().getString(R.string.add_to_wishlist_ques)).show();
                    }
                    return true;
                }
            });
            popup.show();
        }
    };

    /**
     * The add-to-cart button's tag is its position. It is parsed through toString, so either an
     * Integer or a numeric String tag would work.
     */
    private View.OnClickListener onCLickAddToCartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int index = Integer.parseInt(v.getTag().toString());
            String qty = "";
            String id = "";
            String productId = "";

            try {
                // This is the quantity from the last fetch, not the value shown after + or - taps.
                // Those taps only reach the server through updateMyWishlist.
                qty = mainObject.getJSONArray("wishlistData").getJSONObject(index).getString("qty");
                id = mainObject.getJSONArray("wishlistData").getJSONObject(index).getString("id");
                productId = mainObject.getJSONArray("wishlistData").getJSONObject(index).getString("productId");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Captured in a final array so the dialog callback can reach the values. The order id,
            // qty, productId is the order in which the values are passed to the request.
            final String[] params = {id, qty, productId};

            AlertDialog.Builder alert = new AlertDialog.Builder(MyWishlistActivity.this);
            alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mProgressDialog = ProgressDialog.show(MyWishlistActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    new VolleyConnection(MyWishlistActivity.this).execute("mobikulCustomerWishlistaddtoCart",params[0],params[1],params[2]);
                }
            });
            alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.setMessage("Are you sure you want to add this product to your cart?").show();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list container starts hidden and is shown by createWishlistItems once it has been
        // filled or given the empty-list text.
        setContentView(R.layout.activity_my_wishlist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mMobikulApplication = (MobikulApplication) getApplication();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.mywishlistLayout).setVisibility(View.GONE);
        // The screen width is the fetch's only argument. The reply arrives in onTaskCompleted
        // under "mobikulCustomerGetwishlistData".
        new VolleyConnection(this).execute("mobikulCustomerGetwishlistData",String.valueOf(getScreenWidth()));
    }

    /**
     * Collects every card's current quantity and note into one JSON array and sends it in a single
     * request. The View argument is never read. Cards are found by the tag "my_wishlist_item"+i
     * set in createWishlistItems, so index i lines up with entry i of wishlistData. For example,
     * two items give [{"id":…,"description":…,"qty":…},{…}].
     */
    public void updateMyWishlist(View v){
        try {
            // When wishlistData is empty the loop does not run, and "[]" is sent.
            int noOfItemsInWishList = mainObject.getJSONArray("wishlistData").length();
            JSONArray UpdatewishListJSONArray = new JSONArray();
            LinearLayout mywishlistLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
            JSONObject itemUpdate;
            for (int i = 0; i < noOfItemsInWishList; i++) {

                TextView qty = (TextView) mywishlistLayout.findViewWithTag("my_wishlist_item" + i).findViewById(R.id.qty);
                EditText update_wishlist_et = (EditText) mywishlistLayout.findViewWithTag("my_wishlist_item" + i).findViewById(R.id.update_wishlist_et);

                itemUpdate = new JSONObject();
                itemUpdate.put("id", mainObject.getJSONArray("wishlistData").getJSONObject(i).getString("id"));
                itemUpdate.put("description", update_wishlist_et.getText().toString());
                itemUpdate.put("qty", qty.getText().toString());
                UpdatewishListJSONArray.put(i, itemUpdate);
            }

            mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            new VolleyConnection(this).execute("mobikulCustomerUpdatewishList", UpdatewishListJSONArray.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskCompleted(String backResult, final String methodName) {
        // Single dispatcher for every request this screen makes, keyed by the method name passed
        // to VolleyConnection.execute.
        switch (methodName){
            case "mobikulCustomerGetwishlistData":
                createWishlistItems(backResult);
                break;

            case "mobikulCustomerWishlistaddtoCart":
                // Dismissed before parsing, so the dialog closes even when the reply cannot be
                // read.
                mProgressDialog.dismiss();
                try{
                    JSONObject CheckoutAddtoCartResponseObj=new JSONObject(backResult);
                    // Only success == 1 shows the message and reloads. Any other value just leaves
                    // the screen as it is, and a missing "success" key throws and is logged.
                    if(CheckoutAddtoCartResponseObj.getInt("success")==1){
                        Toast.makeText(this, CheckoutAddtoCartResponseObj.getString("message"), Toast.LENGTH_SHORT).show();
                        // finish followed by startActivity with the same intent recreates the
                        // screen, which refetches the list from onCreate.
                        Intent intent=getIntent();
                        finish();
                        startActivity(intent);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;

            case "mobikulCustomerRemovefromWishlist":
                try {
                    // Unlike add to cart, remove and update reload whenever the reply parses and
                    // has a "message", whatever its success value.
                    mProgressDialog.dismiss();
                    JSONObject mobikulCustomerRemovefromWishlistJSON = new JSONObject(backResult);
                    Toast.makeText(getApplicationContext(), mobikulCustomerRemovefromWishlistJSON.getString("message"), Toast.LENGTH_SHORT).show();
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "mobikulCustomerUpdatewishList":
                try {
                    mProgressDialog.dismiss();
                    JSONObject mobikulCustomerUpdatewishListJSON = new JSONObject(backResult);
                    Toast.makeText(getApplicationContext(), mobikulCustomerUpdatewishListJSON.getString("message"), Toast.LENGTH_SHORT).show();
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Parses the fetch reply into mainObject and inflates one card per wishlistData entry. Each
     * card's listeners and tags are wired so later clicks can find the item again, either by
     * position or, for removal, by id.
     */
    private void createWishlistItems(String backResult) {
        try {
            this.mainObject = new JSONObject(backResult);
     		String mywishlistString = this.mainObject.getString("wishlistData");
            // The emptiness test compares the raw string form with "[]". An empty array takes the
            // else branch and shows a single "no items" text instead of cards.
            if(!mywishlistString.equals("[]")) {
                LinearLayout mywishlistLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
                JSONArray mywishlistArray = this.mainObject.getJSONArray("wishlistData");
                JSONObject each;
                TextView name;
                for (int i = 0; i < mywishlistArray.length(); i++) {
                    each = mywishlistArray.getJSONObject(i);
                    // Inflated with attachToRoot false and added at the end of the loop, after all
                    // its fields and listeners are set.
                    final CardView childView = (CardView) getLayoutInflater().inflate(R.layout.item_my_wishlist, mywishlistLayout, false);
                    // This tag is how updateMyWishlist finds the card again by position.
                    childView.setTag("my_wishlist_item"+i);
                    name = (TextView) childView.findViewById(R.id.name);
                    name.setText(each.getString("name"));
                    name.setTag(i);

                    name.setOnClickListener(onClickNameAndImageListener);

                    // childView is final and captured, so each card's +/- buttons change only that
                    // card's quantity text.
                    childView.findViewById(R.id.add_qty).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Non-numeric quantity text is caught and logged, leaving the text
                                // unchanged.
                                String val = ((TextView) childView.findViewById(R.id.qty)).getText().toString();
                                ((TextView) childView.findViewById(R.id.qty)).setText(String.valueOf(Integer.parseInt(val) + 1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    childView.findViewById(R.id.sub_qty).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String val = ((TextView) childView.findViewById(R.id.qty)).getText().toString();
                            // The quantity cannot go below 1. For example, 3 becomes 2 and then 1,
                            // after which further taps do nothing.
                            if (Integer.parseInt(val) - 1 >= 1) {
                                ((TextView) childView.findViewById(R.id.qty)).setText(String.valueOf(Integer.parseInt(val) - 1));
                            }
                        }
                    });

                    String skuStr = getResources().getString(R.string.sku) + " " +each.getString("sku");
                    ((TextView) childView.findViewById(R.id.sku)).setText(skuStr);
                    ((TextView) childView.findViewById(R.id.qty)).setText(each.getString("qty"));
                    // With org.json, getString on a JSON null returns the text "null", so this
                    // leaves the note field empty instead of showing that word.
                    if(!each.getString("description").equals("null")){
                        ((EditText) childView.findViewById(R.id.update_wishlist_et)).setText(each.getString("description"));
                    }
                    if(each.getString("price")!=null)
                        ((TextView) childView.findViewById(R.id.price)).setText(each.getString("price"));

                    // The rating is shown only when present and nonzero by getInt. For example,
                    // "3.5" gives getInt 3, so the bar is shown with rating 3.5.
                    if(each.has("rating") && each.getInt("rating")!=0){
                        ((RatingBar) childView.findViewById(R.id.wishlist_rating)).setRating(Float.parseFloat(each.getString("rating")));

                        LayerDrawable stars = (LayerDrawable) ((RatingBar) childView.findViewById(R.id.wishlist_rating)).getProgressDrawable();
                        // Layer 2 of the default rating-bar drawable is the filled-star progress
                        // layer, and only that layer is tinted.
                        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.rating_star_color), PorterDuff.Mode.SRC_ATOP);
                    }
                    else {
                        childView.findViewById(R.id.wishlist_rating).setVisibility(View.GONE);
                    }


                    ((TextView) childView.findViewById(R.id.discounted_price)).setPaintFlags(((TextView) childView.findViewById(R.id.discounted_price)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    Button addToCardBtn = (Button) childView.findViewById(R.id.add_to_card_btn);
                    View deleteItem = (View) childView.findViewById(R.id.remove_item);
                    // The id, not the position, is the tag here; onClickDeleteItemListener reads
                    // it as a String.
                    deleteItem.setTag(each.getString("id"));

                    deleteItem.setOnClickListener(onClickDeleteItemListener);
                    ImageView product_image = (ImageView) childView.findViewById(R.id.product_image);

                    // Picasso loads the thumbnail asynchronously into the view, so the card is
                    // added before the image arrives.
                    Picasso.with(this)
                            .load(each.getString("thumbNail"))
                            .into(product_image);

                    // The image and the add-to-cart button both carry the position i, matching the
                    // name view's tag.
                    product_image.setTag(i);

                    product_image.setOnClickListener(onClickNameAndImageListener);

                    addToCardBtn.setTag(i);

                    addToCardBtn.setOnClickListener(onCLickAddToCartListener);

                    mywishlistLayout.addView(childView);
                }
            }

            else{
                // The empty-list message is added to the same container the cards would have gone
                // into.
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
                TextView noWishlistView =new TextView(this);
                noWishlistView.setPadding(5,5,5,5);
                noWishlistView.setText(getResources().getString(R.string.no_item_in_wishlist));
                noWishlistView.setLayoutParams(new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT,android.app.ActionBar.LayoutParams.WRAP_CONTENT));
                linearLayout.addView(noWishlistView);
            }

            // Both branches end here: the loading spinner is hidden and the filled container is
            // shown.
            ProgressBar spinner = (ProgressBar) findViewById(R.id.mywishlistprogress);
            spinner.setVisibility(View.GONE);
            LinearLayout mywishlistLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
            mywishlistLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Any failure, including an unparsable reply, closes the screen.
            finish();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so this activity adds no items of its own to
        // the options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Volley replies are forwarded to the same dispatcher as async-task results, so both
        // listener interfaces share one switch.
        onTaskCompleted(response, methodName);
    }
}
