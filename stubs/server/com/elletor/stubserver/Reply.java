// Stand-in for the app's servers, for tests: a status and a JSON body.
package com.elletor.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public final class Reply {

    private static final Gson GSON = new Gson();

    final int status;
    final String body;

    private Reply(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public static Reply json(int status, Object body) {
        return new Reply(status, body instanceof String ? (String) body : GSON.toJson(body));
    }

    public static Reply ok(Object body) {
        return json(200, body);
    }

    public static Reply empty(int status) {
        return new Reply(status, "");
    }

    /** An error body as the app's API servers send it: {"id": ..., "message": ...}. */
    public static Reply error(int status, String id, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("message", message);
        return new Reply(status, body.toString());
    }

    /** An error body as the OAuth server sends it: {"error": ..., "error_description": ...}. */
    public static Reply oauthError(int status, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return new Reply(status, body.toString());
    }
}
