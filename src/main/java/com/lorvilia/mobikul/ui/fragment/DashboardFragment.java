/*
 * Shows the signed-in customer's dashboard. Setup asks the server for dashboard data through
 * VolleyConnection, and onResponse hands the JSON reply to onTaskCompleted, which fills in name,
 * email, addresses, newsletter state, recent orders and recent reviews, then hides the spinner.
 * Tapping the header or profile image offers a gallery pick or a camera capture, and the chosen
 * file path goes to uploadFileToServerTask, which posts it as multipart form data. On HTTP 200 it
 * sets isFileUploaded and requests the dashboard again, so only the new profile image is applied.
 * The fragment replaces the activity's toolbar with its own, and onDestroyView puts the activity's
 * toolbar back.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.constants.ApplicationConstant;
import com.lorvilia.mobikul.helper.MobikulHelper;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.NewAddressFormActivity;
import com.lorvilia.mobikul.ui.activity.ViewMyOrderActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the address, order and review labels, and as the callback
 * target for both the dashboard request and the upload refresh, all of which end in
 * onTaskCompleted.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, OnAsyncTaskCompleteInterface, OnVolleyResponseListener {

    /**
     * Request codes shared by startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult both dispatch on these values, so each must stay distinct.
     */
    private static final int RC_SAVE_PROFILE_PICTURE = 1;
    private static final int RC_EDIT_BILLING_ADDRESS = 2;
    private static final int RC_EDIT_SHIPPING_ADDRESS = 3;
    private static final int REQUEST_CAMERA = 4;

    /**
     * Path appended to ApplicationConstant.HOME_URL and followed by customer_id to form the upload
     * URL, for example HOME_URL + IMAGE + "42".
     */
    public static final String IMAGE = "/mobikul/index/uploadProfilePic/customerId/";
    /**
     * Held statically and assigned in onCreateView and onActivityCreated. The callbacks, dialog
     * handlers and upload task all read them, so they assume both lifecycle steps have already
     * run.
     */
    private static MainActivity mContext;
    private static View mView;
    /**
     * Read from shared preferences in init and used by the upload task to build its URL. It is an
     * empty string when no customer id is stored.
     */
    public static String customer_id;
    private LinearLayout containerLayout, reviewContainerLayout;
    private LayoutInflater inflater;
    /**
     * Toggle state for the collapsible order and review lists: 1 means shown and 0 means hidden.
     * Both start at 1 to match the layout as inflated.
     */
    private int isRecentOrderVisible = 1, isRecentReviewsVisible = 1;
    CheckBox suscribecheck;
    /**
     * mainObject keeps the last parsed dashboard response. each is reused for each order row while
     * the order list is built.
     */
    JSONObject mainObject, each;
    LinearLayout dashboardContainer;
    /**
     * Address ids taken from the first full dashboard response and passed to
     * NewAddressFormActivity. Both are null until that response has been handled.
     */
    String billingAddressId, shippingAddressId;

    /**
     * Set by the upload task on success, so the next dashboard response only refreshes the profile
     * image and skips rebuilding the lists. Since addView appends, rebuilding would stack a second
     * copy of every order and review row. It is cleared after that one response.
     */
    private boolean isFileUploaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so onTaskCompleted can inflate order and review rows after the response arrives.
        this.inflater = inflater;
        mView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity. init and the callbacks use its toolbar,
        // screen width and navigation header image.
        mContext = (MainActivity) getActivity();
        init();
    }

    /**
     * Binds views and listeners, keeps the dashboard container hidden until data arrives, and
     * starts the dashboard request. Any exception is printed and leaves the dashboard hidden with
     * no request sent.
     */
    private void init() {
        try {
            MobikulHelper mMobikulHelper = new MobikulHelper(mContext);
            containerLayout = (LinearLayout) mView.findViewById(R.id.orderLayout);
            reviewContainerLayout = (LinearLayout) mView.findViewById(R.id.reviewLayout);

            Toolbar mFragmentToolbar = (Toolbar) mView.findViewById(R.id.fragment_toolbar);
            // The title is cleared so the collapsing header carries the customer content. This
            // toolbar stays as the support action bar until onDestroyView restores the activity's
            // own.
            mFragmentToolbar.setTitle("");
            mFragmentToolbar.setNavigationIcon(R.drawable.ic_menu);
            mContext.setSupportActionBar(mFragmentToolbar);
            mContext.getSupportActionBar().setDisplayShowHomeEnabled(true);

            mView.findViewById(R.id.manageaddress).setOnClickListener(this);
            mView.findViewById(R.id.recent_order_label).setOnClickListener(this);
            mView.findViewById(R.id.recent_review_label).setOnClickListener(this);

            suscribecheck = (CheckBox) mView.findViewById(R.id.cbsuscribe);
            dashboardContainer = (LinearLayout) mView.findViewById(R.id.dashboardContainer);
            // Shown again only at the end of onTaskCompleted, once a full response has been
            // applied without error.
            dashboardContainer.setVisibility(View.GONE);
            // Falls back to an empty string when no id is stored, and the upload URL then ends at
            // the path prefix.
            customer_id = BaseActivity.mCustomerDataShared.getString("customerId", "");

            //Header background with gradient
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_drawer_header_bg);
            ((ImageView) mView.findViewById(R.id.header)).setImageDrawable(mMobikulHelper.getGradientDrawable(image));

            // Both the header background and the profile image open the same picker dialog.
            mView.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Add profile pic
                    selectImage();
                }
            });
            mView.findViewById(R.id.profile_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Add profile pic
                    selectImage();
                }
            });
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)
                    mView.findViewById(R.id.collapsing_toolbar);

            // A transparent expanded title keeps the collapsing toolbar from drawing text over the
            // header image.
            collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(mContext.getApplicationContext(), android.R.color.transparent));

            // The screen width is sent as the second argument. The reply comes back through
            // onResponse under this same method name, which is the only name onTaskCompleted acts
            // on.
            new VolleyConnection(mContext, this).execute("mobikulCustomerGetdashboardData",
                    String.valueOf(mContext.getScreenWidth()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles only the three views registered in init; clicks from any other view fall through
        // all branches and do nothing.
        Log.d("DEBUG", "CLICKED");
        if (v.getId() == R.id.manageaddress) {
            try {
                PopupMenu popup = new PopupMenu(mContext, v);
                popup.getMenuInflater().inflate(R.menu.custom_pop_up_menu_dashboadrd, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu items are matched by their visible title against string resources,
                        // so the menu titles and these strings must stay identical. An item
                        // matching none does nothing but is still reported as handled, because
                        // true is returned.
                        if (item.getTitle().equals(getString(R.string.edit_billing_address_activity_label))) {
                            editBIllingAddress();
                        }
                        if (item.getTitle().equals(getString(R.string.edit_shiping_address_activity_label))) {
                            editShippingAddress();
                        }
                        if (item.getTitle().equals(getString(R.string.manage_address))) {
                            manageAddress();
                        }
                        return true;
                    }
                });
                popup.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v.getId() == R.id.recent_order_label) {
            LinearLayout allOrderLayout = (LinearLayout) mView.findViewById(R.id.orderLayout);
            ImageView viewallorder = (ImageView) mView.findViewById(R.id.recent_order_arrow);
            // Each tap flips the list. Visible (1) becomes hidden with an up arrow, and hidden (0)
            // becomes visible with a down arrow.
            if (isRecentOrderVisible == 1) {
                viewallorder.setBackgroundResource(R.drawable.up_green_arrow);
                allOrderLayout.setVisibility(View.GONE);
                isRecentOrderVisible = 0;
            } else {
                viewallorder.setBackgroundResource(R.drawable.down_green_arrow);
                allOrderLayout.setVisibility(View.VISIBLE);
                isRecentOrderVisible = 1;
            }
        } else if (v.getId() == R.id.recent_review_label) {
            LinearLayout allReviewLayout = (LinearLayout) mView.findViewById(R.id.reviewLayout);
            ImageView viewallReview = (ImageView) mView.findViewById(R.id.recent_review_arrow);
            // Same toggle as the order list, but with its own flag, so the two sections collapse
            // independently.
            if (isRecentReviewsVisible == 1) {
                viewallReview.setBackgroundResource(R.drawable.up_green_arrow);
                allReviewLayout.setVisibility(View.GONE);
                isRecentReviewsVisible = 0;
            } else {
                viewallReview.setBackgroundResource(R.drawable.down_green_arrow);
                allReviewLayout.setVisibility(View.VISIBLE);
                isRecentReviewsVisible = 1;
            }
        }
    }

    /**
     * Resolves the picked image's content Uri to a file path through the MediaStore DATA column,
     * then starts the upload with that path. No bitmap is built here.
     */
    public void createBitmap(Intent data) {
        Uri selectedImageUri = data.getData();
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(
                mContext,
                selectedImageUri, projection, null, null,
                null);

        // Calling loadInBackground directly runs the query at once on the calling thread and
        // returns the cursor.
        Cursor cursor = cursorLoader.loadInBackground();
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read, since a single image Uri yields one row.
        cursor.moveToFirst();
        String selectedImagePath = cursor.getString(column_index);
        cursor.close();
        new uploadFileToServerTask().execute(selectedImagePath);
    }


    /**
     * Opens the address form to edit the billing address. It passes the billing id from the last
     * dashboard response, the form title and an empty edit_billing_address extra, and sets
     * AddressBookFragment.lock to 1 before launch. The result returns under
     * RC_EDIT_BILLING_ADDRESS.
     */
    public void editBIllingAddress() {
        Intent intent = new Intent(mContext, NewAddressFormActivity.class);
        intent.putExtra("BillingId", billingAddressId);
        intent.putExtra("activity_title", mContext.getString(R.string.edit_billing_address_activity_label));
        intent.putExtra("edit_billing_address", "");
        AddressBookFragment.lock = 1;
        startActivityForResult(intent, RC_EDIT_BILLING_ADDRESS);
    }

    /**
     * Shipping counterpart of editBIllingAddress. It passes shippingId and the
     * edit_shipping_address extra, sets AddressBookFragment.lock to 2, and its result returns
     * under RC_EDIT_SHIPPING_ADDRESS.
     */
    public void editShippingAddress() {
        Intent intent = new Intent(mContext, NewAddressFormActivity.class);
        intent.putExtra("ShippingId", shippingAddressId);
        intent.putExtra("activity_title", mContext.getString(R.string.edit_shiping_address_activity_label));
        intent.putExtra("edit_shipping_address", "");
        AddressBookFragment.lock = 2;
        startActivityForResult(intent, RC_EDIT_SHIPPING_ADDRESS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SAVE_PROFILE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                createBitmap(data);
            }
        } else if (requestCode == RC_EDIT_SHIPPING_ADDRESS || requestCode == RC_EDIT_BILLING_ADDRESS) {
            if (resultCode == Activity.RESULT_OK) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Detach then attach in one transaction rebuilds the fragment's view, which sends
                // the dashboard request again through the lifecycle.
                fragmentTransaction.detach(this).attach(this).commit();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera's "data" extra holds a small thumbnail bitmap. When it is present, it
                // is compressed to JPEG at quality 90 into memory.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            if (thumbnail != null) {
                                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                            }

                            // Written to temp.jpg at the root of external storage, replacing any
                            // earlier capture, and that path is uploaded. An IOException is
                            // printed and the upload still starts with the same path.
                            File destination = new File(Environment.getExternalStorageDirectory(),
                                    "temp.jpg");

                            FileOutputStream fo;
                            try {
                                fo = new FileOutputStream(destination);
                                fo.write(bytes.toByteArray());
                                fo.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                new uploadFileToServerTask().execute(destination.getAbsolutePath());
            }
        }
    }

    /**
     * Replaces the content of R.id.fragment with AddressBookFragment under the tag
     * customer_related_fragment. The transaction is not added to the back stack.
     */
    public void manageAddress() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment, new AddressBookFragment(), "customer_related_fragment");
        ft.commit();
    }

    /**
     * Offers library, camera or cancel. Library and camera both need WRITE_EXTERNAL_STORAGE first.
     * When it is missing, each requests it with the same request code its action would use, so
     * onRequestPermissionsResult can resume the chosen action.
     */
    private void selectImage() {

        final CharSequence[] items = {getString(R.string.choose_from_library), getString(R.string.camera_pick),
                getString(android.R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_profile_image));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their text, so each comparison must use the same string
                // resource as the items array.
                if (items[item].equals(getString(R.string.choose_from_library))) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Select File"), RC_SAVE_PROFILE_PICTURE);
                    } else {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        DashboardFragment.this.requestPermissions(permissions, RC_SAVE_PROFILE_PICTURE);
                    }
                } else if (items[item].equals(getString(R.string.camera_pick))) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, REQUEST_CAMERA);
                    } else {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        DashboardFragment.this.requestPermissions(permissions, REQUEST_CAMERA);
                    }
                } else if (items[item].equals(getString(android.R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {


        if (methodName.equals("mobikulCustomerGetdashboardData")) {
            try {
                // Hides the activity's toolbar while the fragment's collapsing toolbar is in use.
                // onDestroyView shows it again.
                mContext.mToolbar.setVisibility(View.GONE);

                mainObject = new JSONObject(backResult);
                //Name of customer (first section)
                TextView contactinfocustomernametext = (TextView) mView.findViewById(R.id.customername);
                contactinfocustomernametext.setText(mainObject.getString("customerName"));
                //Email id & newsletter info
                TextView contactnfocustomeremailtext = (TextView) mView.findViewById(R.id.customermailid);
                contactnfocustomeremailtext.setText(mainObject.getString("customerEmail"));
                TextView newslettersinfotext = (TextView) mView.findViewById(R.id.newslettersinfo);
                //billing address
                TextView billingaddresstext = (TextView) mView.findViewById(R.id.billingaddress);
                billingaddresstext.setText(mainObject.getString("billingAddress"));


                // After an upload, only the image is refreshed. Picasso's cache entry for the URL
                // is invalidated first, so a URL unchanged from before is fetched again rather
                // than served from cache. Both the dashboard and navigation header images are then
                // reloaded, and the URL is saved to preferences. An empty URL skips all of this.
                if (isFileUploaded) {
                    if (!mainObject.getString("customerProfileImage").equals("")) {
                        Picasso.with(mContext).invalidate(mainObject.getString("customerProfileImage"));
                        Picasso.with(mContext).load(mainObject.getString("customerProfileImage")).into(((ImageView) mView.findViewById(R.id.profile_image)));
                        Picasso.with(mContext).load(mainObject.getString("customerProfileImage")).into(mContext.mNavHeaderProfileImage);

                        BaseActivity.mCustomerDataSharedEditor.putString("customerProfileImage", mainObject.getString("customerProfileImage"));
                        BaseActivity.mCustomerDataSharedEditor.apply();
                    }

                    isFileUploaded = false;
                } else {
                    // First load: an empty image URL leaves the layout's default image, and all
                    // other sections are filled below.
                    if (!mainObject.getString("customerProfileImage").equals("")) {
                        Picasso.with(mContext).load(mainObject.getString("customerProfileImage")).into(((ImageView) mView.findViewById(R.id.profile_image)));
                    }


                    billingAddressId = mainObject.getString("billingId");
                    //Shipping Address
                    TextView shippingaddresstext = (TextView) mView.findViewById(R.id.shippingaddress);
                    shippingaddresstext.setText(mainObject.getString("shippingAddress"));
                    shippingAddressId = mainObject.getString("shippingId");

                    // Newsletter state is inferred from the message text. Any message containing
                    // "not", for example "You are not subscribed", unchecks the box; any other
                    // message checks it. The message itself is shown either way.
                    if (mainObject.getString("subscriptionMsg").contains("not")) {
                        suscribecheck.setChecked(false);
                        newslettersinfotext.setText(mainObject.getString("subscriptionMsg"));

                    } else {
                        suscribecheck.setChecked(true);
                        newslettersinfotext.setText(mainObject.getString("subscriptionMsg"));

                    }

                    JSONArray orders = mainObject.getJSONArray("recentOrders");

                    if (mainObject.has("recentOrders")) {
                        // An empty array, serialized as "[]", gets a single no-orders message
                        // instead of order rows.
                        if (!mainObject.getJSONArray("recentOrders").toString().equals("[]")) {

                            // One item_my_order row per order, appended to containerLayout in
                            // array order.
                            for (int i = 0; i < orders.length(); i++) {
                                each = orders.getJSONObject(i);

                                ScrollView child = (ScrollView) inflater.inflate(R.layout.item_my_order, containerLayout, false);
                                TextView myorderid = (TextView) child.findViewById(R.id.myorderId);
                                TextView myorderdate = (TextView) child.findViewById(R.id.myorderdate);
                                TextView myordershipto = (TextView) child.findViewById(R.id.myordershipto);
                                TextView myorderordertotal = (TextView) child.findViewById(R.id.myorderordertotal);
                                TextView myorderstatus = (TextView) child.findViewById(R.id.myorderstatus);
                                ImageView viewdetail = (ImageView) child.findViewById(R.id.floatingvieworder);

                                // Order id and reorder flag are packed into the tag as "id/flag",
                                // for example "100023/1". The click handler splits the tag back
                                // into the two extras for ViewMyOrderActivity.
                                viewdetail.setTag(each.getString("order_id") + "/" + each.getString("canReorder"));
                                viewdetail.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String idOfChild[] = ((String) v.getTag()).split("/");
                                        Intent i = new Intent(mContext, ViewMyOrderActivity.class);
                                        i.putExtra("orderId", idOfChild[0]);
                                        i.putExtra("canReorder", idOfChild[1]);
                                        startActivity(i);
                                    }
                                });
                                myorderid.setText("#" + each.getString("order_id"));

                                myorderdate.setText(each.getString("date"));
                                myordershipto.setText(each.getString("ship_to"));
                                myorderordertotal.setText(each.getString("order_total"));
                                // Status is shown in uppercase either way. Only "pending",
                                // compared without case, also gets the star color.
                                if (each.getString("status").equalsIgnoreCase("pending")) {
                                    myorderstatus.setText(each.getString("status").toUpperCase());
                                    myorderstatus.setTextColor(ContextCompat.getColor(mContext.getApplicationContext(), R.color.rating_star_color));
                                } else {
                                    myorderstatus.setText(each.getString("status").toUpperCase());
                                }

                                containerLayout.addView(child);
                            }
                        } else {
                            View linearLayout = mView.findViewById(R.id.orderLayout);
                            TextView noOrderView = new TextView(mContext);
                            noOrderView.setText(getResources().getString(R.string.no_order_placed));
                            noOrderView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            ((LinearLayout) linearLayout).addView(noOrderView);
                        }
                    }

                    // This local each shadows the field and is used only by the review loop below.
                    JSONObject each;
                    View linearLayout = mView.findViewById(R.id.reviewLayout);
                    if (mainObject.has("recentReview")) {
                        // Same empty check as the orders: "[]" produces a single no-reviews
                        // message.
                        if (!mainObject.getJSONArray("recentReview").toString().equals("[]")) {
                            JSONArray reviews = mainObject.getJSONArray("recentReview");
                            for (int i1 = 0; i1 < reviews.length(); i1++) {
                                each = reviews.getJSONObject(i1);

                                ScrollView child = (ScrollView) inflater.inflate(R.layout.custom_recent_review, reviewContainerLayout, false);
                                TextView productname = (TextView) child.findViewById(R.id.recentreviewproducname);
                                TextView rating = (TextView) child.findViewById(R.id.recentreviewratingtext);
                                RatingBar recentrating = (RatingBar) child.findViewById(R.id.recentreviewrating);
                                // Layer 2 of the rating bar's LayerDrawable is tinted. In the
                                // standard rating bar drawable that is the filled-star progress
                                // layer.
                                LayerDrawable stars = (LayerDrawable) recentrating.getProgressDrawable();
                                stars.getDrawable(2).setColorFilter(
                                        ContextCompat.getColor(mContext.getApplicationContext(), R.color.rating_star_color), PorterDuff.Mode.SRC_ATOP);

                                productname.setText(each.getString("name"));
                                // Ratings below 0.5 hide the rating container. For example, "0"
                                // hides it while "3.5" shows three and a half stars. A non-numeric
                                // rating throws and ends the fill.
                                if (Float.parseFloat(each.getString("rating")) < 0.5) {
                                    child.findViewById(R.id.rating_container).setVisibility(View.GONE);
                                } else {
                                    rating.setText(R.string.rating);
                                    recentrating.setRating(Float.parseFloat(each.getString("rating")));
                                }
                                reviewContainerLayout.addView(child);
                            }
                        } else {
                            TextView noOrderView = new TextView(mContext);
                            // Padding values are in pixels, not dp.
                            noOrderView.setPadding(20, 10, 10, 10);
                            noOrderView.setText(getResources().getString(R.string.no_review_done));
                            noOrderView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            ((LinearLayout) linearLayout).addView(noOrderView);
                        }
                    }

                    // Reached only after every section has been filled without an exception. This
                    // reveals the dashboard and app bar.
                    ProgressBar spinner = (ProgressBar) mView.findViewById(R.id.dashboardprogress);
                    spinner.setVisibility(View.GONE);
                    dashboardContainer.setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.appbar).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the activity toolbar that onTaskCompleted hid and init replaced as the support
        // action bar.
        mContext.mToolbar.setVisibility(View.VISIBLE);
        mContext.setSupportActionBar(mContext.mToolbar);
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Volley replies reuse the same handler as the async interface, keyed by method name.
        onTaskCompleted(response, methodName);
    }

    /**
     * Uploads one file path, given as the first argument, as the "file" part of a multipart POST.
     * It returns "true" only for HTTP 200, and "false" on any other code or on any exception.
     * onPostExecute runs on the main thread with that string.
     */
    private class uploadFileToServerTask extends AsyncTask<String, String, Object> {
        @Override
        protected String doInBackground(String... args) {


            try {

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // The boundary must match the one in the Content-Type header. Each part opens with
                // "--" + boundary, and the body ends with "--" + boundary + "--".
                String boundary = "*****";

                // Each read is capped at 1 * 1024 * 1024 = 1048576 bytes.
                int maxBufferSize = 1 * 1024 * 1024;

                URL url = new URL(ApplicationConstant.HOME_URL + IMAGE + customer_id);
                Log.d("DEBUG", "url " + url);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                String filename = args[0];
                // The full local path is sent as the part's filename, for example
                // /storage/emulated/0/temp.jpg.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";"
                        + "filename=\"" + filename + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);

                Log.d("DEBUG", "filename " + filename);


                FileInputStream fileInputStream = new FileInputStream(
                        filename);
                // available() sizes the buffer. For a 300000-byte file, the first chunk is
                // min(300000, 1048576) = 300000 bytes. After that, available() returns 0, and a
                // read of length 0 returns 0, which ends the loop.
                int bytesAvailable = fileInputStream.available();

                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                // Read file
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                outputStream.writeBytes(lineEnd);
                // Closing boundary, with the extra trailing "--" that marks the end of the
                // multipart body.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens
                        + lineEnd);

                // Completes the request and waits for the server's status line. The code is then
                // logged and decides the task's result.
                int serverResponseCode = conn.getResponseCode();
                String serverResponseMessage = conn.getResponseMessage();


                Log.d("serverResponseCode", "" + serverResponseCode);
                Log.d("serverResponseMessage", "" + serverResponseMessage);

                // close the streams
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();

                if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                    return "true";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            return "false";
        }

        @Override
        protected void onPostExecute(Object result) {
            // On success, the dashboard is requested again with isFileUploaded set, so
            // onTaskCompleted only refreshes the profile image. On failure, a short toast asks the
            // user to try again.
            if (result.equals("true")) {
                isFileUploaded = true;
                new VolleyConnection(mContext, DashboardFragment.this).execute("mobikulCustomerGetdashboardData",
                        String.valueOf(mContext.getScreenWidth()));
            } else {
                try {
                    Toast.makeText(mContext.getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                    Log.d("DEBUG", getString(R.string.error_please_try_again));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        } else if (requestCode == RC_SAVE_PROFILE_PICTURE) {
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select File"), RC_SAVE_PROFILE_PICTURE);
        }
    }
}
