// Stand-in for the app's servers, for tests: the store a seller runs (api.shop-platform.example):
// the store and its settings, products, store categories, payment and shipping alternatives,
// terms, statistics, the count of its products' likes; with the images of shop.example (uploads
// and seeded ones), the product attribute types (api.marketplace.example), the store's last
// reviews (api.shop.example) and the tracking of the views that the statistics count
// (events.example). Each store keeps its own collections as fields of its JSON object in
// server.data().stores; products are in server.data().products.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class MerchantApi {

    private static final String HOST = "api.shop-platform.example";
    private static final String STORE = "/v1\\.23/stores/([^/]+)";
    private static final String PRODUCTS = "/v1\\.2[36]/stores/([^/]+)/products";
    /** Days that the statistics of metrics/overview cover. */
    private static final int STATS_DAYS = 30;

    /** Answers a request about a store that the caller keeps. */
    private interface StoreHandler {
        Reply handle(Request request, JsonObject store) throws IOException;
    }

    private MerchantApi() {
    }

    public static void install(final StubServer server) {
        server.route("POST", HOST, "/v1\\.23/stores", request -> {
            JsonObject user = server.data().caller(request);
            if (user == null) {
                return Reply.error(403, "invalid_token", "Sign in first");
            }
            String locale = request.json().getAsJsonObject().get("locale").getAsString();
            JsonObject store = server.data().addStore(user.get("id").getAsString(), user.get("name").getAsString());
            store.add("contact_email", user.get("email"));
            store.addProperty("country", locale.substring(locale.indexOf('_') + 1));
            store.addProperty("online", false);
            return Reply.ok(complete(store));
        });
        server.route("GET", HOST, STORE, owned(server, (request, store) -> Reply.ok(store)));
        server.route("PATCH", HOST, STORE, owned(server, (request, store) -> {
            JsonObject vat = request.json().getAsJsonObject().getAsJsonObject("vat");
            String vatNumber = vat == null ? null : string(vat, "vat_number");
            if (vatNumber != null && !vatNumber.isEmpty() && !vatNumber.matches(string(store, "country") + "[0-9A-Z]{8,12}")) {
                return Reply.json(400, new JsonParser().parse("{\"id\": \"invalid_params\", \"message\": \"Invalid VAT number\","
                        + " \"status\": 400, \"params\": {\"tax\": {\"vat_number\": \"invalid\"}}}"));
            }
            for (Map.Entry<String, JsonElement> field : request.json().getAsJsonObject().entrySet()) {
                store.add(field.getKey(), field.getValue());
            }
            if (store.has("online") && store.get("online").getAsBoolean() && !store.has("launched_at")) {
                store.addProperty("launched_at", timestamp());
            }
            return Reply.ok(store);
        }));
        server.route("POST", HOST, STORE + "/validate", owned(server, (request, store) -> {
            String subdomain = request.json().getAsJsonObject().get("subdomain").getAsString();
            for (JsonObject other : server.data().stores.values()) {
                if (other != store && subdomain.equalsIgnoreCase(string(other, "subdomain"))) {
                    return Reply.error(422, "subdomain_taken", "The subdomain is taken");
                }
            }
            return Reply.ok(new JsonObject());
        }));
        server.route("HEAD", HOST, STORE + "/likes", owned(server, (request, store) -> {
            int likes = 0;
            for (JsonObject user : server.data().users.values()) {
                for (JsonElement productId : list(user, "liked_product_ids")) {
                    JsonObject product = server.data().products.get(productId.getAsString());
                    likes += product != null && store.get("id").equals(product.get("store_id")) ? 1 : 0;
                }
            }
            return Reply.empty(200).header("X-Total-Count", String.valueOf(likes));
        }));
        server.route("POST", HOST, STORE + "/activity", owned(server, (request, store) -> {
            store.addProperty("last_activity_at", timestamp());
            return Reply.empty(204);
        }));
        installProducts(server);
        installCategories(server);
        installAlternatives(server);
        installTerms(server);
        installAnalytics(server);
        installReviews(server);
        installMedia(server);
        installAttributeTypes(server);
    }

    private static void installProducts(final StubServer server) {
        server.route("GET", HOST, PRODUCTS, published(server, (request, store) -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject product : server.data().products.values()) {
                if (store.get("id").equals(product.get("store_id"))
                        && (request.query("status") == null || request.query("status").equals(string(product, "status")))
                        && (request.query("query") == null
                        || string(product, "title").toLowerCase().contains(request.query("query").toLowerCase()))
                        && (request.query("categories") == null || inCategory(product, request.query("categories")))) {
                    found.add(product);
                }
            }
            found.sort(Comparator.comparingInt(product -> product.get("position").getAsInt()));
            int limit = request.query("limit") == null ? found.size() : Integer.parseInt(request.query("limit"));
            int page = request.query("page") == null ? 1 : Integer.parseInt(request.query("page"));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
                list.add(found.get(i));
            }
            return Reply.ok(list);
        }));
        server.route("POST", HOST, PRODUCTS, owned(server, (request, store) -> {
            JsonObject product = request.json().getAsJsonObject();
            String id = server.data().newId();
            product.addProperty("id", id);
            product.add("store_id", store.get("id"));
            product.add("store_name", store.get("name"));
            product.add("store_subdomain", store.get("subdomain"));
            product.add("currency", store.get("currency"));
            product.addProperty("created_at", timestamp());
            product.addProperty("position", -Integer.parseInt(id));
            Reply invalid = fill(server, product);
            if (invalid != null) {
                return invalid;
            }
            server.data().products.put(id, product);
            return Reply.ok(product);
        }));
        server.route("GET", HOST, PRODUCTS + "/([^/]+)", owned(server, (request, store) -> {
            if (!request.path(2).contains(",")) {
                JsonObject product = product(server, store, request.path(2));
                return product == null ? Reply.error(404, "not_found", "No such product") : Reply.ok(product);
            }
            JsonArray list = new JsonArray();
            for (String id : request.path(2).split(",")) {
                if (product(server, store, id) != null) {
                    list.add(product(server, store, id));
                }
            }
            return Reply.ok(list);
        }));
        server.route("PATCH", HOST, PRODUCTS + "/([^/]+)", owned(server, (request, store) -> {
            JsonObject product = product(server, store, request.path(2));
            if (product == null) {
                return Reply.error(404, "not_found", "No such product");
            }
            JsonObject changed = copy(product);
            for (Map.Entry<String, JsonElement> field : request.json().getAsJsonObject().entrySet()) {
                if (!field.getKey().equals("id")) {
                    changed.add(field.getKey(), field.getValue());
                }
            }
            Reply invalid = fill(server, changed);
            if (invalid != null) {
                return invalid;
            }
            server.data().products.put(request.path(2), changed);
            return Reply.ok(changed);
        }));
        server.route("PUT", HOST, PRODUCTS + "/([^/]+)", owned(server, (request, store) -> {
            JsonObject moved = product(server, store, request.path(2));
            if (moved == null) {
                return Reply.error(404, "not_found", "No such product");
            }
            List<JsonObject> products = new ArrayList<>();
            for (JsonObject product : server.data().products.values()) {
                if (product != moved && store.get("id").equals(product.get("store_id"))) {
                    products.add(product);
                }
            }
            products.sort(Comparator.comparingInt(product -> product.get("position").getAsInt()));
            products.add(Math.min(Integer.parseInt(request.query("position")), products.size()), moved);
            for (int i = 0; i < products.size(); i++) {
                products.get(i).addProperty("position", i);
            }
            return Reply.empty(204);
        }));
        server.route("DELETE", HOST, PRODUCTS + "/([^/]+)", owned(server, (request, store) -> {
            JsonObject product = product(server, store, request.path(2));
            if (product == null) {
                return Reply.error(404, "not_found", "No such product");
            }
            server.data().products.remove(request.path(2));
            return Reply.ok(product);
        }));
    }

    /**
     * Gives new variations and images their ids and the product its price, the lowest original
     * price of its variations; a variation without a valid price is refused.
     */
    private static Reply fill(StubServer server, JsonObject product) {
        BigDecimal lowest = null;
        for (JsonElement element : product.getAsJsonArray("variations")) {
            JsonObject variation = element.getAsJsonObject();
            if (!variation.has("id") || variation.get("id").isJsonNull()) {
                variation.addProperty("id", server.data().newId());
            }
            BigDecimal price;
            try {
                price = new BigDecimal(string(variation, "original_price"));
            } catch (RuntimeException e) {
                return Reply.error(422, "invalid_price", "Each variation needs a price");
            }
            lowest = lowest == null || price.compareTo(lowest) < 0 ? price : lowest;
        }
        product.addProperty("price", lowest == null ? null : lowest.toPlainString());
        if (product.has("images")) {
            for (JsonElement image : product.getAsJsonArray("images")) {
                if (!image.getAsJsonObject().has("id")) {
                    image.getAsJsonObject().addProperty("id", server.data().newId());
                }
            }
        }
        return null;
    }

    private static boolean inCategory(JsonObject product, String categoryId) {
        if (product.has("categories") && product.get("categories").isJsonArray()) {
            for (JsonElement category : product.getAsJsonArray("categories")) {
                if (categoryId.equals(string(category.getAsJsonObject(), "id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject product(StubServer server, JsonObject store, String id) {
        JsonObject product = server.data().products.get(id);
        return product != null && store.get("id").equals(product.get("store_id")) ? product : null;
    }

    private static void installCategories(final StubServer server) {
        server.route("GET", HOST, STORE + "/categories", owned(server, (request, store) -> {
            for (JsonElement category : list(store, "categories")) {
                int count = 0;
                for (JsonObject product : server.data().products.values()) {
                    if (store.get("id").equals(product.get("store_id"))
                            && inCategory(product, string(category.getAsJsonObject(), "id"))) {
                        count++;
                    }
                }
                category.getAsJsonObject().addProperty("product_count", count);
            }
            return Reply.ok(list(store, "categories"));
        }));
        server.route("POST", HOST, STORE + "/categories", owned(server, (request, store) -> {
            JsonObject category = request.json().getAsJsonObject();
            category.addProperty("id", server.data().newId());
            category.addProperty("position", list(store, "categories").size());
            category.addProperty("product_count", 0);
            list(store, "categories").add(category);
            return Reply.ok(category);
        }));
        server.route("PUT", HOST, STORE + "/categories/([^/]+)", owned(server, (request, store) -> {
            JsonObject category = find(list(store, "categories"), request.path(2));
            if (category == null) {
                return Reply.error(404, "not_found", "No such category");
            }
            category.add("title", request.json().getAsJsonObject().get("title"));
            return Reply.ok(category);
        }));
        server.route("DELETE", HOST, STORE + "/categories/([^/]+)", owned(server, (request, store) -> {
            JsonObject category = find(list(store, "categories"), request.path(2));
            if (category == null) {
                return Reply.error(404, "not_found", "No such category");
            }
            list(store, "categories").remove(category);
            for (JsonObject product : server.data().products.values()) {
                if (store.get("id").equals(product.get("store_id")) && inCategory(product, request.path(2))) {
                    JsonArray kept = new JsonArray();
                    for (JsonElement element : product.getAsJsonArray("categories")) {
                        if (!request.path(2).equals(string(element.getAsJsonObject(), "id"))) {
                            kept.add(element);
                        }
                    }
                    product.add("categories", kept);
                }
            }
            return Reply.empty(204);
        }));
        server.route("PUT", HOST, STORE + "/categories_order", owned(server, (request, store) -> {
            JsonArray ordered = new JsonArray();
            for (JsonElement id : request.json().getAsJsonObject().getAsJsonArray("categories_order")) {
                JsonObject category = find(list(store, "categories"), id.getAsString());
                if (category == null) {
                    return Reply.error(409, "conflict", "The categories have changed");
                }
                category.addProperty("position", ordered.size());
                ordered.add(category);
            }
            if (ordered.size() != list(store, "categories").size()) {
                return Reply.error(409, "conflict", "The categories have changed");
            }
            store.add("categories", ordered);
            return Reply.empty(204);
        }));
    }

    private static void installAlternatives(final StubServer server) {
        server.route("GET", HOST, STORE + "/payment_alternatives",
                owned(server, (request, store) -> Reply.ok(list(store, "payment_alternatives"))));
        server.route("POST", HOST, STORE + "/payment_alternatives", owned(server, (request, store) -> {
            JsonObject body = request.json().getAsJsonObject();
            if (find(list(store, "payment_alternatives"), string(body, "id")) != null) {
                return Reply.error(409, "conflict", "The payment alternative exists");
            }
            JsonObject alternative = new JsonObject();
            alternative.add("id", body.get("id"));
            JsonObject extras = new JsonObject();
            extras.add("email", body.get("email"));
            alternative.add("extras", extras);
            list(store, "payment_alternatives").add(alternative);
            return Reply.ok(alternative);
        }));
        server.route("DELETE", HOST, STORE + "/payment_alternatives/([^/]+)", owned(server, (request, store) ->
                list(store, "payment_alternatives").remove(find(list(store, "payment_alternatives"), request.path(2)))
                        ? Reply.empty(204) : Reply.error(404, "not_found", "No such payment alternative")));

        server.route("GET", HOST, STORE + "/shipping_alternatives",
                owned(server, (request, store) -> Reply.ok(list(store, "shipping_alternatives"))));
        server.route("POST", HOST, STORE + "/shipping_alternatives", owned(server, (request, store) -> {
            JsonObject alternative = request.json().getAsJsonObject();
            alternative.addProperty("id", server.data().newId());
            alternative.add("currency", store.get("currency"));
            list(store, "shipping_alternatives").add(alternative);
            return Reply.ok(alternative);
        }));
        server.route("PUT", HOST, STORE + "/shipping_alternatives/([^/]+)", owned(server, (request, store) -> {
            JsonArray alternatives = list(store, "shipping_alternatives");
            JsonObject old = find(alternatives, request.path(2));
            if (old == null) {
                return Reply.error(404, "not_found", "No such shipping alternative");
            }
            JsonObject alternative = request.json().getAsJsonObject();
            alternative.addProperty("id", request.path(2));
            alternative.add("currency", store.get("currency"));
            alternatives.set(indexOf(alternatives, old), alternative);
            return Reply.ok(alternative);
        }));
        server.route("DELETE", HOST, STORE + "/shipping_alternatives/([^/]+)", owned(server, (request, store) ->
                list(store, "shipping_alternatives").remove(find(list(store, "shipping_alternatives"), request.path(2)))
                        ? Reply.empty(204) : Reply.error(404, "not_found", "No such shipping alternative")));
    }

    /**
     * The terms options of the platform: its standard terms, and the store's own ("custom") terms
     * and return policy, kept in the store's "custom_terms" and "custom_return_policy". The option
     * the store uses is its "terms_option", the standard one until it chooses.
     */
    private static void installTerms(final StubServer server) {
        server.route("GET", HOST, "/v1\\.23/terms", request -> {
            JsonObject store = server.data().stores.get(request.query("store_id"));
            Reply denied = deny(server, request, store);
            if (denied != null) {
                return denied;
            }
            JsonObject options = new JsonObject();
            options.addProperty("locale", request.query("locale"));
            options.add("region", store.get("country"));
            options.addProperty("version", "1");
            JsonArray list = new JsonArray();
            for (String type : new String[]{"standard", "custom"}) {
                list.add(termsOption(store, type));
            }
            options.add("options", list);
            return Reply.ok(options);
        });
        server.route("POST", HOST, STORE + "/terms", owned(server, (request, store) -> {
            JsonObject body = request.json().getAsJsonObject();
            String type = string(body, "option");
            if (!"standard".equals(type) && !"custom".equals(type)) {
                return Reply.error(422, "invalid_option", "No such terms option");
            }
            if (body.has("custom_terms")) {
                store.add("custom_terms", body.get("custom_terms"));
            }
            if (body.has("custom_return_policy")) {
                store.add("custom_return_policy", body.get("custom_return_policy"));
            }
            store.addProperty("terms_option", type);
            JsonObject terms = new JsonObject();
            terms.add("region", store.get("country"));
            terms.addProperty("version", "1");
            terms.add("option", termsOption(store, type));
            return Reply.ok(terms);
        }));
    }

    private static JsonObject termsOption(JsonObject store, String type) {
        JsonObject option = new JsonObject();
        option.addProperty("type", type);
        boolean custom = type.equals("custom");
        option.addProperty("title", custom ? "Your own terms" : "Standard terms");
        option.addProperty("description", custom ? "Terms and return policy you write" : "The terms of the platform");
        option.addProperty("terms", custom ? string(store, "custom_terms") : "<p>Standard terms of sale</p>");
        option.addProperty("return_policy", custom ? string(store, "custom_return_policy") : "<p>Returns within 14 days</p>");
        option.addProperty("selected", type.equals(store.has("terms_option") ? string(store, "terms_option") : "standard"));
        return option;
    }

    /**
     * Statistics and insights count from the store's "daily" series: for "visits" and "orders" a
     * "marketplace" and a "custom" (own shop) count per day, for "followers" the new followers per
     * day; each array is oldest first and ends today. The views that the app tracks add to today's
     * marketplace visits.
     */
    private static void installAnalytics(final StubServer server) {
        server.route("GET", HOST, STORE + "/metrics/overview", owned(server, (request, store) -> {
            JsonObject stats = new JsonObject();
            stats.addProperty("createdAt", timestamp());
            stats.addProperty("days", STATS_DAYS);
            stats.add("orders", stat(sum(store, "orders", "marketplace", 0) + sum(store, "orders", "custom", 0),
                    sum(store, "orders", "marketplace", STATS_DAYS) + sum(store, "orders", "custom", STATS_DAYS)));
            stats.add("visits", stat(sum(store, "visits", "custom", 0), sum(store, "visits", "custom", STATS_DAYS)));
            stats.add("marketplace_visits",
                    stat(sum(store, "visits", "marketplace", 0), sum(store, "visits", "marketplace", STATS_DAYS)));
            int followers = store.has("followers") ? store.get("followers").getAsInt() : 0;
            stats.add("followers", stat(followers, followers - sum(store, "followers", null, 0)));
            return Reply.ok(stats);
        }));
        server.route("GET", HOST, "/v1\\.23/insights/([^/]+)/(views/store|orders)", owned(server, (request, store) -> {
            String metric = request.path(2).equals("orders") ? "orders" : "visits";
            LocalDate start = OffsetDateTime.parse(request.query("start"),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).toLocalDate();
            int days = (int) ChronoUnit.DAYS.between(start, LocalDate.now(ZoneOffset.UTC)) + 1;
            JsonArray buckets = new JsonArray();
            for (int i = 0; i < days; i++) {
                buckets.add(start.plusDays(i).toString());
            }
            JsonObject insights = new JsonObject();
            insights.add("buckets", buckets);
            for (String channel : new String[]{"marketplace", "custom"}) {
                JsonArray values = new JsonArray();
                int total = 0;
                for (int i = days - 1; i >= 0; i--) {
                    int count = day(store, metric, channel, i);
                    values.add(count);
                    total += count;
                }
                JsonObject value = new JsonObject();
                value.addProperty("current_total", total);
                int previous = 0;
                for (int i = days; i < 2 * days; i++) {
                    previous += day(store, metric, channel, i);
                }
                value.addProperty("previous_total", previous);
                value.add("values", values);
                insights.add(channel, value);
            }
            return Reply.ok(insights);
        }));
        server.route("GET", "events.example", "/t\\.gif", request -> {
            JsonObject payload = new JsonParser().parse(new String(Base64.getDecoder().decode(request.query("b")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : payload.getAsJsonArray("events")) {
                JsonObject event = element.getAsJsonObject();
                JsonObject store = server.data().stores.get(string(event, "store_id"));
                if (store != null && "viewed".equals(string(event, "predicate"))) {
                    JsonArray today = series(store, "visits", "marketplace");
                    if (today.size() == 0) {
                        today.add(0);
                    }
                    today.set(today.size() - 1, new JsonPrimitive(today.get(today.size() - 1).getAsInt() + 1));
                }
            }
            return Reply.empty(200);
        });
    }

    private static JsonObject stat(int current, int previous) {
        JsonObject stat = new JsonObject();
        JsonObject period = new JsonObject();
        period.addProperty("count", current);
        stat.add("current", period);
        period = new JsonObject();
        period.addProperty("count", previous);
        stat.add("previous", period);
        return stat;
    }

    /** The series of the metric and channel (or the metric itself without a channel), made empty the first time. */
    private static JsonArray series(JsonObject store, String metric, String channel) {
        if (!store.has("daily")) {
            store.add("daily", new JsonObject());
        }
        JsonObject daily = store.getAsJsonObject("daily");
        if (channel == null) {
            return list(daily, metric);
        }
        if (!daily.has(metric)) {
            daily.add(metric, new JsonObject());
        }
        return list(daily.getAsJsonObject(metric), channel);
    }

    /** The count of the day that is daysAgo days before today. */
    private static int day(JsonObject store, String metric, String channel, int daysAgo) {
        JsonArray series = series(store, metric, channel);
        int index = series.size() - 1 - daysAgo;
        return index >= 0 ? series.get(index).getAsInt() : 0;
    }

    /** The sum over the STATS_DAYS days that end daysAgo days before today. */
    private static int sum(JsonObject store, String metric, String channel, int daysAgo) {
        int sum = 0;
        for (int i = daysAgo; i < daysAgo + STATS_DAYS; i++) {
            sum += day(store, metric, channel, i);
        }
        return sum;
    }

    /**
     * The last reviews of the store's "reviews" (each as the app reads a review: rating,
     * data.public_message, user, order_id, modified_at), newest first. Their summary is
     * StorefrontApi's.
     */
    private static void installReviews(final StubServer server) {
        server.route("GET", "api.shop.example", "/v1\\.23/reviews/stores/([^/]+)", request -> {
            JsonObject store = server.data().stores.get(request.path(1));
            if (store == null) {
                return Reply.error(404, "not_found", "No such store");
            }
            JsonArray reviews = new JsonArray();
            JsonArray all = list(store, "reviews");
            int limit = request.query("limit") == null ? all.size() : Integer.parseInt(request.query("limit"));
            for (int i = all.size() - 1; i >= 0 && reviews.size() < limit; i--) {
                reviews.add(all.get(i));
            }
            JsonObject page = new JsonObject();
            page.add("reviews", reviews);
            return Reply.ok(page);
        });
    }

    /**
     * The upload of an image by a store the caller keeps or by the caller itself (owner_type
     * "user"), kept in the store's or the user's "media"; each upload is served at its url as the
     * bytes uploaded. The other images of shop.example that the data names (the stores'
     * wallpapers, the collections' heroes) are served as a plain dark picture.
     */
    private static void installMedia(final StubServer server) {
        server.route("POST", "shop.example", "/media/upload", request -> {
            boolean byUser = "user".equals(request.query("owner_type"));
            JsonObject owner = (byUser ? server.data().users : server.data().stores).get(request.query("owner_id"));
            JsonObject caller = server.data().caller(request);
            Reply denied = !byUser ? deny(server, request, owner)
                    : caller == null ? Reply.error(403, "invalid_token", "Sign in first")
                    : owner != caller ? Reply.error(403, "unauthorized_for_user", "Not allowed for this user") : null;
            if (denied != null) {
                return denied;
            }
            byte[] bytes = request.header("Content-Type").startsWith("multipart/") ? part(request, "images") : null;
            if (bytes == null) {
                return Reply.error(400, "no_image", "No image in the upload");
            }
            String path = "/media/" + request.query("media_type") + "/" + server.data().newId() + ".jpg";
            server.data().media.put(path, bytes);
            JsonObject image = new JsonObject();
            image.addProperty("url", "https://shop.example" + path);
            list(owner, "media").add(image);
            JsonArray images = new JsonArray();
            images.add(image);
            return Reply.ok(images);
        });
        server.route("GET", "shop.example", "/media/.+", request -> {
            byte[] image = server.data().media.get(request.path(0));
            String url = "https://shop.example" + request.path(0);
            if (image == null && (DiscoverApi.names(server, url) || (server.data().users.values().toString()
                    + server.data().stores.values() + server.data().products.values()).contains(url))) {
                image = plainPicture();
            }
            return image == null ? Reply.error(404, "not_found", "No such image")
                    : Reply.bytes(image, URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image)));
        });
    }

    /** The content of the multipart body's part of that name, or null. */
    private static byte[] part(Request request, String name) {
        String boundary = "--" + request.header("Content-Type").replaceFirst(".*boundary=", "");
        for (String part : new String(request.bytes(), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int content = part.indexOf("\r\n\r\n");
            if (content >= 0 && part.substring(0, content).contains("name=\"" + name + "\"")) {
                return part.substring(content + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** A small PNG of one dark blue-grey, on which white words and icons stay readable. */
    private static byte[] plainPicture() throws IOException {
        int[] pixels = new int[32 * 16];
        Arrays.fill(pixels, 0x37474F);
        BufferedImage picture = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, 32, 16, pixels, 0, 32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return png.toByteArray();
    }

    /**
     * The product attribute types: sizes for clothing (1) and shoes (2) of the categories of
     * categories.json, colors for every category, and the custom option type.
     */
    private static void installAttributeTypes(final StubServer server) {
        final JsonObject data = new JsonObject();
        JsonArray types = new JsonArray();
        types.add(attributeType("size_clothing", "size", "enum", "Clothing sizes", "S", "M", "L"));
        types.add(attributeType("size_shoes", "size", "enum", "Shoe sizes", "38", "39", "40", "41", "42"));
        types.add(attributeType("color", "color", "enum", "Color", "Black", "White", "Red"));
        types.add(attributeType("custom", "custom", "string", "Option"));
        data.add("types", types);
        JsonObject sizes = new JsonObject();
        sizes.add("1", array("size_clothing"));
        sizes.add("2", array("size_shoes"));
        JsonObject colors = new JsonObject();
        colors.add("default", array("color"));
        JsonObject mapping = new JsonObject();
        mapping.add("size", sizes);
        mapping.add("color", colors);
        data.add("class_category_mapping", mapping);
        server.route("GET", "api.marketplace.example", "/v1\\.26/discovery/product_attributes", request -> Reply.ok(data));
    }

    private static JsonObject attributeType(String id, String attributeClass, String type, String name, String... values) {
        JsonObject attributeType = new JsonObject();
        attributeType.addProperty("id", id);
        attributeType.addProperty("type", type);
        attributeType.addProperty("attribute_class", attributeClass);
        attributeType.addProperty("name", name);
        JsonArray options = new JsonArray();
        for (String value : values) {
            JsonObject option = new JsonObject();
            option.addProperty("name", value);
            option.addProperty("value", value.toLowerCase());
            options.add(option);
        }
        attributeType.add("values", options);
        return attributeType;
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /** The handler, run only when the caller keeps the store of the path's first group. */
    private static StubServer.Handler owned(final StubServer server, final StoreHandler handler) {
        return request -> {
            JsonObject store = server.data().stores.get(request.path(1));
            Reply denied = deny(server, request, store);
            if (denied != null) {
                return denied;
            }
            return handler.handle(request, complete(store));
        };
    }

    /** The handler, run for anyone who asks for the store's published products only, else as owned. */
    private static StubServer.Handler published(final StubServer server, final StoreHandler handler) {
        return request -> "published".equals(request.query("status")) && server.data().stores.containsKey(request.path(1))
                ? handler.handle(request, complete(server.data().stores.get(request.path(1))))
                : owned(server, handler).handle(request);
    }

    /** The store with the subdomain, the tax settings and the primary address that every store has. */
    private static JsonObject complete(JsonObject store) {
        if (!store.has("subdomain")) {
            store.add("subdomain", store.get("username"));
        }
        if (!store.has("vat")) {
            JsonObject vat = new JsonObject();
            vat.addProperty("rate", "0");
            vat.add("region", store.get("country"));
            store.add("vat", vat);
        }
        if (!store.has("primary_address")) {
            JsonObject address = new JsonObject();
            address.add("store_id", store.get("id"));
            address.add("country", store.get("country"));
            store.add("primary_address", address);
        }
        return store;
    }

    private static Reply deny(StubServer server, Request request, JsonObject store) {
        JsonObject user = server.data().caller(request);
        if (user == null) {
            return Reply.error(403, "invalid_token", "Sign in first");
        }
        if (store == null || !user.get("id").equals(store.get("owner_id"))) {
            return Reply.error(403, "unauthorized_for_store", "Not a keeper of this store");
        }
        return null;
    }

    /** The store's list under the name, made empty the first time. */
    private static JsonArray list(JsonObject store, String name) {
        if (!store.has(name) || !store.get(name).isJsonArray()) {
            store.add(name, new JsonArray());
        }
        return store.getAsJsonArray(name);
    }

    private static JsonObject find(JsonArray list, String id) {
        return find(list, id, "id");
    }

    private static JsonObject find(JsonArray list, String value, String field) {
        for (JsonElement element : list) {
            if (value != null && value.equals(string(element.getAsJsonObject(), field))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static int indexOf(JsonArray list, JsonObject element) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == element) {
                return i;
            }
        }
        return -1;
    }

    /** Now in the API's date format. */
    private static String timestamp() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SS").format(OffsetDateTime.now(ZoneOffset.UTC));
    }

    private static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
