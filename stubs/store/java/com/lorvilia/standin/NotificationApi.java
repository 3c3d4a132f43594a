// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The store's notifications (/mobikulhttp/extra/getnotificationList). */
final class NotificationApi {

    private final Store store;

    NotificationApi(StoreStandIn server) {
        this.store = server.store();
        server.route("/mobikulhttp/extra/getnotificationList", this::list);
    }

    /** The seed's notifications in the request's store view, with the name of what each opens. */
    private JsonArray list(StoreStandIn.Request request) {
        String storeId = store.storeId(request.get("storeId"));
        JsonArray list = new JsonArray();
        for (JsonElement seeded : store.seed("notifications").getAsJsonArray()) {
            JsonObject notification = Store.localized(seeded.getAsJsonObject(), storeId);
            if (notification.has("categoryId")) {
                notification.addProperty("categoryName", Store.localized(store.category(notification.get("categoryId").getAsInt()), storeId).get("name").getAsString());
            }
            if (notification.has("productId")) {
                notification.addProperty("productName", Store.localized(store.product(notification.get("productId").getAsString()), storeId).get("name").getAsString());
            }
            list.add(notification);
        }
        return list;
    }
}
