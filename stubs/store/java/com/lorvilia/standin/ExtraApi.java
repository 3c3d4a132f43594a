// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.regex.Pattern;

/** Extra endpoints (/mobikulhttp/extra/...); the session login itself is answered by StoreStandIn. */
final class ExtraApi {

    /** The same rule the app checks before sending. */
    static final Pattern EMAIL = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    private final Store store;

    ExtraApi(StoreStandIn server) {
        this.store = server.store();
        server.route("/mobikulhttp/extra/subscribetoNewsletter", this::subscribe);
    }

    /** Subscribes an email to the newsletter; {"errorCode":0|1,"message"}. */
    private JsonObject subscribe(StoreStandIn.Request request) {
        JsonObject reply = new JsonObject();
        String email = request.get("email", "").trim();
        String storeId = store.storeId(request.get("storeId"));
        Store.Customer customer = "1".equals(request.get("isLoggedIn")) ? store.customer(request.get("customerId")) : null;
        Store.Customer owner = store.customerByEmail(email);
        String message;
        if (!EMAIL.matcher(email).matches()) {
            message = "Please enter a valid email address.";
        } else if ("1".equals(request.get("isLoggedIn")) && customer == null) {
            message = "The customer was not found.";
        } else if (owner != null && owner != customer) {
            message = "This email address is already assigned to another user.";
        } else if (store.getSubscribers().containsKey(email.toLowerCase(Locale.ROOT))) {
            message = "This email address is already subscribed.";
        } else {
            store.getSubscribers().put(email.toLowerCase(Locale.ROOT),
                    new Store.Subscriber(email, owner == null ? null : owner.getId(), storeId));
            if (owner != null) {
                owner.newsletter = true;
            }
            reply.addProperty("errorCode", 0);
            reply.addProperty("message", "Thank you for your subscription.");
            return reply;
        }
        reply.addProperty("errorCode", 1);
        reply.addProperty("message", message);
        return reply;
    }
}
