// Stand-in for the app's user servers (api.marketplace.example/v1.23/users and /me), for tests:
// sign-up, password reset, linking a Google or Facebook token to a user, the user records and their
// changes, follows of stores and users, likes of products and the shipping addresses. Each user
// keeps, next to the fields the app reads, the ids it follows and likes ("followed_store_ids",
// "followed_user_ids", "liked_product_ids", newest last) and its "addresses".
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers on the StubServer the user routes (sign-up, password reset, social token links, /me,
 * reading and patching users, follows, likes, user follows and followers, addresses), each reading
 * and changing the Marketplace data. Routes on a user's own data first call checkCaller: 401
 * without a caller, 403 when the path's id is not the caller's. The follows helper builds POST,
 * DELETE and GET routes over one id list kept on the user, with a Listing to find and show entries
 * and an optional counter updated on the entry. Missing lists are created empty, and follow lists
 * come newest first through page.
 */
public final class AccountsApi {

    private static final String HOST = "api.marketplace.example";
    private static final String USERS = "/v1\\.23/users";
    private static final String ID = "/([^/]+)";

    private AccountsApi() {
    }

    public static void install(final StubServer server) {
        server.route("POST", HOST, USERS, request -> signUp(server.data(), request.json().getAsJsonObject()));

        server.route("POST", HOST, USERS + ID + "/reset_password", request ->
                server.data().findUser(request.path(1)) == null
                        ? Reply.error(404, "not_found", "No user with this email")
                        : Reply.ok(new JsonObject()));

        server.route("POST", HOST, USERS + ID + "/(google|facebook)", request -> {
            Reply denied = checkCaller(server.data(), request);
            if (denied != null) {
                return denied;
            }
            JsonElement body = request.json();
            if (!body.isJsonObject() || !body.getAsJsonObject().has("token")) {
                return Reply.error(400, "invalid_request", "A token is required");
            }
            server.data().linkedTokens.computeIfAbsent(request.path(1), id -> new LinkedHashMap<>())
                    .put(request.path(2), body.getAsJsonObject().get("token").getAsString());
            JsonObject linked = new JsonObject();
            linked.addProperty("user_id", request.path(1));
            linked.addProperty("service", request.path(2));
            return Reply.ok(linked);
        });

        server.route("GET", HOST, "/v1\\.23/me", request -> {
            JsonObject caller = server.data().caller(request);
            return caller == null ? unauthorized() : Reply.ok(me(server.data(), caller));
        });

        server.route("GET", HOST, USERS + ID, request -> {
            // by id, or by username after "s_"
            JsonObject user = request.path(1).startsWith("s_") ? server.data().findUser(request.path(1).substring(2))
                    : server.data().users.get(request.path(1));
            if (user == null) {
                return Reply.error(404, "not_found", "No such user");
            }
            return Reply.ok(user == server.data().caller(request)
                    ? privateUser(server.data(), user) : publicUser(server.data(), user));
        });

        server.route("PATCH", HOST, USERS + ID, request -> {
            Reply denied = checkCaller(server.data(), request);
            if (denied != null) {
                return denied;
            }
            return updateUser(server.data(), server.data().users.get(request.path(1)), request.json().getAsJsonObject());
        });

        follows(server, "/follows", "store", "followed_store_ids", new Listing() {
            @Override
            public JsonObject find(Marketplace data, String id) {
                return data.stores.get(id);
            }

            @Override
            public JsonObject show(Marketplace data, JsonObject store, Request request) {
                JsonObject shown = new JsonObject();
                for (Map.Entry<String, JsonElement> field : store.entrySet()) {
                    shown.add(field.getKey(), field.getValue());
                }
                if ("products".equals(request.query("expand"))) {
                    JsonArray products = new JsonArray();
                    for (JsonObject product : data.products.values()) {
                        if (product.has("store_id") && store.get("id").equals(product.get("store_id"))) {
                            products.add(product);
                        }
                    }
                    shown.add("products", products);
                }
                return shown;
            }
        }, "followers");

        follows(server, "/likes", "product", "liked_product_ids", new Listing() {
            @Override
            public JsonObject find(Marketplace data, String id) {
                return data.products.get(id);
            }

            @Override
            public JsonObject show(Marketplace data, JsonObject product, Request request) {
                return product;
            }
        }, "likes");

        follows(server, "/user_follows", "user_id", "followed_user_ids", new Listing() {
            @Override
            public JsonObject find(Marketplace data, String id) {
                return data.users.get(id);
            }

            @Override
            public JsonObject show(Marketplace data, JsonObject user, Request request) {
                return publicUser(data, user);
            }
        }, null);

        server.route("GET", HOST, USERS + ID + "/user_followers", request -> {
            Marketplace data = server.data();
            List<JsonObject> followers = new ArrayList<>();
            for (JsonObject user : data.users.values()) {
                if (list(user, "followed_user_ids").contains(new JsonPrimitive(request.path(1)))) {
                    followers.add(publicUser(data, user));
                }
            }
            return Reply.ok(page(followers, request));
        });

        addresses(server);
    }

    /** What a follow-like collection lists, and how it shows each entry. */
    private interface Listing {
        JsonObject find(Marketplace data, String id);

        JsonObject show(Marketplace data, JsonObject entry, Request request);
    }

    /**
     * POST {field: id} adds to the caller's list, DELETE /id takes it out, GET lists it newest
     * first; counter names the entry's count of followers or likes, kept up to date.
     */
    private static void follows(final StubServer server, String path, final String field, final String listName,
                                final Listing listing, final String counter) {
        server.route("POST", HOST, USERS + ID + path, request -> {
            Marketplace data = server.data();
            Reply denied = checkCaller(data, request);
            if (denied != null) {
                return denied;
            }
            JsonObject body = request.json().getAsJsonObject();
            JsonObject entry = body.has(field) ? listing.find(data, body.get(field).getAsString()) : null;
            if (entry == null) {
                return Reply.error(404, "not_found", "Nothing to add with this " + field);
            }
            JsonArray ids = list(data.users.get(request.path(1)), listName);
            if (!ids.contains(entry.get("id"))) {
                ids.add(entry.get("id"));
                count(entry, counter, 1);
            }
            return Reply.json(201, listing.show(data, entry, request));
        });

        server.route("DELETE", HOST, USERS + ID + path + ID, request -> {
            Marketplace data = server.data();
            Reply denied = checkCaller(data, request);
            if (denied != null) {
                return denied;
            }
            if (!list(data.users.get(request.path(1)), listName).remove(new JsonPrimitive(request.path(2)))) {
                return Reply.error(404, "not_found", "Not in the list");
            }
            count(listing.find(data, request.path(2)), counter, -1);
            return Reply.empty(204);
        });

        server.route("GET", HOST, USERS + ID + path, request -> {
            Marketplace data = server.data();
            JsonObject user = data.users.get(request.path(1));
            if (user == null) {
                return Reply.error(404, "not_found", "No such user");
            }
            List<JsonObject> entries = new ArrayList<>();
            for (JsonElement id : list(user, listName)) {
                JsonObject entry = listing.find(data, id.getAsString());
                if (entry != null) {
                    entries.add("id".equals(request.query("fields")) ? idOnly(entry) : listing.show(data, entry, request));
                }
            }
            Collections.reverse(entries);
            return Reply.ok(page(entries, request));
        });
    }

    private static void addresses(final StubServer server) {
        server.route("GET", HOST, USERS + ID + "/addresses", request -> {
            Reply denied = checkCaller(server.data(), request);
            return denied != null ? denied : Reply.ok(list(server.data().users.get(request.path(1)), "addresses"));
        });

        server.route("POST", HOST, USERS + ID + "/addresses", request -> {
            Reply denied = checkCaller(server.data(), request);
            if (denied != null) {
                return denied;
            }
            JsonObject address = request.json().getAsJsonObject();
            if (!address.has("id")) {
                address.addProperty("id", server.data().newId());
            }
            address.addProperty("user_id", request.path(1));
            address.addProperty("created_at", Instant.now().toString());
            list(server.data().users.get(request.path(1)), "addresses").add(address);
            return Reply.json(201, address);
        });

        server.route("PUT", HOST, USERS + ID + "/addresses" + ID, request -> {
            Reply denied = checkCaller(server.data(), request);
            if (denied != null) {
                return denied;
            }
            JsonArray addresses = list(server.data().users.get(request.path(1)), "addresses");
            for (int i = 0; i < addresses.size(); i++) {
                JsonObject stored = addresses.get(i).getAsJsonObject();
                if (stored.get("id").getAsString().equals(request.path(2))) {
                    JsonObject address = request.json().getAsJsonObject();
                    address.add("id", stored.get("id"));
                    address.add("user_id", stored.get("user_id"));
                    address.add("created_at", stored.get("created_at"));
                    addresses.set(i, address);
                    return Reply.ok(address);
                }
            }
            return Reply.error(404, "not_found", "No such address");
        });

        server.route("DELETE", HOST, USERS + ID + "/addresses" + ID, request -> {
            Reply denied = checkCaller(server.data(), request);
            if (denied != null) {
                return denied;
            }
            JsonArray addresses = list(server.data().users.get(request.path(1)), "addresses");
            for (JsonElement stored : addresses) {
                if (stored.getAsJsonObject().get("id").getAsString().equals(request.path(2))) {
                    addresses.remove(stored);
                    return Reply.empty(204);
                }
            }
            return Reply.error(404, "not_found", "No such address");
        });
    }

    private static Reply signUp(Marketplace data, JsonObject body) {
        if (!body.has("email") || !body.has("password")) {
            return Reply.error(400, "invalid_request", "Email and password are required");
        }
        String email = body.get("email").getAsString();
        if (data.findUser(email) != null) {
            return Reply.error(409, "email_taken", "An account exists with this email");
        }
        String base = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "");
        String username = base;
        for (int n = 2; data.findUser(username) != null; n++) {
            username = base + n;
        }
        JsonObject user = data.addUser(username, email, body.get("password").getAsString());
        if (body.has("name")) {
            user.add("name", body.get("name"));
        }
        user.addProperty("tos_version", body.get("tos_version").getAsInt());
        user.add("country", body.get("country"));
        return Reply.json(201, privateUser(data, user));
    }

    private static Reply updateUser(Marketplace data, JsonObject user, JsonObject body) {
        if (body.has("username")) {
            JsonObject owner = data.findUser(body.get("username").getAsString());
            if (owner != null && owner != user) {
                return Reply.error(409, "username_taken", "This username is taken");
            }
        }
        for (String field : new String[]{"name", "username", "short_bio", "url", "avatar"}) {
            if (body.has(field)) {
                user.add(field, body.get(field));
            }
        }
        if (body.has("tos_version")) {
            user.addProperty("tos_version", body.get("tos_version").getAsInt());
        }
        if (body.has("password")) {
            data.passwords.put(user.get("id").getAsString(), body.get("password").getAsString());
        }
        return Reply.empty(204);
    }

    /** What /me answers: the user's preview and the stores it keeps, as in the token. */
    private static JsonObject me(Marketplace data, JsonObject user) {
        JsonObject preview = new JsonObject();
        for (String field : new String[]{"id", "name", "email", "username", "tos_version", "avatar"}) {
            if (user.has(field)) {
                preview.add(field, user.get(field));
            }
        }
        JsonArray stores = new JsonArray();
        for (JsonObject store : data.stores.values()) {
            if (store.get("owner_id").equals(user.get("id"))) {
                JsonObject storePreview = new JsonObject();
                storePreview.add("id", store.get("id"));
                storePreview.add("name", store.get("name"));
                storePreview.add("subdomain", store.get("username"));
                stores.add(storePreview);
            }
        }
        JsonObject me = new JsonObject();
        me.add("user", preview);
        me.add("stores", stores);
        return me;
    }

    /** The user as anyone sees it, with its counts. */
    private static JsonObject publicUser(Marketplace data, JsonObject user) {
        JsonObject shown = new JsonObject();
        for (String field : new String[]{"id", "name", "username", "avatar", "short_bio", "url"}) {
            if (user.has(field)) {
                shown.add(field, user.get(field));
            }
        }
        shown.addProperty("follows", list(user, "followed_store_ids").size());
        shown.addProperty("likes", list(user, "liked_product_ids").size());
        shown.addProperty("user_follows", list(user, "followed_user_ids").size());
        int followers = 0;
        for (JsonObject other : data.users.values()) {
            if (list(other, "followed_user_ids").contains(user.get("id"))) {
                followers++;
            }
        }
        shown.addProperty("user_followers", followers);
        return shown;
    }

    /** The user as it sees itself. */
    private static JsonObject privateUser(Marketplace data, JsonObject user) {
        JsonObject shown = publicUser(data, user);
        shown.add("email", user.get("email"));
        shown.addProperty("has_password", data.passwords.containsKey(user.get("id").getAsString()));
        if (user.has("country")) {
            shown.add("country", user.get("country"));
        }
        return shown;
    }

    /** Null when the request's token is the user's of the path, else the error the server gives. */
    private static Reply checkCaller(Marketplace data, Request request) {
        JsonObject caller = data.caller(request);
        if (caller == null) {
            return unauthorized();
        }
        if (!caller.get("id").getAsString().equals(request.path(1))) {
            return Reply.error(403, "unauthorized_for_user", "Not allowed for this user");
        }
        return null;
    }

    private static Reply unauthorized() {
        return Reply.error(401, "unauthorized", "A valid access token is required");
    }

    /** The user's list under the name, created empty when missing. */
    private static JsonArray list(JsonObject user, String name) {
        if (!user.has(name)) {
            user.add(name, new JsonArray());
        }
        return user.getAsJsonArray(name);
    }

    private static void count(JsonObject entry, String counter, int change) {
        if (counter != null && entry != null) {
            entry.addProperty(counter, (entry.has(counter) ? entry.get(counter).getAsInt() : 0) + change);
        }
    }

    private static JsonObject idOnly(JsonObject entry) {
        JsonObject id = new JsonObject();
        id.add("id", entry.get("id"));
        return id;
    }

    /**
     * One page of the list: "before" (an id) starts after that entry, otherwise "page" (from 1)
     * counts pages of "limit" entries (20 if not given).
     */
    private static JsonArray page(List<JsonObject> entries, Request request) {
        int limit = request.query("limit") == null ? 20 : Integer.parseInt(request.query("limit"));
        int from = 0;
        if (request.query("before") != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).get("id").getAsString().equals(request.query("before"))) {
                    from = i + 1;
                }
            }
        } else if (request.query("page") != null) {
            from = (Integer.parseInt(request.query("page")) - 1) * limit;
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(entries.size(), from + limit); i++) {
            page.add(entries.get(i));
        }
        return page;
    }
}
