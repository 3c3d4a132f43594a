// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Catalog endpoints (/mobikulhttp/catalog/...). */
final class CatalogApi {

    /** Products on one page of a list. */
    static final int PAGE_SIZE = 3;

    private final StoreStandIn server;
    private final Store store;

    CatalogApi(StoreStandIn server) {
        this.server = server;
        this.store = server.store();
        server.route("/mobikulhttp/catalog/getcategoryList", this::categoryList);
        server.route("/mobikulhttp/catalog/addtoWishlist", this::addToWishlist);
        server.route("/mobikulhttp/catalog/getcategoryproductList", this::productList);
        server.route("/mobikulhttp/catalog/getcatalogsearchResult", this::productList);
        server.route("/mobikulhttp/catalog/getadvancedsearchResult", this::productList);
        server.route("/mobikulhttp/catalog/getadvancedsearchFields", this::advancedSearchFields);
    }

    /** The home page: stores, category tree and images, banners, featured categories and products, cart count. */
    private JsonObject categoryList(StoreStandIn.Request request) {
        String storeId = store.storeId(request.get("storeId"));
        int width = request.width();
        JsonObject reply = new JsonObject();

        JsonObject website = store.seed("website").getAsJsonObject();
        JsonObject storeGroup = new JsonObject();
        storeGroup.addProperty("id", website.get("id").getAsString());
        storeGroup.addProperty("name", website.get("name").getAsString());
        JsonArray stores = new JsonArray();
        for (JsonElement s : store.seed("stores").getAsJsonArray()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", s.getAsJsonObject().get("name").getAsString());
            entry.addProperty("id", s.getAsJsonObject().get("id").getAsString());
            entry.addProperty("code", s.getAsJsonObject().get("code").getAsString());
            stores.add(entry);
        }
        storeGroup.add("stores", stores);
        JsonArray storeData = new JsonArray();
        storeData.add(storeGroup);
        reply.add("storeData", storeData);

        int rootId = store.seed("rootCategoryId").getAsInt();
        reply.add("categories", categoryTree(rootId, storeId));

        JsonArray categoryImages = new JsonArray();
        JsonArray featuredCategories = new JsonArray();
        for (JsonObject category : store.categories()) {
            int id = category.get("id").getAsInt();
            if (id == rootId) {
                continue;
            }
            JsonObject image = new JsonObject();
            image.addProperty("id", id);
            image.addProperty("thumbnail", server.mediaUrl("category-" + id, 96, 96));
            image.addProperty("banner", server.mediaUrl("category-" + id + "-banner", width, width / 2));
            categoryImages.add(image);
            if (category.has("featured") && category.get("featured").getAsBoolean()) {
                JsonObject featured = new JsonObject();
                featured.addProperty("categoryId", String.valueOf(id));
                featured.addProperty("categoryName", Store.localized(category, storeId).get("name").getAsString());
                featured.addProperty("url", server.mediaUrl("category-" + id, (int) (width / 2.5), width / 2));
                featuredCategories.add(featured);
            }
        }
        reply.add("categoryImages", categoryImages);

        JsonArray bannerImages = new JsonArray();
        for (JsonElement b : store.seed("banners").getAsJsonArray()) {
            JsonObject banner = b.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("url", server.mediaUrl(banner.get("image").getAsString(), width, width / 2));
            entry.addProperty("bannerType", banner.get("bannerType").getAsString());
            if (banner.has("productId")) {
                JsonObject product = store.product(banner.get("productId").getAsString());
                if (product == null) {
                    continue;
                }
                entry.addProperty("productId", product.get("id").getAsString());
                entry.addProperty("productName", Store.localized(product, storeId).get("name").getAsString());
                entry.addProperty("productType", product.get("typeId").getAsString());
            } else {
                JsonObject category = store.category(banner.get("categoryId").getAsInt());
                if (category == null) {
                    continue;
                }
                entry.addProperty("categoryId", category.get("id").getAsString());
                entry.addProperty("categoryName", Store.localized(category, storeId).get("name").getAsString());
            }
            bannerImages.add(entry);
        }
        reply.add("bannerImages", bannerImages);
        reply.add("featuredCategories", featuredCategories);

        JsonArray featuredProducts = new JsonArray();
        JsonArray newProducts = new JsonArray();
        for (JsonObject product : store.products()) {
            if (product.has("featured") && product.get("featured").getAsBoolean()) {
                featuredProducts.add(listItem(product, storeId, width));
            }
            if (product.has("new") && product.get("new").getAsBoolean()) {
                newProducts.add(listItem(product, storeId, width));
            }
        }
        reply.add("featuredProducts", featuredProducts);
        reply.add("newProducts", newProducts);

        Store.Customer customer = store.customer(request.get("customerId"));
        Store.Cart cart = customer != null ? store.customerCart(customer, false) : store.guestQuote(request.get("quoteId"));
        reply.addProperty("cartCount", cart == null ? 0 : cart.getCount());
        return reply;
    }

    /** {"category_id", "name", "children": [...]} for the category and everything below it. */
    private JsonObject categoryTree(int id, String storeId) {
        JsonObject node = new JsonObject();
        node.addProperty("category_id", id);
        node.addProperty("name", Store.localized(store.category(id), storeId).get("name").getAsString());
        JsonArray children = new JsonArray();
        for (JsonObject category : store.categories()) {
            if (category.get("parentId").getAsInt() == id) {
                children.add(categoryTree(category.get("id").getAsInt(), storeId));
            }
        }
        node.add("children", children);
        return node;
    }

    /** A product as the home page and the category grid read it. */
    JsonObject listItem(JsonObject product, String storeId, int width) {
        JsonObject shown = Store.localized(product, storeId);
        String type = product.get("typeId").getAsString();
        double[] range = store.priceRange(product);
        JsonObject item = new JsonObject();
        item.addProperty("entityId", product.get("id").getAsString());
        item.addProperty("name", shown.get("name").getAsString());
        item.addProperty("typeId", type);
        int size = (int) (width / 2.5);
        item.addProperty("thumbNail", server.mediaUrl(product.getAsJsonArray("images").get(0).getAsString(), size, size));
        item.addProperty("price", type.equals("grouped") ? range[0] : product.get("price").getAsDouble());
        item.addProperty("formatedPrice", store.money(type.equals("grouped") ? range[0] : product.get("price").getAsDouble(), storeId));
        if (Store.hasSpecialPrice(product)) {
            item.addProperty("specialPrice", Store.finalPrice(product));
            item.addProperty("formatedSpecialPrice", store.money(Store.finalPrice(product), storeId));
            item.addProperty("isInRange", 1);
        } else {
            item.add("specialPrice", JsonNull.INSTANCE);
            item.addProperty("formatedSpecialPrice", "");
            item.addProperty("isInRange", 0);
        }
        item.addProperty("formatedMinPrice", store.money(range[0], storeId));
        item.addProperty("formatedMaxPrice", store.money(range[1], storeId));
        if (type.equals("grouped")) {
            item.addProperty("groupedPrice", store.money(range[0], storeId));
        }
        if (type.equals("downloadable")) {
            item.addProperty("linksPurchasedSeparately", product.get("linksPurchasedSeparately").getAsBoolean() ? 1 : 0);
        }
        item.addProperty("rating", Store.rating(product));
        item.addProperty("hasOptions", Store.hasOptions(product) ? 1 : 0);
        item.addProperty("requiredOptions", Store.requiredOptions(product) ? 1 : 0);
        return item;
    }

    /** Adds a product to a customer's wishlist; {"status":1|0,"message"}. */
    private JsonObject addToWishlist(StoreStandIn.Request request) {
        JsonObject reply = new JsonObject();
        String storeId = store.storeId(request.get("storeId"));
        Store.Customer customer = store.customer(request.get("customerId"));
        JsonObject product = store.product(request.get("productId"));
        if (customer == null) {
            reply.addProperty("status", 0);
            reply.addProperty("message", "Please log in to use your wishlist.");
        } else if (product == null) {
            reply.addProperty("status", 0);
            reply.addProperty("message", "The product was not found.");
        } else {
            store.addToWishlist(customer, product.get("id").getAsInt(), storeId);
            reply.addProperty("status", 1);
            reply.addProperty("message", Store.localized(product, storeId).get("name").getAsString() + " has been added to your wishlist.");
        }
        return reply;
    }

    /**
     * One page of a category's products (its sub-categories' included), of a quick search (every
     * word in the name, SKU or descriptions) or of an advanced search, filtered by filterData
     * [[optionIds], [attributeCodes]] and sorted by sortData [code, "0" up | "1" down]; with
     * totalCount, sortingData and layeredData (the options that narrow the result, counted over it).
     */
    private JsonObject productList(StoreStandIn.Request request) {
        String storeId = store.storeId(request.get("storeId"));
        boolean category = request.path().endsWith("getcategoryproductList");
        JsonObject query = request.path().endsWith("getadvancedsearchResult")
                ? JsonParser.parseString(request.get("queryString", "{}")).getAsJsonObject() : null;
        JsonArray filter = JsonParser.parseString(request.get("filterData", "[]")).getAsJsonArray();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : store.products()) {
            JsonObject shown = Store.localized(product, storeId);
            boolean in = category ? inCategory(product, request.getInt("categoryId", -1))
                    : query != null ? advancedMatch(shown, query) : textMatch(shown, request.get("searchQuery", ""));
            for (int i = 0; in && filter.size() == 2 && i < filter.get(0).getAsJsonArray().size(); i++) {
                JsonElement id = filter.get(0).getAsJsonArray().get(i);
                in = id.isJsonNull() || id.getAsString().equals(value(shown, filter.get(1).getAsJsonArray().get(i).getAsString()));
            }
            if (in) {
                found.add(shown);
            }
        }
        JsonArray sort = JsonParser.parseString(request.get("sortData", "[]")).getAsJsonArray();
        String code = sort.size() == 2 ? sort.get(0).getAsString() : "position";
        if (code.equals("name")) {
            found.sort(Comparator.comparing(p -> p.get("name").getAsString().toLowerCase(Locale.ROOT)));
        } else if (code.equals("price")) {
            found.sort(Comparator.comparingDouble(p -> store.priceRange(p)[0]));
        }
        if (sort.size() == 2 && "1".equals(sort.get(1).getAsString())) {
            Collections.reverse(found);
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("totalCount", found.size());
        int width = request.width();
        int from = Math.max(0, request.getInt("pageNumber", 1) - 1) * PAGE_SIZE;
        JsonArray items = new JsonArray();
        for (JsonObject product : found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()))) {
            items.add(listItem(product, storeId, width));
        }
        reply.add(category ? "categoryData" : "productCollection", items);
        JsonArray sortingData = new JsonArray();
        for (JsonElement option : store.seed("sortOptions").getAsJsonArray()) {
            sortingData.add(Store.localized(option.getAsJsonObject(), storeId));
        }
        reply.add("sortingData", sortingData);
        JsonArray layeredData = new JsonArray();
        for (JsonElement a : store.seed("attributes").getAsJsonArray()) {
            JsonObject attribute = Store.localized(a.getAsJsonObject(), storeId);
            if (!attribute.remove("filterable").getAsBoolean()) {
                continue;
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonObject product : found) {
                String value = value(product, attribute.get("code").getAsString());
                if (value != null) {
                    counts.merge(value, 1, Integer::sum);
                }
            }
            JsonArray options = new JsonArray();
            counts.forEach((value, count) -> {
                if (count < found.size()) {
                    JsonObject option = new JsonObject();
                    option.addProperty("id", value);
                    option.addProperty("label", value);
                    option.addProperty("count", count);
                    options.add(option);
                }
            });
            attribute.add("options", options);
            if (options.size() > 0) {
                layeredData.add(attribute);
            }
        }
        reply.add("layeredData", layeredData);
        return reply;
    }

    /** Whether the product is in the category or one below it. */
    private boolean inCategory(JsonObject product, int categoryId) {
        for (JsonElement c : Store.array(product, "categories")) {
            for (JsonObject at = store.category(c.getAsInt()); at != null; at = store.category(at.get("parentId").getAsInt())) {
                if (at.get("id").getAsInt() == categoryId) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean textMatch(JsonObject shown, String searchQuery) {
        String text = (value(shown, "name") + " " + value(shown, "sku") + " " + value(shown, "shortDescription") + " "
                + value(shown, "description")).toLowerCase(Locale.ROOT);
        for (String word : searchQuery.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The advanced search's query: {index: {code, inputType, value}}; a string value is looked for
     * in the field, a price {from, to} bounds the lowest price, a select {optionValue: "true"|"false"}
     * takes the products with one of the ticked values. Empty entries ask for nothing.
     */
    private boolean advancedMatch(JsonObject shown, JsonObject query) {
        for (Map.Entry<String, JsonElement> e : query.entrySet()) {
            JsonObject term = e.getValue().getAsJsonObject();
            String code = term.get("code").getAsString();
            JsonElement value = term.get("value");
            switch (term.get("inputType").getAsString()) {
                case "string":
                    String text = value(shown, code);
                    if (!value.getAsString().trim().isEmpty()
                            && (text == null || !text.toLowerCase(Locale.ROOT).contains(value.getAsString().trim().toLowerCase(Locale.ROOT)))) {
                        return false;
                    }
                    break;
                case "price":
                    double price = store.priceRange(shown)[0];
                    String low = value.getAsJsonObject().get("from").getAsString();
                    String high = value.getAsJsonObject().get("to").getAsString();
                    if (!low.isEmpty() && price < Double.parseDouble(low) || !high.isEmpty() && price > Double.parseDouble(high)) {
                        return false;
                    }
                    break;
                case "select":
                    List<String> ticked = new ArrayList<>();
                    value.getAsJsonObject().entrySet().forEach(o -> {
                        if (o.getValue().getAsString().equals("true")) {
                            ticked.add(o.getKey());
                        }
                    });
                    if (!ticked.isEmpty() && !ticked.contains(value(shown, code))) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /** A product's field or attribute as text, or null. */
    private static String value(JsonObject shown, String code) {
        JsonObject attributes = shown.has("attributes") ? shown.getAsJsonObject("attributes") : new JsonObject();
        JsonElement value = shown.has(code) ? shown.get(code) : attributes.get(code);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The advanced search form: [{label, inputType, attributeCode[, options: [{value, label}]]}]. */
    private JsonArray advancedSearchFields(StoreStandIn.Request request) {
        String storeId = store.storeId(request.get("storeId"));
        JsonArray fields = new JsonArray();
        for (JsonElement f : store.seed("advancedSearchFields").getAsJsonArray()) {
            JsonObject field = Store.localized(f.getAsJsonObject(), storeId);
            JsonArray options = new JsonArray();
            List<String> values = new ArrayList<>();
            for (JsonObject product : store.products()) {
                String value = value(product, field.get("attributeCode").getAsString());
                if (field.get("inputType").getAsString().equals("select") && value != null && !values.contains(value)) {
                    values.add(value);
                    JsonObject option = new JsonObject();
                    option.addProperty("value", value);
                    option.addProperty("label", value);
                    options.add(option);
                }
            }
            field.add("options", options);
            fields.add(field);
        }
        return fields;
    }
}
