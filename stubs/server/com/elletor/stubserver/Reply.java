// Stand-in for the app's servers, for tests: a status and a JSON body (or the bytes of a picture),
// with the headers set on it.
package com.elletor.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {

    private static final Gson GSON = new Gson();

    final int status;
    final byte[] body;
    final String type;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String body) {
        this(status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Reply(int status, byte[] body, String type) {
        this.status = status;
        this.body = body;
        this.type = type;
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

    /** The bytes as they are, of that content type. */
    public static Reply bytes(byte[] body, String type) {
        return new Reply(200, body, type);
    }

    /** This reply with the header set. */
    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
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
