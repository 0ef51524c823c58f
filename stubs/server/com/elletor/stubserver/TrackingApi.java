// Stand-in for the app's servers (api.storefront.example), for tests: a buyer's orders, an order
// by its token with its trackings, and the problems buyers report (disputes). The orders are
// those CheckoutApi placed; an order's state is shown from its fields: its fulfillment (shipping
// company, tracking number, tracking status and the checkpoints the carrier reported, set when the
// store ships it) and a dispute reported on it.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class TrackingApi {

    private static final String HOST = "api.storefront.example";
    private static final List<String> CARRIER_STATUSES = Arrays.asList("info_received", "in_transit",
            "out_for_delivery", "failed_attempt", "exception", "delivered");

    private TrackingApi() {
    }

    public static void install(final StubServer server) {
        server.route("GET", HOST, "/v1\\.23/orders/([^/]+)", request -> {
            JsonObject order = byToken(server, request.path(1));
            return order == null ? Reply.error(404, "not_found", "No order with that token") : Reply.ok(orderJson(order));
        });
        server.route("GET", HOST, "/v1/trackings", request -> {
            JsonObject order = byToken(server, request.query("order_token"));
            JsonArray trackings = new JsonArray();
            JsonObject fulfillment = order == null ? null : order.getAsJsonObject("fulfillment");
            if (fulfillment != null && CheckoutApi.string(fulfillment, "tracking_number") != null) {
                JsonObject tracking = new JsonObject();
                tracking.add("id", fulfillment.get("id"));
                tracking.add("status", fulfillment.get("tracking_status"));
                tracking.add("tracking_number", fulfillment.get("tracking_number"));
                JsonObject carrier = new JsonObject();
                carrier.add("name", fulfillment.get("shipping_company"));
                tracking.add("carrier", carrier);
                tracking.add("checkpoints", fulfillment.get("checkpoints"));
                tracking.add("order_id", order.get("id"));
                tracking.add("order_number", order.get("number"));
                tracking.add("order_token", order.get("token"));
                tracking.add("store_id", order.get("store_id"));
                tracking.add("user_id", order.get("user_id"));
                tracking.add("origin_country", order.get("store_country"));
                tracking.add("destination_country", order.getAsJsonObject("shipping_address").get("country"));
                trackings.add(tracking);
            }
            return Reply.ok(trackings);
        });
        server.route("GET", HOST, "/v1\\.23/orders", request -> {
            JsonObject caller = server.data().caller(request);
            if (caller == null || !caller.get("id").getAsString().equals(request.query("user_id"))) {
                return Reply.error(403, "unauthorized_for_user", "Not your orders");
            }
            long before = CheckoutApi.time(request.query("created_at_before"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject order : CheckoutApi.orders(server).values()) {
                if (request.query("user_id").equals(CheckoutApi.string(order, "user_id"))
                        && CheckoutApi.time(CheckoutApi.string(order, "created_at")) < before) {
                    found.add(order);
                }
            }
            found.sort(Comparator.comparing((JsonObject order) -> CheckoutApi.string(order, "created_at")).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject order : found.subList(0, Math.min(found.size(), Integer.parseInt(request.query("limit"))))) {
                list.add(orderJson(order));
            }
            return Reply.ok(list);
        });
        server.route("POST", HOST, "/v1\\.23/disputes", request -> {
            JsonObject caller = server.data().caller(request);
            JsonObject body = request.json().getAsJsonObject();
            JsonObject order = CheckoutApi.orders(server).get(CheckoutApi.string(body, "order_id"));
            if (caller == null || order == null || !caller.get("id").equals(order.get("user_id"))) {
                return Reply.error(403, "unauthorized_for_user", "Not your order");
            }
            if (!"eligible".equals(CheckoutApi.string(orderJson(order), "dispute_status"))) {
                return Reply.error(409, "not_eligible", "A problem cannot be reported on this order");
            }
            if (!Arrays.asList("order_not_received", "item_not_as_described").contains(CheckoutApi.string(body, "reason_code"))
                    || CheckoutApi.string(body, "customer_message") == null) {
                return Reply.error(400, "invalid_dispute", "A reason and a message are needed");
            }
            JsonObject dispute = new JsonObject();
            dispute.add("reason_code", body.get("reason_code"));
            dispute.add("customer_message", body.get("customer_message"));
            dispute.addProperty("status", "open");
            order.add("dispute", dispute);
            return Reply.empty(201);
        });
    }

    private static JsonObject byToken(StubServer server, String token) {
        for (JsonObject order : CheckoutApi.orders(server).values()) {
            if (order.get("token").getAsString().equals(token)) {
                return order;
            }
        }
        return null;
    }

    /** The order as the app reads it, with the display and dispute statuses its state gives. */
    private static JsonObject orderJson(JsonObject order) {
        JsonObject json = new JsonParser().parse(order.toString()).getAsJsonObject();
        String tracking = order.has("fulfillment")
                ? CheckoutApi.string(order.getAsJsonObject("fulfillment"), "tracking_status") : null;
        String display;
        if ("cancelled".equals(CheckoutApi.string(order, "status"))) {
            display = "cancelled";
        } else if ("refunded_fully".equals(CheckoutApi.string(order, "payment_status"))) {
            display = "refunded_fully";
        } else if ("fulfilled".equals(CheckoutApi.string(order, "fulfillment_status"))) {
            display = CARRIER_STATUSES.contains(tracking) ? tracking : "shipped";
        } else {
            display = "awaiting_fulfillment";
        }
        json.addProperty("display_status", display);
        json.addProperty("dispute_status", order.has("dispute") ? CheckoutApi.string(order.getAsJsonObject("dispute"), "status")
                : !"cancelled".equals(display) && "paid".equals(CheckoutApi.string(order, "payment_status"))
                ? "eligible" : "not_eligible");
        return json;
    }
}
