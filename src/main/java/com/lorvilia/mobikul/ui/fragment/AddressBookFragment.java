/*
 * Lists the customer's saved addresses and lets the customer add, edit or delete them. Once the
 * activity exists, a load request is sent. Its reply hides the spinner, shows the scroll area, and
 * adds a card for each non-empty default billing and shipping address and one card for each entry
 * in the additional list. The add button, the edit buttons on the default cards and the popup
 * menus on additional cards open the address form for a result. An OK result detaches and
 * reattaches this fragment, which rebuilds its view and repeats the load. Deleting asks for
 * confirmation, sends the entry's id, and after the reply replaces this fragment with a new
 * instance. The public static lock is set to 0 on load or add, 1 for billing, 2 for shipping and 3
 * for an additional address.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.NewAddressFormActivity;

import org.json.JSONObject;

public class AddressBookFragment extends Fragment implements View.OnClickListener, OnAsyncTaskCompleteInterface, OnVolleyResponseListener {

    /**
     * The four request codes tell the form launches apart. onActivityResult treats all four the
     * same way.
     */
    private static final int RC_ADD_NEW_ADDRESS = 101;
    private static final int RC_EDIT_BILLING_ADDRESS = 102;
    private static final int RC_EDIT_SHIPPING_ADDRESS = 103;
    private static final int RC_EDIT_ADDITIONAL_ADDRESS = 104;
    public static int lock;
    /**
     * The container is found through the activity, so the fragment's view must already be attached
     * when init runs.
     */
    private LinearLayout address_container;
    /**
     * The billing and shipping ids come from the load reply and are passed to the form as the
     * "BillingId" and "ShippingId" extras.
     */
    private String addressIdForBilling;
    private String addressIdForShipping;
    private MainActivity mContext;
    private LayoutInflater inflater;
    private View mView;
    /**
     * The parsed load reply is kept so that popup actions can look up an additional address's id
     * by the card's index tag.
     */
    private JSONObject mobikulCustomerGetaddrbookData;
    private ProgressDialog progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        mView = inflater.inflate(R.layout.activity_addr_book, container, false); //inflate Layout
        // The scroll area stays hidden until the load reply arrives.
        mView.findViewById(R.id.scroll_linear_layout).setVisibility(View.GONE);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = (MainActivity) getActivity();
        init();
        // lock is reset to 0 each time the fragment's activity-created step runs, including after
        // a detach and reattach.
        lock = 0;

        new VolleyConnection(mContext, this).execute("mobikulCustomerGetaddrbookData");
    }


    private void init() {
        address_container = (LinearLayout) mContext.findViewById(R.id.address_container);
        mView.findViewById(R.id.add_new_address).setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        try {
            // Clicks come from three sources: the add button, a popup icon on an additional card,
            // or a default card's edit button. The edit button is told apart by the tag
            // "billingAddress" or "shippingAddress".
            if (v.getId() == R.id.add_new_address) {
                Intent intent = new Intent(mContext, NewAddressFormActivity.class);
                intent.putExtra("activity_title", getResources().getString(R.string.add_new_add));
                lock = 0;
                startActivityForResult(intent, RC_ADD_NEW_ADDRESS);
            } else if (v.getId() == R.id.popupimageview1) {
                showPopUp(v);

            } else if (v.getTag().toString().equals("billingAddress")) {
                Log.d("DEBUG", "changeBillingAddress");
                Intent intent = new Intent(mContext, NewAddressFormActivity.class);
                intent.putExtra("BillingId", addressIdForBilling);
                intent.putExtra("activity_title", getResources().getString(R.string.edit_billing_address_activity_label));
                lock = 1;
                intent.putExtra("edit_billing_address", "");
                startActivityForResult(intent, RC_EDIT_BILLING_ADDRESS);
            } else if (v.getTag().toString().equals("shippingAddress")) {
                Intent intent = new Intent(mContext, NewAddressFormActivity.class);
                intent.putExtra("ShippingId", addressIdForShipping);
                intent.putExtra("activity_title", getResources().getString(R.string.add_new_add));
                intent.putExtra("edit_shipping_address", "");
                lock = 2;
                startActivityForResult(intent, RC_EDIT_SHIPPING_ADDRESS);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK on one of the four codes rebuilds the fragment. A cancelled form leaves
        // the list unchanged.
        if ((requestCode == RC_EDIT_SHIPPING_ADDRESS || requestCode == RC_EDIT_BILLING_ADDRESS || requestCode == RC_ADD_NEW_ADDRESS || requestCode == RC_EDIT_ADDITIONAL_ADDRESS) && resultCode == Activity.RESULT_OK) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Detaching and reattaching recreates the view and calls onActivityCreated again, so
            // init runs and a fresh load request is sent.
            fragmentTransaction.detach(AddressBookFragment.this).attach(AddressBookFragment.this).commit();
        }
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        if (methodName.equals("mobikulCustomerGetaddrbookData")) {
            try {
                // The spinner is hidden and the scroll area shown before parsing, so both happen
                // even when the reply fails to parse.
                ProgressBar spinner = (ProgressBar) mContext.findViewById(R.id.mywishlistprogressaddrbook);
                spinner.setVisibility(View.GONE);
                mView.findViewById(R.id.scroll_linear_layout).setVisibility(View.VISIBLE);

                mobikulCustomerGetaddrbookData = new JSONObject(backResult);

                /* Billing Address Container */
                View child = null;
                // An empty "value" means there is no default billing address, and its card is
                // skipped. A missing "billingAddress" object throws, and the catch then skips
                // every card.
                if (!mobikulCustomerGetaddrbookData.getJSONObject("billingAddress").getString("value").equals("")) {
                    child = inflater.inflate(R.layout.custom_layout, address_container, false);
                    // The card and its edit button get the same tag. onClick reads the button's
                    // tag to choose which form to open.
                    child.setTag("billingAddress");                                          //Set tag for to know what user clicked

                    // Default cards hide the popup icon and use the edit button; additional cards
                    // do the reverse.
                    child.findViewById(R.id.popupimageview1).setVisibility(View.GONE);
                    child.findViewById(R.id.editit).setOnClickListener(this);
                    child.findViewById(R.id.editit).setTag("billingAddress");                //set tag on changeAddress to know what user has clicked on edit button
                    TextView addressTitleText = (TextView) child.findViewById(R.id.address_title1);
                    TextView addressValueText = (TextView) child.findViewById(R.id.main_address1);
                    addressTitleText.setText(getString(R.string.addrbookdefaultbillingHeading).toUpperCase());
                    addressValueText.setText(mobikulCustomerGetaddrbookData.getJSONObject("billingAddress").getString("value"));
                    addressIdForBilling = mobikulCustomerGetaddrbookData.getJSONObject("billingAddress").getString("id");
                    address_container.addView(child);
                }
                /* Shipping Address Container */
                if (!mobikulCustomerGetaddrbookData.getJSONObject("shippingAddress").getString("value").equals("")) {
                    child = inflater.inflate(R.layout.custom_layout, address_container, false);
                    child.setTag("shippingAddress");                                                  //Set tag for to know what user clicked

                    child.findViewById(R.id.popupimageview1).setVisibility(View.GONE);
                    child.findViewById(R.id.editit).setOnClickListener(this);
                    child.findViewById(R.id.editit).setTag("shippingAddress");                        //set tag on changeAddress to know what user has clicked on edit button
                    TextView addressTitleText = (TextView) child.findViewById(R.id.address_title1);
                    TextView addressValueText = (TextView) child.findViewById(R.id.main_address1);
                    addressTitleText.setText(getString(R.string.addrbookdefaultshippingHeading).toUpperCase());
                    addressValueText.setText(mobikulCustomerGetaddrbookData.getJSONObject("shippingAddress").getString("value"));
                    addressIdForShipping = mobikulCustomerGetaddrbookData.getJSONObject("shippingAddress").getString("id");

                    address_container.addView(child);
                }
                /* Additional Address Container */
                if (mobikulCustomerGetaddrbookData.has("additionalAddress")) {
                    for (int i = 0; i < mobikulCustomerGetaddrbookData.getJSONArray("additionalAddress").length(); i++) {
                        child = inflater.inflate(R.layout.custom_layout, address_container, false);
                        TextView addressTitleText = (TextView) child.findViewById(R.id.address_title1);
                        // The card's tag is its integer index into additionalAddress. showPopUp
                        // climbs from the icon to this card and casts the tag back to Integer. For
                        // example, the third entry has tag 2 and the label "... - 3".
                        child.setTag(i);
                        child.findViewById(R.id.popupimageview1).setOnClickListener(this);
                        child.findViewById(R.id.editit).setVisibility(View.GONE);
                        TextView addressValueText = (TextView) child.findViewById(R.id.main_address1);
                        // The label numbers are 1-based, while the tag stays 0-based.
                        String additionalAddressLabel = getString(R.string.additional_address) + " - " + (i + 1);
                        addressTitleText.setText(additionalAddressLabel);
                        addressValueText.setText(mobikulCustomerGetaddrbookData.getJSONArray("additionalAddress").getJSONObject(i).getString("value"));
                        address_container.addView(child);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (methodName.equals("mobikulCustomerAddressDelete")) {
            try {

                // progress was created in the delete confirmation, so it exists by the time this
                // reply arrives.
                progress.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A new fragment instance replaces this one under the same tag, which
                        // reloads the list without the deleted entry.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment, new AddressBookFragment(), "customer_related_fragment");
                        ft.commit();
                        dialog.dismiss();

                    }
                });
                alert.setMessage(getResources().getString(R.string.address_added_alert)).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a popup menu anchored at the clicked icon, offering edit and delete for one
     * additional address.
     */
    private void showPopUp(final View v) {
        try {
            // The four getParent steps reach the card that holds the index tag. This depends on
            // how deeply the icon is nested in custom_layout.
            final View view = (View) v.getParent().getParent().getParent().getParent();
            PopupMenu popup = new PopupMenu(getActivity(), v);

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.custom_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    if (item.getItemId() == R.id.edit_popup_menu) {
                        try {
                            Intent intent = new Intent(mContext, NewAddressFormActivity.class);
                            intent.putExtra("activity_title", getResources().getString(R.string.edit_address));
                            // The form receives the entry's id, which is looked up in the saved
                            // reply by the card's index.
                            intent.putExtra("address_id", mobikulCustomerGetaddrbookData.getJSONArray("additionalAddress").getJSONObject((Integer) view.getTag()).getString("id"));
                            lock = 3;
                            startActivityForResult(intent, RC_EDIT_ADDITIONAL_ADDRESS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Delete opens a confirmation dialog first. Only OK sends the request, and
                    // Cancel just closes the dialog.
                    if (item.getItemId() == R.id.delete_popup_menu) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The blocking progress dialog is shown before the request. The
                                // delete reply handler dismisses it.
                                progress = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait), getResources().getString(R.string.del_your_address), true);
                                progress.setCanceledOnTouchOutside(false);
                                try {
                                    // The delete request carries only the selected entry's id.
                                    new VolleyConnection(mContext, AddressBookFragment.this).execute("mobikulCustomerAddressDelete", mobikulCustomerGetaddrbookData.getJSONArray("additionalAddress").getJSONObject((Integer) view.getTag()).getString("id"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alert.setMessage(getResources().getString(R.string.del_your_address_alert)).show();
                    }

                    // Returning true marks the menu click as handled.
                    return true;
                }
            });
            popup.show();//showing popup menu
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(String response, String methodName) {
        // Both callback interfaces share one handler, so load and delete replies follow the same
        // method-name dispatch.
        this.onTaskCompleted(response, methodName);
    }
}
