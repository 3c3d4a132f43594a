// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The store's state in memory: the catalog as loaded from the seed (JSON objects, read with
 * {@link #localized} for a store view), and the mutable part (customers, carts, wishlists,
 * newsletter subscribers) as small classes with plain getters.
 */
public final class Store {

    /** A request the store turns down; its message goes to the app as is. */
    public static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Refused(String message) {
            super(message);
        }
    }

    public static final class Customer {
        final int id;
        String firstname;
        String lastname;
        String email;
        String password;
        boolean newsletter;
        int defaultBilling;
        int defaultShipping;
        final List<JsonObject> addresses = new ArrayList<>();
        final List<JsonObject> orders = new ArrayList<>();

        Customer(int id) {
            this.id = id;
        }

        public int getId() { return id; }
        public String getFirstname() { return firstname; }
        public String getName() { return firstname + " " + lastname; }
        public String getPassword() { return password; }
        public boolean isNewsletter() { return newsletter; }
        public List<JsonObject> getAddresses() { return addresses; }
        public List<JsonObject> getOrders() { return orders; }
    }

    public static final class Cart {
        final String quoteId;
        final Integer customerId;
        String storeId;
        String couponCode = "";
        final List<CartItem> items = new ArrayList<>();

        Cart(String quoteId, Integer customerId, String storeId) {
            this.quoteId = quoteId;
            this.customerId = customerId;
            this.storeId = storeId;
        }

        public String getQuoteId() { return quoteId; }
        /** Null for a guest quote. */
        public Integer getCustomerId() { return customerId; }
        public String getCouponCode() { return couponCode; }
        public List<CartItem> getItems() { return items; }

        /** The number the app shows on the cart badge: the sum of the quantities. */
        public int getCount() {
            int count = 0;
            for (CartItem item : items) {
                count += item.qty;
            }
            return count;
        }
    }

    public static final class CartItem {
        int itemId;
        final int productId;
        int qty;
        final double price;
        final JsonArray options;
        final JsonObject buyRequest;

        CartItem(int productId, int qty, double price, JsonArray options, JsonObject buyRequest) {
            this.productId = productId;
            this.qty = qty;
            this.price = price;
            this.options = options;
            this.buyRequest = buyRequest;
        }

        public int getProductId() { return productId; }
        public int getQty() { return qty; }
        /** Unit price with the chosen options. */
        public double getPrice() { return price; }
        /** Chosen options as the app shows them: [{"label":..,"value":[..]}]. */
        public JsonArray getOptions() { return options; }
        /** The normalised choice (super_attribute / options / links) the item was added with. */
        public JsonObject getBuyRequest() { return buyRequest; }
    }

    public static final class WishlistItem {
        final int id;
        final int productId;
        int qty;
        String description;
        final String storeId;

        WishlistItem(int id, int productId, int qty, String description, String storeId) {
            this.id = id;
            this.productId = productId;
            this.qty = qty;
            this.description = description;
            this.storeId = storeId;
        }

        public int getId() { return id; }
        public int getProductId() { return productId; }
        public int getQty() { return qty; }
        public String getDescription() { return description; }
    }

    public static final class Subscriber {
        final String email;
        final Integer customerId;
        final String storeId;

        Subscriber(String email, Integer customerId, String storeId) {
            this.email = email;
            this.customerId = customerId;
            this.storeId = storeId;
        }

    }

    private final JsonObject seed;
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Integer, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Cart> carts = new LinkedHashMap<>();
    private final Map<Integer, List<WishlistItem>> wishlists = new LinkedHashMap<>();
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    private final List<JsonObject> guestOrders = new ArrayList<>();
    private int nextQuoteId = 1;
    private int nextItemId = 1;

    private Store(JsonObject seed) {
        this.seed = seed;
        for (JsonElement p : seed.getAsJsonArray("products")) {
            products.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject());
        }
        for (JsonElement c : seed.getAsJsonArray("categories")) {
            categories.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            Customer customer = new Customer(c.get("id").getAsInt());
            customer.firstname = c.get("firstname").getAsString();
            customer.lastname = c.get("lastname").getAsString();
            customer.email = c.get("email").getAsString();
            customer.password = c.get("password").getAsString();
            customer.newsletter = c.get("newsletter").getAsBoolean();
            customer.defaultBilling = c.get("defaultBilling").getAsInt();
            customer.defaultShipping = c.get("defaultShipping").getAsInt();
            c.getAsJsonArray("addresses").forEach(a -> customer.addresses.add(a.getAsJsonObject()));
            c.getAsJsonArray("orders").forEach(o -> customer.orders.add(o.getAsJsonObject()));
            customers.put(customer.id, customer);
            List<WishlistItem> wishlist = wishlistOf(customer);
            for (JsonElement w : c.getAsJsonArray("wishlist")) {
                JsonObject item = w.getAsJsonObject();
                wishlist.add(new WishlistItem(nextItemId++, item.get("productId").getAsInt(), item.get("qty").getAsInt(),
                        item.get("description").getAsString(), defaultStoreId()));
            }
            if (customer.newsletter) {
                subscribers.put(customer.email.toLowerCase(Locale.ROOT), new Subscriber(customer.email, customer.id, defaultStoreId()));
            }
        }
    }

    static Store load(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the seed " + file.toAbsolutePath(), e);
        }
    }

    // ---- state for tests and handlers ----

    public Map<Integer, Customer> getCustomers() { return customers; }
    /** Every cart by quote id: guest quotes and customers' carts. */
    public Map<String, Cart> getCarts() { return carts; }
    /** Wishlists by customer id. */
    public Map<Integer, List<WishlistItem>> getWishlists() { return wishlists; }
    /** Newsletter subscribers by lower-case email. */
    public Map<String, Subscriber> getSubscribers() { return subscribers; }
    /** Orders placed without an account, in the customers' order shape plus "email". */
    public List<JsonObject> getGuestOrders() { return guestOrders; }

    /** A seed section as loaded (countries, coupons, searchTerms, ...); read it through {@link #localized}. */
    public JsonElement seed(String section) {
        return seed.get(section);
    }

    /** The seed's country with this id, or null. */
    public JsonObject country(String countryId) {
        for (JsonElement c : seed.getAsJsonArray("countries")) {
            if (c.getAsJsonObject().get("country_id").getAsString().equals(countryId)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** The id for a new address: address ids are unique over all customers. */
    public int nextAddressId() {
        return customers.values().stream().flatMap(c -> c.addresses.stream()).mapToInt(a -> a.get("id").getAsInt()).max().orElse(0) + 1;
    }

    public int nextCustomerId() {
        return customers.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
    }

    // ---- store views ----

    public String defaultStoreId() {
        return seed.getAsJsonArray("stores").get(0).getAsJsonObject().get("id").getAsString();
    }

    /** The requested store id when it exists, else the default store's. */
    public String storeId(String requested) {
        for (JsonElement s : seed.getAsJsonArray("stores")) {
            if (s.getAsJsonObject().get("id").getAsString().equals(requested)) {
                return requested;
            }
        }
        return defaultStoreId();
    }

    public JsonObject storeView(String storeId) {
        for (JsonElement s : seed.getAsJsonArray("stores")) {
            if (s.getAsJsonObject().get("id").getAsString().equals(storeId)) {
                return s.getAsJsonObject();
            }
        }
        return seed.getAsJsonArray("stores").get(0).getAsJsonObject();
    }

    /** A copy of the entity with the fields of its "store" entry for this store view applied. */
    public static JsonObject localized(JsonObject entity, String storeId) {
        JsonObject copy = entity.deepCopy();
        JsonElement overrides = copy.remove("store");
        if (overrides != null && overrides.getAsJsonObject().has(storeId)) {
            for (Map.Entry<String, JsonElement> e : overrides.getAsJsonObject().getAsJsonObject(storeId).entrySet()) {
                copy.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return copy;
    }

    public String money(double amount, String storeId) {
        return String.format(Locale.US, "%s%.2f", storeView(storeId).get("currencySymbol").getAsString(), amount);
    }

    // ---- catalog ----

    public Collection<JsonObject> products() { return products.values(); }
    public Collection<JsonObject> categories() { return categories.values(); }

    /** The product with this id, or null (also for an id that is not a number). */
    public JsonObject product(String id) {
        try {
            return id == null ? null : products.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public JsonObject category(int id) { return categories.get(id); }

    /** The special price when it is set and lower than the price, else the price. */
    public static double finalPrice(JsonObject product) {
        double price = product.get("price").getAsDouble();
        return product.has("specialPrice") && product.get("specialPrice").getAsDouble() < price
                ? product.get("specialPrice").getAsDouble() : price;
    }

    public static boolean hasSpecialPrice(JsonObject product) {
        return finalPrice(product) < product.get("price").getAsDouble();
    }

    public static boolean hasOptions(JsonObject product) {
        return array(product, "options").size() > 0 || array(product, "configurableAttributes").size() > 0
                || product.get("typeId").getAsString().equals("grouped")
                || (product.has("linksPurchasedSeparately") && product.get("linksPurchasedSeparately").getAsBoolean());
    }

    public static boolean requiredOptions(JsonObject product) {
        for (JsonElement o : array(product, "options")) {
            if (o.getAsJsonObject().get("required").getAsBoolean()) {
                return true;
            }
        }
        return hasOptions(product) && array(product, "options").size() == 0;
    }

    /** Lowest and highest price one unit can cost, with options and children. */
    public double[] priceRange(JsonObject product) {
        double low = finalPrice(product);
        double high = low;
        switch (product.get("typeId").getAsString()) {
            case "grouped":
                low = Double.MAX_VALUE;
                high = 0;
                for (JsonElement child : array(product, "associated")) {
                    double price = finalPrice(products.get(child.getAsInt()));
                    low = Math.min(low, price);
                    high = Math.max(high, price);
                }
                break;
            case "configurable":
                for (JsonElement attribute : array(product, "configurableAttributes")) {
                    double min = Double.MAX_VALUE;
                    double max = 0;
                    for (JsonElement o : attribute.getAsJsonObject().getAsJsonArray("options")) {
                        min = Math.min(min, o.getAsJsonObject().get("price").getAsDouble());
                        max = Math.max(max, o.getAsJsonObject().get("price").getAsDouble());
                    }
                    low += min;
                    high += max;
                }
                break;
            case "downloadable":
                if (product.get("linksPurchasedSeparately").getAsBoolean()) {
                    double min = Double.MAX_VALUE;
                    for (JsonElement link : array(product, "links")) {
                        min = Math.min(min, link.getAsJsonObject().get("price").getAsDouble());
                        high += link.getAsJsonObject().get("price").getAsDouble();
                    }
                    low += min;
                }
                break;
            default:
                break;
        }
        return new double[]{low, high};
    }

    /** Mean of all rating values of the product's reviews, 0 without reviews, one decimal. */
    public static double rating(JsonObject product) {
        double sum = 0;
        int count = 0;
        for (JsonElement review : array(product, "reviews")) {
            for (Map.Entry<String, JsonElement> r : review.getAsJsonObject().getAsJsonObject("ratings").entrySet()) {
                sum += r.getValue().getAsDouble();
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
    }

    static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    // ---- customers, carts, wishlists ----

    /** The customer with this id, or null. */
    public Customer customer(String id) {
        try {
            return id == null ? null : customers.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Customer customerByEmail(String email) {
        for (Customer c : customers.values()) {
            if (c.email.equalsIgnoreCase(email)) {
                return c;
            }
        }
        return null;
    }

    /** The customer's cart; made when create is set and there is none yet, else null. */
    public Cart customerCart(Customer customer, boolean create) {
        for (Cart cart : carts.values()) {
            if (Integer.valueOf(customer.id).equals(cart.customerId)) {
                return cart;
            }
        }
        return create ? newCart(customer.id, defaultStoreId()) : null;
    }

    /** The guest quote with this id, or null (also for the app's "no quote" value). */
    public Cart guestQuote(String quoteId) {
        Cart cart = quoteId == null ? null : carts.get(quoteId.trim());
        return cart != null && cart.customerId == null ? cart : null;
    }

    private Cart newCart(Integer customerId, String storeId) {
        Cart cart = new Cart(String.valueOf(nextQuoteId++), customerId, storeId);
        carts.put(cart.quoteId, cart);
        return cart;
    }

    public List<WishlistItem> wishlistOf(Customer customer) {
        return wishlists.computeIfAbsent(customer.id, id -> new ArrayList<>());
    }

    public WishlistItem addToWishlist(Customer customer, int productId, String storeId) {
        for (WishlistItem item : wishlistOf(customer)) {
            if (item.productId == productId) {
                item.qty++;
                return item;
            }
        }
        WishlistItem item = new WishlistItem(nextItemId++, productId, 1, "", storeId);
        wishlistOf(customer).add(item);
        return item;
    }

    /**
     * Checks the buyer's choice against the product and prices it. params is the app's JSON of chosen
     * options: {"super_attribute":{attributeId:optionId}} for configurable products,
     * {"options":{optionId: valueId | [valueIds] | text}} for custom options, {"links":[linkIds]} for
     * downloadable products, {"super_group":{childProductId: qty}} for grouped products.
     * Returns the cart lines to add; refuses a missing required choice or a bad one.
     */
    public List<CartItem> buy(JsonObject product, JsonObject params, int qty, String storeId) {
        if (qty < 1) {
            throw new Refused("Please specify a valid quantity.");
        }
        JsonObject shown = localized(product, storeId);
        List<CartItem> lines = new ArrayList<>();
        if (product.get("typeId").getAsString().equals("grouped")) {
            JsonObject group = object(params, "super_group");
            for (JsonElement child : array(product, "associated")) {
                int childQty = values(group.get(child.getAsString())).stream().mapToInt(Store::parseQty).sum();
                if (childQty > 0) {
                    lines.addAll(buy(products.get(child.getAsInt()), new JsonObject(), childQty, storeId));
                }
            }
            if (lines.isEmpty()) {
                throw new Refused("Please specify the quantity of product(s).");
            }
            return lines;
        }
        double price = finalPrice(product);
        JsonArray options = new JsonArray();
        JsonObject request = new JsonObject();

        JsonObject chosenAttributes = object(params, "super_attribute");
        for (JsonElement a : array(shown, "configurableAttributes")) {
            JsonObject attribute = a.getAsJsonObject();
            String attributeId = attribute.get("id").getAsString();
            JsonObject option = find(attribute.getAsJsonArray("options"), values(chosenAttributes.get(attributeId)));
            if (option == null) {
                throw new Refused("Please specify the product's option(s).");
            }
            price += option.get("price").getAsDouble();
            options.add(option(attribute.get("label").getAsString(), option.get("label").getAsString()));
            request.add("super_attribute", object(request, "super_attribute"));
            request.getAsJsonObject("super_attribute").addProperty(attributeId, option.get("id").getAsString());
        }

        JsonObject chosenOptions = object(params, "options");
        for (JsonElement o : array(shown, "options")) {
            JsonObject option = o.getAsJsonObject();
            String optionId = option.get("id").getAsString();
            List<String> chosen = values(chosenOptions.get(optionId));
            chosen.removeIf(String::isEmpty);
            if (chosen.isEmpty()) {
                if (option.get("required").getAsBoolean()) {
                    throw new Refused("Please specify the product's required option(s).");
                }
                continue;
            }
            JsonArray labels = new JsonArray();
            if (option.has("values")) {
                for (String valueId : chosen) {
                    JsonObject value = find(option.getAsJsonArray("values"), List.of(valueId));
                    if (value == null) {
                        throw new Refused("Some of the selected options are not valid.");
                    }
                    price += value.get("price").getAsDouble();
                    labels.add(value.get("title").getAsString());
                }
            } else {
                price += option.get("price").getAsDouble();
                labels.add(String.join(", ", chosen));
            }
            JsonObject line = new JsonObject();
            line.addProperty("label", option.get("title").getAsString());
            line.add("value", labels);
            options.add(line);
            request.add("options", object(request, "options"));
            request.getAsJsonObject("options").add(optionId, strings(chosen));
        }

        if (product.get("typeId").getAsString().equals("downloadable")) {
            List<String> chosen = product.get("linksPurchasedSeparately").getAsBoolean()
                    ? values(params.get("links")) : new ArrayList<>();
            if (!product.get("linksPurchasedSeparately").getAsBoolean()) {
                array(product, "links").forEach(l -> chosen.add(l.getAsJsonObject().get("id").getAsString()));
            }
            if (chosen.isEmpty()) {
                throw new Refused("Please specify product link(s).");
            }
            JsonArray titles = new JsonArray();
            for (String linkId : chosen) {
                JsonObject link = find(array(shown, "links"), List.of(linkId));
                if (link == null) {
                    throw new Refused("Please specify product link(s).");
                }
                if (product.get("linksPurchasedSeparately").getAsBoolean()) {
                    price += link.get("price").getAsDouble();
                }
                titles.add(link.get("title").getAsString());
            }
            JsonObject line = new JsonObject();
            line.addProperty("label", shown.get("linksTitle").getAsString());
            line.add("value", titles);
            options.add(line);
            request.add("links", strings(chosen));
        }
        lines.add(new CartItem(product.get("id").getAsInt(), qty, Math.round(price * 100) / 100.0, options, request));
        return lines;
    }

    /**
     * Puts the lines into the cart (a line with the same product and choice adds to its quantity),
     * after checking stock. A null cart means a new guest quote, made only when nothing is refused.
     */
    public Cart addToCart(Cart cart, List<CartItem> lines, String storeId) {
        Map<Integer, Integer> wanted = new LinkedHashMap<>();
        for (CartItem line : lines) {
            wanted.merge(line.productId, line.qty, Integer::sum);
        }
        if (cart != null) {
            for (CartItem item : cart.items) {
                wanted.computeIfPresent(item.productId, (id, qty) -> qty + item.qty);
            }
        }
        for (Map.Entry<Integer, Integer> e : wanted.entrySet()) {
            JsonObject product = products.get(e.getKey());
            if (product.has("stock") && product.get("stock").getAsInt() < e.getValue()) {
                throw new Refused("The requested quantity for \"" + localized(product, storeId).get("name").getAsString()
                        + "\" is not available.");
            }
        }
        if (cart == null) {
            cart = newCart(null, storeId);
        }
        cart.storeId = storeId;
        for (CartItem line : lines) {
            CartItem same = null;
            for (CartItem item : cart.items) {
                if (item.productId == line.productId && item.buyRequest.equals(line.buyRequest)) {
                    same = item;
                }
            }
            if (same != null) {
                same.qty += line.qty;
            } else {
                line.itemId = nextItemId++;
                cart.items.add(line);
            }
        }
        return cart;
    }

    private static JsonObject option(String label, String value) {
        JsonObject line = new JsonObject();
        line.addProperty("label", label);
        line.add("value", strings(List.of(value)));
        return line;
    }

    private static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    /** The entry of the array whose "id" is one of the given ids, or null. */
    private static JsonObject find(JsonArray entries, List<String> ids) {
        for (JsonElement e : entries) {
            if (ids.contains(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A JSON value as strings: an array's items, a comma-separated string's parts, or nothing. */
    private static List<String> values(JsonElement value) {
        List<String> list = new ArrayList<>();
        if (value == null || value.isJsonNull() || value.isJsonObject()) {
            return list;
        }
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(v -> list.addAll(values(v)));
        } else {
            for (String part : value.getAsString().split(",")) {
                list.add(part.trim());
            }
        }
        return list;
    }

    private static int parseQty(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
