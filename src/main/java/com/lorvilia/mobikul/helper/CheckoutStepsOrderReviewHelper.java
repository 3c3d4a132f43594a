/*
 * Builds the order-review step of checkout on the MobikulCheckout screen. It appends views for the
 * billing address, the shipping address and method, the payment method, each ordered item and a
 * totals table, then adds a place-order button. orderReview reads address strings, static payment
 * and shipping labels, and two JSON responses that are already stored on the activity, so all of
 * these must be filled in before it runs. Views are only appended to the existing containers, and
 * nothing here removes earlier ones, so a second call adds a second copy. A failure in the
 * shipping block is caught on its own, while a JSON failure in the items-and-totals block stops
 * everything after it, including the button.
 */
package com.lorvilia.mobikul.helper;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.ui.activity.MobikulCheckout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the activity reference; all data it renders is read from that activity's fields at
 * call time.
 */
public class CheckoutStepsOrderReviewHelper {

	private final MobikulCheckout mContext;

	public CheckoutStepsOrderReviewHelper(MobikulCheckout context) {
		mContext = context;
	}

	/**
	 * Must run on the UI thread after the activity's layout is set, since it looks up
	 * order_review_details_layout and place_order_button_container with findViewById and adds
	 * views to both.
	 */
	public void orderReview() {
		// get layout
		LinearLayout orderReviewMethodLayout = (LinearLayout) mContext.findViewById(R.id.order_review_details_layout);

		// billing address
		TextView confirmBillingAddressHeading = new TextView(mContext);
		confirmBillingAddressHeading.setText(mContext.getResources().getString(R.string.billing_address));
		// Text sizes are a base value multiplied by screen density: 9 for headings, 10 for product
		// names and 7 for options. For example, 9 × 2.0 = 18 on a density-2 screen.
		confirmBillingAddressHeading.setTextSize(9 * mContext.getResources().getDisplayMetrics().density);
		orderReviewMethodLayout.addView(confirmBillingAddressHeading);
		orderReviewMethodLayout.addView(mContext.line());


		TextView confirmBillingAddress = new TextView(mContext);
		// The same billing string is reused below as the shipping address when the same-address
		// option is checked.
		confirmBillingAddress.setText(mContext.mFinalBillingAddress);
		confirmBillingAddress.setTypeface(null, Typeface.BOLD_ITALIC);
		confirmBillingAddress.setPadding(10, 5, 0, 5);
		orderReviewMethodLayout.addView(confirmBillingAddress);

		//shipping info

		try {
			boolean isVirtual;
			// isVirtual arrives as a string, and any value other than "true" (case ignored) counts
			// as not virtual. A missing key throws, and the catch below then skips the whole
			// shipping section.
			if (mContext.mobikulCheckoutGetsteponentwoDataResponse.getString("isVirtual").
					equalsIgnoreCase("true")) {
				isVirtual = true;
			} else {
				isVirtual = false;
			}


			// Virtual orders have nothing to ship, so the shipping address and shipping method
			// sections are left out and the review goes straight to payment.
			if (!isVirtual) {

				orderReviewMethodLayout.addView(mContext.darkLine());
				TextView confirmShippingAddressHeading = new TextView(mContext);
				confirmShippingAddressHeading.setText(mContext.getResources().getString(R.string.shipping_address));
				confirmShippingAddressHeading.setTextSize(9 * mContext.getResources().getDisplayMetrics().density);
				orderReviewMethodLayout.addView(confirmShippingAddressHeading);
				orderReviewMethodLayout.addView(mContext.line());

				RadioGroup billing_info_radio_group =
						(RadioGroup) mContext.findViewById(R.id.billing_info_ship_to_same_or_different_address_rg);

				String shippingAddressToShow;

				// The radio group comes from the billing step's layout. If sameAddress is checked,
				// the billing string is shown again; otherwise the separately entered shipping
				// address is shown.
				if (billing_info_radio_group.getCheckedRadioButtonId() == R.id.sameAddress) {
					shippingAddressToShow = mContext.mFinalBillingAddress;
				} else {
					shippingAddressToShow = mContext.mFinalShippingAddress;
				}
				TextView confirmShippingAddress = new TextView(mContext);
				confirmShippingAddress.setText(shippingAddressToShow);
				confirmShippingAddress.setTypeface(null, Typeface.BOLD_ITALIC);
				confirmShippingAddress.setPadding(10, 5, 0, 5);
				orderReviewMethodLayout.addView(confirmShippingAddress);

				orderReviewMethodLayout.addView(mContext.darkLine());
				TextView confirmShippingInfo = new TextView(mContext);
				confirmShippingInfo.setText(mContext.getResources().getString(R.string.shipping_method));
				confirmShippingInfo.setTextSize(9 * mContext.getResources().getDisplayMetrics().density);
				orderReviewMethodLayout.addView(confirmShippingInfo);
				orderReviewMethodLayout.addView(mContext.line());
				TextView confirmShippingMethod = new TextView(mContext);
				// shippingMethodlabel is a static field on MobikulCheckout, not a value read from
				// either JSON response.
				confirmShippingMethod.setText(MobikulCheckout.shippingMethodlabel);
				confirmShippingMethod.setTextColor(ContextCompat.getColor(mContext.getApplicationContext(), R.color.primary_text_color));
				confirmShippingMethod.setTypeface(null, Typeface.BOLD_ITALIC);
				confirmShippingMethod.setPadding(10, 5, 0, 5);
				orderReviewMethodLayout.addView(confirmShippingMethod);

			}
		} catch (Exception e) {
			// This catches any exception, not only JSON ones. A failure partway through the
			// shipping block leaves the views added so far on screen, and rendering carries on
			// with payment.
			e.printStackTrace();
		}
		//payment info
		orderReviewMethodLayout.addView(mContext.darkLine());
		TextView confirmPaymentInfo = new TextView(mContext);
		confirmPaymentInfo.setText(mContext.getResources().getString(R.string.paymentMethods));
		confirmPaymentInfo.setTextSize(9 * mContext.getResources().getDisplayMetrics().density);
		orderReviewMethodLayout.addView(confirmPaymentInfo);
		orderReviewMethodLayout.addView(mContext.line());


		TextView confirmPayment = new TextView(mContext);
		confirmPayment.setText(MobikulCheckout.mPaymentName);
		confirmPayment.setTextColor(ContextCompat.getColor(mContext.getApplicationContext(), R.color.primary_text_color));
		confirmPayment.setTypeface(null, Typeface.BOLD_ITALIC);
		confirmPayment.setPadding(10, 5, 0, 5);
		orderReviewMethodLayout.addView(confirmPayment);
		orderReviewMethodLayout.addView(mContext.darkLine());

		//product info
		TextView productHeading = new TextView(mContext);
		productHeading.setText(mContext.getResources().getString(R.string.product));
		productHeading.setTextSize(9 * mContext.getResources().getDisplayMetrics().density);
		orderReviewMethodLayout.addView(productHeading);
		orderReviewMethodLayout.addView(mContext.darkLine());


		// Everything from the item list through the place-order button sits in one try. A missing
		// key, such as an item without "price", stops rendering at that point, and then no button
		// is added.
		try {
			//products
			JSONArray orderReviewDataArray = mContext.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject
					("orderReviewData").getJSONArray("items");

			// Each item gets a bold name directly in the main layout. Below it sits an indented
			// vertical sub-layout holding the item's options, price, quantity and subtotal, ending
			// with a thin line.
			for (int i = 0; i < orderReviewDataArray.length(); i++) {

				JSONObject eachOrderReviewDataItem = orderReviewDataArray.getJSONObject(i);

				//productName
				TextView productName = new TextView(mContext);
				productName.setText(eachOrderReviewDataItem.getString("productName"));
				productName.setTypeface(null, Typeface.BOLD);
				productName.setTextSize(10 * mContext.getResources().getDisplayMetrics().density);
				orderReviewMethodLayout.addView(productName);

				LinearLayout orderReviewLayout = new LinearLayout(mContext);
				orderReviewLayout.setOrientation(LinearLayout.VERTICAL);
				orderReviewLayout.setPadding(15, 5, 0, 0);
				orderReviewMethodLayout.addView(orderReviewLayout);


				//options
				if (eachOrderReviewDataItem.has("option")) {
					for (int j = 0; j < eachOrderReviewDataItem.getJSONArray("option").length(); j++) {
						JSONObject optinObject = eachOrderReviewDataItem.getJSONArray("option").getJSONObject(j);
						TextView productOption = new TextView(mContext);
						productOption.setText(Html.fromHtml("<i>" + optinObject.getString("label") + ":  </i>" + optinObject.getString
								("value")));
						productOption.setTextSize(7 * mContext.getResources().getDisplayMetrics().density);
						productOption.setPadding(5, 2, 0, 0);
						orderReviewLayout.addView(productOption);

					}
				}
				TextView productPrice = new TextView(mContext);
				// The price, qty and subTotal values are shown exactly as sent, as strings
				// appended after localized labels. Only qty gets a " :" separator added here.
				productPrice.setText(mContext.getResources().getString(R.string
						.price) + eachOrderReviewDataItem.getString("price"));
				orderReviewLayout.addView(productPrice);


				TextView productqty = new TextView(mContext);
				productqty.setText(mContext.getResources().getString(R.string
						.qty) + " :" + eachOrderReviewDataItem.getString("qty"));
				orderReviewLayout.addView(productqty);

				TextView productSubTotal = new TextView(mContext);
				productSubTotal.setText(mContext.getResources().getString(R.string
						.subtotal) + eachOrderReviewDataItem.getString("subTotal"));
				orderReviewLayout.addView(productSubTotal);
				orderReviewLayout.addView(mContext.line());
			}

			orderReviewMethodLayout.addView(mContext.darkLine());

			//packing table Params
			TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			//table
			TableLayout tableLayout = new TableLayout(mContext);
			// One table collects the totals, and each row is a right-aligned title and value pair.
			// The subtotal and grand total rows are required, while the discount, shipping and tax
			// rows appear only when their keys exist.
			tableLayout.setBackgroundColor(ContextCompat.getColor(mContext.getApplicationContext(), R.color.background_color));

			//table row
			TableRow tableRow = new TableRow(mContext);
			// The same LayoutParams object is reused for every row in the table.
			tableRow.setLayoutParams(tableParams);
			tableRow.setPadding(10, 5, 10, 5);
			tableRow.setGravity(Gravity.END);
			// The table is attached before its rows are filled, so it sits right after the item
			// list in the layout.
			orderReviewMethodLayout.addView(tableLayout);

			// totals is the same orderReviewData object the items came from; each of its entries
			// is an object with title and value strings.
			JSONObject totals = mContext.mobikulCheckoutGetorderreviewDataResponseJSON.getJSONObject("orderReviewData");

			//first Column Subtotal
			TextView subTotal = new TextView(mContext);
			subTotal.setText(totals.getJSONObject("subtotal").getString("title"));
			subTotal.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
			subTotal.setGravity(Gravity.END);

			//second value.
			TextView subTotalValue = new TextView(mContext);
			subTotalValue.setText(totals.getJSONObject("subtotal").getString("value"));
			subTotalValue.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
			subTotalValue.setPadding(10, 0, 0, 0);
			subTotalValue.setGravity(Gravity.END);

			tableRow.addView(subTotal);
			tableRow.addView(subTotalValue);
			tableLayout.addView(tableRow);


			if (totals.has("discount")) {

				// The optional rows reuse the tableRow variable but each gets a new TableRow, so
				// rows already added stay unchanged.
				tableRow = new TableRow(mContext);
				tableRow.setLayoutParams(tableParams);
				tableRow.setPadding(10, 5, 10, 5);

				//first Column Discount
				TextView discount = new TextView(mContext);
				discount.setText(totals.getJSONObject("discount").getString("title"));
				discount.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
				discount.setGravity(Gravity.END);

				//second value.
				TextView discountValue = new TextView(mContext);
				discountValue.setText(totals.getJSONObject("discount").getString("value"));
				discountValue.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
				discountValue.setPadding(10, 0, 0, 0);
				discountValue.setGravity(Gravity.END);

				tableRow.addView(discount);
				tableRow.addView(discountValue);
				tableRow.setGravity(Gravity.END);
				tableLayout.addView(tableRow);
			}

			if (totals.has("shipping")) {

				tableRow = new TableRow(mContext);
				tableRow.setLayoutParams(tableParams);
				tableRow.setPadding(10, 5, 10, 5);

				//first Column Shipping and Handling
				TextView shippingNHandling = new TextView(mContext);
				// Allowing multiple lines lets a long shipping title wrap. A title of 20
				// characters or fewer is shown whole on one line.
				shippingNHandling.setSingleLine(false);
				String shippingTitle = totals.getJSONObject("shipping").getString("title");
				// break the title after its first 19 characters when it is long enough
				if (shippingTitle.length() > 20) {
					shippingNHandling.setText(shippingTitle.substring(0, 19) + "\n" + shippingTitle.substring(20, shippingTitle.length()));
				} else {
					shippingNHandling.setText(shippingTitle);

				}
				shippingNHandling.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
				shippingNHandling.setGravity(Gravity.END);

				//second value.
				TextView shippingHandlingValue = new TextView(mContext);
				shippingHandlingValue.setText(totals.getJSONObject("shipping").getString("value"));
				shippingHandlingValue.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
				shippingHandlingValue.setPadding(10, 0, 0, 0);
				shippingHandlingValue.setGravity(Gravity.END);

				tableRow.addView(shippingNHandling);
				tableRow.addView(shippingHandlingValue);
				tableRow.setGravity(Gravity.END);
				tableLayout.addView(tableRow);
			}

			if (totals.has("tax")) {

				tableRow = new TableRow(mContext);
				tableRow.setLayoutParams(tableParams);
				tableRow.setPadding(10, 5, 10, 5);

				//first Column TAX
				TextView tax = new TextView(mContext);
				tax.setText(totals.getJSONObject("tax").getString("title"));
				tax.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
				tax.setGravity(Gravity.END);

				//second value.
				TextView taxValue = new TextView(mContext);
				taxValue.setText(totals.getJSONObject("tax").getString("value"));
				taxValue.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
				taxValue.setPadding(10, 0, 0, 0);
				taxValue.setGravity(Gravity.END);

				tableRow.addView(tax);
				tableRow.addView(taxValue);
				tableRow.setGravity(Gravity.END);
				tableLayout.addView(tableRow);
			}

			//last row for grand total
			tableRow = new TableRow(mContext);
			tableRow.setLayoutParams(tableParams);
			tableRow.setPadding(10, 5, 10, 5);

			TextView grandTotal = new TextView(mContext);
			grandTotal.setText(totals.getJSONObject("grandtotal").getString("title"));
			grandTotal.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
			grandTotal.setTypeface(null, Typeface.BOLD);
			grandTotal.setGravity(Gravity.END);
			// The grand total row is set apart with bold text and the heading size, on both the
			// title and the value.
			grandTotal.setTextSize(9 * mContext.getResources().getDisplayMetrics().density);

			//second value.
			TextView grandTotalValue = new TextView(mContext);
			grandTotalValue.setText(totals.getJSONObject("grandtotal").getString("value"));
			grandTotalValue.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
			grandTotalValue.setTypeface(null, Typeface.BOLD);
			grandTotalValue.setPadding(10, 0, 0, 0);
			grandTotalValue.setGravity(Gravity.END);
			grandTotalValue.setTextSize(9 * mContext.getResources().getDisplayMetrics().density);

			tableRow.addView(grandTotal);
			tableRow.addView(grandTotalValue);
			tableRow.setGravity(Gravity.END);
			// A dark line goes above the grand total and two more go below it, closing the table.
			tableLayout.addView(mContext.darkLine());
			tableLayout.addView(tableRow);

			tableLayout.addView(mContext.darkLine());
			tableLayout.addView(mContext.darkLine());

			// The button is stored in the activity's placeOrderButton field rather than a local,
			// and its click is handed to the activity's onClickPayNowButton.
			mContext.placeOrderButton = new Button(mContext);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(2, 5, 2, 18);
			mContext.placeOrderButton.setLayoutParams(layoutParams);
			// mPaymentCode must be non-null here, because only JSONException is caught. The code
			// paypal_standard gets the PayPal label and every other code gets the generic
			// place-order label, with the same click handler for both.
			if (MobikulCheckout.mPaymentCode.equalsIgnoreCase("paypal_standard")) {
				mContext.placeOrderButton.setText(mContext.getResources().getString(R.string.pay_with_paypad_standard));
			} else {
				mContext.placeOrderButton.setText(mContext.getResources().getString(R.string.place_order));
			}
			mContext.placeOrderButton.setTextColor(Color.WHITE);
			//noinspection deprecation
			mContext.placeOrderButton.setBackground(mContext.getResources().getDrawable(R.drawable.mybutton));
			mContext.placeOrderButton.setPadding(5, 5, 5, 5);
			// The button goes into its own container, outside order_review_details_layout.
			LinearLayout linearLayout = (LinearLayout) mContext.findViewById(R.id.place_order_button_container);
			linearLayout.addView(mContext.placeOrderButton);

			mContext.placeOrderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.onClickPayNowButton(v);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
