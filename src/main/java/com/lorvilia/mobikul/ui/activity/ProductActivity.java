/*
 * Loads one product's details from the store and builds the page from the reply: onResponse sends
 * each reply, by method name, to showProduct or to the cart and wishlist handlers. showProduct
 * keeps the reply in mMainObject, which writeReview and the gallery click handler read later, so
 * both depend on a details reply having arrived. addChoice puts one input view per choice into
 * mChoicesLayout and tags it with that choice's JSON. addToCart walks the same children back to
 * build the cart params. mProgressDialog is shown by the two send actions and dismissed by
 * whichever reply comes next.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.adapter.TabsAdapter;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product page, started with the extras "idOfProduct" and "nameOfProduct": gallery, price, the
 * buyer's choices and quantity, add to cart and to wishlist, the description / additional
 * information / reviews tabs, and the way to write a review.
 */
public class ProductActivity extends BaseActivity implements OnVolleyResponseListener, View.OnClickListener {

    /**
     * The id from the intent, sent with every details, cart and wishlist request.
     */
    private String mProductId;
    /**
     * The last details reply. It is null until the first one arrives and is replaced on every
     * reload.
     */
    private JSONObject mMainObject;
    /**
     * Holds label TextViews and input views in turn. Only the inputs carry a JSONObject tag, which
     * is how addToCart tells them apart.
     */
    private LinearLayout mChoicesLayout;
    /**
     * Set only by addToCart and addToWishlist. It stays non-null afterwards, so later replies
     * dismiss it again.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        mProductId = getIntent().getStringExtra("idOfProduct");
        // The intent's name shows while the details load; showProduct replaces it with the name
        // the store returns.
        setTitle(getIntent().getStringExtra("nameOfProduct"));
        mChoicesLayout = (LinearLayout) findViewById(R.id.product_choices_layout);
        loadProduct();
    }

    /**
     * Coming back (from writing a review, logging in, ...) shows the product as the store has it now.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadProduct();
    }

    private void loadProduct() {
        // The screen width goes along with the product id. The reply comes back to onResponse
        // under this same method name.
        new VolleyConnection(this).execute("mobikulCatalogGetproductDetails", String.valueOf(getScreenWidth()), mProductId);
    }

    @Override
    public void onResponse(String backResult, String methodName) {
        // A details reply normally arrives with no dialog shown, since loading the product never
        // opens one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        try {
            // A reply that does not parse, or lacks an expected field, ends in the catch below.
            // For a details reply, that leaves the progress view showing and the page hidden.
            JSONObject response = new JSONObject(backResult);
            switch (methodName) {
                case "mobikulCatalogGetproductDetails":
                    // A product the store no longer has closes the page with the store's message.
                    if (!response.has("id")) {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        showProduct(response);
                    }
                    break;
                // As on the category list: the message, then the cart count and the guest quote id.
                case "mobikulCheckoutAddtoCart":
                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    if (response.has("cartCount")) {
                        mCustomerDataSharedEditor.putString("cartItems", response.getString("cartCount")).apply();
                        setCartbadge();
                    }
                    if (response.has("quoteId")) {
                        mCustomerDataSharedEditor.putString("quoteId", response.getString("quoteId")).apply();
                    }
                    break;
                case "mobikulCatalogAddtoWishlist":
                    // A status of "1" gives the Success title and any other value gives Error. The
                    // store's message is the body either way.
                    new AlertDialog.Builder(this).setTitle(response.getString("status").equals("1") ? R.string.Success : R.string.Error)
                            .setMessage(response.getString("message")).setNegativeButton(android.R.string.ok, null).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the first load and again on every onRestart, so each list it fills is cleared
     * first; otherwise views would be appended twice.
     */
    private void showProduct(JSONObject product) throws JSONException {
        mMainObject = product;
        setTitle(product.getString("name"));
        ((TextView) findViewById(R.id.product_name)).setText(product.getString("name"));
        ((TextView) findViewById(R.id.product_price)).setText(product.getString("formatedFinalPrice"));
        LinearLayout gallery = (LinearLayout) findViewById(R.id.product_gallery_layout);
        gallery.removeAllViews();
        JSONArray images = product.getJSONArray("imageGallery");
        for (int i = 0; i < images.length(); i++) {
            ImageView image = new ImageView(this);
            // The tag is the image's index, the page the full-screen gallery opens at.
            image.setTag(i);
            image.setOnClickListener(this);
            // Each image is a square two thirds of the screen width; a 1080 px screen gives 720 ×
            // 720.
            gallery.addView(image, getScreenWidth() * 2 / 3, getScreenWidth() * 2 / 3);
            Picasso.with(this).load(images.getJSONObject(i).getString("largeImage")).placeholder(R.drawable.placeholder).into(image);
        }
        // Rebuilding the choices also discards whatever the buyer had chosen before the reload.
        mChoicesLayout.removeAllViews();
        JSONArray choices = product.getJSONArray("choices");
        for (int i = 0; i < choices.length(); i++) {
            addChoice(choices.getJSONObject(i));
        }
        // Three titles are always passed. The last argument is 2 when "additionalInformation" is
        // an empty array and 3 otherwise.
        CharSequence[] titles = {getString(R.string.product_description), getString(R.string.product_additional_information), getString(R.string.product_reviews)};
        ((ViewPager) findViewById(R.id.product_tabs_pager)).setAdapter(new TabsAdapter(getSupportFragmentManager(), this, titles, product,
                product.getJSONArray("additionalInformation").length() == 0 ? 2 : 3));
        // The page is revealed only after every field above parsed. An exception midway leaves the
        // progress view in place.
        findViewById(R.id.product_progress).setVisibility(View.GONE);
        findViewById(R.id.product_layout).setVisibility(View.VISIBLE);
    }

    /**
     * A label and the view to choose with: a spinner for one value, check boxes for several, a
     * text field when there are no values (a number field for a grouped product's items). The
     * choice itself is the view's tag, read back by addToCart.
     */
    private void addChoice(JSONObject choice) throws JSONException {
        TextView label = new TextView(this);
        String type = choice.getString("type");
        // A "qty" choice gets no sign before its price; all other types get "+". A required choice
        // ("isRequired" 1) gets " *". For example, a required "Size" priced "$2.00" reads "Size
        // +$2.00 *".
        label.setText(priced(choice, type.equals("qty") ? "" : "+") + (choice.getInt("isRequired") == 1 ? " *" : ""));
        mChoicesLayout.addView(label);
        JSONArray values = choice.getJSONArray("values");
        View input;
        // With no values there is nothing to pick from, so the buyer types; only "qty" restricts
        // the field to digits.
        if (values.length() == 0) {
            EditText text = new EditText(this);
            if (type.equals("qty")) {
                text.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            input = text;
        } else if (type.equals("checkbox") || type.equals("multiple")) {
            LinearLayout boxes = new LinearLayout(this);
            boxes.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < values.length(); i++) {
                CheckBox box = new CheckBox(this);
                box.setText(priced(values.getJSONObject(i), "+"));
                // Each box carries its value's id; addToCart collects these ids from the checked
                // boxes.
                box.setTag(values.getJSONObject(i).getString("id"));
                boxes.addView(box);
            }
            input = boxes;
        } else {
            // Position 0 is "Choose…", so value i sits at position i + 1.
            ArrayList<String> texts = new ArrayList<>();
            texts.add(getString(R.string.product_choose));
            for (int i = 0; i < values.length(); i++) {
                texts.add(priced(values.getJSONObject(i), "+"));
            }
            Spinner spinner = new Spinner(this);
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, texts));
            input = spinner;
        }
        // For check boxes the choice is tagged on the enclosing LinearLayout. The boxes inside
        // keep their own id tags.
        input.setTag(choice);
        mChoicesLayout.addView(input);
    }

    private static String priced(JSONObject entry, String sign) throws JSONException {
        String price = entry.getString("formatedPrice");
        // An empty price gives the title alone. Otherwise two spaces, the sign and the price
        // follow, e.g. "Red" and "$5" give "Red  +$5".
        return entry.getString("title") + (price.isEmpty() ? "" : "  " + sign + price);
    }

    /**
     * Sends the choices made as the store's params: {key: {id: value}}, or {key: value} for a
     * choice without id; a value is an id, a list of ids, or the text typed. Nothing chosen
     * sends "".
     */
    public void addToCart(View v) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < mChoicesLayout.getChildCount(); i++) {
                View input = mChoicesLayout.getChildAt(i);
                // Labels carry no tag, so they are skipped here.
                if (!(input.getTag() instanceof JSONObject)) {
                    continue;
                }
                JSONObject choice = (JSONObject) input.getTag();
                Object value = null;
                if (input instanceof Spinner) {
                    int position = ((Spinner) input).getSelectedItemPosition();
                    // Position 0 is the prompt and counts as no choice. Position 2 picks
                    // values[1]'s id.
                    if (position > 0) {
                        value = choice.getJSONArray("values").getJSONObject(position - 1).getString("id");
                    }
                } else if (input instanceof EditText) {
                    String text = ((EditText) input).getText().toString().trim();
                    if (!text.isEmpty()) {
                        value = text;
                    }
                } else {
                    // Reaching this branch means the check-box LinearLayout, the only other input
                    // addChoice builds.
                    JSONArray checked = new JSONArray();
                    for (int j = 0; j < ((LinearLayout) input).getChildCount(); j++) {
                        CheckBox box = (CheckBox) ((LinearLayout) input).getChildAt(j);
                        if (box.isChecked()) {
                            checked.put(box.getTag());
                        }
                    }
                    if (checked.length() > 0) {
                        value = checked;
                    }
                }
                String key = choice.getString("key");
                // A choice left empty adds no key at all, required or not.
                if (value == null) {
                    continue;
                } else if (choice.getString("id").isEmpty()) {
                    params.put(key, value);
                } else {
                    // Choices sharing a key merge into one object. For example, key "options" with
                    // ids "3" and "7" gives {"options":{"3":"12","7":["20","21"]}}.
                    if (!params.has(key)) {
                        params.put(key, new JSONObject());
                    }
                    params.getJSONObject(key).put(choice.getString("id"), value);
                }
            }
        } catch (JSONException e) {
            // A malformed choice stops collecting here, yet the request below still goes out with
            // the params gathered so far.
            e.printStackTrace();
        }
        mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.processing_request_response), true);
        // An empty params object is sent as "" rather than "{}". The quantity goes as typed in
        // product_qty, untrimmed.
        new VolleyConnection(this).execute("mobikulCheckoutAddtoCart", params.length() == 0 ? "" : params.toString(),
                ((EditText) findViewById(R.id.product_qty)).getText().toString(), mProductId);
    }

    /**
     * Logged in, adds the product to the wishlist; a guest is offered the log-in screen.
     */
    public void addToWishlist(View v) {
        // With the default of false, a missing preference counts as a guest.
        if (mCustomerDataShared.getBoolean("isLoggedIn", false)) {
            mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.processing_request_response), true);
            new VolleyConnection(this).execute("mobikulCatalogAddtoWishlist", mProductId);
        } else {
            // OK leads to the log-in screen; cancel has no listener and only closes the dialog.
            getAlertdialog(this, getString(R.string.login_first_message), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCLickLoginButton();
                }
            }, getString(android.R.string.cancel), null, true).show();
        }
    }

    /**
     * The review screen with the extras the reviews tab gives it.
     */
    public void writeReview(View v) {
        Intent intent = new Intent(this, ReviewActivity.class);
        try {
            intent.putExtra("productId", mMainObject.getString("id"));
            // The first gallery image is the one passed as the review screen's picture.
            intent.putExtra("productURL", mMainObject.getJSONArray("imageGallery").getJSONObject(0).getString("largeImage"));
            intent.putExtra("productName", mMainObject.getString("name"));
            intent.putExtra("productPrice", mMainObject.getString("formatedFinalPrice"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    /**
     * A gallery image opens the full-screen gallery at that image.
     */
    @Override
    public void onClick(View v) {
        // Only gallery images register this listener, so the tag is always the Integer index that
        // showProduct set.
        Intent intent = new Intent(this, FullScreenImageScrollactivity.class);
        intent.putExtra("productName", mMainObject.optString("name"));
        intent.putExtra("productImageArr", mMainObject.optJSONArray("imageGallery").toString());
        intent.putExtra("imageSelection", (int) v.getTag());
        startActivity(intent);
    }
}
