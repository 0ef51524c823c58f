// Stand-in for the app's servers, for tests: one request as a route handler sees it.
package com.elletor.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public final class Request {

    private final HttpExchange exchange;
    private final Matcher path;
    private final byte[] bytes;

    Request(HttpExchange exchange, Matcher path) throws IOException {
        this.exchange = exchange;
        this.path = path;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        this.bytes = bytes.toByteArray();
    }

    /** Group number {@code group} of the route's path pattern. */
    public String path(int group) {
        return path.group(group);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The bearer token of the Authorization header, or null. */
    public String bearer() {
        String authorization = header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
    }

    public String query(String name) {
        return decode(exchange.getRequestURI().getRawQuery()).get(name);
    }

    /** A field of a form-encoded body. */
    public String form(String name) {
        return decode(body()).get(name);
    }

    public String body() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The body as it came. */
    public byte[] bytes() {
        return bytes;
    }

    public JsonElement json() {
        return new JsonParser().parse(body());
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        try {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                values.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return values;
    }
}
