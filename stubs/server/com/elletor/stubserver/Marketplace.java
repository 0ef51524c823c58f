// Stand-in for the app's servers, for tests: the data the areas of the API share, as the JSON
// objects the app reads (users, stores, products), with the accounts and their access tokens.
// Each area adds the fields and collections of its own in its own class.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class Marketplace {

    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, JsonObject> stores = new LinkedHashMap<>();
    public final Map<String, JsonObject> products = new LinkedHashMap<>();
    /** Password of each user id. */
    public final Map<String, String> passwords = new LinkedHashMap<>();
    /** Token of each service (google, facebook) linked to a user, by user id. */
    public final Map<String, Map<String, String>> linkedTokens = new LinkedHashMap<>();
    /** User id of each access token handed out. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** Facebook's user (id, email, first_name, last_name) of each Graph access token a test gives. */
    public final Map<String, JsonObject> facebookUsers = new LinkedHashMap<>();
    /** The bytes of each uploaded image, by the path of its url. */
    public final Map<String, byte[]> media = new LinkedHashMap<>();

    private final AtomicInteger ids = new AtomicInteger(1000);

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public synchronized JsonObject addUser(String username, String email, String password) {
        JsonObject user = new JsonObject();
        String id = newId();
        user.addProperty("id", id);
        user.addProperty("username", username);
        user.addProperty("name", username);
        user.addProperty("email", email);
        users.put(id, user);
        passwords.put(id, password);
        return user;
    }

    /**
     * A store kept by the user, which lists it among the stores it keeps; in the US, with a
     * wallpaper, as the app's servers give every store.
     */
    public synchronized JsonObject addStore(String ownerId, String name) {
        JsonObject store = new JsonObject();
        String id = newId();
        store.addProperty("id", id);
        store.addProperty("name", name);
        store.addProperty("username", name.toLowerCase().replaceAll("[^a-z0-9]", ""));
        store.addProperty("currency", "USD");
        store.addProperty("country", "US");
        store.addProperty("owner_id", ownerId);
        JsonObject wallpaper = new JsonObject();
        wallpaper.addProperty("url", "https://shop.example/media/store/" + id + ".jpg");
        wallpaper.addProperty("original_width", 640);
        wallpaper.addProperty("original_height", 320);
        JsonObject wallpapers = new JsonObject();
        wallpapers.add("iphone", wallpaper);
        store.add("wallpapers", wallpapers);
        stores.put(id, store);
        return store;
    }

    /** The user that owns the email (case aside) or username, or null. */
    public synchronized JsonObject findUser(String emailOrUsername) {
        for (JsonObject user : users.values()) {
            if (emailOrUsername.equalsIgnoreCase(user.get("email").getAsString())
                    || emailOrUsername.equals(user.get("username").getAsString())) {
                return user;
            }
        }
        return null;
    }

    /** A new access token for the user: the token JSON the OAuth server answers with. */
    public synchronized JsonObject issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        JsonObject user = users.get(userId);
        JsonObject preview = new JsonObject();
        for (String field : new String[]{"id", "name", "email", "username", "tos_version"}) {
            if (user.has(field)) {
                preview.add(field, user.get(field));
            }
        }
        JsonArray kept = new JsonArray();
        for (JsonObject store : stores.values()) {
            if (userId.equals(store.get("owner_id").getAsString())) {
                JsonObject storePreview = new JsonObject();
                storePreview.add("id", store.get("id"));
                storePreview.add("name", store.get("name"));
                storePreview.add("subdomain", store.get("username"));
                kept.add(storePreview);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("token_type", "bearer");
        body.add("user", preview);
        body.add("stores", kept);
        return body;
    }

    /** The user whose token the request carries, or null. */
    public synchronized JsonObject caller(Request request) {
        String userId = tokens.get(request.bearer());
        return userId == null ? null : users.get(userId);
    }
}
