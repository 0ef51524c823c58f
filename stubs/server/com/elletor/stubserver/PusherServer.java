// Stand-in for Pusher's service (ws-eu.pusher.com), for tests: the WebSocket server that the
// pusher-java-client of PusherService connects to, over TLS on port 443 of the address the hosts
// file gives that host, with the stand-in's certificate, built on the server classes of the
// client's own WebSocket library. It speaks the client's protocol: a socket id for each connection,
// subscriptions to private- and presence- channels when the auth that the app's server signed
// (InboxApi, with this app's secret) fits the socket and channel, pings, client- events relayed to
// the channel's other members, and the events that the app's server triggers.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.SSLSocketChannel2;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.DefaultSSLWebSocketServerFactory;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngine;

public final class PusherServer {

    /** The app's key, which PusherService connects with. */
    public static final String KEY = "YOUR_PUSHER_API_KEY";
    /** The app's secret, which its server signs subscriptions with. */
    private static final String SECRET = "stand-in-secret";

    private static PusherServer instance;

    /** The socket id of each open connection. */
    private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();
    /** The subscribers of each channel, with their channel data on a presence channel. */
    private final Map<String, Map<WebSocket, JsonElement>> channels = new ConcurrentHashMap<>();
    private final AtomicInteger opened = new AtomicInteger();
    private final WebSocketServer server;

    private PusherServer() throws Exception {
        server = new WebSocketServer(new InetSocketAddress(StubServer.hostsAddress("ws-eu.pusher.com"), 443)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                open(socket, handshake);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                receive(socket, text);
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
                close(socket);
            }

            @Override
            public void onError(WebSocket socket, Exception e) {
            }
        };
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(StubServer.ssl()) {
            /** As the served factory wraps it, in TLS 1.2: the library's channel stalls in some TLS 1.3 handshakes. */
            @Override
            public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
                SSLEngine engine = sslcontext.createSSLEngine();
                engine.setUseClientMode(false);
                engine.setEnabledProtocols(new String[]{"TLSv1.2"});
                return new SSLSocketChannel2(channel, engine, exec, key);
            }
        });
        server.start();
    }

    /** Starts the server once for the test JVM, closes its connections and empties it; returns it. */
    public static synchronized PusherServer start() throws Exception {
        if (instance == null) {
            instance = new PusherServer();
        }
        for (WebSocket socket : instance.server.connections()) {
            socket.close();
        }
        instance.channels.clear();
        return instance;
    }

    /** How many connections are subscribed to the channel. */
    public int subscribers(String channel) {
        return members(channel).size();
    }

    /** The auth of a subscription ("key:signature"), as the app's server signs it. */
    static String sign(String socketId, String channel, String channelData) {
        String signed = socketId + ":" + channel + (channelData == null ? "" : ":" + channelData);
        StringBuilder signature = new StringBuilder(KEY + ":");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) {
                signature.append(String.format("%02x", b));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return signature.toString();
    }

    /** Sends the event to the channel's subscribers, as the app's server triggers it; none when not started. */
    static void trigger(String channel, String event, JsonElement data) {
        PusherServer server;
        synchronized (PusherServer.class) {
            server = instance;
        }
        if (server != null) {
            server.publish(null, channel, event, data.toString());
        }
    }

    private void open(WebSocket socket, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/app/" + KEY + "?")) {
            socket.close(4001, "App key not in this cluster");
            return;
        }
        String socketId = opened.incrementAndGet() + "." + System.nanoTime() % 1000000;
        sockets.put(socket, socketId);
        JsonObject established = new JsonObject();
        established.addProperty("socket_id", socketId);
        socket.send(message("pusher:connection_established", null, established.toString()));
    }

    private void receive(WebSocket socket, String text) {
        JsonObject message = new JsonParser().parse(text).getAsJsonObject();
        String event = message.get("event").getAsString();
        if ("pusher:ping".equals(event)) {
            socket.send(message("pusher:pong", null, "{}"));
        } else if ("pusher:subscribe".equals(event)) {
            subscribe(socket, message.getAsJsonObject("data"));
        } else if ("pusher:unsubscribe".equals(event)) {
            members(message.getAsJsonObject("data").get("channel").getAsString()).remove(socket);
        } else if (event.startsWith("client-") && members(message.get("channel").getAsString()).containsKey(socket)) {
            publish(socket, message.get("channel").getAsString(), event, message.get("data").getAsString());
        }
    }

    private void close(WebSocket socket) {
        sockets.remove(socket);
        for (Map<WebSocket, JsonElement> members : channels.values()) {
            members.remove(socket);
        }
    }

    /** Subscribes the socket when the auth was signed for it and the channel, else sends an error. */
    private void subscribe(WebSocket socket, JsonObject data) {
        String channel = data.get("channel").getAsString();
        boolean presence = channel.startsWith("presence-");
        String channelData = presence && data.has("channel_data") ? data.get("channel_data").getAsString() : null;
        // Every channel needs a matching auth here, unlike Pusher, where public channels (those
        // without the private- or presence- prefix) are joined without one.
        if (!data.has("auth") || !sign(sockets.get(socket), channel, channelData).equals(data.get("auth").getAsString())) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid signature for " + channel);
            socket.send(message("pusher:error", null, error.toString()));
            return;
        }
        Map<WebSocket, JsonElement> members = members(channel);
        // Unlike Pusher, the other members get no pusher_internal:member_added when a presence
        // channel gains a user, and leaving or closing sends no member_removed.
        members.put(socket, presence ? new JsonParser().parse(channelData) : JsonNull.INSTANCE);
        JsonObject succeeded = new JsonObject();
        if (presence) {
            JsonArray ids = new JsonArray();
            JsonObject hash = new JsonObject();
            for (JsonElement member : members.values()) {
                JsonElement userId = member.getAsJsonObject().get("user_id");
                if (!hash.has(userId.getAsString())) {
                    ids.add(userId);
                    hash.add(userId.getAsString(), member.getAsJsonObject().get("user_info"));
                }
            }
            JsonObject presenceData = new JsonObject();
            presenceData.add("ids", ids);
            presenceData.add("hash", hash);
            presenceData.addProperty("count", ids.size());
            succeeded.add("presence", presenceData);
        }
        socket.send(message("pusher_internal:subscription_succeeded", channel, succeeded.toString()));
    }

    /** Sends the event to the channel's subscribers but the sender. */
    private void publish(WebSocket sender, String channel, String event, String data) {
        for (WebSocket member : members(channel).keySet()) {
            if (member != sender) {
                member.send(message(event, channel, data));
            }
        }
    }

    private Map<WebSocket, JsonElement> members(String channel) {
        return channels.computeIfAbsent(channel, name -> new ConcurrentHashMap<>());
    }

    private static String message(String event, String channel, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) {
            message.addProperty("channel", channel);
        }
        message.addProperty("data", data);
        return message.toString();
    }
}
