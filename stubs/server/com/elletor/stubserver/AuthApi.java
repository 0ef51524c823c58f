// Stand-in for the app's OAuth server (shop.example/oauth), for tests: the password grant, with the
// user's password or a token linked to the user.
package com.elletor.stubserver;

import com.google.gson.JsonObject;

import java.util.Collections;

public final class AuthApi {

    private AuthApi() {
    }

    public static void install(final StubServer server) {
        server.route("POST", "shop.example", "/oauth/v1\\.24/token", request -> {
            Marketplace data = server.data();
            JsonObject user = data.findUser(String.valueOf(request.form("username")));
            if (!"password".equals(request.form("grant_type"))) {
                return Reply.oauthError(400, "unsupported_grant_type", "Only the password grant is served");
            }
            String userId = user == null ? null : user.get("id").getAsString();
            String password = request.form("password");
            // a token linked to the user stands in for its password
            if (userId == null || (!data.passwords.get(userId).equals(password)
                    && !data.linkedTokens.getOrDefault(userId, Collections.emptyMap()).containsValue(password))) {
                return Reply.oauthError(400, "invalid_grant", "Wrong email or password");
            }
            return Reply.ok(data.issueToken(userId));
        });
    }
}
