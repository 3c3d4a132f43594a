/*
 * Drives the cart and checkout screens end to end against the Store behind STAND_IN, checking both
 * what the screens show and what the store records. Each test writes its cart straight into the
 * Store with cart, opens a screen and steps through it. find and click locate visible texts, the
 * waiting helpers watch progress views or the next started activity, and reloaded follows the cart
 * screen as it replaces itself after each change. Every change to the Store is wrapped in
 * synchronized (STORE), and restoreMara undoes after each test what the tests add for customer 1.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvilia.mobikul.ui.activity.BaseActivity;
import com.lorvilia.mobikul.ui.activity.CartActivity;
import com.lorvilia.mobikul.ui.activity.Checkout;
import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.MobikulCheckout;
import com.lorvilia.mobikul.ui.activity.OrderPlaceActivity;
import com.lorvilia.mobikul.ui.activity.ViewMyOrderActivity;
import com.lorvilia.standin.Store;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartCheckoutTest extends AppTestBase {

    /**
     * This is the Store whose state the app's requests read and change, so edits made here show up
     * in the app's next reply.
     */
    private static final Store STORE = STAND_IN.store();

    /** Takes Mara's cart, the orders placed here and the wishlist line moved here off the shared stand-in. */
    @After
    public void restoreMara() {
        synchronized (STORE) {
            // Only orders with an incrementId above 100000002 are removed, so the orders numbered
            // up to it stay in place.
            STORE.getCustomers().get(1).getOrders().removeIf(o -> o.get("incrementId").getAsLong() > 100000002L);
            // Every cart whose customer id is 1 goes. Integer.valueOf(1).equals is written this
            // way round so guest carts with a null customer id simply don't match.
            STORE.getCarts().values().removeIf(c -> Integer.valueOf(1).equals(c.getCustomerId()));
            // Only product 106 is taken off that wishlist, the product the wishlist test moves
            // there.
            STORE.getWishlists().get(1).removeIf(item -> item.getProductId() == 106);
        }
    }

    /**
     * Logs Mara in and gives her a new cart with the lines (product id, qty, options JSON, ...), or
     * a new guest quote (stored as the app's quoteId) when customer is false.
     */
    private static Store.Cart cart(boolean customer, Object... lines) {
        synchronized (STORE) {
            // For a guest this stays null, so the first addToCart below is given no cart and the
            // cart it returns is kept from then on; a guest call therefore needs at least one line
            // before getQuoteId is reached.
            Store.Cart cart = null;
            if (customer) {
                logIn("1", AccountTest.MARA, "Mara Quinn");
                // Dropping customer 1's existing carts before calling customerCart with true means
                // the cart returned here is a new one, not one left behind by an earlier test.
                STORE.getCarts().values().removeIf(c -> Integer.valueOf(1).equals(c.getCustomerId()));
                cart = STORE.customerCart(STORE.customer("1"), true);
            }
            // lines is read in triples: lines[i] is the product id, lines[i + 1] the quantity as
            // an Integer and lines[i + 2] the options JSON, parsed into an object.
            for (int i = 0; i < lines.length; i += 3) {
                cart = STORE.addToCart(cart, STORE.buy(STORE.product(String.valueOf(lines[i])),
                        JsonParser.parseString((String) lines[i + 2]).getAsJsonObject(), (Integer) lines[i + 1], "1"), "1");
            }
            if (!customer) {
                // The app finds a guest cart through the quoteId kept in its customer preferences,
                // so that id is written there.
                BaseActivity.mCustomerDataSharedEditor.putString("quoteId", cart.getQuoteId()).apply();
            }
            return cart;
        }
    }

    /** The visible view showing exactly this text, or null. */
    private static TextView find(View root, String text) {
        // Matches the whole text exactly, and only when isShown holds, meaning the view and all
        // its ancestors are visible. Buttons match too, since Button is a TextView.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // The search is depth first in child order, so the first visible match in layout
                // order is returned.
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static void click(View root, String text) {
        TextView view = find(root, text);
        // Fails with a message naming the missing text instead of a NullPointerException on
        // performClick.
        assertNotNull("no " + text, view);
        view.performClick();
    }


    private static CartActivity loaded(CartActivity cart) {
        // The cart screen hides main_progress_bar once its load reply has been handled, so GONE
        // marks a filled screen.
        waitFor(() -> cart.findViewById(R.id.main_progress_bar).getVisibility() == View.GONE);
        return cart;
    }

    private static CartActivity openCart() {
        // The cart is opened directly rather than from the menu; setupActivity takes it through
        // create, start and resume.
        return loaded(Robolectric.setupActivity(CartActivity.class));
    }

    /** Answers the cart's yes/no question with yes and opens the cart the reply reloads. */
    private static CartActivity confirmAndReload(CartActivity cart) {
        // The latest alert is the remove or move question the cart just showed, and its positive
        // button sends the change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return reloaded(cart);
    }

    /** The cart this one reloads after a change. */
    private static CartActivity reloaded(CartActivity cart) {
        // After a change, the cart screen starts a fresh CartActivity instead of updating in
        // place, so the test follows that Intent to a new instance.
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        return loaded(started(cart, CartActivity.class));
    }

    /** Enters the code in the coupon dialog and presses Apply (btn_apply) or Cancel, which removes the coupon; returns the button's label. */
    private static String coupon(CartActivity cart, String code, int button) {
        // The apply-coupon entry is looked up by its label inside scroll_view, and the dialog it
        // opens is then the latest dialog.
        click(cart.findViewById(R.id.scroll_view), cart.getString(R.string.cart_apply_coupon));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.code_coupon)).setText(code);
        TextView pressed = dialog.findViewById(button);
        pressed.performClick();
        // The label is read after the click, which lets a test check that the cancel button reads
        // "Cancel Coupon" while a coupon is applied.
        return pressed.getText().toString();
    }

    private static Checkout startCheckout() {
        Checkout checkout = Robolectric.buildActivity(Checkout.class).setup().get();
        // Checkout is built without an Intent and first loads its state; checkout_progress going
        // GONE marks that load as done.
        waitFor(() -> checkout.findViewById(R.id.checkout_progress).getVisibility() == View.GONE);
        return checkout;
    }

    /** Presses the step's Continue and waits for the next step to show. */
    private static void next(Checkout checkout, int step, int nextStep) {
        // The Continue label is searched only inside the given step, because every step has its
        // own button with the same text.
        click(checkout.findViewById(step), checkout.getString(R.string.checkout_continue));
        // Waiting on the next step's visibility also covers steps that open only after a store
        // reply.
        waitFor(() -> checkout.findViewById(nextStep).getVisibility() == View.VISIBLE);
    }

    /** The customer's first saved address for billing and shipping, then the shipping method. */
    private static void toPayment(Checkout checkout, String shippingMethod) {
        // A logged-in customer is expected to land directly on the address step. Pressing Continue
        // there keeps the saved address already chosen, and the shipping method is then picked by
        // its exact label.
        waitFor(() -> checkout.findViewById(R.id.address_step).getVisibility() == View.VISIBLE);
        next(checkout, R.id.address_step, R.id.shipping_method_step);
        click(checkout.findViewById(R.id.shipping_method_rg), shippingMethod);
        next(checkout, R.id.shipping_method_step, R.id.payment_step);
    }

    private static OrderPlaceActivity placeOrder(Checkout checkout) {
        // The button is reached through the public placeOrderButton field. The order screen opens
        // only after the store's reply, hence the wait.
        checkout.placeOrderButton.performClick();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        return started(checkout, OrderPlaceActivity.class);
    }

    private static JsonObject order(List<JsonObject> orders, String incrementId) {
        synchronized (STORE) {
            // orElseThrow makes a missing order fail the test with NoSuchElementException.
            return orders.stream().filter(o -> o.get("incrementId").getAsString().equals(incrementId)).findFirst().orElseThrow();
        }
    }

    /** The card form of the card method, filled; month and year are positions in the form's lists. */
    private static void card(Checkout checkout, int type, String number, int month, int year, String cvc) {
        // The card form is found by its view tag inside the payment radio group. It must already
        // be visible, so the card method has to be chosen first.
        View form = checkout.findViewById(R.id.payment_info_radio_group).findViewWithTag("layout_form_debit_cardlorvilia_stripe");
        assertEquals(View.VISIBLE, form.getVisibility());
        ((Spinner) form.findViewById(R.id.cardType)).setSelection(type);
        ((EditText) form.findViewById(R.id.cardNumber)).setText(number);
        ((Spinner) form.findViewById(R.id.expMonth)).setSelection(month);
        ((Spinner) form.findViewById(R.id.expYear)).setSelection(year);
        ((EditText) form.findViewById(R.id.cardCvc)).setText(cvc);
    }

    @Test
    public void cartFromTheMenuShowsLinesOptionsTotalsAndTheEmptyView() {
        // Two lines: product 101 twice, and product 102 once with option 1 set to 13, which the
        // screen shows as Size: L.
        cart(true, 101, 2, "{}", 102, 1, "{\"options\":{\"1\":\"13\"}}");
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_cart);
        CartActivity cart = loaded(started(main, CartActivity.class));
        // Items counts lines (2), while the cartItems preference checked below counts units, 2 + 1
        // = 3.
        assertEquals("Items (2)", text(cart, R.id.itemsOnTop));
        View dress = ((LinearLayout) cart.findViewById(R.id.cart_item_container_ll)).getChildAt(1);
        assertNotNull(find(dress, "SUMMER DRESS"));
        assertNotNull(find(dress, "Size:"));
        assertNotNull(find(dress, "L"));
        assertNotNull(find(dress, "Price: $42.00"));
        // Subtotal $71.98 is 2 × $14.99 for product 101 plus $42.00 for the dress. With no
        // shipping or discount at this stage, the grand total equals it.
        assertEquals("$71.98", text(cart, R.id.cart_subtotal));
        assertEquals("$71.98", text(cart, R.id.cart_grand_total));
        assertEquals("3", BaseActivity.mCustomerDataShared.getString("cartItems", ""));

        synchronized (STORE) {
            // The store's cart is emptied directly, so a newly opened cart screen must show the
            // empty view svHeader and the empty_cart text.
            STORE.customerCart(STORE.customer("1"), false).getItems().clear();
        }
        CartActivity empty = openCart();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.svHeader).getVisibility());
        assertEquals(cart.getString(R.string.empty_cart), text(empty, R.id.emptyCart));
    }

    @Test
    public void quantitiesUpdateAndLinesAreRemovedOrMovedToTheWishlist() {
        Store.Cart stored = cart(true, 101, 1, "{}", 105, 1, "{}", 106, 1, "{}");
        CartActivity cart = openCart();
        LinearLayout rows = cart.findViewById(R.id.cart_item_container_ll);
        // add_qty on the first row raises product 101 from 1 to 2; the store is checked only after
        // Update Cart is pressed and the screen reloads.
        rows.getChildAt(0).findViewById(R.id.add_qty).performClick();
        click(cart.findViewById(R.id.scroll_view), cart.getString(R.string.cart_update_cart));
        CartActivity updated = reloaded(cart);
        assertEquals(2, stored.getItems().get(0).getQty());
        // $158.88 = 2 × $14.99 + product 105 + $69.00 for product 106, which puts product 105 at
        // $59.90.
        assertEquals("$158.88", text(updated, R.id.cart_grand_total));

        // Row 1 is product 105. Removing it first asks for confirmation, which confirmAndReload
        // answers.
        click(((LinearLayout) updated.findViewById(R.id.cart_item_container_ll)).getChildAt(1), updated.getString(R.string.cart_remove));
        CartActivity removed = confirmAndReload(updated);
        // Two lines remain, 101 and 106, so row 1 is now product 106.
        assertEquals("Items (2)", text(removed, R.id.itemsOnTop));
        assertTrue(stored.getItems().stream().noneMatch(item -> item.getProductId() == 105));

        ((LinearLayout) removed.findViewById(R.id.cart_item_container_ll)).getChildAt(1).findViewById(R.id.moveTOWishList).performClick();
        confirmAndReload(removed);
        assertTrue(stored.getItems().stream().noneMatch(item -> item.getProductId() == 106));
        // The line leaves the cart and is added to wishlist entry 1, which restoreMara clears
        // again afterwards.
        assertTrue(STORE.getWishlists().get(1).stream().anyMatch(item -> item.getProductId() == 106));
    }

    @Test
    public void couponLowersTheTotalUntilRemovedAndEmptyCartEmptiesIt() {
        Store.Cart stored = cart(true, 106, 1, "{}");
        CartActivity cart = openCart();
        // An unknown code gets an error shown in the same cart screen, with no reload, and the
        // total stays at $69.00 for product 106.
        coupon(cart, "nope", R.id.btn_apply);
        waitFor(() -> shows(cart, "The coupon code \"nope\" is not valid."));
        assertEquals("$69.00", text(cart, R.id.cart_grand_total));

        // The code is entered in lower case and the store keeps it as SAVE10. The discount is 10%
        // of $69.00, so -$6.90 leaves $62.10.
        coupon(cart, "save10", R.id.btn_apply);
        CartActivity discounted = reloaded(cart);
        assertEquals("SAVE10", stored.getCouponCode());
        assertEquals("-$6.90", text(discounted, R.id.cart_discount));
        assertEquals("$62.10", text(discounted, R.id.cart_grand_total));

        // With a coupon applied, the cancel button removes it; row_three then disappears and the
        // total returns to $69.00.
        assertEquals("Cancel Coupon", coupon(discounted, "SAVE10", R.id.btn_cancel));
        CartActivity restored = reloaded(discounted);
        assertEquals(View.GONE, restored.findViewById(R.id.row_three).getVisibility());
        assertEquals("$69.00", text(restored, R.id.cart_grand_total));

        // Empty Cart is followed straight by reloaded with no dialog answered, and the reloaded
        // screen shows the empty view.
        click(restored.findViewById(R.id.scroll_view), restored.getString(R.string.cart_empty_cart_button));
        CartActivity empty = reloaded(restored);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.svHeader).getVisibility());
        assertTrue(stored.getItems().isEmpty());
    }

    @Test
    public void emptyCartRefusedByTheStoreGivesTheScreenBack() {
        Store.Cart stored = cart(true, 106, 1, "{}");
        CartActivity cart = openCart();
        synchronized (STORE) {
            stored.getItems().clear(); // emptied meanwhile on another device
        }
        // The button is kept so it can be checked after the store refuses to empty a cart that is
        // already empty.
        TextView button = find(cart.findViewById(R.id.scroll_view), cart.getString(R.string.cart_empty_cart_button));
        button.performClick();
        // Right after the click, the latest dialog is the progress dialog of the request; once it
        // is hidden, the reply has been handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // After the refusal, the screen must enable the button again.
        assertTrue(button.isEnabled());
    }

    @Test
    public void customerChecksOutWithASavedAddressAndCheckMoneyOrder() {
        // Two units of product 101 at $14.99 each: the review shows Subtotal $29.98, shipping
        // $5.00 and a grand total of $34.98.
        cart(true, 101, 2, "{}");
        CartActivity cart = openCart();
        click(cart.findViewById(R.id.scroll_view), cart.getString(R.string.cart_proceed_to_checkout));
        Checkout checkout = started(cart, Checkout.class);
        toPayment(checkout, "Flat Rate - Fixed $5.00");
        click(checkout.findViewById(R.id.payment_info_radio_group), "Check / Money order");
        next(checkout, R.id.payment_step, R.id.review_step);
        View review = checkout.findViewById(R.id.order_review_details_layout);
        for (String shown : new String[]{"Mara Quinn, 12 Orchard Lane, Fresno, California, 93650, United States", "Flat Rate - Fixed $5.00",
                "Check / Money order", "Classic Cotton T-Shirt", "Qty :2", "Subtotal: $29.98", "$5.00", "$34.98"}) {
            assertNotNull(shown, find(review, shown));
        }

        OrderPlaceActivity placed = placeOrder(checkout);
        String incrementId = text(placed, R.id.placedOrderId);
        JsonObject order = order(STORE.getCustomers().get(1).getOrders(), incrementId);
        // Check / Money order leaves the order pending, while the card payment tested below gives
        // processing.
        assertEquals("pending", order.get("status").getAsString());
        assertEquals(1, order.get("billingAddressId").getAsInt());
        assertEquals(2, order.getAsJsonArray("items").get(0).getAsJsonObject().get("qty").getAsInt());
        // Placing the order empties the customer's cart in the store and sets the cartItems
        // preference to 0.
        assertTrue(STORE.customerCart(STORE.customer("1"), false).getItems().isEmpty());
        assertEquals("0", BaseActivity.mCustomerDataShared.getString("cartItems", ""));

        placed.findViewById(R.id.placedOrderId).performClick();
        ViewMyOrderActivity view = started(placed, ViewMyOrderActivity.class);
        // The order details view exists only once the order reply has been shown, so the wait is
        // on it becoming non-null.
        waitFor(() -> view.findViewById(R.id.tv_ordered_products) != null);
        assertTrue(text(view, R.id.tv_ordered_products).contains("CLASSIC COTTON T-SHIRT"));
        assertEquals("Check / Money order", text(view, R.id.tv_order_paymentmethod));
    }

    @Test
    public void guestAndNewCustomerCheckOutWithANewAddress() {
        // The first pass checks out as a guest and the second registers during checkout. Each pass
        // gets its own guest quote from cart(false, ...).
        for (boolean register : new boolean[]{false, true}) {
            cart(false, 104, 1, "{}");
            Checkout checkout = startCheckout();
            assertEquals(View.VISIBLE, checkout.findViewById(R.id.checkout_method_step).getVisibility());
            // nanoTime keeps the email unique per pass and per run, so registering never meets an
            // existing account.
            String email = "buyer" + System.nanoTime() + "@example.com";
            if (register) {
                click(checkout.findViewById(R.id.checkout_method_rg), checkout.getString(R.string.checkout_register));
                ((EditText) checkout.findViewById(R.id.checkout_password)).setText("secret99");
                ((EditText) checkout.findViewById(R.id.checkout_confirm_password)).setText("secret99");
            }
            ((EditText) checkout.findViewById(R.id.checkout_email)).setText(email);
            next(checkout, R.id.checkout_method_step, R.id.address_step);
            View form = checkout.findViewById(R.id.billing_form);
            assertEquals(View.VISIBLE, form.getVisibility());
            int[] ids = {R.id.checkout_first_name, R.id.checkout_last_name, R.id.checkout_telephone, R.id.checkout_street1, R.id.checkout_city, R.id.checkout_zip};
            String[] values = {"Nia", "Brook", "555-0199", "4 Elm Road", "Albany", "12207"};
            for (int i = 0; i < ids.length; i++) {
                ((EditText) form.findViewById(ids[i])).setText(values[i]);
            }
            ((Spinner) form.findViewById(R.id.checkout_state_spinner)).setSelection(1);
            next(checkout, R.id.address_step, R.id.shipping_method_step);
            click(checkout.findViewById(R.id.shipping_method_rg), "Free Shipping - Free $0.00");
            next(checkout, R.id.shipping_method_step, R.id.payment_step);
            click(checkout.findViewById(R.id.payment_info_radio_group), "Check / Money order");
            next(checkout, R.id.payment_step, R.id.review_step);
            // State spinner position 1 shows as New York, both in the review and in the stored
            // shipping address.
            assertNotNull(find(checkout.findViewById(R.id.order_review_details_layout), "Nia Brook, 4 Elm Road, Albany, New York, 12207, United States"));

            String incrementId = text(placeOrder(checkout), R.id.placedOrderId);
            Store.Customer customer = STORE.customerByEmail(email);
            // A guest order is kept in the store's guest orders and a registered buyer's order
            // under the new customer; customerByEmail finds a customer only in the register pass.
            JsonObject order = order(register ? customer.getOrders() : STORE.getGuestOrders(), incrementId);
            assertEquals("New York", order.getAsJsonObject("shippingAddress").get("region").getAsString());
            assertEquals("freeshipping_freeshipping", order.get("shippingMethod").getAsString());
            assertEquals(register, customer != null);
            // After the order is placed, the app's quoteId preference reads 0.
            assertEquals("0", BaseActivity.mCustomerDataShared.getString("quoteId", ""));
        }
    }

    @Test
    public void cardPaymentWithAValidCardPlacesTheOrder() {
        cart(true, 106, 1, "{}");
        Checkout checkout = startCheckout();
        toPayment(checkout, "Flat Rate - Fixed $5.00");
        click(checkout.findViewById(R.id.payment_info_radio_group), "Credit Card");
        // The integers are positions in the type, month and year spinners, not a month or a year.
        card(checkout, 0, "4242424242424242", 11, 14, "123");
        next(checkout, R.id.payment_step, R.id.review_step);
        assertNotNull(find(checkout.findViewById(R.id.order_review_details_layout), "Credit Card"));
        String incrementId = text(placeOrder(checkout), R.id.placedOrderId);
        JsonObject order = order(STORE.getCustomers().get(1).getOrders(), incrementId);
        assertEquals("lorvilia_stripe", order.get("paymentMethod").getAsString());
        // The card order goes straight to processing, unlike check / money order, which stays
        // pending.
        assertEquals("processing", order.get("status").getAsString());
    }

    @Test
    public void payPalGetsTheOrdersItemsAndTotalAndItsConfirmationSetsTheStatus() throws Exception {
        // The PayPal amount 88.99 is $14.99 + $69.00 + $5.00 flat rate, spread over two items.
        cart(true, 101, 1, "{}", 106, 1, "{}");
        Checkout checkout = startCheckout();
        toPayment(checkout, "Flat Rate - Fixed $5.00");
        click(checkout.findViewById(R.id.payment_info_radio_group), checkout.getString(R.string.paypal_standard));
        next(checkout, R.id.payment_step, R.id.review_step);
        assertEquals(checkout.getString(R.string.pay_with_paypad_standard), checkout.placeOrderButton.getText().toString());
        checkout.placeOrderButton.performClick();
        // PayPal is started for a result, so its Intent is read from the started-for-result list,
        // not the plain one.
        waitFor(() -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        Intent payPal = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), payPal.getComponent().getClassName());
        PayPalPayment payment = payPal.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        JSONObject sent = payment.toJSONObject();
        assertEquals("88.99", sent.getString("amount"));
        assertEquals("USD", sent.getString("currency_code"));
        assertEquals(2, sent.getJSONObject("item_list").getJSONArray("items").length());
        // The order already exists in the store before PayPal answers; its increment id is read
        // from the checkout's saved order data.
        String incrementId = checkout.mobikulCheckoutSaveOrderData.getString("incrementId");
        JsonObject order = order(STORE.getCustomers().get(1).getOrders(), incrementId);

        // A cancelled payment shows a toast and leaves the order at pending_payment.
        shadowOf(checkout).receiveResult(payPal, Activity.RESULT_CANCELED, null);
        assertEquals(checkout.getString(R.string.checkout_payment_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals("pending_payment", order.get("status").getAsString());

        // Pressing again restarts PayPal for the same order; the confirmation below is built from
        // the payment sent the first time.
        checkout.placeOrderButton.performClick();
        Intent again = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // Both PayPal result objects are built by reflection with setAccessible, so the test can
        // hand the checkout a confirmation without running PaymentActivity.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        Intent result = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                confirmation.newInstance("mock", payment, proof.newInstance("approved", "PAY-1", "2026-12-16T10:00:00Z", "sale", "T-1")));
        // Draining every started Intent means the wait below sees only the screen opened after the
        // result.
        while (shadowOf(checkout).getNextStartedActivity() != null) {
            // the PayPal screens started for results are in this list too
        }
        shadowOf(checkout).receiveResult(again, Activity.RESULT_OK, result);
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals(incrementId, text(started(checkout, OrderPlaceActivity.class), R.id.placedOrderId));
        // A confirmed payment moves the same order to processing and opens the order placed screen
        // with its increment id.
        assertEquals("processing", order.get("status").getAsString());
    }

    @Test
    public void orderPlacedScreenOpensTheOrderAndGoesHome() {
        // The screen is built directly with an increment id, independent of any cart; canReorder
        // is passed as the string "true".
        Intent intent = new Intent().putExtra("incrementId", "100000002").putExtra("canReorder", "true");
        OrderPlaceActivity placed = Robolectric.buildActivity(OrderPlaceActivity.class, intent).setup().get();
        placed.findViewById(R.id.placedOrderId).performClick();
        Intent view = shadowOf(placed).getNextStartedActivity();
        assertEquals(ViewMyOrderActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("100000002", view.getStringExtra("orderId"));
        // Opening the order also finishes the order placed screen.
        assertTrue(placed.isFinishing());

        click(placed.getWindow().getDecorView(), placed.getString(R.string.cart_continue_shopping));
        Intent home = shadowOf(placed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Continue Shopping returns to the home screen with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void cardChecksRefuseABadExpiryCvcNumberOrType() {
        cart(true, 106, 1, "{}");
        Checkout checkout = startCheckout();
        toPayment(checkout, "Flat Rate - Fixed $5.00");
        click(checkout.findViewById(R.id.payment_info_radio_group), "Credit Card");
        // Each case holds the type position, number, month and year positions, CVC and the
        // expected alert message. The message must match the screen's text exactly, spelling
        // included.
        Object[][] cases = {
                {0, "4242424242424242", 0, 0, "123", "The expiration date that you entered is invalid"},
                {0, "4242424242424242", 11, 14, "12", "The CVC paymentCode that you entered is invalid"},
                {0, "4242424242424241", 11, 14, "123", "The mStripeCard number that you entered is invalid"},
                {1, "4242424242424242", 11, 14, "123", "Card type does not match credit mStripeCard number."}};
        for (Object[] c : cases) {
            card(checkout, (Integer) c[0], (String) c[1], (Integer) c[2], (Integer) c[3], (String) c[4]);
            click(checkout.findViewById(R.id.payment_step), checkout.getString(R.string.checkout_continue));
            // The alert is read without any wait, so these checks must happen on the click itself,
            // before any request.
            assertEquals(c[5], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // isStripeCardValidated is a static flag on MobikulCheckout, and it must stay false
            // after each refusal.
            assertFalse(MobikulCheckout.isStripeCardValidated);
        }
        // After all the refusals, the review step has never opened.
        assertEquals(View.GONE, checkout.findViewById(R.id.review_step).getVisibility());
    }

    @Test
    public void aStoreWithOneCardTypeShowsItInTheCardForm() {
        // Entry 1 of the seeded payment methods is taken as the card method, and its
        // extraInformation lists the card types.
        JsonObject card = STORE.seed("paymentMethods").getAsJsonArray().get(1).getAsJsonObject();
        JsonArray types = card.getAsJsonArray("extraInformation");
        JsonArray visaOnly = new JsonArray();
        visaOnly.add(types.get(0));
        synchronized (STORE) {
            // The list is replaced under the store lock and put back in finally, so later tests
            // see the full list even if this one fails.
            card.add("extraInformation", visaOnly);
        }
        try {
            cart(true, 106, 1, "{}");
            Checkout checkout = startCheckout();
            toPayment(checkout, "Flat Rate - Fixed $5.00");
            click(checkout.findViewById(R.id.payment_info_radio_group), "Credit Card");
            View form = checkout.findViewById(R.id.payment_info_radio_group).findViewWithTag("layout_form_debit_cardlorvilia_stripe");
            // With a single type offered, the spinner's selected item is Visa.
            assertEquals("Visa", ((Spinner) form.findViewById(R.id.cardType)).getSelectedItem());
        } finally {
            synchronized (STORE) {
                card.add("extraInformation", types);
            }
        }
    }

    @Test
    public void couponRulesRefuseAnEmptyCodeAndAMinimumNotReached() {
        Store.Cart stored = cart(true, 101, 1, "{}");
        CartActivity cart = openCart();
        click(cart.findViewById(R.id.scroll_view), cart.getString(R.string.cart_apply_coupon));
        // Apply with no code shows the coupon_code_is_empty toast; no wait follows, so this check
        // runs without a request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_apply).performClick();
        assertEquals(cart.getString(R.string.coupon_code_is_empty), ShadowToast.getTextOfLatestToast());
        coupon(cart, "TAKE5", R.id.btn_apply);
        // TAKE5 is refused with the same not-valid message, and the cart keeps no coupon code.
        waitFor(() -> shows(cart, "The coupon code \"TAKE5\" is not valid."));
        assertEquals("", stored.getCouponCode());
    }

    @Test
    public void checkoutStepsRequireTheirFields() {
        // A guest cart with product 107, for which the checkout later shows no shipping method
        // step.
        cart(false, 107, 1, "{}");
        // An email already registered in the store, used to get the duplicate-account reply.
        String taken = AccountTest.MARA;
        Checkout checkout = startCheckout();
        EditText email = checkout.findViewById(R.id.checkout_email);
        email.setText("not-an-email");
        click(checkout.findViewById(R.id.checkout_method_step), checkout.getString(R.string.checkout_continue));
        // An invalid email is refused on the device, with the error set on the field itself.
        assertEquals(checkout.getString(R.string.enter_valid_email), email.getError().toString());
        click(checkout.findViewById(R.id.checkout_method_rg), checkout.getString(R.string.checkout_register));
        email.setText(taken);
        ((EditText) checkout.findViewById(R.id.checkout_password)).setText("secret99");
        ((EditText) checkout.findViewById(R.id.checkout_confirm_password)).setText("secret98");
        click(checkout.findViewById(R.id.checkout_method_step), checkout.getString(R.string.checkout_continue));
        // Mismatched passwords set an error on the confirmation field and keep the step open.
        assertNotNull(((EditText) checkout.findViewById(R.id.checkout_confirm_password)).getError());
        ((EditText) checkout.findViewById(R.id.checkout_confirm_password)).setText("secret99");
        // Once the passwords match, the step advances even though the email is taken; the store
        // checks that later.
        next(checkout, R.id.checkout_method_step, R.id.address_step);

        View form = checkout.findViewById(R.id.billing_form);
        // Continue on the empty billing form sets required-field errors such as first name and
        // zip.
        click(checkout.findViewById(R.id.address_step), checkout.getString(R.string.checkout_continue));
        assertEquals(checkout.getString(R.string.fname_is_required), ((EditText) form.findViewById(R.id.checkout_first_name)).getError().toString());
        assertEquals(checkout.getString(R.string.zip_is_required), ((EditText) form.findViewById(R.id.checkout_zip)).getError().toString());
        ((Spinner) form.findViewById(R.id.checkout_country)).setSelection(1);
        // Country position 1 and "x1" in every required field pass the form checks.
        int[] ids = {R.id.checkout_first_name, R.id.checkout_last_name, R.id.checkout_telephone, R.id.checkout_street1, R.id.checkout_city, R.id.checkout_zip};
        for (int id : ids) {
            ((EditText) form.findViewById(id)).setText("x1");
        }
        click(checkout.findViewById(R.id.address_step), checkout.getString(R.string.checkout_continue));
        // The store refuses the taken email only now, when the address step is sent.
        assertEquals("There is already an account with this email address.", shadowOf(replyDialog()).getMessage().toString());

        // Switching to guest with the same email lets the steps go ahead.
        click(checkout.findViewById(R.id.checkout_method_rg), checkout.getString(R.string.checkout_as_guest));
        next(checkout, R.id.checkout_method_step, R.id.address_step);
        // For this cart, the address step leads straight to payment and the shipping method step
        // stays hidden.
        next(checkout, R.id.address_step, R.id.payment_step);
        assertEquals(View.GONE, checkout.findViewById(R.id.shipping_method_step).getVisibility());
        click(checkout.findViewById(R.id.payment_step), checkout.getString(R.string.checkout_continue));
        // Continue with no payment method chosen gives the checkout_select_payment_method toast.
        assertEquals(checkout.getString(R.string.checkout_select_payment_method), ShadowToast.getTextOfLatestToast());
    }
}
