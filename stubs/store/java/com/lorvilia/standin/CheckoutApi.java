// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;

/** Cart and checkout endpoints (/mobikulhttp/checkout/...). */
final class CheckoutApi {

    private final Store store;

    CheckoutApi(StoreStandIn server) {
        this.store = server.store();
        server.route("/mobikulhttp/checkout/addtoCart", this::addToCart);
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
            if (request.get("customerId") != null) {
                Store.Customer customer = store.customer(request.get("customerId"));
                if (customer == null) {
                    throw new Store.Refused("The customer was not found.");
                }
                cart = store.customerCart(customer, true);
            } else {
                cart = store.guestQuote(request.get("quoteId"));
            }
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
}
