/*
 * Builds tracking events and the payload that wraps them, and sends a payload as Base64 JSON in
 * the b query parameter of a GET to the tracking endpoint. getProductJsonObject and
 * getStoreJsonObject each create a single viewed event through getEventJsonObject.
 * getPayloadJsonObject wraps a list of events with a version, a device-derived id and the android
 * attribution. upload encodes the payload and sends it through the Retrofit service, which is
 * created once when the class initializes.
 */
package com.elletor.android.insight;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.UserManager;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class InsightTrackerApiHelper {
    public static final String VERSION = "version";
    public static final String UUID = "t3id";
    public static final String ATTRIBUTION = "attribution";

    public static final String EVENTS = "events";
    public static final String PREDICATE = "predicate";
    public static final String SUBJECT_TYPE = "subject_type";
    public static final String SUBJECT_ID = "subject_id";
    public static final String USER_ID = "user_id";
    public static final String STORE_ID = "store_id";
    public static final String TIMESTAMP = "timestamp";

    public static final String PREDICATE_VIEWED = "viewed";
    public static final String TYPE_VIEW = "view";
    public static final String TYPE_PRODUCT = "product";

    private static final String TRACK_URL = "https://events.example";
    private static final String TRACK_END_POINT = "/t.gif";

    private static final String TAG = "Insights Tracker";

    public static final String ID_HOME = "home";

    private static final Gson gson = new Gson();

    /**
     * Built during class initialization from ApiUtil's shared builder, with the tracking base URL
     * as endpoint.
     */
    private static final InsightsTracker INSIGHTS_TRACKER_SERVICE = createInsightsTrackerService();


    interface InsightsTracker {

        /**
         * encodeValue = true makes Retrofit percent-encode the value, so Base64 characters such as
         * +, / and = survive in the query string.
         */
        @GET(TRACK_END_POINT)
        void track(@Query(value = "b", encodeValue = true) String data, Callback<Response> callback);
    }


    private static InsightsTracker createInsightsTrackerService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint(TRACK_URL)
                .build();

        return restAdapter.create(InsightsTracker.class);
    }


    public static void upload(final JsonObject data, final Callback<Response> callback) {
        LogHelper.logMessage(TAG, "Try upload payload of " + data.getAsJsonArray(InsightTrackerApiHelper.EVENTS).size() + " event(s): " + data);
        String stringToEncode = encodeData(data);
        INSIGHTS_TRACKER_SERVICE.track(stringToEncode, callback);
    }

    public static String encodeData(JsonObject data) {
        String jsonData = gson.toJson(data);
        // NO_WRAP keeps the output on a single line; the length of this string is what
        // InsightTrackerIntentService compares against its size limit.
        return Base64.encodeToString(jsonData.getBytes(), Base64.NO_WRAP);
    }


    /**
     * nameUUIDFromBytes gives a name-based MD5 UUID, so the same ANDROID_ID always yields the same
     * t3id without sending the raw id.
     */
    private static String getUUIDString(Context context) {
        return java.util.UUID.nameUUIDFromBytes(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID).getBytes()).toString();
    }

    public static JsonObject getProductJsonObject(Context context, String storeId, String productId) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(InsightTrackerApiHelper.STORE_ID, storeId));
        return getEventJsonObject(InsightTrackerApiHelper.PREDICATE_VIEWED, InsightTrackerApiHelper.TYPE_PRODUCT, productId, params);
    }

    public static JsonObject getStoreJsonObject(Context context, String storeId) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(InsightTrackerApiHelper.STORE_ID, storeId));
        // A store visit is recorded as a view event whose subject id is home.
        return getEventJsonObject(InsightTrackerApiHelper.PREDICATE_VIEWED, InsightTrackerApiHelper.TYPE_VIEW, InsightTrackerApiHelper.ID_HOME, params);
    }

    private static JsonObject getEventJsonObject(String predicate, String subjectType, String subjectId,
                                                 ArrayList<Pair<String, String>> extraParams) {
        JsonObject jsonEvent = new JsonObject();
        // Seconds since the epoch, truncated by integer division: 1234567 ms becomes 1234.
        jsonEvent.addProperty(InsightTrackerApiHelper.TIMESTAMP, System.currentTimeMillis() / 1000L);
        jsonEvent.addProperty(InsightTrackerApiHelper.PREDICATE, predicate);
        jsonEvent.addProperty(InsightTrackerApiHelper.SUBJECT_TYPE, subjectType);
        jsonEvent.addProperty(InsightTrackerApiHelper.SUBJECT_ID, subjectId);
        // user_id is added only when a user is signed in.
        if (UserManager.getInstance().hasUser()) {
            jsonEvent.addProperty(InsightTrackerApiHelper.USER_ID, UserManager.getInstance().getMe().getUser().getId());
        }
        // Extra pairs are added last, so a pair that reuses an earlier key replaces that value; a
        // product or store event gains store_id here.
        if (extraParams != null) {
            for (Pair<String, String> extraParam : extraParams) {
                jsonEvent.addProperty(extraParam.first, extraParam.second);
            }
        }
        return jsonEvent;
    }

    public static JsonObject getPayloadJsonObject(Context context, ArrayList<JsonObject> eventsQueue) {
        JsonObject payload = new JsonObject();
        // Produces an envelope such as
        // {"version":"1","t3id":"…","attribution":"android","events":[…]}, with events kept in
        // queue order.
        payload.addProperty(InsightTrackerApiHelper.VERSION, "1");
        payload.addProperty(InsightTrackerApiHelper.UUID, getUUIDString(context));
        payload.addProperty(InsightTrackerApiHelper.ATTRIBUTION, "android");

        JsonArray eventsArray = new JsonArray();
        for (JsonObject event : eventsQueue) {
            eventsArray.add(event);
        }

        payload.add(InsightTrackerApiHelper.EVENTS, eventsArray);

        return payload;
    }

}
