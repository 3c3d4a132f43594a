// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/** Cart and checkout endpoints (/mobikulhttp/checkout/...). */
final class CheckoutApi {

    /** One endpoint's work: fills the reply or throws Store.Refused. */
    private interface Step {
        void run(StoreStandIn.Request request, JsonObject reply);
    }

    private final StoreStandIn server;
    private final Store store;
    /** Checkouts in progress by quote id: method, email, password, addresses, then shipping and payment choices. */
    private final Map<String, JsonObject> checkouts = new HashMap<>();

    CheckoutApi(StoreStandIn server) {
        this.server = server;
        this.store = server.store();
        String path = "/mobikulhttp/checkout/";
        server.route(path + "addtoCart", this::addToCart);
        server.route(path + "getcartDetails", answer(this::cartDetails));
        server.route(path + "updateCart", answer(this::updateCart));
        server.route(path + "removeCartItem", answer((request, reply) -> {
            Store.Cart cart = cart(request, true);
            cart.items.remove(item(cart, request));
        }));
        server.route(path + "wishlistfromCart", answer(this::moveToWishlist));
        server.route(path + "applyCoupon", answer(this::applyCoupon));
        server.route(path + "emptyCart", answer(this::emptyCart));
        server.route(path + "getsteponentwoData", answer(this::stepOneTwo));
        server.route(path + "getstepthreenfourData", answer(this::stepThreeFour));
        server.route(path + "getorderreviewData", answer(this::orderReview));
        server.route(path + "saveOrder", answer(this::saveOrder));
        server.route(path + "changeOrderStatus", answer(this::changeOrderStatus));
    }

    /** Runs the step; {"error":0,...} when it went through, {"error":1,"message"} when refused. */
    private static StoreStandIn.Handler answer(Step step) {
        return request -> {
            JsonObject reply = new JsonObject();
            try {
                step.run(request, reply);
                reply.addProperty("error", 0);
            } catch (Store.Refused refused) {
                reply = new JsonObject();
                reply.addProperty("error", 1);
                reply.addProperty("message", refused.getMessage());
            }
            return reply;
        };
    }

    /**
     * Adds a product to the customer's cart, or to the guest quote (a new one when none is sent);
     * {"error":0|1,"message","cartCount"[,"quoteId" for guests]}.
     */
    private JsonObject addToCart(StoreStandIn.Request request) {
        JsonObject reply = new JsonObject();
        String storeId = store.storeId(request.get("storeId"));
        Store.Cart cart = null;
        try {
            cart = cartOf(request, true);
            JsonObject product = store.product(request.get("productId"));
            if (product == null) {
                throw new Store.Refused("The product was not found.");
            }
            int qty = request.get("qty", "").isEmpty() ? 1 : request.getInt("qty", 0);
            JsonObject params;
            try {
                params = request.get("params", "").isEmpty() ? new JsonObject() : JsonParser.parseString(request.get("params")).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new Store.Refused("The product options are not valid.");
            }
            List<Store.CartItem> lines = store.buy(product, params, qty, storeId);
            cart = store.addToCart(cart, lines, storeId);
            reply.addProperty("error", 0);
            reply.addProperty("message", "You added " + Store.localized(product, storeId).get("name").getAsString()
                    + " to your shopping cart.");
        } catch (Store.Refused refused) {
            reply.addProperty("error", 1);
            reply.addProperty("message", refused.getMessage());
        }
        if (cart != null) {
            reply.addProperty("cartCount", cart.getCount());
            if (cart.getCustomerId() == null) {
                reply.addProperty("quoteId", cart.getQuoteId());
            }
        }
        return reply;
    }

    /** The customer's cart (customerId) or the guest quote (quoteId); refused when required and empty. */
    private Store.Cart cart(StoreStandIn.Request request, boolean required) {
        Store.Cart cart = cartOf(request, false);
        if (required && (cart == null || cart.items.isEmpty())) {
            throw new Store.Refused("You have no items in your shopping cart.");
        }
        return cart;
    }

    /** The customer's cart, made when create is set, or the guest quote (null when there is none). */
    private Store.Cart cartOf(StoreStandIn.Request request, boolean create) {
        if (request.get("customerId") != null) {
            Store.Customer customer = store.customer(request.get("customerId"));
            if (customer == null) {
                throw new Store.Refused("The customer was not found.");
            }
            return store.customerCart(customer, create);
        }
        return store.guestQuote(request.get("quoteId"));
    }

    /** The cart line named by itemId. */
    private static Store.CartItem item(Store.Cart cart, StoreStandIn.Request request) {
        return cart.items.stream().filter(item -> item.itemId == request.getInt("itemId", -1)).findFirst()
                .orElseThrow(() -> new Store.Refused("The cart item was not found."));
    }

    private JsonObject localizedProduct(int productId, String storeId) {
        return Store.localized(store.product(String.valueOf(productId)), storeId);
    }

    /** Cart lines, options, stock messages and totals; only {"cartCount":0} without lines. */
    private void cartDetails(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, false);
        reply.addProperty("cartCount", cart == null ? 0 : cart.getCount());
        if (cart == null || cart.items.isEmpty()) {
            return;
        }
        String storeId = store.storeId(request.get("storeId"));
        int side = (int) (request.getInt("width", 600) / 2.5);
        JsonArray items = new JsonArray();
        for (Store.CartItem item : cart.items) {
            JsonObject product = localizedProduct(item.productId, storeId);
            JsonObject line = new JsonObject();
            line.addProperty("id", item.itemId);
            line.addProperty("productId", String.valueOf(item.productId));
            line.addProperty("name", product.get("name").getAsString());
            line.addProperty("image", server.mediaUrl(Store.array(product, "images").get(0).getAsString(), side, side));
            line.addProperty("qty", item.qty);
            line.addProperty("price", store.money(item.price, storeId));
            line.addProperty("subTotal", store.money(item.price * item.qty, storeId));
            line.add("options", item.options.deepCopy());
            if (product.has("stock") && product.get("stock").getAsInt() < item.qty) {
                JsonObject message = new JsonObject();
                message.addProperty("type", "error");
                message.addProperty("text", "The requested quantity for \"" + product.get("name").getAsString() + "\" is not available.");
                JsonArray messages = new JsonArray();
                messages.add(message);
                line.add("messages", messages);
            }
            items.add(line);
        }
        reply.add("items", items);
        reply.addProperty("couponCode", cart.couponCode);
        totals(cart, null, storeId, reply);
    }

    /** Sets the quantities of the lines (JSON arrays itemIds and itemQtys); a quantity under 1 removes the line. */
    private void updateCart(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        JsonArray ids;
        JsonArray qtys;
        try {
            ids = JsonParser.parseString(request.get("itemIds", "[]")).getAsJsonArray();
            qtys = JsonParser.parseString(request.get("itemQtys", "[]")).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Store.Refused("The quantities are not valid.");
        }
        for (int i = 0; i < ids.size() && i < qtys.size(); i++) {
            for (Store.CartItem item : cart.items) {
                if (item.itemId == ids.get(i).getAsInt()) {
                    item.qty = qtys.get(i).getAsInt();
                }
            }
        }
        cart.items.removeIf(item -> item.qty < 1);
        reply.addProperty("message", "Your shopping cart has been updated.");
    }

    private void moveToWishlist(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        Store.CartItem item = item(cart, request);
        if (cart.customerId == null) {
            throw new Store.Refused("Please log in first.");
        }
        store.addToWishlist(store.getCustomers().get(cart.customerId), item.productId, store.storeId(request.get("storeId")));
        cart.items.remove(item);
        reply.addProperty("message", "The item has been moved to your wishlist.");
    }

    /** Applies a seed coupon (case ignored) or, with removeCoupon 1, takes the cart's off. */
    private void applyCoupon(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        if ("1".equals(request.get("removeCoupon"))) {
            cart.couponCode = "";
            reply.addProperty("message", "You canceled the coupon code.");
            return;
        }
        String code = request.get("couponCode", "").trim();
        JsonObject coupon = coupon(code);
        if (coupon == null || subtotal(cart) < number(coupon, "minSubtotal")) {
            throw new Store.Refused("The coupon code \"" + code + "\" is not valid.");
        }
        cart.couponCode = coupon.get("code").getAsString();
        reply.addProperty("message", "You used coupon code \"" + cart.couponCode + "\".");
    }

    private void emptyCart(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        cart.items.clear();
        cart.couponCode = "";
        reply.addProperty("status", 1);
    }

    private JsonObject coupon(String code) {
        for (JsonElement c : store.seed("coupons").getAsJsonArray()) {
            if (c.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static double number(JsonObject entry, String key) {
        return entry.has(key) ? entry.get(key).getAsDouble() : 0;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static double subtotal(Store.Cart cart) {
        return round(cart.items.stream().mapToDouble(item -> item.price * item.qty).sum());
    }

    /** True when no line needs shipping (virtual and downloadable products only). */
    private boolean isVirtual(Store.Cart cart) {
        return cart.items.stream().allMatch(item -> localizedProduct(item.productId, cart.storeId).get("typeId").getAsString().matches("virtual|downloadable"));
    }

    /** The seed's shipping methods this cart may use (none for a virtual cart). */
    private List<JsonObject> shippingMethods(Store.Cart cart) {
        List<JsonObject> methods = new ArrayList<>();
        for (JsonElement m : store.seed("shippingMethods").getAsJsonArray()) {
            if (!isVirtual(cart) && subtotal(cart) >= number(m.getAsJsonObject(), "minSubtotal")) {
                methods.add(m.getAsJsonObject());
            }
        }
        return methods;
    }

    private static JsonObject total(String title, double amount, String money) {
        JsonObject total = new JsonObject();
        total.addProperty("title", title);
        total.addProperty("value", (amount < 0 ? "-" : "") + money);
        total.addProperty("unformatedValue", String.format(Locale.US, "%.2f", amount));
        return total;
    }

    /**
     * Adds subtotal, discount (with a coupon), shipping (with a chosen method), tax (the seed has no
     * tax rules, so none) and grand total to the reply; returns {discount, shipping, grand total}.
     */
    private double[] totals(Store.Cart cart, JsonObject shippingMethod, String storeId, JsonObject reply) {
        double subtotal = subtotal(cart);
        JsonObject coupon = coupon(cart.couponCode);
        double discount = coupon == null || subtotal < number(coupon, "minSubtotal") ? 0 : round(coupon.get("type").getAsString().equals("percent")
                ? subtotal * coupon.get("amount").getAsDouble() / 100 : Math.min(subtotal, coupon.get("amount").getAsDouble()));
        double shipping = shippingMethod == null ? 0 : shippingMethod.get("price").getAsDouble();
        reply.add("subtotal", total("Subtotal", subtotal, store.money(subtotal, storeId)));
        if (discount > 0) {
            reply.add("discount", total("Discount (" + cart.couponCode + ")", -discount, store.money(discount, storeId)));
        }
        if (shippingMethod != null) {
            reply.add("shipping", total("Shipping & Handling (" + shippingMethod.get("title").getAsString() + ")", shipping, store.money(shipping, storeId)));
            reply.add("tax", total("Tax", 0, store.money(0, storeId)));
        }
        double grandTotal = round(subtotal - discount + shipping);
        reply.add("grandtotal", total("Grand Total", grandTotal, store.money(grandTotal, storeId)));
        return new double[]{discount, shipping, grandTotal};
    }


    /** One line: name, street, city, region, postcode, country. */
    private String format(JsonObject address) {
        List<String> parts = new ArrayList<>(List.of(address.get("firstname").getAsString() + " " + address.get("lastname").getAsString()));
        address.getAsJsonArray("street").forEach(line -> parts.add(line.getAsString()));
        for (String key : new String[]{"city", "region", "postcode"}) {
            parts.add(address.get(key).getAsString());
        }
        parts.add(store.country(address.get("country_id").getAsString()).get("name").getAsString());
        parts.removeIf(String::isEmpty);
        return String.join(", ", parts);
    }

    /** Saved addresses and countries of the checkout, and whether the cart needs shipping at all. */
    private void stepOneTwo(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        reply.addProperty("isVirtual", isVirtual(cart));
        JsonArray addresses = new JsonArray();
        if (cart.customerId != null) {
            for (JsonObject address : store.getCustomers().get(cart.customerId).addresses) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", address.get("id").getAsString());
                entry.addProperty("value", format(address));
                addresses.add(entry);
            }
        }
        reply.add("address", addresses);
        reply.add("countryData", store.seed("countries").deepCopy());
    }

    /**
     * The address a step names: a saved one of the customer (addressId), else the new one sent, in
     * the seed's address shape, checked and, when asked, saved in the customer's address book.
     */
    private JsonObject address(JsonObject data, Store.Customer customer) {
        String id = data.has("addressId") ? data.get("addressId").getAsString() : "";
        if (customer != null && id.matches("\\d+")) {
            return customer.addresses.stream().filter(a -> a.get("id").getAsString().equals(id)).findFirst()
                    .orElseThrow(() -> new Store.Refused("The address was not found."));
        }
        JsonObject sent = data.has("newAddress") && data.get("newAddress").isJsonObject() ? data.getAsJsonObject("newAddress") : new JsonObject();
        JsonObject address = new JsonObject();
        for (String key : new String[]{"firstName", "lastName", "company", "telephone", "fax", "city", "region", "region_id", "postcode", "country_id"}) {
            address.addProperty(key.toLowerCase(Locale.ROOT), sent.has(key) ? sent.get(key).getAsString().trim() : "");
        }
        JsonArray street = new JsonArray();
        Store.array(sent, "street").forEach(line -> street.add(line.getAsString().trim()));
        address.add("street", street);
        JsonObject country = store.country(address.get("country_id").getAsString());
        JsonObject region = country == null ? null : Store.array(country, "states").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(s -> s.get("region_id").getAsString().equals(address.get("region_id").getAsString())).findFirst().orElse(null);
        if (region != null) {
            address.addProperty("region", region.get("name").getAsString());
        }
        boolean missing = street.isEmpty() || street.get(0).getAsString().isEmpty() || country == null
                || (Store.array(country, "states").size() > 0 && region == null);
        for (String key : new String[]{"firstname", "lastname", "telephone", "city", "postcode"}) {
            missing |= address.get(key).getAsString().isEmpty();
        }
        if (missing) {
            throw new Store.Refused("Please fill in all required fields of the address.");
        }
        street.remove(new JsonPrimitive(""));
        if (customer != null && sent.has("save_in_address_book") && sent.get("save_in_address_book").getAsString().equals("1")) {
            saveAddress(customer, address);
        }
        return address;
    }

    /** Adds the address to the customer's book with a new id (ids are unique over all customers). */
    private void saveAddress(Store.Customer customer, JsonObject address) {
        address.addProperty("id", store.nextAddressId());
        customer.addresses.add(address);
    }

    /**
     * Checkout method and addresses: a guest gives an email, a new customer an email not taken and a
     * password; answers the shipping methods with prices and the payment methods.
     */
    private void stepThreeFour(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        String storeId = store.storeId(request.get("storeId"));
        Store.Customer customer = cart.customerId == null ? null : store.getCustomers().get(cart.customerId);
        JsonObject billingData;
        JsonObject shippingData;
        try {
            billingData = JsonParser.parseString(request.get("billingData", "{}")).getAsJsonObject();
            shippingData = JsonParser.parseString(request.get("shippingData", "{}")).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Store.Refused("The addresses are not valid.");
        }
        JsonObject checkout = new JsonObject();
        checkout.addProperty("method", customer != null ? "customer" : request.get("checkoutMethod", "guest"));
        if (customer == null) {
            JsonObject sent = billingData.has("newAddress") ? billingData.getAsJsonObject("newAddress") : new JsonObject();
            String email = sent.has("emailAddress") ? sent.get("emailAddress").getAsString().trim() : "";
            if (!ExtraApi.EMAIL.matcher(email).matches()) {
                throw new Store.Refused("Please enter a valid email address.");
            }
            if (checkout.get("method").getAsString().equals("register")) {
                if (store.customerByEmail(email) != null) {
                    throw new Store.Refused("There is already an account with this email address.");
                }
                if (request.get("password", "").length() < 6) {
                    throw new Store.Refused("The password must be at least 6 characters long.");
                }
                if (!request.get("password").equals(request.get("confirmPassword"))) {
                    throw new Store.Refused("The passwords must match.");
                }
                checkout.addProperty("password", request.get("password"));
            }
            checkout.addProperty("email", email);
        }
        JsonObject billing = address(billingData, customer);
        checkout.add("billing", billing);
        checkout.add("shipping", billingData.has("use_for_shipping") && billingData.get("use_for_shipping").getAsString().equals("1")
                ? billing : address(shippingData, customer));
        checkouts.put(cart.quoteId, checkout);
        JsonArray shipping = new JsonArray();
        for (JsonObject method : shippingMethods(cart)) {
            JsonObject entry = method.deepCopy();
            entry.addProperty("price", store.money(method.get("price").getAsDouble(), storeId));
            shipping.add(entry);
        }
        reply.add("shippingMethods", shipping);
        JsonArray payment = new JsonArray();
        store.seed("paymentMethods").getAsJsonArray().forEach(m -> payment.add(Store.localized(m.getAsJsonObject(), storeId)));
        reply.add("paymentMethods", payment);
    }

    /**
     * The checkout of the request's cart with its payment (method, card fields for the card method)
     * and shipping method (shippingMethod) checked; refused when a step before is missing.
     */
    private JsonObject choices(StoreStandIn.Request request, Store.Cart cart, String shippingCode) {
        JsonObject checkout = checkouts.get(cart.quoteId);
        if (checkout == null) {
            throw new Store.Refused("Please enter the billing and shipping addresses first.");
        }
        String method = request.get("method", "");
        if (store.seed("paymentMethods").getAsJsonArray().asList().stream().noneMatch(m -> m.getAsJsonObject().get("code").getAsString().equals(method))) {
            throw new Store.Refused("Please specify a payment method.");
        }
        if (method.equals("lorvilia_stripe") && !(request.get("cc_number", "").matches("\\d{12,19}")
                && request.get("cc_cid", "").matches("\\d{3,4}") && request.getInt("cc_exp_month", 0) > 0 && request.getInt("cc_exp_year", 0) > 0)) {
            throw new Store.Refused("The card details are not valid.");
        }
        if (!isVirtual(cart) && shippingMethods(cart).stream().noneMatch(m -> m.get("code").getAsString().equals(shippingCode))) {
            throw new Store.Refused("Please specify a shipping method.");
        }
        checkout.addProperty("payment", method);
        checkout.addProperty("shippingMethod", isVirtual(cart) ? "" : shippingCode);
        return checkout;
    }

    private JsonObject shippingMethod(Store.Cart cart, JsonObject checkout) {
        return shippingMethods(cart).stream().filter(m -> m.get("code").getAsString().equals(checkout.get("shippingMethod").getAsString()))
                .findFirst().orElse(null);
    }

    /** Items and totals of the order as it would be placed with these choices. */
    private void orderReview(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        String storeId = store.storeId(request.get("storeId"));
        JsonObject checkout = choices(request, cart, request.get("shippingMethod", ""));
        JsonObject review = new JsonObject();
        JsonArray items = new JsonArray();
        for (Store.CartItem item : cart.items) {
            JsonObject product = localizedProduct(item.productId, storeId);
            JsonObject line = new JsonObject();
            line.addProperty("productName", product.get("name").getAsString());
            line.addProperty("sku", product.get("sku").getAsString());
            JsonArray options = new JsonArray();
            for (JsonElement o : item.options) {
                JsonObject option = new JsonObject();
                option.addProperty("label", o.getAsJsonObject().get("label").getAsString());
                option.addProperty("value", String.join(", ", o.getAsJsonObject().getAsJsonArray("value").asList().stream().map(JsonElement::getAsString).toList()));
                options.add(option);
            }
            line.add("option", options);
            line.addProperty("price", store.money(item.price, storeId));
            line.addProperty("unformatedPrice", String.format(Locale.US, "%.2f", item.price));
            line.addProperty("qty", String.valueOf(item.qty));
            line.addProperty("subTotal", store.money(item.price * item.qty, storeId));
            items.add(line);
        }
        review.add("items", items);
        totals(cart, shippingMethod(cart, checkout), storeId, review);
        reply.add("orderReviewData", review);
        reply.addProperty("currencyCode", store.storeView(storeId).get("currencyCode").getAsString());
    }

    private Stream<JsonObject> orders() {
        return Stream.concat(store.getCustomers().values().stream().flatMap(c -> c.orders.stream()), store.getGuestOrders().stream());
    }

    /**
     * Places the reviewed checkout: a new order (a new increment id) in the customer's orders (a new
     * customer for a registering buyer) or the guest orders, then empties the cart.
     */
    private void saveOrder(StoreStandIn.Request request, JsonObject reply) {
        Store.Cart cart = cart(request, true);
        JsonObject checkout = checkouts.get(cart.quoteId);
        if (checkout == null || !checkout.has("payment")) {
            throw new Store.Refused("Please review the order first.");
        }
        choices(request, cart, checkout.get("shippingMethod").getAsString());
        Store.Customer customer = cart.customerId == null ? null : store.getCustomers().get(cart.customerId);
        JsonObject billing = checkout.getAsJsonObject("billing");
        JsonObject shipping = checkout.getAsJsonObject("shipping");
        if (checkout.get("method").getAsString().equals("register")) {
            if (store.customerByEmail(checkout.get("email").getAsString()) != null) {
                throw new Store.Refused("There is already an account with this email address.");
            }
            customer = new Store.Customer(store.nextCustomerId());
            customer.firstname = billing.get("firstname").getAsString();
            customer.lastname = billing.get("lastname").getAsString();
            customer.email = checkout.get("email").getAsString();
            customer.password = checkout.get("password").getAsString();
            store.getCustomers().put(customer.id, customer);
            saveAddress(customer, billing);
            if (shipping != billing) {
                saveAddress(customer, shipping);
            }
            customer.defaultBilling = billing.get("id").getAsInt();
            customer.defaultShipping = shipping.get("id").getAsInt();
        }
        String method = checkout.get("payment").getAsString();
        JsonObject order = new JsonObject();
        order.addProperty("incrementId", String.valueOf(orders().mapToLong(o -> o.get("incrementId").getAsLong()).max().orElse(100000000) + 1));
        order.addProperty("status", method.equals("paypal_standard") ? "pending_payment" : method.equals("lorvilia_stripe") ? "processing" : "pending");
        order.addProperty("date", LocalDate.now().toString());
        order.addProperty("storeId", cart.storeId);
        order.addProperty("billingAddressId", billing.has("id") ? billing.get("id").getAsInt() : 0);
        order.addProperty("shippingAddressId", shipping.has("id") ? shipping.get("id").getAsInt() : 0);
        order.add("billingAddress", billing.deepCopy());
        order.add("shippingAddress", shipping.deepCopy());
        order.addProperty("shippingMethod", checkout.get("shippingMethod").getAsString());
        order.addProperty("paymentMethod", method);
        double[] totals = totals(cart, shippingMethod(cart, checkout), cart.storeId, new JsonObject());
        order.addProperty("shipping", totals[1]);
        order.addProperty("discount", totals[0]);
        order.addProperty("couponCode", cart.couponCode);
        JsonArray items = new JsonArray();
        for (Store.CartItem item : cart.items) {
            JsonObject product = localizedProduct(item.productId, cart.storeId);
            JsonObject line = new JsonObject();
            line.addProperty("productId", item.productId);
            line.addProperty("sku", product.get("sku").getAsString());
            line.addProperty("name", product.get("name").getAsString());
            line.addProperty("qty", item.qty);
            line.addProperty("price", item.price);
            line.add("options", item.options.deepCopy());
            line.add("buyRequest", item.buyRequest.deepCopy());
            if (item.buyRequest.has("links")) {
                JsonArray links = new JsonArray();
                for (JsonElement id : item.buyRequest.getAsJsonArray("links")) {
                    JsonObject link = new JsonObject();
                    link.addProperty("id", id.getAsInt());
                    link.addProperty("downloadsUsed", 0);
                    links.add(link);
                }
                line.add("links", links);
            }
            items.add(line);
        }
        order.add("items", items);
        if (customer != null) {
            customer.orders.add(order);
        } else {
            order.addProperty("email", checkout.get("email").getAsString());
            store.getGuestOrders().add(order);
        }
        cart.items.clear();
        cart.couponCode = "";
        checkouts.remove(cart.quoteId);
        reply.addProperty("incrementId", order.get("incrementId").getAsString());
        reply.addProperty("canReorder", customer != null);
        reply.addProperty("message", "Your order has been received.");
    }

    /** PayPal's answer on an order awaiting it: status "approved" makes it processing, any other canceled. */
    private void changeOrderStatus(StoreStandIn.Request request, JsonObject reply) {
        JsonObject order = orders().filter(o -> o.get("incrementId").getAsString().equals(request.get("orderId"))).findFirst()
                .orElseThrow(() -> new Store.Refused("The order was not found."));
        if (!order.get("paymentMethod").getAsString().equals(request.get("paymentCode"))
                || !order.get("status").getAsString().equals("pending_payment")) {
            throw new Store.Refused("The order is not waiting for this payment.");
        }
        order.addProperty("status", "approved".equalsIgnoreCase(request.get("status")) ? "processing" : "canceled");
        reply.addProperty("status", order.get("status").getAsString());
    }
}
