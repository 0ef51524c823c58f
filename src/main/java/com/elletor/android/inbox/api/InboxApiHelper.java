/*
 * Exposes the inbox REST API as static methods. Each public method gets the Authorization header
 * value from ApiUtil for the given Context, adds fixed values such as the channel type list or a
 * built request body, and forwards the call to one Retrofit proxy created when the class loads.
 * Every call is asynchronous: results and errors arrive through the supplied Callback, and nothing
 * is returned. The nested static classes are request bodies that the adapter serializes, plus
 * response wrappers whose public fields it fills.
 */
package com.elletor.android.inbox.api;

import android.content.Context;

import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.Count;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Pagination;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.model.ParticipantPreferences;
import com.elletor.android.inbox.model.Promotion;
import com.elletor.android.inbox.model.Segment;
import com.elletor.android.inbox.model.Status;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public class InboxApiHelper {

    public static final String URL_ABOUT_INBOX = "https://links.shop.example/get-started-with-talk-promotions";

    /**
     * Sent as the "type" query both when listing channels and when counting unread messages, so
     * the two requests always cover the same three comma-separated channel types.
     */
    private static final String CHANNEL_TYPES = "consumer_store,store_bot,consumer_bot";

    private static final String CHANNELS = "/inbox/channels";
    private static final String CHANNEL = CHANNELS + "/{channel_id}";
    private static final String MESSAGES = "/inbox/messages";

    private static final String SEGMENTS = "/stores/{store_id}/segments";

    private static final String CHANNEL_PARTICIPANT_STATUS =
            CHANNEL + "/participants/{participant_type}/{participant_id}/status";
    private static final String CHANNEL_PARTICIPANT_PREFERENCES =
            CHANNEL + "/participants/{participant_type}/{participant_id}/preferences";

    private static final String CHANNELS_UNREAD_MESSAGES_COUNTS = "/inbox/meta/unread_messages_counts";

    private static final String PROMOTIONS = "/stores/{store_id}/promotions";

    // Authorization Header
    public static final String AUTHORIZATION = "Authorization";

    /**
     * Retrofit interface in which each annotation gives the HTTP verb and path. Parameters map to
     * the Authorization header, path placeholders, query values or the request body, and the
     * trailing Callback makes each method asynchronous with a void return.
     */
    interface Inbox {
        @GET("/v1.23" + CHANNELS)
        void getChannels(
                @Header(AUTHORIZATION) String authorization,
                @Query("user_id") String senderId,
                @Query("store_id") String senderStoreId,
                @Query("type") String types,
                @Query("limit") int limit,
                @Query("modified_before") String modifiedBefore,
                Callback<Channels> callback);

        @GET("/v1.23" + CHANNEL)
        void getChannel(
                @Header(AUTHORIZATION) String authorization,
                @Path("channel_id") String channelId,
                Callback<Channel> callback);

        @GET("/v1.23" + MESSAGES)
        void getMessages(
                @Header(AUTHORIZATION) String authorization,
                @Query("channel_id") String channelId,
                Callback<MessagesResponse> callback);

        /**
         * Same endpoint as getMessages, with an extra created_before query that limits results to
         * messages created before the given value.
         */
        @GET("/v1.23" + MESSAGES)
        void getMessagesCreatedBefore(
                @Header(AUTHORIZATION) String authorization,
                @Query("channel_id") String channelId,
                @Query("created_before") String createdBefore,
                Callback<MessagesResponse> callback);

        @GET("/v1.23" + PROMOTIONS)
        void getPromotions(
                @Header(AUTHORIZATION) String authorization,
                @Path("store_id") String storeId,
                @Query("limit") int limit,
                @Query("created_before") String createdBefore,
                Callback<Promotions> callback);

        @GET("/v1.23" + SEGMENTS)
        void getSegments(
                @Header(AUTHORIZATION) String authorization,
                @Path("store_id") String storeId,
                Callback<Segments> callback);

        /**
         * The parameter order (types, user, store) differs from getChannels; Retrofit matches by
         * annotation, so the order only matters to the helper that calls it.
         */
        @GET("/v1.23" + CHANNELS_UNREAD_MESSAGES_COUNTS)
        void getUnreadMessagesCount(
                @Header(AUTHORIZATION) String authorization,
                @Query("type") String types,
                @Query("user_id") String senderId,
                @Query("store_id") String senderStoreId,
                Callback<Counts> callback);

        @POST("/v1.23" + CHANNELS)
        void createChannel(
                @Header(AUTHORIZATION) String authorization,
                @Body ChannelCreate channelCreate,
                Callback<Channel> callback);

        /**
         * PUT sends a Status as the body, and the callback receives the server's Status back.
         */
        @PUT("/v1.23" + CHANNEL_PARTICIPANT_STATUS)
        void updateChannelParticipantStatus(
                @Header(AUTHORIZATION) String authorization,
                @Path("channel_id") String channelId,
                @Path("participant_type") String participantType,
                @Path("participant_id") String participantId,
                @Body Status status,
                Callback<Status> callback);

        @POST("/v1.23" + MESSAGES)
        void postMessage(
                @Header(AUTHORIZATION) String authorization,
                @Body Message message,
                Callback<Message> callback);

        /**
         * Declared with the base PreferencesBody type, so any subclass carrying different
         * preference fields can be sent through this one PATCH.
         */
        @PATCH("/v1.23" + CHANNEL_PARTICIPANT_PREFERENCES)
        void updateChannelParticipantPreferences(
                @Header(AUTHORIZATION) String authorization,
                @Path("channel_id") String channelId,
                @Path("participant_type") String participantType,
                @Path("participant_id") String participantId,
                @Body PreferencesBody preferences,
                Callback<ParticipantPreferences> callback);
    }

    /**
     * Built once during class initialization and shared by every static method; an exception
     * thrown by createRestAdapter would surface as an initialization error the first time the
     * class is used.
     */
    private static final Inbox restAdapter = createRestAdapter();

    /**
     * Starts from ApiUtil's shared builder and overrides only the endpoint, so every other setting
     * on that builder also applies to these calls.
     */
    private static Inbox createRestAdapter() {
        RestAdapter adapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .build();
        return adapter.create(Inbox.class);
    }

    /**
     * Pages through channels: limit caps the count and modifiedBefore is the cursor. The type
     * filter is always CHANNEL_TYPES, so callers cannot narrow it, and Retrofit 1 leaves a null
     * modifiedBefore out of the query string.
     */
    public static void getChannelsForUserAndStoreId(
            Context context,
            String userId,
            String storeId,
            int limit,
            String modifiedBefore,
            Callback<Channels> callback) {
        restAdapter.getChannels(
                ApiUtil.getAuthorization(context),
                userId,
                storeId,
                CHANNEL_TYPES,
                limit,
                modifiedBefore,
                callback);
    }

    public static void getChannel(Context context, String channelId, Callback<Channel> callback) {
        restAdapter.getChannel(
                ApiUtil.getAuthorization(context),
                channelId,
                callback);
    }

    /**
     * Wraps the type and participants in a ChannelCreate body and POSTs it; the Channel the server
     * returns arrives through the callback.
     */
    public static void createChannel(
            Context context,
            String channelType,
            ArrayList<Participant> participants,
            Callback<Channel> callback) {
        restAdapter.createChannel(
                ApiUtil.getAuthorization(context),
                new ChannelCreate(channelType, participants),
                callback);
    }

    /**
     * Takes the channel id and the status timestamp from the same Message, so the participant's
     * status is set to that message's createdAt. A null message throws NullPointerException before
     * any request is built.
     */
    public static void updateChannelParticipantStatus(
            Context context,
            Message message,
            String participantType,
            String participantId,
            Callback<Status> callback) {
        restAdapter.updateChannelParticipantStatus(
                ApiUtil.getAuthorization(context),
                message.getChannelId(),
                participantType,
                participantId,
                new Status(message.getCreatedAt()),
                callback);
    }

    /**
     * The Message is sent unchanged as the body, and the server's Message response comes back
     * through the callback.
     */
    public static void postMessage(
            Context context,
            Message message,
            Callback<Message> callback) {
        restAdapter.postMessage(
                ApiUtil.getAuthorization(context),
                message,
                callback);
    }

    /**
     * Fetches a channel's messages with no cursor; use getPaginatedMessages to pass
     * created_before.
     */
    public static void getMessages(
            Context context,
            String channelId,
            Callback<MessagesResponse> callback) {
        restAdapter.getMessages(
                ApiUtil.getAuthorization(context),
                channelId,
                callback);
    }

    /**
     * Only getCreatedBefore is read from pagination, which must not be null; a Pagination from an
     * earlier MessagesResponse can be passed back here.
     */
    public static void getPaginatedMessages(
            Context context,
            String channelId,
            Pagination pagination,
            Callback<MessagesResponse> callback) {
        restAdapter.getMessagesCreatedBefore(
                ApiUtil.getAuthorization(context),
                channelId,
                pagination.getCreatedBefore(),
                callback);
    }

    public static void getSegments(
            Context context,
            String storeId,
            Callback<Segments> callback) {
        restAdapter.getSegments(
                ApiUtil.getAuthorization(context),
                storeId,
                callback);
    }

    /**
     * storeIds is passed unchanged as the single store_id query value, and the type filter is
     * again fixed to CHANNEL_TYPES.
     */
    public static void getUnreadMessagesCount(
            Context context,
            String userId,
            String storeIds,
            Callback<Counts> callback) {
        restAdapter.getUnreadMessagesCount(
                ApiUtil.getAuthorization(context),
                CHANNEL_TYPES,
                userId,
                storeIds,
                callback);
    }

    /**
     * Pages one store's promotions by limit and a createdBefore cursor, whereas channels page by
     * modification time.
     */
    public static void getPromotionMessages(
            Context context,
            String storeId,
            int limit,
            String createdBefore,
            Callback<Promotions> callback) {
        restAdapter.getPromotions(
                ApiUtil.getAuthorization(context),
                storeId,
                limit,
                createdBefore,
                callback);
    }

    /**
     * Sends only the muted flag, wrapped in PreferencesMutedBody, so no other preference field is
     * part of this PATCH.
     */
    public static void updateChannelPreferencesMuted(
            Context context,
            String channelId,
            String participantType,
            String participantId,
            boolean muted,
            Callback<ParticipantPreferences> callback) {
        restAdapter.updateChannelParticipantPreferences(
                ApiUtil.getAuthorization(context),
                channelId,
                participantType,
                participantId,
                new PreferencesMutedBody(muted),
                callback);
    }

    /**
     * Request body for createChannel; the adapter's converter reads the package-private fields
     * type and participants when it builds the POST body.
     */
    static class ChannelCreate {
        String type;
        ArrayList<Participant> participants;

        public ChannelCreate(String type, ArrayList<Participant> participants) {
            this.type = type;
            this.participants = participants;
        }
    }

    /**
     * An empty base type. It lets the interface declare one body type for preference updates while
     * each subclass supplies its own fields.
     */
    private static class PreferencesBody {
    }

    private static class PreferencesMutedBody extends PreferencesBody {
        /**
         * The only field that the mute request sends.
         */
        private boolean muted;

        public PreferencesMutedBody(boolean muted) {
            this.muted = muted;
        }
    }

    // Response classes
    public static class Channels {
        /**
         * Public fields so the adapter can fill them from the response body of getChannels.
         */
        public ArrayList<Channel> channels;
    }

    public static class Segments {
        public ArrayList<Segment> segments;
    }

    /**
     * Pairs a page of messages with the Pagination the server returns, which getPaginatedMessages
     * accepts for the following request.
     */
    public static class MessagesResponse {
        public ArrayList<Message> messages;
        public Pagination pagination;
    }

    public static class Counts {
        public ArrayList<Count> counts;
    }

    /**
     * Has the same page shape as MessagesResponse, but holds the cursor data returned with a
     * store's promotions.
     */
    public static class Promotions {
        public ArrayList<Promotion> promotions;
        public Pagination pagination;
    }
}
