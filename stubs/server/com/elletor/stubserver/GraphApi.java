// Stand-in for Facebook's Graph API (graph.facebook.com), for tests: /me answers the Facebook user
// of the request's access token (Marketplace.facebookUsers) and refuses other tokens.
package com.elletor.stubserver;

import com.google.gson.JsonObject;

public final class GraphApi {

    private GraphApi() {
    }

    public static void install(final StubServer server) {
        server.route("GET", "graph.facebook.com", "(/v[0-9.]+)?/me", request -> {
            JsonObject user = server.data().facebookUsers.get(String.valueOf(request.query("access_token")));
            if (user == null) {
                JsonObject error = new JsonObject();
                error.addProperty("message", "Invalid OAuth access token.");
                error.addProperty("type", "OAuthException");
                error.addProperty("code", 190);
                JsonObject body = new JsonObject();
                body.add("error", error);
                return Reply.json(400, body);
            }
            // Answers every stored field and ignores "fields", unlike the Graph API, which gives
            // only id and name unless "fields" asks for more.
            return Reply.ok(user);
        });
    }
}
