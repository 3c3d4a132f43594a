// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.time.LocalDate;

/** The product page: details with the buyer's choices, ratings and reviews. */
final class ProductApi {

    private final StoreStandIn server;
    private final Store store;

    ProductApi(StoreStandIn server) {
        this.server = server;
        this.store = server.store();
        server.route("/mobikulhttp/catalog/getProductDetails", this::productDetails);
        server.route("/mobikulhttp/catalog/getproductratingDetails", this::ratingDetails);
        server.route("/mobikulhttp/customer/saveReview", this::saveReview);
    }

    /**
     * The product with its gallery, tabs and reviews; "choices" lists what the buyer picks, each
     * {key, id, title, type, isRequired, formatedPrice, values:[{id, title, formatedPrice}]}: it goes
     * to addtoCart's params as key:{id:value}, or key:[values] when id is empty.
     */
    private JsonObject productDetails(StoreStandIn.Request request) {
        String storeId = store.storeId(request.get("storeId"));
        int width = request.width();
        JsonObject product = store.product(request.get("productId"));
        JsonObject reply = new JsonObject();
        if (product == null) {
            reply.addProperty("error", 1);
            reply.addProperty("message", "The product was not found.");
            return reply;
        }
        JsonObject shown = Store.localized(product, storeId);
        String type = product.get("typeId").getAsString();
        reply.addProperty("id", product.get("id").getAsString());
        reply.addProperty("name", shown.get("name").getAsString());
        reply.addProperty("typeId", type);
        reply.addProperty("formatedFinalPrice", store.money(store.priceRange(product)[0], storeId));
        reply.addProperty("description", "<p>" + shown.get("description").getAsString() + "</p>");
        reply.add("additionalInformation", Store.array(shown, "additionalInformation"));
        JsonArray gallery = new JsonArray();
        for (JsonElement image : product.getAsJsonArray("images")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("smallImage", server.mediaUrl(image.getAsString(), 96, 96));
            entry.addProperty("largeImage", server.mediaUrl(image.getAsString(), width, width));
            gallery.add(entry);
        }
        reply.add("imageGallery", gallery);
        reply.add("reviewList", reviewList(product, storeId));

        JsonArray choices = new JsonArray();
        for (JsonElement a : Store.array(shown, "configurableAttributes")) {
            JsonObject attribute = a.getAsJsonObject();
            JsonObject choice = choice("super_attribute", attribute.get("id").getAsString(), attribute.get("label").getAsString(), "drop_down", true, null);
            for (JsonElement o : attribute.getAsJsonArray("options")) {
                choice.getAsJsonArray("values").add(value(o, "label", storeId));
            }
            choices.add(choice);
        }
        for (JsonElement e : Store.array(shown, "options")) {
            JsonObject option = e.getAsJsonObject();
            JsonObject choice = choice("options", option.get("id").getAsString(), option.get("title").getAsString(), option.get("type").getAsString(),
                    option.get("required").getAsBoolean(), option.has("price") ? store.money(option.get("price").getAsDouble(), storeId) : null);
            for (JsonElement v : Store.array(option, "values")) {
                choice.getAsJsonArray("values").add(value(v, "title", storeId));
            }
            choices.add(choice);
        }
        if (type.equals("downloadable") && product.get("linksPurchasedSeparately").getAsBoolean()) {
            JsonObject choice = choice("links", "", shown.get("linksTitle").getAsString(), "checkbox", true, null);
            for (JsonElement l : Store.array(shown, "links")) {
                choice.getAsJsonArray("values").add(value(l, "title", storeId));
            }
            choices.add(choice);
        }
        for (JsonElement child : Store.array(product, "associated")) {
            JsonObject item = store.product(child.getAsString());
            choices.add(choice("super_group", child.getAsString(), Store.localized(item, storeId).get("name").getAsString(), "qty", false,
                    store.money(Store.finalPrice(item), storeId)));
        }
        reply.add("choices", choices);
        return reply;
    }

    /** Averages by rating type, the reviews, and the rating form (1 to 5 stars a type). */
    private JsonObject ratingDetails(StoreStandIn.Request request) {
        String storeId = store.storeId(request.get("storeId"));
        JsonObject product = store.product(request.get("productId"));
        JsonObject reply = new JsonObject();
        JsonArray ratingData = new JsonArray();
        JsonArray form = new JsonArray();
        for (JsonElement t : store.seed("ratingTypes").getAsJsonArray()) {
            JsonObject ratingType = Store.localized(t.getAsJsonObject(), storeId);
            String id = ratingType.get("id").getAsString();
            double sum = 0;
            int count = 0;
            for (JsonElement review : product == null ? new JsonArray() : Store.array(product, "reviews")) {
                JsonElement stars = review.getAsJsonObject().getAsJsonObject("ratings").get(id);
                if (stars != null) {
                    sum += stars.getAsDouble();
                    count++;
                }
            }
            JsonObject average = new JsonObject();
            average.addProperty("ratingCode", ratingType.get("name").getAsString());
            average.addProperty("ratingValue", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0);
            ratingData.add(average);
            JsonObject field = new JsonObject();
            field.addProperty("id", id);
            field.addProperty("name", ratingType.get("name").getAsString());
            JsonArray values = new JsonArray();
            for (int stars = 1; stars <= 5; stars++) {
                values.add(String.valueOf(stars));
            }
            field.add("values", values);
            form.add(field);
        }
        reply.add("ratingData", ratingData);
        reply.add("reviewList", product == null ? new JsonArray() : reviewList(product, storeId));
        reply.add("ratingFormData", form);
        return reply;
    }

    /** Stores a review: every rating type needs 1 to 5 stars, and title, detail and nickname text. */
    private JsonObject saveReview(StoreStandIn.Request request) {
        JsonObject reply = new JsonObject();
        try {
            JsonObject product = store.product(request.get("id"));
            if (product == null) {
                throw new Store.Refused("The product was not found.");
            }
            if (request.get("title", "").isBlank() || request.get("detail", "").isBlank() || request.get("nickname", "").isBlank()) {
                throw new Store.Refused("Please fill in the nickname, summary and review.");
            }
            JsonObject sent;
            try {
                sent = JsonParser.parseString(request.get("ratings", "{}")).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new Store.Refused("The ratings are not valid.");
            }
            JsonObject ratings = new JsonObject();
            for (JsonElement t : store.seed("ratingTypes").getAsJsonArray()) {
                String id = t.getAsJsonObject().get("id").getAsString();
                int stars = sent.has(id) && sent.get(id).isJsonPrimitive() ? (int) sent.get(id).getAsDouble() : 0;
                if (stars < 1 || stars > 5) {
                    throw new Store.Refused("Please select one of each of the ratings.");
                }
                ratings.addProperty(id, stars);
            }
            int id = 0;
            for (JsonObject p : store.products()) {
                for (JsonElement r : Store.array(p, "reviews")) {
                    id = Math.max(id, r.getAsJsonObject().get("id").getAsInt());
                }
            }
            JsonObject review = new JsonObject();
            review.addProperty("id", id + 1);
            Store.Customer customer = store.customer(request.get("customerId"));
            if (customer != null) {
                review.addProperty("customerId", customer.getId());
            }
            review.addProperty("nickname", request.get("nickname").trim());
            review.addProperty("title", request.get("title").trim());
            review.addProperty("detail", request.get("detail").trim());
            review.addProperty("date", LocalDate.now().toString());
            review.add("ratings", ratings);
            if (!product.has("reviews")) {
                product.add("reviews", new JsonArray());
            }
            product.getAsJsonArray("reviews").add(review);
            reply.addProperty("error", 0);
            reply.addProperty("message", "Your review has been saved.");
        } catch (Store.Refused refused) {
            reply.addProperty("error", 1);
            reply.addProperty("message", refused.getMessage());
        }
        return reply;
    }

    /** The product's reviews as the app shows them, ratings labelled with the rating type names. */
    private JsonArray reviewList(JsonObject product, String storeId) {
        JsonArray list = new JsonArray();
        for (JsonElement r : Store.array(product, "reviews")) {
            JsonObject review = r.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("title", review.get("title").getAsString());
            entry.addProperty("details", review.get("detail").getAsString());
            entry.addProperty("reviewBy", review.get("nickname").getAsString());
            entry.addProperty("reviewOn", review.get("date").getAsString());
            JsonArray ratings = new JsonArray();
            for (JsonElement t : store.seed("ratingTypes").getAsJsonArray()) {
                JsonObject ratingType = Store.localized(t.getAsJsonObject(), storeId);
                JsonElement stars = review.getAsJsonObject("ratings").get(ratingType.get("id").getAsString());
                if (stars != null) {
                    JsonObject rating = new JsonObject();
                    rating.addProperty("label", ratingType.get("name").getAsString());
                    rating.addProperty("value", stars.getAsString());
                    ratings.add(rating);
                }
            }
            entry.add("ratings", ratings);
            list.add(entry);
        }
        return list;
    }

    private static JsonObject choice(String key, String id, String title, String type, boolean required, String price) {
        JsonObject choice = new JsonObject();
        choice.addProperty("key", key);
        choice.addProperty("id", id);
        choice.addProperty("title", title);
        choice.addProperty("type", type);
        choice.addProperty("isRequired", required ? 1 : 0);
        choice.addProperty("formatedPrice", price == null ? "" : price);
        choice.add("values", new JsonArray());
        return choice;
    }

    /** A value to pick ({id, title, formatedPrice}; no price when it adds nothing). */
    private JsonObject value(JsonElement entry, String titleKey, String storeId) {
        JsonObject priced = entry.getAsJsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("id", priced.get("id").getAsString());
        value.addProperty("title", priced.get(titleKey).getAsString());
        double price = priced.get("price").getAsDouble();
        value.addProperty("formatedPrice", price == 0 ? "" : store.money(price, storeId));
        return value;
    }
}
