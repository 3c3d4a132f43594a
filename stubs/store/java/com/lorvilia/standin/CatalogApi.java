// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/** Catalog endpoints (/mobikulhttp/catalog/...). */
final class CatalogApi {

    private final StoreStandIn server;
    private final Store store;

    CatalogApi(StoreStandIn server) {
        this.server = server;
        this.store = server.store();
        server.route("/mobikulhttp/catalog/getcategoryList", this::categoryList);
        server.route("/mobikulhttp/catalog/addtoWishlist", this::addToWishlist);
    }

    /** The home page: stores, category tree and images, banners, featured categories and products, cart count. */
    private JsonObject categoryList(StoreStandIn.Request request) {
        String storeId = store.storeId(request.get("storeId"));
        int width = Math.max(160, Math.min(1600, request.getInt("width", 480)));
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
}
