// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Customer account endpoints (/mobikulhttp/customer/...), the profile picture upload
 * (/mobikul/index/uploadProfilePic/customerId/ID, multipart) and the files the account links to
 * (/customerfiles/picture/ID/VERSION, /customerfiles/download/HASH/FILE).
 */
final class CustomerApi {

    private static final int PAGE_SIZE = 10;

    private final StoreStandIn server;
    private final Store store;
    /** Uploaded profile pictures by customer id. */
    private final Map<Integer, byte[]> pictures = new HashMap<>();

    CustomerApi(StoreStandIn server) {
        this.server = server;
        this.store = server.store();
        route("logIn", this::logIn, "status", "false", "message");
        route("forgotpasswordPost", this::forgotPassword, "status", "false", "message");
        route("createPost", this::create, "status", "false", "customerMsg");
        route("getdashboardData", this::dashboard);
        route("getaccountinfoData", r -> {
            Store.Customer c = customer(r);
            return json("firstName", c.firstname, "lastName", c.lastname, "email", c.email);
        });
        route("editPost", this::edit);
        route("getaddrbookData", this::addressBook);
        route("addressformData", this::addressForm);
        route("addressSave", this::saveAddress, "status", 0, "message");
        route("addressDelete", this::deleteAddress, "status", 0, "message");
        route("getallOrders", r -> {
            Store.Customer c = customer(r);
            List<JsonObject> rows = new ArrayList<>();
            orders(c).forEach(o -> rows.add(orderRow(o)));
            return page(r, "allOrders", rows);
        });
        route("getOrderDetail", this::orderDetail);
        route("reOrder", this::reOrder);
        route("getproReviews", this::reviews);
        route("getreviewDetail", this::reviewDetail);
        route("getmyDownloads", this::downloads);
        route("downloadProduct", this::download, "success", "0", "message");
        route("getwishlistData", this::wishlist);
        route("updatewishList", this::updateWishlist, "status", 0, "message");
        route("removefromWishlist", r -> {
            if (!store.wishlistOf(customer(r)).remove(wishlistItem(r))) {
                throw new Store.Refused("The item was not found in your wishlist.");
            }
            return json("status", 1, "message", "The item has been removed from your wishlist.");
        }, "status", 0, "message");
        route("wishlistaddtoCart", this::wishlistToCart, "success", 0, "message");
        server.context("/mobikul/index/uploadProfilePic/customerId/", this::files);
        server.context("/customerfiles/", this::files);
    }

    /** Registers the endpoint; a refusal answers {flag: failed, messageKey: message} ({"error":1,"message"} by default). */
    private void route(String name, StoreStandIn.Handler handler, Object... refusal) {
        Object[] keys = refusal.length == 0 ? new Object[]{"error", 1, "message"} : refusal;
        server.route("/mobikulhttp/customer/" + name, r -> {
            try {
                return handler.handle(r);
            } catch (Store.Refused e) {
                return json(keys[0], keys[1], keys[2], e.getMessage());
            }
        });
    }

    /** A JSON object from key, value pairs (JSON elements, numbers, booleans or text). */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The customer named by "customerId", else by "customerEmail". */
    private Store.Customer customer(StoreStandIn.Request r) {
        Store.Customer c = r.get("customerId") != null ? store.customer(r.get("customerId")) : store.customerByEmail(r.get("customerEmail", ""));
        if (c == null) {
            throw new Store.Refused("The customer was not found.");
        }
        return c;
    }

    private String pictureUrl(Store.Customer c) {
        byte[] picture = pictures.get(c.id);
        return picture == null ? "" : server.homeUrl() + "/customerfiles/picture/" + c.id + "/" + Integer.toHexString(Arrays.hashCode(picture));
    }

    private static int count(Store.Cart cart) {
        return cart == null ? 0 : cart.getCount();
    }

    /** Moves the items of the app's guest quote into the customer's cart (the quote stays when stock refuses them). */
    private void mergeGuestQuote(Store.Customer c, StoreStandIn.Request r) {
        Store.Cart guest = store.guestQuote(r.get("quoteId"));
        if (guest != null) {
            try {
                store.addToCart(store.customerCart(c, true), guest.getItems(), store.storeId(r.get("storeId")));
                store.getCarts().remove(guest.getQuoteId());
            } catch (Store.Refused e) {
                // the guest quote is kept as it was
            }
        }
    }

    // ---- log in, password, account ----

    private JsonObject logIn(StoreStandIn.Request r) {
        Store.Customer c = store.customerByEmail(r.get("username", "").trim());
        if (c == null || !c.password.equals(r.get("password"))) {
            throw new Store.Refused("Invalid login or password.");
        }
        mergeGuestQuote(c, r);
        return json("status", "true", "customerId", c.id, "customerName", c.getName(), "customerEmail", c.email,
                "customerProfileImage", pictureUrl(c), "cartCount", count(store.customerCart(c, false)), "message", "You are logged in.");
    }

    private JsonObject forgotPassword(StoreStandIn.Request r) {
        String email = r.get("emailAddress", "").trim();
        if (!ExtraApi.EMAIL.matcher(email).matches()) {
            throw new Store.Refused("Please enter a valid email address.");
        }
        if (store.customerByEmail(email) == null) {
            throw new Store.Refused("There is no account with the email address " + email + ".");
        }
        // No mail is sent here. The reply only claims that a reset link went out, while the shop
        // server this imitates mails the link to the address.
        return json("status", "true", "message", "A link to reset your password has been sent to " + email + ".");
    }

    private JsonObject create(StoreStandIn.Request r) {
        String email = r.get("emailAddr", "").trim();
        String password = r.get("password", "");
        if (r.get("firstName", "").trim().isEmpty() || r.get("lastName", "").trim().isEmpty()) {
            throw new Store.Refused("Please enter your first and last name.");
        }
        checkNewEmail(email, null);
        if (password.length() < 6) {
            throw new Store.Refused("Please enter a password of 6 or more characters.");
        }
        Store.Customer c = new Store.Customer(store.nextCustomerId());
        c.firstname = r.get("firstName").trim();
        c.lastname = r.get("lastName").trim();
        c.email = email;
        c.password = password;
        store.getCustomers().put(c.id, c);
        if ("true".equals(r.get("isChecked"))) {
            c.newsletter = true;
            store.getSubscribers().put(email.toLowerCase(Locale.ROOT), new Store.Subscriber(email, c.id, store.storeId(r.get("storeId"))));
        }
        mergeGuestQuote(c, r);
        return json("status", "true", "customerId", c.id, "customerName", c.getName(), "customerEmail", email,
                "customerMsg", "Thank you for registering with " + store.seed("website").getAsJsonObject().get("name").getAsString() + ".");
    }

    /** Refuses an email that is not valid or belongs to another customer than the given one. */
    private void checkNewEmail(String email, Store.Customer owner) {
        if (!ExtraApi.EMAIL.matcher(email).matches()) {
            throw new Store.Refused("Please enter a valid email address.");
        }
        Store.Customer other = store.customerByEmail(email);
        if (other != null && other != owner) {
            throw new Store.Refused("There is already an account with this email address.");
        }
    }

    private JsonObject edit(StoreStandIn.Request r) {
        Store.Customer c = customer(r);
        String email = r.get("emailAddress", "").trim();
        if (r.get("firstName", "").trim().isEmpty() || r.get("lastName", "").trim().isEmpty()) {
            throw new Store.Refused("Please enter your first and last name.");
        }
        checkNewEmail(email, c);
        boolean changePassword = "1".equals(r.get("doChangePassword"));
        if (changePassword) {
            if (!c.password.equals(r.get("currentPassword"))) {
                throw new Store.Refused("Invalid current password.");
            }
            if (r.get("newPassword", "").length() < 6) {
                throw new Store.Refused("Please enter a new password of 6 or more characters.");
            }
            if (!r.get("newPassword").equals(r.get("confirmPassword"))) {
                throw new Store.Refused("The new passwords do not match.");
            }
            c.password = r.get("newPassword");
        }
        c.firstname = r.get("firstName").trim();
        c.lastname = r.get("lastName").trim();
        c.email = email;
        return json("error", 0, "message", "The account information has been saved.");
    }

    private JsonObject dashboard(StoreStandIn.Request r) {
        Store.Customer c = customer(r);
        JsonObject billing = address(c.defaultBilling);
        JsonObject shipping = address(c.defaultShipping);
        JsonArray recentOrders = new JsonArray();
        orders(c).stream().limit(5).forEach(o -> recentOrders.add(orderRow(o)));
        JsonArray recentReviews = new JsonArray();
        for (JsonObject[] review : reviewsOf(c)) {
            if (recentReviews.size() < 5) {
                recentReviews.add(json("id", review[1].get("id").getAsString(), "name", name(review[0], r), "rating", average(review[1])));
            }
        }
        return json("customerName", c.getName(), "customerEmail", c.email, "customerProfileImage", pictureUrl(c),
                "billingAddress", billing == null ? "You have not set a default billing address." : String.join("\n", lines(billing)),
                "billingId", c.defaultBilling, "shippingAddress", shipping == null ? "You have not set a default shipping address."
                        : String.join("\n", lines(shipping)), "shippingId", c.defaultShipping,
                "subscriptionMsg", c.newsletter ? "You are currently subscribed to 'General Subscription'." : "You are currently not subscribed to any newsletter.",
                "recentOrders", recentOrders, "recentReview", recentReviews);
    }

    // ---- addresses ----

    /** The address with this id, whoever has it, or null. */
    private JsonObject address(int id) {
        for (Store.Customer c : store.getCustomers().values()) {
            for (JsonObject a : c.addresses) {
                if (a.get("id").getAsInt() == id) {
                    return a;
                }
            }
        }
        return null;
    }


    /** The address as the shop prints it, a line an entry. */
    private List<String> lines(JsonObject a) {
        List<String> lines = new ArrayList<>();
        lines.add(str(a, "firstname") + " " + str(a, "lastname"));
        if (!str(a, "company").isEmpty()) {
            lines.add(str(a, "company"));
        }
        Store.array(a, "street").forEach(s -> lines.add(s.getAsString()));
        List<String> place = new ArrayList<>(List.of(str(a, "city"), str(a, "region"), str(a, "postcode")));
        place.removeIf(String::isEmpty);
        lines.add(String.join(", ", place));
        lines.add(store.country(str(a, "country_id")) == null ? str(a, "country_id") : str(store.country(str(a, "country_id")), "name"));
        lines.add("T: " + str(a, "telephone"));
        return lines;
    }

    private JsonObject addressEntry(JsonObject a) {
        return json("value", a == null ? "" : String.join("\n", lines(a)), "id", a == null ? "" : str(a, "id"));
    }

    private JsonObject addressBook(StoreStandIn.Request r) {
        Store.Customer c = customer(r);
        JsonArray additional = new JsonArray();
        for (JsonObject a : c.addresses) {
            if (a.get("id").getAsInt() != c.defaultBilling && a.get("id").getAsInt() != c.defaultShipping) {
                additional.add(addressEntry(a));
            }
        }
        return json("billingAddress", addressEntry(address(c.defaultBilling)), "shippingAddress", addressEntry(address(c.defaultShipping)),
                "additionalAddress", additional);
    }

    private JsonObject addressForm(StoreStandIn.Request r) {
        JsonObject reply = json("countryData", store.seed("countries").deepCopy());
        JsonObject a = address(r.getInt("addressId", 0));
        if (a != null) {
            reply.add("addressData", a.deepCopy());
        }
        return reply;
    }

    private JsonObject saveAddress(StoreStandIn.Request r) {
        Store.Customer c = customer(r);
        JsonObject data = JsonParser.parseString(r.get("addressData", "{}")).getAsJsonObject();
        JsonObject old = address(r.getInt("addressId", 0));
        if (old != null && !c.addresses.contains(old)) {
            throw new Store.Refused("The address was not found.");
        }
        int id = old != null ? old.get("id").getAsInt() : store.nextAddressId();
        JsonObject a = json("id", id);
        for (String key : List.of("firstname", "lastname", "company", "telephone", "fax", "city", "postcode", "country_id")) {
            a.addProperty(key, str(data, key).trim());
        }
        JsonArray street = new JsonArray();
        Store.array(data, "street").forEach(s -> {
            if (!s.getAsString().trim().isEmpty()) {
                street.add(s.getAsString().trim());
            }
        });
        a.add("street", street);
        JsonObject country = store.country(str(a, "country_id"));
        String regionId = str(data, "region_id");
        String region = str(data, "region").trim();
        for (JsonElement state : Store.array(country, "states")) {
            if (str(state.getAsJsonObject(), "region_id").equals(regionId)) {
                region = str(state.getAsJsonObject(), "name");
            }
        }
        a.addProperty("region", region);
        a.addProperty("region_id", Store.array(country, "states").size() > 0 ? regionId : "");
        for (String key : List.of("firstname", "lastname", "telephone", "city", "postcode")) {
            if (str(a, key).isEmpty()) {
                throw new Store.Refused("\"" + key + "\" is a required value.");
            }
        }
        if (street.size() == 0 || country == null || region.isEmpty() && Store.array(country, "states").size() > 0) {
            throw new Store.Refused("Please enter the street, the country and the state/province.");
        }
        if (old != null) {
            c.addresses.set(c.addresses.indexOf(old), a);
        } else {
            c.addresses.add(a);
        }
        if ("1".equals(str(data, "default_billing"))) {
            c.defaultBilling = id;
        }
        if ("1".equals(str(data, "default_shipping"))) {
            c.defaultShipping = id;
        }
        return json("status", 1, "message", "The address has been saved.");
    }

    private JsonObject deleteAddress(StoreStandIn.Request r) {
        JsonObject a = address(r.getInt("addressId", 0));
        for (Store.Customer c : store.getCustomers().values()) {
            if (c.addresses.remove(a)) {
                c.defaultBilling = c.defaultBilling == a.get("id").getAsInt() ? 0 : c.defaultBilling;
                c.defaultShipping = c.defaultShipping == a.get("id").getAsInt() ? 0 : c.defaultShipping;
                return json("status", 1, "message", "The address has been deleted.");
            }
        }
        throw new Store.Refused("The address was not found.");
    }

    // ---- orders ----

    /** The customer's orders, newest first. */
    private static List<JsonObject> orders(Store.Customer c) {
        List<JsonObject> orders = new ArrayList<>(c.orders);
        orders.sort(Comparator.comparing((JsonObject o) -> str(o, "incrementId")).reversed());
        return orders;
    }

    /** The order with this increment id, and its customer, or a refusal. */
    private Object[] order(String incrementId) {
        for (Store.Customer c : store.getCustomers().values()) {
            for (JsonObject o : c.orders) {
                if (str(o, "incrementId").equals(incrementId)) {
                    return new Object[]{o, c};
                }
            }
        }
        throw new Store.Refused("The order was not found.");
    }

    private static double subtotal(JsonObject order) {
        double sum = 0;
        for (JsonElement item : Store.array(order, "items")) {
            sum += item.getAsJsonObject().get("price").getAsDouble() * item.getAsJsonObject().get("qty").getAsInt();
        }
        return sum;
    }

    private static double total(JsonObject order) {
        return subtotal(order) + order.get("shipping").getAsDouble() - order.get("discount").getAsDouble();
    }

    private static String label(String status) {
        return status.isEmpty() ? status : status.substring(0, 1).toUpperCase(Locale.ROOT) + status.substring(1).replace('_', ' ');
    }

    /** "true" while every product of the order is still sold. */
    private String canReorder(JsonObject order) {
        for (JsonElement item : Store.array(order, "items")) {
            if (store.product(str(item.getAsJsonObject(), "productId")) == null) {
                return "false";
            }
        }
        return "true";
    }

    private JsonObject orderRow(JsonObject o) {
        JsonObject shipping = orderAddress(o, "shipping");
        return json("order_id", str(o, "incrementId"), "date", str(o, "date"),
                "ship_to", shipping == null ? "" : str(shipping, "firstname") + " " + str(shipping, "lastname"),
                "order_total", store.money(total(o), str(o, "storeId")), "status", label(str(o, "status")), "canReorder", canReorder(o));
    }

    /** The order's own copy of its address (checkout keeps one), else the address book's entry. */
    private JsonObject orderAddress(JsonObject o, String kind) {
        return o.has(kind + "Address") ? o.getAsJsonObject(kind + "Address")
                : o.has(kind + "AddressId") ? address(o.get(kind + "AddressId").getAsInt()) : null;
    }

    private JsonArray addressLines(JsonObject o, String kind) {
        JsonArray lines = new JsonArray();
        JsonObject a = orderAddress(o, kind);
        if (a != null) {
            lines(a).forEach(lines::add);
        }
        return lines;
    }

    /** The title of the seed's method with this code (shippingMethods, paymentMethods). */
    private String method(String section, String code) {
        for (JsonElement m : store.seed(section).getAsJsonArray()) {
            if (str(m.getAsJsonObject(), "code").equals(code)) {
                return str(m.getAsJsonObject(), "title") + (m.getAsJsonObject().has("method") ? " - " + str(m.getAsJsonObject(), "method") : "");
            }
        }
        return code;
    }

    private JsonObject orderDetail(StoreStandIn.Request r) {
        JsonObject o = (JsonObject) order(r.get("incrementId", ""))[0];
        String storeId = str(o, "storeId");
        boolean complete = str(o, "status").equals("complete");
        JsonArray items = new JsonArray();
        for (JsonElement e : Store.array(o, "items")) {
            JsonObject item = e.getAsJsonObject();
            int qty = item.get("qty").getAsInt();
            // The quantities are fixed here. Shipped is the whole quantity once the order's status
            // is complete and 0 before that, and Canceled and Refunded are always 0. The shop
            // reports the counts that were actually shipped, canceled and refunded for the item.
            JsonObject line = json("name", str(item, "name"), "sku", str(item, "sku"), "price", store.money(item.get("price").getAsDouble(), storeId),
                    "qty", json("Ordered", qty, "Shipped", complete ? qty : 0, "Canceled", 0, "Refunded", 0),
                    "subTotal", store.money(item.get("price").getAsDouble() * qty, storeId));
            JsonArray options = new JsonArray();
            for (JsonElement option : Store.array(item, "options")) {
                List<String> values = new ArrayList<>();
                Store.array(option.getAsJsonObject(), "value").forEach(v -> values.add(v.getAsString()));
                options.add(json("label", str(option.getAsJsonObject(), "label") + ": ", "value", String.join(", ", values)));
            }
            if (options.size() > 0) {
                line.add("option", options);
            }
            items.add(line);
        }
        // Tax is always reported as zero, whatever the order holds, and the grand total leaves it
        // out. The shop reports the tax recorded on the order.
        JsonObject totals = json("subtotal", json("value", store.money(subtotal(o), storeId)),
                "shipping", json("value", store.money(o.get("shipping").getAsDouble(), storeId)),
                "tax", json("value", store.money(0, storeId)), "grandTotal", json("value", store.money(total(o), storeId)));
        if (o.get("discount").getAsDouble() > 0) {
            totals.add("discount", json("value", "-" + store.money(o.get("discount").getAsDouble(), storeId)));
        }
        JsonObject reply = json("orderDate", str(o, "date"), "status", label(str(o, "status")), "billingAddress", addressLines(o, "billing"),
                "billingMethod", method("paymentMethods", str(o, "paymentMethod")), "items", items, "totals", totals);
        if (o.has("shippingAddressId")) {
            reply.add("shippingAddress", addressLines(o, "shipping"));
            reply.addProperty("shippingMethod", method("shippingMethods", str(o, "shippingMethod")));
        }
        return reply;
    }

    /** Puts the order's items into the customer's cart again, with the choices they were bought with. */
    private JsonObject reOrder(StoreStandIn.Request r) {
        Store.Customer c = customer(r);
        JsonObject o = (JsonObject) order(r.get("incrementId", ""))[0];
        if (!c.orders.contains(o)) {
            throw new Store.Refused("The order was not found.");
        }
        String storeId = store.storeId(r.get("storeId"));
        List<Store.CartItem> lines = new ArrayList<>();
        for (JsonElement e : Store.array(o, "items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject product = store.product(str(item, "productId"));
            if (product == null) {
                throw new Store.Refused("The product \"" + str(item, "name") + "\" is no longer sold.");
            }
            JsonObject params = item.has("buyRequest") ? item.getAsJsonObject("buyRequest") : new JsonObject();
            lines.addAll(store.buy(product, params, item.get("qty").getAsInt(), storeId));
        }
        Store.Cart cart = store.addToCart(store.customerCart(c, true), lines, storeId);
        return json("error", 0, "message", "The items of order #" + str(o, "incrementId") + " are in your shopping cart again.", "cartCount", cart.getCount());
    }

    /** One page of rows: {"totalCount", key: [rows of page "pageNumber"]}. */
    private static JsonObject page(StoreStandIn.Request r, String key, List<JsonObject> rows) {
        int from = Math.min(rows.size(), Math.max(0, (r.getInt("pageNumber", 1) - 1) * PAGE_SIZE));
        JsonArray page = new JsonArray();
        rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)).forEach(page::add);
        return json("totalCount", rows.size(), key, page);
    }

    // ---- reviews ----

    private String name(JsonObject product, StoreStandIn.Request r) {
        return Store.localized(product, store.storeId(r.get("storeId"))).get("name").getAsString();
    }

    private static double average(JsonObject review) {
        return review.getAsJsonObject("ratings").entrySet().stream().mapToDouble(e -> e.getValue().getAsDouble()).average().orElse(0);
    }

    /** The customer's reviews (all reviews when null), newest first: {product, review}. */
    private List<JsonObject[]> reviewsOf(Store.Customer c) {
        List<JsonObject[]> reviews = new ArrayList<>();
        for (JsonObject product : store.products()) {
            for (JsonElement review : Store.array(product, "reviews")) {
                if (c == null || str(review.getAsJsonObject(), "customerId").equals(String.valueOf(c.id))) {
                    reviews.add(new JsonObject[]{product, review.getAsJsonObject()});
                }
            }
        }
        reviews.sort(Comparator.comparing((JsonObject[] p) -> str(p[1], "date")).reversed());
        return reviews;
    }

    private String image(JsonObject product, int size) {
        return server.mediaUrl(product.getAsJsonArray("images").get(0).getAsString(), size, size);
    }

    /** Side of a list row's thumbnail: a third of the screen width, within 96..800. */
    private static int thumbnailSize(StoreStandIn.Request r) {
        return Math.max(96, Math.min(800, r.getInt("width", 480) / 3));
    }

    private JsonObject reviews(StoreStandIn.Request r) {
        int size = thumbnailSize(r);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject[] p : reviewsOf(customer(r))) {
            rows.add(json("id", str(p[1], "id"), "proName", name(p[0], r), "date", str(p[1], "date"), "details", str(p[1], "detail"),
                    "productId", str(p[0], "id"), "typeId", str(p[0], "typeId"), "thumbNail", image(p[0], size)));
        }
        return page(r, "allReviews", rows);
    }

    /** The review with its ratings in the screen's order (Price, Value, Quality) as percentages, and the product's average. */
    private JsonObject reviewDetail(StoreStandIn.Request r) {
        for (JsonObject[] p : reviewsOf(null)) {
            if (str(p[1], "id").equals(r.get("reviewId"))) {
                JsonArray ratings = new JsonArray();
                for (String shown : List.of("Price", "Value", "Quality")) {
                    for (JsonElement type : store.seed("ratingTypes").getAsJsonArray()) {
                        JsonObject t = type.getAsJsonObject();
                        if (str(t, "name").equals(shown) && p[1].getAsJsonObject("ratings").has(str(t, "id"))) {
                            ratings.add(json("ratingCode", Store.localized(t, store.storeId(r.get("storeId"))).get("name").getAsString(),
                                    "ratingValue", p[1].getAsJsonObject("ratings").get(str(t, "id")).getAsInt() * 20));
                        }
                    }
                }
                return json("name", name(p[0], r), "image", image(p[0], Math.max(160, Math.min(1600, r.getInt("width", 480) / 2))),
                        "ratingData", ratings, "reviewDate", str(p[1], "date"), "reviewDetail", str(p[1], "detail"), "rating", Store.rating(p[0]));
            }
        }
        throw new Store.Refused("The review was not found.");
    }

    // ---- downloads ----

    /** Every link the customer bought (every customer's when null), newest order first: {order, item, use, link}. */
    private List<JsonObject[]> links(Store.Customer only) {
        List<JsonObject[]> rows = new ArrayList<>();
        for (Store.Customer c : store.getCustomers().values()) {
            for (JsonObject o : only == null || only == c ? orders(c) : List.<JsonObject>of()) {
                for (JsonElement item : Store.array(o, "items")) {
                    JsonObject product = store.product(str(item.getAsJsonObject(), "productId"));
                    for (JsonElement use : Store.array(item.getAsJsonObject(), "links")) {
                        for (JsonElement link : product == null ? new JsonArray() : Store.array(product, "links")) {
                            if (str(link.getAsJsonObject(), "id").equals(str(use.getAsJsonObject(), "id"))) {
                                rows.add(new JsonObject[]{o, item.getAsJsonObject(), use.getAsJsonObject(), link.getAsJsonObject()});
                            }
                        }
                    }
                }
            }
        }
        return rows;
    }

    private static String hash(JsonObject[] row) {
        return str(row[0], "incrementId") + "-" + str(row[3], "id");
    }

    /** Downloads left, or -1 for unlimited ones. */
    private static int remaining(JsonObject[] row) {
        int allowed = row[3].get("downloads").getAsInt();
        return allowed == 0 ? -1 : Math.max(0, allowed - row[2].get("downloadsUsed").getAsInt());
    }

    private static String linkStatus(JsonObject[] row) {
        return !str(row[0], "status").equals("complete") ? "pending" : remaining(row) == 0 ? "expired" : "available";
    }

    private JsonObject downloads(StoreStandIn.Request r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject[] row : links(customer(r))) {
            rows.add(json("incrementId", str(row[0], "incrementId"), "date", str(row[0], "date"),
                    "proName", str(row[1], "name") + " - " + str(row[3], "title"), "status", linkStatus(row),
                    "remainingDownloads", remaining(row) < 0 ? "Unlimited" : String.valueOf(remaining(row)),
                    "canReorder", canReorder(row[0]), "hash", hash(row), "isOrderExist", "1"));
        }
        return page(r, "allDownloads", rows);
    }

    /** Counts one download of an available link and answers the URL of its file. */
    private JsonObject download(StoreStandIn.Request r) {
        for (JsonObject[] row : links(customer(r))) {
            if (hash(row).equals(r.get("hash"))) {
                if (!linkStatus(row).equals("available")) {
                    throw new Store.Refused("The link is not available (" + linkStatus(row) + ").");
                }
                row[2].addProperty("downloadsUsed", row[2].get("downloadsUsed").getAsInt() + 1);
                return json("success", "1", "url", server.homeUrl() + "/customerfiles/download/" + hash(row) + "/" + str(row[3], "file"),
                        "fileName", str(row[3], "file"));
            }
        }
        throw new Store.Refused("The link was not found.");
    }

    /**
     * Raw HTTP: the multipart profile picture upload (200 when stored), the stored pictures and
     * the bought files (a short text standing for the file).
     */
    private void files(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            byte[] body = null;
            synchronized (store) {
                if (path[1].equals("mobikul") && path.length == 6 && store.customer(path[5]) != null) {
                    String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                    int start = form.indexOf("\r\n\r\n") + 4;
                    int end = form.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
                    if (start > 3 && end > start) {
                        pictures.put(store.customer(path[5]).id, form.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
                        body = new byte[0];
                    }
                } else if (path.length == 5 && path[2].equals("picture") && store.customer(path[3]) != null) {
                    body = pictures.get(store.customer(path[3]).id);
                } else if (path.length == 5 && path[2].equals("download")) {
                    for (JsonObject[] row : links(null)) {
                        if (hash(row).equals(path[3]) && str(row[3], "file").equals(path[4])) {
                            body = (str(row[1], "name") + " - " + str(row[3], "title") + "\n").getBytes(StandardCharsets.UTF_8);
                        }
                    }
                }
            }
            StoreStandIn.send(exchange, body == null ? 404 : 200, "application/octet-stream", body == null ? new byte[0] : body);
        }
    }

    // ---- wishlist ----

    private JsonObject wishlist(StoreStandIn.Request r) {
        String storeId = store.storeId(r.get("storeId"));
        int size = thumbnailSize(r);
        JsonArray rows = new JsonArray();
        for (Store.WishlistItem item : store.wishlistOf(customer(r))) {
            JsonObject product = store.product(String.valueOf(item.productId));
            rows.add(json("id", String.valueOf(item.id), "productId", String.valueOf(item.productId), "name", name(product, r),
                    "sku", str(product, "sku"), "qty", item.qty, "description", item.description,
                    "price", store.money(Store.finalPrice(product), storeId), "rating", Store.rating(product), "thumbNail", image(product, size)));
        }
        return json("wishlistData", rows);
    }

    /** The customer's wishlist item named by "itemId", or null. */
    private Store.WishlistItem wishlistItem(StoreStandIn.Request r) {
        for (Store.WishlistItem item : store.wishlistOf(customer(r))) {
            if (String.valueOf(item.id).equals(r.get("itemId"))) {
                return item;
            }
        }
        return null;
    }

    /** Sets each item's quantity and comment: "itemData" is [{"id","qty","description"}]. */
    private JsonObject updateWishlist(StoreStandIn.Request r) {
        Store.Customer c = customer(r);
        for (JsonElement e : JsonParser.parseString(r.get("itemData", "[]")).getAsJsonArray()) {
            for (Store.WishlistItem item : store.wishlistOf(c)) {
                if (String.valueOf(item.id).equals(str(e.getAsJsonObject(), "id"))) {
                    item.qty = Math.max(1, e.getAsJsonObject().get("qty").getAsInt());
                    item.description = str(e.getAsJsonObject(), "description");
                }
            }
        }
        return json("status", 1, "message", "Your wishlist has been updated.");
    }

    /** Moves a wishlist item into the customer's cart. */
    private JsonObject wishlistToCart(StoreStandIn.Request r) {
        Store.Customer c = customer(r);
        Store.WishlistItem item = wishlistItem(r);
        if (item == null) {
            throw new Store.Refused("The item was not found in your wishlist.");
        }
        String storeId = store.storeId(r.get("storeId"));
        JsonObject product = store.product(String.valueOf(item.productId));
        int qty = r.get("qty", "").isEmpty() ? item.qty : r.getInt("qty", 0);
        Store.Cart cart = store.addToCart(store.customerCart(c, true), store.buy(product, new JsonObject(), qty, storeId), storeId);
        store.wishlistOf(c).remove(item);
        return json("success", 1, "message", "You added " + name(product, r) + " to your shopping cart.", "cartCount", cart.getCount());
    }
}
