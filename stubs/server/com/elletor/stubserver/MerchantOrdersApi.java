// Stand-in for the app's servers (api.shop-platform.example), for tests: a store's orders (list,
// search, one order, ship, mark picked up, cancel, refund, internal notes), the carriers to ship
// with, and the store's discounts; with the seller's store and its product list, which these jobs
// read. Orders and discounts are kept here; stores and products come from Marketplace.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class MerchantOrdersApi {

    private static final String HOST = "api.shop-platform.example";

    /** Carriers by country: id, name, and the form of their tracking numbers. */
    private static final String[][] CARRIERS = {
            {"US", "usps", "USPS", "\\d{20,22}"},
            {"US", "ups", "UPS", "1Z[0-9A-Z]{16}"},
            {"SE", "postnord", "PostNord", "[A-Z]{2}\\d{9}SE"},
            {"DE", "dhl", "DHL", "\\d{10,20}"},
    };

    private static final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private static final Map<String, JsonObject> discounts = new LinkedHashMap<>();

    private MerchantOrdersApi() {
    }

    public static void install(final StubServer server) {
        synchronized (MerchantOrdersApi.class) {
            orders.clear();
            discounts.clear();
        }
        final Marketplace data = server.data();

        // The seller's own store, as fetched after sign-in and by the ship screen.
        route(server, "GET", "/v1\\.23/stores/([^/]+)", request -> {
            JsonObject store = data.stores.get(request.path(1));
            Reply denied = checkOwner(data, request, store);
            return denied != null ? denied : Reply.ok(store);
        });

        // The store's products, as the discount's product picker lists them, a page at a time.
        route(server, "GET", "/v1\\.23/stores/([^/]+)/products", request -> {
            JsonObject store = data.stores.get(request.path(1));
            Reply denied = checkOwner(data, request, store);
            if (denied != null) {
                return denied;
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject product : data.products.values()) {
                if (request.path(1).equals(product.get("store_id").getAsString())) {
                    found.add(product);
                }
            }
            int limit = Integer.parseInt(request.query("limit"));
            int from = Math.min(found.size(), (Integer.parseInt(request.query("page")) - 1) * limit);
            return Reply.ok(found.subList(from, Math.min(found.size(), from + limit)));
        });

        route(server, "GET", "/v1\\.23/orders", request -> {
            JsonObject store = data.stores.get(request.query("store_id"));
            Reply denied = checkOwner(data, request, store);
            if (denied != null) {
                return denied;
            }
            Date before = request.query("created_at_before") == null ? null : parseDate(request.query("created_at_before"));
            String query = request.query("query") == null ? null : request.query("query").toLowerCase(Locale.US);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject order : orders.values()) {
                if (order.get("store_id").getAsString().equals(store.get("id").getAsString())
                        && (before == null || parseDate(order.get("created_at").getAsString()).before(before))
                        && matches(order, "status", request.query("status"))
                        && matches(order, "payment_status", request.query("payment_status"))
                        && matches(order, "fulfillment_status", request.query("fulfillment_status"))
                        && (query == null || (order.get("number").getAsString() + " " + order.get("email").getAsString() + " "
                        + order.getAsJsonObject("shipping_address").get("name").getAsString()).toLowerCase(Locale.US).contains(query))) {
                    found.add(order);
                }
            }
            found.sort((a, b) -> parseDate(b.get("created_at").getAsString()).compareTo(parseDate(a.get("created_at").getAsString())));
            int limit = request.query("limit") == null ? found.size() : Math.min(found.size(), Integer.parseInt(request.query("limit")));
            return Reply.ok(found.subList(0, limit));
        });

        route(server, "GET", "/v1\\.23/orders/([^/]+)", request -> {
            JsonObject order = orders.get(request.path(1));
            Reply denied = checkOrder(data, request, order);
            return denied != null ? denied : Reply.ok(order);
        });

        route(server, "POST", "/v1\\.23/stores/([^/]+)/orders/([^/]+)/ship", request -> {
            JsonObject order = orders.get(request.path(2));
            Reply denied = checkOrder(data, request, order);
            if (denied != null) {
                return denied;
            }
            if (!isShippable(order)) {
                return Reply.error(422, "validation_error", "The order can't be shipped");
            }
            JsonObject body = request.json().getAsJsonObject();
            String trackingNumber = string(body, "tracking_number");
            String company = string(body, "provider");
            if (body.has("carrier_id")) {
                String[] carrier = carrier(body.get("carrier_id").getAsString());
                if (carrier == null) {
                    return Reply.error(422, "validation_error", "Unknown carrier");
                }
                if (trackingNumber == null || !trackingNumber.matches(carrier[3])) {
                    JsonObject error = new JsonObject();
                    error.addProperty("id", "validation_error");
                    error.addProperty("message", "The tracking number doesn't match the carrier");
                    JsonObject params = new JsonObject();
                    params.addProperty("tracking_number", "invalid");
                    error.add("params", params);
                    return Reply.json(422, error);
                }
                company = carrier[2];
            }
            JsonObject fulfillment = fulfil(data, order, "shipped");
            fulfillment.addProperty("tracking_number", trackingNumber);
            fulfillment.addProperty("shipping_company", company);
            fulfillment.addProperty("email_message", string(body, "email_message"));
            return Reply.empty(204);
        });

        route(server, "POST", "/v1\\.23/orders/([^/]+)/fulfill", request -> {
            JsonObject order = orders.get(request.path(1));
            Reply denied = checkOrder(data, request, order);
            if (denied != null) {
                return denied;
            }
            if (!isShippable(order)) {
                return Reply.error(422, "validation_error", "The order can't be fulfilled");
            }
            fulfil(data, order, "picked_up");
            return Reply.empty(204);
        });

        route(server, "POST", "/v1\\.23/stores/([^/]+)/orders/([^/]+)/cancel", request -> {
            JsonObject order = orders.get(request.path(2));
            Reply denied = checkOrder(data, request, order);
            if (denied != null) {
                return denied;
            }
            if ("cancelled".equals(order.get("status").getAsString())) {
                return Reply.error(422, "validation_error", "The order is already cancelled");
            }
            BigInteger left = new BigInteger(order.get("refundable_total").getAsString());
            if (left.signum() > 0) {
                refund(data, order, left);
            }
            order.addProperty("status", "cancelled");
            order.addProperty("display_status", "cancelled");
            return Reply.empty(204);
        });

        route(server, "POST", "/v1\\.23/orders/([^/]+)/transactions", request -> {
            JsonObject order = orders.get(request.path(1));
            Reply denied = checkOrder(data, request, order);
            if (denied != null) {
                return denied;
            }
            JsonObject body = request.json().getAsJsonObject();
            BigInteger left = new BigInteger(order.get("refundable_total").getAsString());
            BigInteger amount = body.has("amount") ? new BigInteger(body.get("amount").getAsString()) : left;
            if (!body.has("refund_reason") || amount.signum() <= 0 || amount.compareTo(left) > 0
                    || (body.has("currency") && !body.get("currency").getAsString().equals(order.get("currency").getAsString()))) {
                return Reply.error(422, "validation_error", "Invalid refund");
            }
            return Reply.ok(refund(data, order, amount));
        });

        route(server, "POST", "/v1\\.23/orders/([^/]+)/notes", request -> {
            JsonObject order = orders.get(request.path(1));
            Reply denied = checkOrder(data, request, order);
            if (denied != null) {
                return denied;
            }
            JsonObject body = request.json().getAsJsonObject();
            JsonObject note = new JsonObject();
            note.addProperty("id", body.get("note_id").getAsString());
            note.addProperty("order_id", order.get("id").getAsString());
            note.addProperty("text", body.get("text").getAsString());
            note.addProperty("user_id", data.caller(request).get("id").getAsString());
            note.addProperty("created_at", date(new Date()));
            order.getAsJsonArray("internal_notes").add(note);
            return Reply.ok(note);
        });

        route(server, "DELETE", "/v1\\.23/orders/([^/]+)/notes/([^/]+)", request -> {
            JsonObject order = orders.get(request.path(1));
            Reply denied = checkOrder(data, request, order);
            if (denied != null) {
                return denied;
            }
            JsonArray notes = order.getAsJsonArray("internal_notes");
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getAsJsonObject().get("id").getAsString().equals(request.path(2))) {
                    notes.remove(i);
                    return Reply.empty(204);
                }
            }
            return Reply.error(404, "not_found", "No such note");
        });

        route(server, "GET", "/v1/carriers", request -> {
            JsonArray found = new JsonArray();
            for (String[] carrier : CARRIERS) {
                if (carrier[0].equals(request.query("country"))) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", carrier[1]);
                    json.addProperty("name", carrier[2]);
                    found.add(json);
                }
            }
            return Reply.ok(found);
        });

        route(server, "GET", "/v1\\.23/stores/([^/]+)/discounts", request -> {
            JsonObject store = data.stores.get(request.path(1));
            Reply denied = checkOwner(data, request, store);
            if (denied != null) {
                return denied;
            }
            return Reply.ok(discounts(request.path(1)));
        });

        route(server, "POST", "/v1\\.23/stores/([^/]+)/discounts", request -> {
            JsonObject store = data.stores.get(request.path(1));
            Reply denied = checkOwner(data, request, store);
            if (denied != null) {
                return denied;
            }
            JsonObject discount = new JsonObject();
            discount.addProperty("id", data.newId());
            discount.addProperty("store_id", request.path(1));
            discount.addProperty("currency", store.get("currency").getAsString());
            discount.addProperty("use_count", 0);
            Reply invalid = edit(discount, request.json().getAsJsonObject());
            if (invalid != null) {
                return invalid;
            }
            discounts.put(discount.get("id").getAsString(), discount);
            return Reply.ok(discount);
        });

        route(server, "PUT", "/v1\\.23/stores/([^/]+)/discounts/([^/]+)", request -> {
            Reply denied = checkDiscount(data, request);
            if (denied != null) {
                return denied;
            }
            JsonObject discount = new JsonParser().parse(discounts.get(request.path(2)).toString()).getAsJsonObject();
            Reply invalid = edit(discount, request.json().getAsJsonObject());
            if (invalid != null) {
                return invalid;
            }
            discounts.put(discount.get("id").getAsString(), discount);
            return Reply.ok(discount);
        });

        route(server, "DELETE", "/v1\\.23/stores/([^/]+)/discounts/([^/]+)", request -> {
            Reply denied = checkDiscount(data, request);
            if (denied != null) {
                return denied;
            }
            discounts.remove(request.path(2));
            return Reply.empty(204);
        });
    }

    /**
     * A paid order of one item at the store, by card, not yet shipped, placed by the customer now;
     * amounts are in minor units ("4500" is 45.00). Returned as stored, so a test may change it.
     */
    public static synchronized JsonObject addOrder(StubServer server, JsonObject store, String customer, String item, String price) {
        Marketplace data = server.data();
        String id = data.newId();
        String currency = store.get("currency").getAsString();
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("store_id", store.get("id").getAsString());
        order.addProperty("number", String.valueOf(orders.size() + 1001));
        order.addProperty("status", "open");
        order.addProperty("payment_status", "paid");
        order.addProperty("fulfillment_status", "unfulfilled");
        order.addProperty("display_status", "awaiting_fulfillment");
        order.addProperty("created_at", date(new Date(System.currentTimeMillis() - 60000L * (100 - orders.size()))));
        order.addProperty("currency", currency);
        order.addProperty("email", customer.toLowerCase(Locale.US).replaceAll("[^a-z]", "") + "@example.com");
        order.addProperty("token", "t" + id);
        order.addProperty("subtotal", price);
        order.addProperty("shipping_total", "0");
        order.addProperty("tax_total", "0");
        order.addProperty("grand_total", price);
        order.addProperty("refundable_total", price);
        JsonObject address = new JsonObject();
        address.addProperty("name", customer);
        address.addProperty("line1", "1 Main Street");
        address.addProperty("zip", "10001");
        address.addProperty("city", "New York");
        address.addProperty("country", "US");
        order.add("shipping_address", address);
        JsonObject shipping = new JsonObject();
        shipping.addProperty("label", "Standard");
        shipping.addProperty("price", "0");
        shipping.addProperty("currency", currency);
        shipping.addProperty("pricing_type", "fixed");
        order.add("shipping_line", shipping);
        JsonObject line = new JsonObject();
        line.addProperty("id", data.newId());
        line.addProperty("order_id", id);
        line.addProperty("title", item);
        line.addProperty("price", price);
        line.addProperty("total", price);
        line.addProperty("quantity", 1);
        line.addProperty("currency", currency);
        JsonArray items = new JsonArray();
        items.add(line);
        order.add("items", items);
        JsonArray transactions = new JsonArray();
        transactions.add(transaction(data, order, "purchase", price));
        order.add("transactions", transactions);
        order.add("internal_notes", new JsonArray());
        orders.put(id, order);
        return order;
    }

    /** A published, store-wide discount of the store, as stored. */
    public static synchronized JsonObject addDiscount(StubServer server, JsonObject store, String title, String type, String amount) {
        JsonObject discount = new JsonObject();
        discount.addProperty("id", server.data().newId());
        discount.addProperty("store_id", store.get("id").getAsString());
        discount.addProperty("title", title);
        discount.addProperty("type", type);
        discount.addProperty("amount", amount);
        discount.addProperty("currency", store.get("currency").getAsString());
        discount.addProperty("storewide", true);
        discount.addProperty("status", "published");
        discount.addProperty("use_count", 0);
        discounts.put(discount.get("id").getAsString(), discount);
        return discount;
    }

    public static synchronized JsonObject order(String id) {
        return orders.get(id);
    }

    public static synchronized JsonObject discount(String id) {
        return discounts.get(id);
    }

    /** The store's discounts, as stored. */
    static synchronized List<JsonObject> discounts(String storeId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject discount : discounts.values()) {
            if (discount.get("store_id").getAsString().equals(storeId)) {
                found.add(discount);
            }
        }
        return found;
    }

    private static void route(StubServer server, String method, String path, StubServer.Handler handler) {
        server.route(method, HOST, path, request -> {
            synchronized (MerchantOrdersApi.class) {
                return handler.handle(request);
            }
        });
    }

    /** Null when the caller keeps the store, else the error the API answers with. */
    private static Reply checkOwner(Marketplace data, Request request, JsonObject store) {
        JsonObject caller = data.caller(request);
        if (caller == null) {
            return Reply.error(403, "invalid_token", "Invalid access token");
        }
        if (store == null || !store.get("owner_id").getAsString().equals(caller.get("id").getAsString())) {
            return Reply.error(403, "unauthorized_for_store", "Not a keeper of this store");
        }
        return null;
    }

    private static Reply checkOrder(Marketplace data, Request request, JsonObject order) {
        if (order == null) {
            return data.caller(request) == null
                    ? Reply.error(403, "invalid_token", "Invalid access token")
                    : Reply.error(404, "not_found", "No such order");
        }
        return checkOwner(data, request, data.stores.get(order.get("store_id").getAsString()));
    }

    private static Reply checkDiscount(Marketplace data, Request request) {
        Reply denied = checkOwner(data, request, data.stores.get(request.path(1)));
        if (denied != null) {
            return denied;
        }
        JsonObject discount = discounts.get(request.path(2));
        return discount == null || !discount.get("store_id").getAsString().equals(request.path(1))
                ? Reply.error(404, "not_found", "No such discount") : null;
    }

    /** Writes the fields the seller may set onto the discount, or answers why they can't be. */
    private static Reply edit(JsonObject discount, JsonObject body) {
        String type = string(body, "type");
        String amount = string(body, "amount");
        if (string(body, "title") == null || string(body, "title").trim().isEmpty()) {
            return Reply.error(422, "validation_error", "A discount needs a title");
        }
        if (!"money_off".equals(type) && !"percent_off".equals(type)) {
            return Reply.error(422, "validation_error", "Unknown discount type");
        }
        if (amount == null || !amount.matches("\\d+") || Long.parseLong(amount) < 1
                || ("percent_off".equals(type) && Long.parseLong(amount) > 100)) {
            return Reply.error(422, "validation_error", "Invalid amount");
        }
        if (body.has("use_limit") && !body.get("use_limit").isJsonNull()
                && body.get("use_limit").getAsInt() < discount.get("use_count").getAsInt()) {
            return Reply.error(422, "validation_error", "The use limit is below the times already used");
        }
        for (String field : new String[]{"title", "code", "type", "amount", "minimum_price", "storewide",
                "applicable_to", "use_limit", "status"}) {
            discount.remove(field);
            if (body.has(field)) {
                discount.add(field, body.get(field));
            }
        }
        for (String field : new String[]{"valid_from", "valid_to"}) {
            discount.remove(field);
            if (string(body, field) != null) {
                try {
                    SimpleDateFormat sent = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                    discount.addProperty(field, date(sent.parse(string(body, field))));
                } catch (ParseException e) {
                    return Reply.error(422, "validation_error", "Invalid date in " + field);
                }
            }
        }
        return null;
    }

    private static boolean isShippable(JsonObject order) {
        String payment = order.get("payment_status").getAsString();
        return !"fulfilled".equals(order.get("fulfillment_status").getAsString())
                && !"cancelled".equals(order.get("status").getAsString())
                && ("paid".equals(payment) || "refunded_partially".equals(payment));
    }

    private static JsonObject fulfil(Marketplace data, JsonObject order, String displayStatus) {
        JsonObject fulfillment = new JsonObject();
        fulfillment.addProperty("id", data.newId());
        fulfillment.addProperty("order_id", order.get("id").getAsString());
        fulfillment.addProperty("created_at", date(new Date()));
        order.add("fulfillment", fulfillment);
        order.addProperty("fulfillment_status", "fulfilled");
        order.addProperty("display_status", displayStatus);
        return fulfillment;
    }

    private static JsonObject refund(Marketplace data, JsonObject order, BigInteger amount) {
        JsonObject refund = transaction(data, order, "refund", amount.toString());
        order.getAsJsonArray("transactions").add(refund);
        BigInteger left = new BigInteger(order.get("refundable_total").getAsString()).subtract(amount);
        order.addProperty("refundable_total", left.toString());
        String status = left.signum() == 0 ? "refunded_fully" : "refunded_partially";
        order.addProperty("payment_status", status);
        if (!"fulfilled".equals(order.get("fulfillment_status").getAsString())) {
            order.addProperty("display_status", status);
        }
        return refund;
    }

    private static JsonObject transaction(Marketplace data, JsonObject order, String type, String amount) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", data.newId());
        transaction.addProperty("order_id", order.get("id").getAsString());
        transaction.addProperty("type", type);
        transaction.addProperty("gateway", "stripe");
        transaction.addProperty("status", "success");
        transaction.addProperty("amount", amount);
        transaction.addProperty("currency", order.get("currency").getAsString());
        transaction.addProperty("created_at", date(new Date()));
        return transaction;
    }

    private static String[] carrier(String id) {
        for (String[] carrier : CARRIERS) {
            if (carrier[1].equals(id)) {
                return carrier;
            }
        }
        return null;
    }

    private static boolean matches(JsonObject order, String field, String wanted) {
        return wanted == null || wanted.equals(order.get(field).getAsString());
    }

    private static String string(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The API's date form, in UTC. */
    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Date parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
