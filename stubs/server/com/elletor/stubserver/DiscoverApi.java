// Stand-in for the app's discovery servers (api.marketplace.example), for tests: the collections
// of the home screen and their items, the marketplace categories and their products, the search
// of products, stores and users with its suggestions, and the activity cards of a user (the new
// products of the stores it follows, "followed_store_ids" of its JSON). Products are searched and
// listed when their "status" is "published"; a product belongs to the marketplace category of its
// "discovery_category_id" and to the ancestors of that category. Prices are in cents (minor units),
// the products' as in filters and percentiles; each collection has a hero image.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class DiscoverApi {

    private static final String HOST = "api.marketplace.example";
    private static final String PREFIX = "/v1\\.23";

    /** Collection ids go on across the Marketplaces of a test run, as the app keeps the config's. */
    private static final AtomicInteger COLLECTION_IDS = new AtomicInteger();
    /** Discovery data of each Marketplace, so that it is emptied with it. */
    private static final Map<Marketplace, DiscoverApi> DISCOVERIES = new WeakHashMap<>();

    private final Map<String, JsonObject> collections = new LinkedHashMap<>();
    /** The items of each collection: {"type", "id"} of a product, store or user of the data. */
    private final Map<String, List<JsonObject>> items = new LinkedHashMap<>();
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();

    private DiscoverApi() {
    }

    private static synchronized DiscoverApi of(StubServer server) {
        DiscoverApi discover = DISCOVERIES.get(server.data());
        if (discover == null) {
            discover = new DiscoverApi();
            DISCOVERIES.put(server.data(), discover);
        }
        return discover;
    }

    /** A new collection with the layout ("splash", "campaign", "carousel", "inline") and content type. */
    public static JsonObject addCollection(StubServer server, String name, String layout, String contentType) {
        DiscoverApi discover = of(server);
        synchronized (discover) {
            JsonObject collection = new JsonObject();
            collection.addProperty("id", "c" + COLLECTION_IDS.incrementAndGet());
            collection.addProperty("name", name);
            collection.addProperty("layout", layout);
            collection.addProperty("content_type", contentType);
            collection.addProperty("auth_type", "none");
            JsonObject hero = new JsonObject();
            hero.addProperty("url", "https://shop.example/media/collection/" + collection.get("id").getAsString() + ".jpg");
            JsonObject images = new JsonObject();
            images.add("full_hero", hero);
            collection.add("images", images);
            discover.collections.put(collection.get("id").getAsString(), collection);
            discover.items.put(collection.get("id").getAsString(), new ArrayList<>());
            return collection;
        }
    }

    /** Whether a collection names the url (of its image). */
    static boolean names(StubServer server, String url) {
        DiscoverApi discover = of(server);
        synchronized (discover) {
            return discover.collections.values().toString().contains(url);
        }
    }

    /** Puts the product, store or user (type "product", "store", "user") of the data in the collection. */
    public static void addItem(StubServer server, String collectionId, String type, String id) {
        DiscoverApi discover = of(server);
        synchronized (discover) {
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            item.addProperty("id", id);
            discover.items.get(collectionId).add(item);
        }
    }

    /** A new marketplace category, under the parent category unless that is null. */
    public static JsonObject addCategory(StubServer server, String name, String parentId) {
        DiscoverApi discover = of(server);
        synchronized (discover) {
            JsonObject category = new JsonObject();
            category.addProperty("id", server.data().newId());
            category.addProperty("name", name);
            category.addProperty("slug", name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
            category.addProperty("parent_id", parentId);
            discover.categories.put(category.get("id").getAsString(), category);
            return category;
        }
    }

    public static void install(final StubServer server) {
        server.route("GET", HOST, PREFIX + "/collections", request -> of(server).collections(server, request));
        server.route("GET", HOST, PREFIX + "/collections/([^/]+)", request -> {
            JsonObject collection = of(server).collections.get(request.path(1));
            return collection == null ? Reply.error(404, "not_found", "No such collection") : Reply.ok(collection);
        });
        server.route("GET", HOST, PREFIX + "/collections/([^/]+)/items", request -> of(server).items(server, request));
        server.route("GET", HOST, PREFIX + "/categories", request -> of(server).categories());
        server.route("GET", HOST, PREFIX + "/categories/([^/]+)/products",
                request -> of(server).categoryProducts(server, request));
        server.route("GET", HOST, PREFIX + "/search/products", request -> of(server).searchProducts(server, request));
        server.route("GET", HOST, PREFIX + "/search/stores", request -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject store : server.data().stores.values()) {
                if (StorefrontApi.visible(store) && matches(store, "name", request.query("query"))) {
                    found.add(StorefrontApi.publicStore(server.data(), store, "store.products".equals(request.query("expand"))));
                }
            }
            JsonObject result = new JsonObject();
            result.add("pagination", pagination(found.size()));
            result.add("stores", page(found, request));
            return Reply.ok(result);
        });
        server.route("GET", HOST, PREFIX + "/search/users", request -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : server.data().users.values()) {
                if (matches(user, "name", request.query("query")) || matches(user, "username", request.query("query"))) {
                    found.add(StorefrontApi.publicUser(server.data(), user));
                }
            }
            JsonObject result = new JsonObject();
            result.add("pagination", pagination(found.size()));
            result.add("users", page(found, request));
            return Reply.ok(result);
        });
        server.route("GET", HOST, PREFIX + "/discovery/suggest", request -> of(server).suggest(server, request));
        server.route("GET", HOST, PREFIX + "/users/([^/]+)/activity", request -> activity(server, request));
    }

    private synchronized Reply collections(StubServer server, Request request) {
        boolean signedIn = server.data().caller(request) != null;
        JsonArray list = new JsonArray();
        for (JsonObject collection : collections.values()) {
            if (signedIn || !"required".equals(collection.get("auth_type").getAsString())) {
                list.add(collection);
            }
        }
        return Reply.ok(list);
    }

    private synchronized Reply items(StubServer server, Request request) {
        JsonObject collection = collections.get(request.path(1));
        if (collection == null) {
            return Reply.error(404, "not_found", "No such collection");
        }
        if ("required".equals(collection.get("auth_type").getAsString()) && server.data().caller(request) == null) {
            return Reply.error(401, "unauthorized", "A valid access token is required");
        }
        Marketplace data = server.data();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject reference : items.get(request.path(1))) {
            String type = reference.get("type").getAsString();
            String id = reference.get("id").getAsString();
            JsonObject shown;
            if (type.equals("product")) {
                JsonObject product = data.products.get(id);
                shown = product == null || !published(product) || !inPriceRange(product, request.query("filter"))
                        ? null : StorefrontApi.publicProduct(data, product);
            } else if (type.equals("store")) {
                JsonObject store = data.stores.get(id);
                shown = store == null || !StorefrontApi.visible(store) ? null
                        : StorefrontApi.publicStore(data, store, "item.products".equals(request.query("expand")));
            } else {
                JsonObject user = data.users.get(id);
                shown = user == null ? null : StorefrontApi.publicUser(data, user);
            }
            if (shown != null) {
                JsonObject item = new JsonObject();
                item.add("collection_id", collection.get("id"));
                item.addProperty("type", type);
                item.addProperty("id", id);
                item.add("item", shown);
                found.add(item);
            }
        }
        order(found, request, "item");
        JsonObject result = new JsonObject();
        result.add("items", page(found, request));
        return Reply.ok(result);
    }

    private synchronized Reply categories() {
        JsonArray list = new JsonArray();
        for (JsonObject category : categories.values()) {
            list.add(category);
        }
        return Reply.ok(list);
    }

    private synchronized Reply categoryProducts(StubServer server, Request request) {
        if (!categories.containsKey(request.path(1))) {
            return Reply.error(404, "not_found", "No such category");
        }
        List<JsonObject> inCategory = new ArrayList<>();
        for (JsonObject product : server.data().products.values()) {
            if (published(product) && inCategory(product, request.path(1))) {
                inCategory.add(StorefrontApi.publicProduct(server.data(), product));
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : inCategory) {
            if (inPriceRange(product, request.query("filter"))) {
                found.add(product);
            }
        }
        order(found, request, null);
        JsonObject result = new JsonObject();
        result.add("products", page(found, request));
        result.add("meta", priceMeta(inCategory));
        return Reply.ok(result);
    }

    private synchronized Reply searchProducts(StubServer server, Request request) {
        String category = filter(request.query("filter"), "category");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject product : server.data().products.values()) {
            if (published(product) && matches(product, "title", request.query("query"))) {
                matching.add(StorefrontApi.publicProduct(server.data(), product));
            }
        }
        List<JsonObject> found = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject product : matching) {
            if (!inPriceRange(product, request.query("filter"))) {
                continue;
            }
            for (JsonObject marketCategory : categories.values()) {
                if (inCategory(product, marketCategory.get("id").getAsString())) {
                    counts.merge(marketCategory.get("id").getAsString(), 1, Integer::sum);
                }
            }
            if (category == null || inCategory(product, slugToId(category))) {
                found.add(product);
            }
        }
        order(found, request, null);
        JsonArray values = new JsonArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("value", count.getKey());
            value.addProperty("count", count.getValue());
            values.add(value);
        }
        JsonObject facet = new JsonObject();
        facet.addProperty("dimension", "market_category_id");
        facet.add("values", values);
        JsonArray facets = new JsonArray();
        facets.add(facet);
        JsonObject result = new JsonObject();
        result.add("pagination", pagination(found.size()));
        result.add("products", page(found, request));
        result.add("facets", facets);
        result.add("meta", priceMeta(matching));
        return Reply.ok(result);
    }

    private synchronized Reply suggest(StubServer server, Request request) {
        Marketplace data = server.data();
        String query = request.query("query");
        JsonArray list = new JsonArray();
        for (JsonObject category : categories.values()) {
            if (matches(category, "name", query)) {
                list.add(suggestion("market_category", category));
            }
        }
        for (JsonObject product : data.products.values()) {
            if (published(product) && matches(product, "title", query)) {
                list.add(suggestion("product", StorefrontApi.publicProduct(data, product)));
            }
        }
        for (JsonObject store : data.stores.values()) {
            if (StorefrontApi.visible(store) && matches(store, "name", query)) {
                list.add(suggestion("store", StorefrontApi.publicStore(data, store, false)));
            }
        }
        for (JsonObject user : data.users.values()) {
            if (matches(user, "name", query) || matches(user, "username", query)) {
                list.add(suggestion("user", StorefrontApi.publicUser(data, user)));
            }
        }
        JsonObject result = new JsonObject();
        result.add("items", list);
        return Reply.ok(result);
    }

    /**
     * One card for each followed store with products, newest follow first: the store, then its
     * products, newest first, each with its link "{owner}/store/{store}[/product/{product}]".
     */
    private static Reply activity(StubServer server, Request request) {
        Marketplace data = server.data();
        JsonObject caller = data.caller(request);
        if (caller == null) {
            return Reply.error(401, "unauthorized", "A valid access token is required");
        }
        if (!caller.get("id").getAsString().equals(request.path(1))) {
            return Reply.error(403, "unauthorized_for_user", "Not allowed for this user");
        }
        List<JsonObject> cards = new ArrayList<>();
        JsonArray followed = caller.has("followed_store_ids") ? caller.getAsJsonArray("followed_store_ids") : new JsonArray();
        for (JsonElement storeId : followed) {
            JsonObject store = data.stores.get(storeId.getAsString());
            if (store == null || !StorefrontApi.visible(store)) {
                continue;
            }
            List<JsonObject> products = new ArrayList<>();
            for (JsonObject product : data.products.values()) {
                if (published(product) && store.get("id").equals(product.get("store_id"))) {
                    products.add(product);
                }
            }
            if (products.isEmpty()) {
                continue;
            }
            products.sort(Comparator.comparing((JsonObject product) -> String.valueOf(string(product, "created_at"))).reversed());
            String storePath = store.get("owner_id").getAsString() + "/store/" + store.get("id").getAsString();
            JsonArray cardItems = new JsonArray();
            JsonObject storeItem = suggestion("store", StorefrontApi.publicStore(data, store, false));
            storeItem.addProperty("action", storePath);
            cardItems.add(storeItem);
            for (JsonObject product : products) {
                JsonObject productItem = suggestion("product", StorefrontApi.publicProduct(data, product));
                productItem.addProperty("action", storePath + "/product/" + product.get("id").getAsString());
                cardItems.add(productItem);
            }
            JsonObject card = new JsonObject();
            card.addProperty("id", store.get("id").getAsString() + "-" + products.get(0).get("id").getAsString());
            card.addProperty("type", "new-products-followed-store");
            card.add("title", store.get("name"));
            card.add("items", cardItems);
            cards.add(0, card);
        }
        JsonArray list = new JsonArray();
        cards.forEach(list::add);
        return Reply.ok(list);
    }

    private static JsonObject suggestion(String type, JsonObject data) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.add("data", data);
        return item;
    }

    private boolean inCategory(JsonObject product, String categoryId) {
        String id = string(product, "discovery_category_id");
        while (id != null) {
            if (id.equals(categoryId)) {
                return true;
            }
            JsonObject category = categories.get(id);
            id = category == null ? null : string(category, "parent_id");
        }
        return false;
    }

    private String slugToId(String slug) {
        for (JsonObject category : categories.values()) {
            if (slug.equals(category.get("slug").getAsString())) {
                return category.get("id").getAsString();
            }
        }
        return "";
    }

    static boolean published(JsonObject product) {
        return "published".equals(string(product, "status"));
    }

    private static boolean matches(JsonObject object, String field, String query) {
        return query != null && string(object, field) != null
                && string(object, field).toLowerCase().contains(query.toLowerCase());
    }

    private static long cents(JsonObject product) {
        return new BigDecimal(product.get("price").getAsString()).longValue();
    }

    /** A part of a filter as the app writes it, "min_price:100,max_price:900,category:shoes". */
    private static String filter(String filter, String name) {
        if (filter != null) {
            for (String part : filter.split(",")) {
                if (part.startsWith(name + ":")) {
                    return part.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static boolean inPriceRange(JsonObject product, String filter) {
        String min = filter(filter, "min_price");
        String max = filter(filter, "max_price");
        return (min == null || cents(product) >= Long.parseLong(min)) && (max == null || cents(product) <= Long.parseLong(max));
    }

    /** Sorts the found entries (or their "item" of that name) as the order_by and order ask. */
    private static void order(List<JsonObject> found, Request request, String wrapped) {
        Comparator<JsonObject> comparator;
        if ("price".equals(request.query("order_by"))) {
            comparator = Comparator.comparingLong(entry -> cents(wrapped == null ? entry : entry.getAsJsonObject(wrapped)));
        } else if ("recent".equals(request.query("order_by"))) {
            comparator = Comparator.comparing(entry -> String.valueOf(string(wrapped == null ? entry : entry.getAsJsonObject(wrapped), "created_at")));
        } else {
            return;
        }
        found.sort("desc".equals(request.query("order")) ? comparator.reversed() : comparator);
    }

    /** The 50th and 95th percentiles of the products' prices, interpolated between the closest ranks. */
    private static JsonObject priceMeta(List<JsonObject> products) {
        List<Long> prices = new ArrayList<>();
        for (JsonObject product : products) {
            prices.add(cents(product));
        }
        prices.sort(null);
        JsonArray values = new JsonArray();
        for (String p : new String[]{"50.0", "95.0"}) {
            if (!prices.isEmpty()) {
                double rank = Double.parseDouble(p) / 100 * (prices.size() - 1);
                long below = prices.get((int) Math.floor(rank));
                long above = prices.get((int) Math.ceil(rank));
                JsonObject value = new JsonObject();
                value.addProperty("p", p);
                value.addProperty("value", Math.round(below + (rank - Math.floor(rank)) * (above - below)));
                values.add(value);
            }
        }
        JsonObject percentiles = new JsonObject();
        percentiles.addProperty("label", "price");
        percentiles.add("values", values);
        JsonArray list = new JsonArray();
        list.add(percentiles);
        JsonObject meta = new JsonObject();
        meta.add("percentiles", list);
        return meta;
    }

    private static JsonObject pagination(int total) {
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_count", total);
        return pagination;
    }

    /** Page "page" (from 1) of "limit" entries. */
    static JsonArray page(List<JsonObject> entries, Request request) {
        int limit = request.query("limit") == null ? entries.size() : Integer.parseInt(request.query("limit"));
        int page = request.query("page") == null ? 1 : Integer.parseInt(request.query("page"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(entries.size(), page * limit); i++) {
            list.add(entries.get(i));
        }
        return list;
    }

    static String string(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }
}
