// Stand-in for the app's shop servers (api.shop.example), for tests: what a shopper sees of a
// store (the store, its published products, store categories, followers, similar stores, shipping
// alternatives, review summary, the likers and related products of a product), the mobile config,
// and the translation of a text. Followers and likers are the users whose
// "followed_store_ids" or "liked_product_ids" hold the store or product; a store's categories,
// shipping alternatives and reviews are the lists of those names in its JSON.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class StorefrontApi {

    private static final String HOST = "api.shop.example";
    private static final String STORE = "/v1\\.23/stores/([^/]+)";
    private static final String PRODUCT = STORE + "/products/([^/]+)";

    /** Config and glossary of each Marketplace, so that they are emptied with it. */
    private static final Map<Marketplace, StorefrontApi> STOREFRONTS = new WeakHashMap<>();

    private final JsonObject config = new JsonObject();
    /** Texts and their translations: [language from, text, language to, translation]. */
    private final List<String[]> glossary = new ArrayList<>();

    private StorefrontApi() {
    }

    private static synchronized StorefrontApi of(StubServer server) {
        StorefrontApi storefront = STOREFRONTS.get(server.data());
        if (storefront == null) {
            storefront = new StorefrontApi();
            STOREFRONTS.put(server.data(), storefront);
        }
        return storefront;
    }

    /** The mobile config asks the app for this version code at least. */
    public static void requireVersion(StubServer server, int minVersion) {
        StorefrontApi storefront = of(server);
        synchronized (storefront) {
            JsonObject android = new JsonObject();
            android.addProperty("min_version", minVersion);
            storefront.config.add("android_2", android);
        }
    }

    /** The mobile config shows the marketplace category in place of the collection. */
    public static void mapCollection(StubServer server, String collectionId, String categoryId) {
        StorefrontApi storefront = of(server);
        synchronized (storefront) {
            if (!storefront.config.has("discovery")) {
                JsonObject discovery = new JsonObject();
                discovery.add("collection_mapping", new JsonArray());
                storefront.config.add("discovery", discovery);
            }
            JsonObject mapping = new JsonObject();
            mapping.addProperty("collection_id", collectionId);
            mapping.addProperty("category_id", categoryId);
            storefront.config.getAsJsonObject("discovery").getAsJsonArray("collection_mapping").add(mapping);
        }
    }

    /** The translation of the text from one language to another. */
    public static void addTranslation(StubServer server, String langFrom, String text, String langTo, String translation) {
        StorefrontApi storefront = of(server);
        synchronized (storefront) {
            storefront.glossary.add(new String[]{langFrom, text, langTo, translation});
        }
    }

    public static void install(final StubServer server) {
        server.route("GET", HOST, STORE, request -> {
            JsonObject store = store(server.data(), request.path(1));
            return store == null ? Reply.error(404, "not_found", "No such store")
                    : Reply.ok(publicStore(server.data(), store, false));
        });
        server.route("GET", HOST, STORE + "/products", request -> products(server, request));
        server.route("GET", HOST, PRODUCT, request -> {
            JsonObject product = product(server.data(), request);
            return product == null ? Reply.error(404, "not_found", "No such product")
                    : Reply.ok(publicProduct(server.data(), product));
        });
        server.route("GET", HOST, PRODUCT + "/likers", request -> {
            JsonObject product = product(server.data(), request);
            if (product == null) {
                return Reply.error(404, "not_found", "No such product");
            }
            List<JsonObject> likers = fans(server.data(), "liked_product_ids", product);
            JsonObject result = new JsonObject();
            JsonObject pagination = new JsonObject();
            pagination.addProperty("total_count", likers.size());
            result.add("pagination", pagination);
            result.add("users", DiscoverApi.page(likers, request));
            return Reply.ok(result);
        });
        server.route("GET", HOST, PRODUCT + "/related", request -> {
            JsonObject product = product(server.data(), request);
            if (product == null) {
                return Reply.error(404, "not_found", "No such product");
            }
            List<JsonObject> related = new ArrayList<>();
            for (JsonObject other : server.data().products.values()) {
                if (other != product && DiscoverApi.published(other) && product.get("store_id").equals(other.get("store_id"))) {
                    related.add(publicProduct(server.data(), other));
                }
            }
            return Reply.ok(DiscoverApi.page(related, request));
        });
        server.route("GET", HOST, STORE + "/categories", request -> {
            JsonObject store = store(server.data(), request.path(1));
            if (store == null) {
                return Reply.error(404, "not_found", "No such store");
            }
            JsonArray list = new JsonArray();
            for (JsonElement element : list(store, "categories")) {
                JsonObject category = copy(element.getAsJsonObject());
                int count = 0;
                for (JsonObject product : storeProducts(server.data(), store)) {
                    for (JsonElement productCategory : list(product, "categories")) {
                        if (category.get("id").equals(productCategory.getAsJsonObject().get("id"))) {
                            count++;
                        }
                    }
                }
                category.addProperty("product_count", count);
                list.add(category);
            }
            return Reply.ok(list);
        });
        server.route("GET", HOST, STORE + "/followers", request -> {
            JsonObject store = store(server.data(), request.path(1));
            return store == null ? Reply.error(404, "not_found", "No such store")
                    : Reply.ok(DiscoverApi.page(fans(server.data(), "followed_store_ids", store), request));
        });
        server.route("GET", HOST, STORE + "/similar", request -> {
            JsonObject store = store(server.data(), request.path(1));
            if (store == null) {
                return Reply.error(404, "not_found", "No such store");
            }
            List<String> categories = new ArrayList<>();
            for (JsonObject product : storeProducts(server.data(), store)) {
                categories.add(DiscoverApi.string(product, "discovery_category_id"));
            }
            List<JsonObject> similar = new ArrayList<>();
            for (JsonObject other : server.data().stores.values()) {
                boolean shared = false;
                for (JsonObject product : storeProducts(server.data(), other)) {
                    shared |= product.has("discovery_category_id") && categories.contains(DiscoverApi.string(product, "discovery_category_id"));
                }
                if (other != store && visible(other) && shared) {
                    similar.add(publicStore(server.data(), other, "store.products".equals(request.query("expand"))));
                }
            }
            return Reply.ok(DiscoverApi.page(similar, request));
        });
        server.route("GET", HOST, STORE + "/shipping_alternatives", request -> {
            JsonObject store = store(server.data(), request.path(1));
            if (store == null) {
                return Reply.error(404, "not_found", "No such store");
            }
            String country = request.query("country");
            JsonArray list = new JsonArray();
            for (JsonElement element : list(store, "shipping_alternatives")) {
                JsonObject alternative = element.getAsJsonObject();
                if (country == null || ((list(alternative, "regions").size() == 0 || list(alternative, "regions").contains(new JsonPrimitive(country)))
                        && !list(alternative, "excluded_regions").contains(new JsonPrimitive(country)))) {
                    list.add(alternative);
                }
            }
            return Reply.ok(list);
        });
        server.route("GET", HOST, "/v1\\.23/reviews/stores/([^/]+)/summary", request -> {
            JsonObject store = store(server.data(), request.path(1));
            if (store == null) {
                return Reply.error(404, "not_found", "No such store");
            }
            int[] counts = new int[6];
            float total = 0;
            for (JsonElement review : list(store, "reviews")) {
                counts[Math.round(review.getAsJsonObject().get("rating").getAsFloat())]++;
                total += review.getAsJsonObject().get("rating").getAsFloat();
            }
            JsonArray ratings = new JsonArray();
            for (int rating = 5; rating >= 1; rating--) {
                JsonObject entry = new JsonObject();
                entry.addProperty("rating", rating);
                entry.addProperty("count", counts[rating]);
                ratings.add(entry);
            }
            int count = list(store, "reviews").size();
            JsonObject summary = new JsonObject();
            summary.addProperty("count", count);
            summary.addProperty("average", count == 0 ? 0 : total / count);
            summary.add("ratings", ratings);
            JsonObject result = new JsonObject();
            result.add("review_summary", summary);
            result.add("top_statements", new JsonArray());
            return Reply.ok(result);
        });
        server.route("GET", HOST, "/v1\\.23/config/mobile", request -> {
            StorefrontApi storefront = of(server);
            synchronized (storefront) {
                return Reply.ok(storefront.config);
            }
        });
        server.route("GET", HOST, "/v1\\.23/translate", request -> {
            StorefrontApi storefront = of(server);
            synchronized (storefront) {
                for (String[] entry : storefront.glossary) {
                    if (entry[1].equals(request.query("text")) && entry[2].equals(request.query("lang_to"))
                            && (request.query("lang_from") == null || entry[0].equals(request.query("lang_from")))) {
                        JsonObject result = new JsonObject();
                        result.add("original", langText(entry[0], entry[1]));
                        result.add("translation", langText(entry[2], entry[3]));
                        return Reply.ok(result);
                    }
                }
            }
            return Reply.error(422, "translation_failed", "The text could not be translated");
        });
    }

    private static Reply products(StubServer server, Request request) {
        Marketplace data = server.data();
        JsonObject store = store(data, request.path(1));
        if (store == null) {
            return Reply.error(404, "not_found", "No such store");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : storeProducts(data, store)) {
            boolean inCategory = request.query("categories") == null;
            for (JsonElement category : list(product, "categories")) {
                inCategory |= category.getAsJsonObject().get("id").getAsString().equals(request.query("categories"));
            }
            if (inCategory && (request.query("slug") == null || request.query("slug").equals(DiscoverApi.string(product, "slug")))) {
                found.add(publicProduct(data, product));
            }
        }
        if ("position".equals(request.query("order_by"))) {
            found.sort(Comparator.comparingInt(product -> product.has("position") ? product.get("position").getAsInt() : 0));
        } else if ("desc".equals(request.query("order"))) {
            found.sort(Comparator.comparing((JsonObject product) -> String.valueOf(DiscoverApi.string(product, "created_at"))).reversed());
        }
        return Reply.ok(DiscoverApi.page(found, request));
    }

    private static JsonObject langText(String lang, String text) {
        JsonObject langText = new JsonObject();
        langText.addProperty("lang", lang);
        langText.addProperty("text", text);
        return langText;
    }

    /** The store of the id, or of the subdomain after "s_". */
    private static JsonObject store(Marketplace data, String id) {
        if (id.startsWith("s_")) {
            for (JsonObject store : data.stores.values()) {
                if (id.substring(2).equals(subdomain(store))) {
                    return store;
                }
            }
        }
        return data.stores.get(id);
    }

    private static JsonObject product(Marketplace data, Request request) {
        JsonObject store = store(data, request.path(1));
        JsonObject product = data.products.get(request.path(2));
        return store != null && product != null && store.get("id").equals(product.get("store_id"))
                && DiscoverApi.published(product) ? product : null;
    }

    private static List<JsonObject> storeProducts(Marketplace data, JsonObject store) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonObject product : data.products.values()) {
            if (store.get("id").equals(product.get("store_id")) && DiscoverApi.published(product)) {
                products.add(product);
            }
        }
        return products;
    }

    /** The users whose list of that name holds the store or product, last added first. */
    private static List<JsonObject> fans(Marketplace data, String listName, JsonObject entry) {
        List<JsonObject> fans = new ArrayList<>();
        for (JsonObject user : data.users.values()) {
            if (list(user, listName).contains(entry.get("id"))) {
                fans.add(0, publicUser(data, user));
            }
        }
        return fans;
    }

    private static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    private static JsonArray list(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }

    /** A store that is not set offline. */
    static boolean visible(JsonObject store) {
        return !store.has("online") || store.get("online").getAsBoolean();
    }

    static String subdomain(JsonObject store) {
        return DiscoverApi.string(store, store.has("subdomain") ? "subdomain" : "username");
    }

    /** The store as shoppers see it, with its follower count, and its products if asked. */
    static JsonObject publicStore(Marketplace data, JsonObject store, boolean withProducts) {
        JsonObject shown = new JsonObject();
        for (String field : new String[]{"id", "name", "description", "short_description", "currency", "country",
                "url", "wallpapers", "logotype", "visible_in_marketplace"}) {
            if (store.has(field)) {
                shown.add(field, store.get(field));
            }
        }
        shown.addProperty("subdomain", subdomain(store));
        shown.addProperty("followers", fans(data, "followed_store_ids", store).size());
        if (withProducts) {
            JsonArray products = new JsonArray();
            for (JsonObject product : storeProducts(data, store)) {
                products.add(publicProduct(data, product));
            }
            shown.add("products", products);
        }
        return shown;
    }

    /** The product with its store's name and subdomain and its like count. */
    static JsonObject publicProduct(Marketplace data, JsonObject product) {
        JsonObject shown = copy(product);
        JsonObject store = data.stores.get(product.get("store_id").getAsString());
        if (store != null) {
            shown.add("store_name", store.get("name"));
            shown.addProperty("store_subdomain", subdomain(store));
        }
        shown.addProperty("likes", fans(data, "liked_product_ids", product).size());
        return shown;
    }

    static JsonObject publicUser(Marketplace data, JsonObject user) {
        JsonObject shown = new JsonObject();
        for (String field : new String[]{"id", "name", "username", "avatar", "short_bio", "url"}) {
            if (user.has(field)) {
                shown.add(field, user.get(field));
            }
        }
        shown.addProperty("follows", list(user, "followed_store_ids").size());
        shown.addProperty("likes", list(user, "liked_product_ids").size());
        return shown;
    }
}
