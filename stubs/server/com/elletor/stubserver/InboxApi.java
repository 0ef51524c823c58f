// Stand-in for the app's servers (api.shop.example), for tests: the inbox. Channels between a
// customer and a store, or a store and one of its segments, their messages, read states and
// preferences, the unread counts, a store's segments and the promotions it sent to them.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InboxApi {

    private static final String HOST = "api.shop.example";
    private static final String PREFIX = "/v1\\.23";
    private static final int PAGE_SIZE = 20;
    /** The segment each store has: the customers who have a conversation with it. */
    private static final String SEGMENT_ID = "customers";

    /** Inbox data of each Marketplace, so that it is emptied with it. */
    private static final Map<Marketplace, InboxApi> INBOXES = new WeakHashMap<>();

    private final Marketplace data;
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    /** Messages of each channel, oldest first. */
    private final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();
    /** Promotions of each store, oldest first. */
    private final Map<String, List<JsonObject>> promotions = new LinkedHashMap<>();
    private long lastTime;

    private InboxApi(Marketplace data) {
        this.data = data;
    }

    private static synchronized InboxApi of(StubServer server) {
        InboxApi inbox = INBOXES.get(server.data());
        if (inbox == null) {
            inbox = new InboxApi(server.data());
            INBOXES.put(server.data(), inbox);
        }
        return inbox;
    }

    /** A message from the participant (type "user" or "store") in the channel, made if missing. */
    public static JsonObject addMessage(StubServer server, String channelId, String senderType, String senderId,
                                        String text) {
        InboxApi inbox = of(server);
        synchronized (inbox) {
            JsonObject message = new JsonObject();
            message.addProperty("type", "text");
            JsonObject messageData = new JsonObject();
            messageData.addProperty("text", text);
            message.add("data", messageData);
            message.add("sender", inbox.participant(senderType, senderId));
            return inbox.store(inbox.channel(channelId), message);
        }
    }

    public static void install(StubServer server) {
        server.route("GET", HOST, PREFIX + "/inbox/channels", request -> of(server).channels(request));
        server.route("POST", HOST, PREFIX + "/inbox/channels", request -> of(server).createChannel(request));
        server.route("GET", HOST, PREFIX + "/inbox/channels/([^/]+)", request -> of(server).channel(request));
        server.route("PUT", HOST, PREFIX + "/inbox/channels/([^/]+)/participants/([^/]+)/([^/]+)/status",
                request -> of(server).status(request));
        server.route("PATCH", HOST, PREFIX + "/inbox/channels/([^/]+)/participants/([^/]+)/([^/]+)/preferences",
                request -> of(server).preferences(request));
        server.route("GET", HOST, PREFIX + "/inbox/messages", request -> of(server).messages(request));
        server.route("POST", HOST, PREFIX + "/inbox/messages", request -> of(server).postMessage(request));
        server.route("GET", HOST, PREFIX + "/inbox/meta/unread_messages_counts", request -> of(server).counts(request));
        server.route("GET", HOST, PREFIX + "/stores/([^/]+)/segments", request -> of(server).segments(request));
        server.route("GET", HOST, PREFIX + "/stores/([^/]+)/promotions", request -> of(server).promotions(request));
        server.route("POST", HOST, "/v1/inbox/auth/pusher", request -> of(server).authorizePusher(request));
    }

    private synchronized Reply channels(Request request) {
        String type = request.query("user_id") != null ? "user" : "store";
        String id = request.query("user_id") != null ? request.query("user_id") : request.query("store_id");
        if (!actsAs(request, type, id)) {
            return Reply.error(403, "forbidden", "Not your inbox");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject channel : channels.values()) {
            if (participantOf(channel, type, id) != null && hasType(request.query("type"), channel)
                    && isBefore(channel, "modified_at", request.query("modified_before"))) {
                found.add(channel);
            }
        }
        found.sort((a, b) -> b.get("modified_at").getAsString().compareTo(a.get("modified_at").getAsString()));
        JsonArray page = new JsonArray();
        for (JsonObject channel : found.subList(0, Math.min(found.size(), Integer.parseInt(request.query("limit"))))) {
            page.add(output(channel));
        }
        JsonObject body = new JsonObject();
        body.add("channels", page);
        return Reply.ok(body);
    }

    private synchronized Reply channel(Request request) {
        JsonObject channel = channels.get(request.path(1));
        if (channel == null) {
            return Reply.error(404, "not_found", "No such channel");
        }
        if (!isParticipant(request, channel)) {
            return Reply.error(403, "forbidden", "Not a participant");
        }
        return Reply.ok(output(channel));
    }

    private synchronized Reply createChannel(Request request) {
        JsonObject body = request.json().getAsJsonObject();
        Map<String, String> ids = new LinkedHashMap<>();
        for (JsonElement participant : body.getAsJsonArray("participants")) {
            ids.put(participant.getAsJsonObject().get("type").getAsString(),
                    participant.getAsJsonObject().get("id").getAsString());
        }
        String type = body.get("type").getAsString();
        String id;
        if ("consumer_store".equals(type) && data.users.containsKey(ids.get("user"))
                && data.stores.containsKey(ids.get("store"))) {
            id = "cs-" + ids.get("user") + "-" + ids.get("store");
        } else if ("store_segment".equals(type) && data.stores.containsKey(ids.get("store"))
                && SEGMENT_ID.equals(ids.get("segment"))) {
            id = "sseg-" + ids.get("store") + "-" + ids.get("segment");
        } else {
            return Reply.error(422, "invalid_channel", "Unknown channel type or participants");
        }
        if (!actsAs(request, "user", ids.get("user")) && !actsAs(request, "store", ids.get("store"))) {
            return Reply.error(403, "forbidden", "Not a participant");
        }
        return Reply.ok(output(channel(id)));
    }

    private synchronized Reply status(Request request) {
        JsonObject channel = channels.get(request.path(1));
        if (channel == null) {
            return Reply.error(404, "not_found", "No such channel");
        }
        JsonObject participant = participantOf(channel, request.path(2), request.path(3));
        if (participant == null || !actsAs(request, request.path(2), request.path(3))) {
            return Reply.error(403, "forbidden", "Not a participant");
        }
        participant.getAsJsonObject("status").add("last_read_at", request.json().getAsJsonObject().get("last_read_at"));
        JsonObject updated = new JsonObject();
        updated.add("channel_id", channel.get("id"));
        updated.add("participant", copy(participant));
        updated.getAsJsonObject("participant").add("status", status(channel, participant));
        trigger(channel, "channel_participant_status_updated", updated);
        return Reply.ok(status(channel, participant));
    }

    private synchronized Reply preferences(Request request) {
        JsonObject channel = channels.get(request.path(1));
        if (channel == null) {
            return Reply.error(404, "not_found", "No such channel");
        }
        JsonObject participant = participantOf(channel, request.path(2), request.path(3));
        if (participant == null || !actsAs(request, request.path(2), request.path(3))) {
            return Reply.error(403, "forbidden", "Not a participant");
        }
        participant.getAsJsonObject("preferences").add("muted", request.json().getAsJsonObject().get("muted"));
        return Reply.ok(participant.get("preferences"));
    }

    private synchronized Reply messages(Request request) {
        JsonObject channel = channels.get(request.query("channel_id"));
        if (channel == null) {
            return Reply.error(404, "not_found", "No such channel");
        }
        if (!isParticipant(request, channel)) {
            return Reply.error(403, "forbidden", "Not a participant");
        }
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject message : messagesOf(channel)) {
            if (isBefore(message, "created_at", request.query("created_before"))) {
                older.add(0, message);
            }
        }
        return Reply.ok(page("messages", older, PAGE_SIZE));
    }

    private synchronized Reply postMessage(Request request) {
        JsonObject posted = request.json().getAsJsonObject();
        JsonObject channel = channels.get(posted.get("channel_id").getAsString());
        JsonObject sender = posted.getAsJsonObject("sender");
        if (channel == null) {
            return Reply.error(404, "not_found", "No such channel");
        }
        String senderType = sender.get("type").getAsString();
        String senderId = sender.get("id").getAsString();
        if (!actsAs(request, senderType, senderId) || participantOf(channel, senderType, senderId) == null) {
            return Reply.error(403, "forbidden", "Not a participant");
        }
        for (JsonObject message : messagesOf(channel)) {
            if (message.get("id").equals(posted.get("id"))) {
                return Reply.ok(message);
            }
        }
        JsonObject message = new JsonObject();
        for (String field : new String[]{"id", "type", "data", "attribution"}) {
            if (posted.has(field)) {
                message.add(field, posted.get(field));
            }
        }
        message.add("sender", participant(senderType, senderId));
        return Reply.ok(store(channel, message));
    }

    private synchronized Reply counts(Request request) {
        List<String[]> owners = new ArrayList<>();
        owners.add(new String[]{"user", request.query("user_id")});
        if (request.query("store_id") != null) {
            for (String storeId : request.query("store_id").split(",")) {
                owners.add(new String[]{"store", storeId});
            }
        }
        JsonArray counts = new JsonArray();
        for (String[] owner : owners) {
            if (!actsAs(request, owner[0], owner[1])) {
                return Reply.error(403, "forbidden", "Not your inbox");
            }
            int unread = 0;
            for (JsonObject channel : channels.values()) {
                JsonObject participant = participantOf(channel, owner[0], owner[1]);
                if (participant != null && hasType(request.query("type"), channel)) {
                    unread += status(channel, participant).get("unread_messages_count").getAsInt();
                }
            }
            JsonObject value = new JsonObject();
            value.addProperty("value", unread);
            value.addProperty("lower_bound", false);
            JsonObject count = new JsonObject();
            count.add("participant", reference(owner[0], owner[1]));
            count.add("unread_messages_count", value);
            counts.add(count);
        }
        JsonObject body = new JsonObject();
        body.add("counts", counts);
        return Reply.ok(body);
    }

    private synchronized Reply segments(Request request) {
        if (!actsAs(request, "store", request.path(1))) {
            return Reply.error(403, "forbidden", "Not your store");
        }
        JsonArray segments = new JsonArray();
        segments.add(segment(request.path(1)));
        JsonObject body = new JsonObject();
        body.add("segments", segments);
        return Reply.ok(body);
    }

    private synchronized Reply promotions(Request request) {
        if (!actsAs(request, "store", request.path(1))) {
            return Reply.error(403, "forbidden", "Not your store");
        }
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject promotion : promotions.getOrDefault(request.path(1), new ArrayList<>())) {
            if (isBefore(promotion.getAsJsonObject("message"), "created_at", request.query("created_before"))) {
                older.add(0, promotion);
            }
        }
        return Reply.ok(page("promotions", older, Integer.parseInt(request.query("limit"))));
    }

    /** The channel of that id, made with its participants when it does not exist yet. */
    private JsonObject channel(String id) {
        JsonObject channel = channels.get(id);
        if (channel == null) {
            String[] parts = id.split("-");
            channel = new JsonObject();
            channel.addProperty("id", id);
            channel.addProperty("type", id.startsWith("cs-") ? "consumer_store" : "store_segment");
            channel.addProperty("created_at", now());
            channel.add("modified_at", channel.get("created_at"));
            channel.addProperty("readonly", false);
            JsonArray participants = new JsonArray();
            if (id.startsWith("cs-")) {
                participants.add(member("store", parts[2]));
                participants.add(member("user", parts[1]));
            } else {
                participants.add(member("store", parts[1]));
                participants.add(member("segment", parts[2]));
            }
            channel.add("participants", participants);
            channels.put(id, channel);
            messages.put(id, new ArrayList<>());
        }
        return channel;
    }

    /** Keeps the message in the channel, as read by its sender; a promotion when sent to a segment. */
    private JsonObject store(JsonObject channel, JsonObject message) {
        if (!message.has("id")) {
            message.addProperty("id", data.newId());
        }
        message.addProperty("channel_id", channel.get("id").getAsString());
        message.addProperty("created_at", now());
        JsonObject sender = message.getAsJsonObject("sender");
        participantOf(channel, sender.get("type").getAsString(), sender.get("id").getAsString())
                .getAsJsonObject("status").add("last_read_at", message.get("created_at"));
        channel.add("modified_at", message.get("created_at"));
        messagesOf(channel).add(message);
        if ("store_segment".equals(channel.get("type").getAsString()) && message.get("type").getAsString().startsWith("list")) {
            message.getAsJsonObject("data").getAsJsonObject("list").addProperty("complete", true);
            JsonObject segment = segment(sender.get("id").getAsString());
            JsonObject promotion = new JsonObject();
            promotion.add("message", message);
            promotion.add("sent_to", segment.get("count"));
            promotion.add("sent_to_name", segment.get("name"));
            promotion.addProperty("seen_by", 0);
            promotions.computeIfAbsent(sender.get("id").getAsString(), store -> new ArrayList<>()).add(promotion);
            PusherServer.trigger("private-me-store-" + sender.get("id").getAsString(), "promotion_created", promotion);
        }
        trigger(channel, "message_created", message);
        return message;
    }

    /**
     * Signs the caller's subscription to a Pusher channel of its own: its user's, its stores', or the
     * presence channel of a conversation it takes part in (with its user id as channel data).
     */
    private synchronized Reply authorizePusher(Request request) {
        String name = request.form("channel_name");
        Matcher own = Pattern.compile("private-me-(user|store)-(.+)").matcher(name);
        JsonObject channel = name.startsWith("presence-") ? channels.get(name.substring("presence-".length())) : null;
        if (channel == null ? !own.matches() || !actsAs(request, own.group(1), own.group(2)) : !isParticipant(request, channel)) {
            return Reply.error(403, "forbidden", "Not your channel");
        }
        JsonObject body = new JsonObject();
        String channelData = null;
        if (channel != null) {
            JsonObject member = new JsonObject();
            member.add("user_id", data.caller(request).get("id"));
            channelData = member.toString();
            body.addProperty("channel_data", channelData);
        }
        body.addProperty("auth", PusherServer.sign(request.form("socket_id"), name, channelData));
        return Reply.ok(body);
    }

    /** Triggers the event on the Pusher channels of the channel's user and store; a muted one gets messages as muted. */
    private static void trigger(JsonObject channel, String event, JsonObject data) {
        for (JsonElement element : channel.getAsJsonArray("participants")) {
            JsonObject participant = element.getAsJsonObject();
            String type = participant.get("type").getAsString();
            boolean muted = participant.getAsJsonObject("preferences").get("muted").getAsBoolean();
            if (!"segment".equals(type)) {
                PusherServer.trigger("private-me-" + type + "-" + participant.get("id").getAsString(),
                        muted && "message_created".equals(event) ? "muted_message_created" : event, data);
            }
        }
    }

    private JsonObject segment(String storeId) {
        int customers = 0;
        for (JsonObject channel : channels.values()) {
            if ("consumer_store".equals(channel.get("type").getAsString()) && participantOf(channel, "store", storeId) != null) {
                customers++;
            }
        }
        JsonObject segment = new JsonObject();
        segment.addProperty("id", SEGMENT_ID);
        segment.addProperty("name", "Customers");
        segment.addProperty("description", "Everyone who has written to your store");
        segment.addProperty("count", customers);
        return segment;
    }

    /** The channel as the app reads it: each participant's unread count, the latest message. */
    private JsonObject output(JsonObject channel) {
        JsonObject copy = copy(channel);
        JsonArray participants = new JsonArray();
        for (JsonElement participant : channel.getAsJsonArray("participants")) {
            JsonObject member = copy(participant.getAsJsonObject());
            member.add("status", status(channel, participant.getAsJsonObject()));
            participants.add(member);
        }
        copy.add("participants", participants);
        JsonArray latest = new JsonArray();
        List<JsonObject> all = messagesOf(channel);
        if (!all.isEmpty()) {
            latest.add(all.get(all.size() - 1));
        }
        copy.add("messages", latest);
        return copy;
    }

    private JsonObject status(JsonObject channel, JsonObject participant) {
        JsonElement lastReadAt = participant.getAsJsonObject("status").get("last_read_at");
        int unread = 0;
        for (JsonObject message : messagesOf(channel)) {
            JsonObject sender = message.getAsJsonObject("sender");
            boolean own = sender.get("type").equals(participant.get("type")) && sender.get("id").equals(participant.get("id"));
            if (!own && (lastReadAt == null || lastReadAt.isJsonNull()
                    || message.get("created_at").getAsString().compareTo(lastReadAt.getAsString()) > 0)) {
                unread++;
            }
        }
        JsonObject status = new JsonObject();
        status.add("last_read_at", lastReadAt);
        status.addProperty("unread_messages_count", unread);
        return status;
    }

    /** The first items, newest first, with the cursor to the older ones when there are more. */
    private static JsonObject page(String name, List<JsonObject> newestFirst, int size) {
        JsonArray items = new JsonArray();
        for (JsonObject item : newestFirst.subList(0, Math.min(newestFirst.size(), size))) {
            items.add(item);
        }
        JsonObject pagination = new JsonObject();
        if (newestFirst.size() > size) {
            JsonObject last = newestFirst.get(size - 1);
            pagination.add("created_before", (last.has("message") ? last.getAsJsonObject("message") : last).get("created_at"));
        }
        JsonObject body = new JsonObject();
        body.add(name, items);
        body.add("pagination", pagination);
        return body;
    }

    private List<JsonObject> messagesOf(JsonObject channel) {
        return messages.get(channel.get("id").getAsString());
    }

    /** A participant with its name and handle, unread and unmuted. */
    private JsonObject member(String type, String id) {
        JsonObject member = participant(type, id);
        if ("segment".equals(type)) {
            member.addProperty("name", "Customers");
        } else {
            JsonObject owner = "user".equals(type) ? data.users.get(id) : data.stores.get(id);
            member.add("name", owner.get("name"));
            member.add("handle", owner.get("username"));
        }
        member.add("status", new JsonObject());
        JsonObject preferences = new JsonObject();
        preferences.addProperty("muted", false);
        member.add("preferences", preferences);
        return member;
    }

    private static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    private static JsonObject reference(String type, String id) {
        JsonObject reference = new JsonObject();
        reference.addProperty("type", type);
        reference.addProperty("id", id);
        return reference;
    }

    private JsonObject participant(String type, String id) {
        JsonObject participant = reference(type, id);
        JsonObject owner = "user".equals(type) ? data.users.get(id) : "store".equals(type) ? data.stores.get(id) : null;
        if (owner != null) {
            participant.add("name", owner.get("name"));
        }
        return participant;
    }

    private static JsonObject participantOf(JsonObject channel, String type, String id) {
        for (JsonElement participant : channel.getAsJsonArray("participants")) {
            JsonObject member = participant.getAsJsonObject();
            if (member.get("type").getAsString().equals(type) && member.get("id").getAsString().equals(id)) {
                return member;
            }
        }
        return null;
    }

    /** Whether the caller is the user, or keeps the store. */
    private boolean actsAs(Request request, String type, String id) {
        JsonObject caller = data.caller(request);
        if (caller == null || id == null) {
            return false;
        }
        if ("user".equals(type)) {
            return caller.get("id").getAsString().equals(id);
        }
        JsonObject store = data.stores.get(id);
        return "store".equals(type) && store != null && caller.get("id").equals(store.get("owner_id"));
    }

    private boolean isParticipant(Request request, JsonObject channel) {
        for (JsonElement participant : channel.getAsJsonArray("participants")) {
            JsonObject member = participant.getAsJsonObject();
            if (actsAs(request, member.get("type").getAsString(), member.get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasType(String types, JsonObject channel) {
        return types == null || ("," + types + ",").contains("," + channel.get("type").getAsString() + ",");
    }

    private static boolean isBefore(JsonObject item, String field, String before) {
        return before == null || item.get(field).getAsString().compareTo(before) < 0;
    }

    /** The time now, later than any time given before, in the form the app reads. */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 10);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTime));
    }
}
