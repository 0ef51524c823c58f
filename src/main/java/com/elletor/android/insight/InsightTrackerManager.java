/*
 * Queues tracking events as Gson JsonObjects in one process-wide instance and mirrors the queue in
 * Snappy so it survives a restart. trackStore and trackProduct build an event through
 * InsightTrackerApiHelper and pass it to track, which saves it, starts InsightTrackerIntentService
 * at once at 20 events, and sets an alarm for that service one minute after the first event of a
 * batch. prepareFlush and prepareFlushFailedPayload hand out a queue and empty it in memory and
 * storage. A SharedPreferences flag stops new events until signout clears it.
 */
package com.elletor.android.insight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.Snappy;

import java.util.ArrayList;

public class InsightTrackerManager {

    private static final String TAG = "Insights Tracker";
    private static final String CURRENT_QUEUE = "CURRENT_QUEUE";
    private static final String FAILED_PAYLOAD = "FAILED_PAYLOAD";
    private static final String INSIGHT_TRACKER_SETUP = "INSIGHT_TRACKER_SETUP";
    private static final String DISABLED = "INSIGHT_TRACKER_DISABLED";

    /**
     * The delay from the first event of a batch to the alarm flush is 1 * 60 * 1000 = 60000 ms,
     * which is logged as 60 seconds.
     */
    private static final long BATCH_TIME = 1 * 60 * 1000; // 1 minute
    private static final int MAX_QUEUE_SIZE = 20; // flush every 20 events

    /**
     * Each setupTimer call uses this fixed request code, so it builds a matching PendingIntent and
     * its alarm replaces the earlier one instead of adding another.
     */
    private static final int ALARM_REQUEST_CODE = 4758;

    private static InsightTrackerManager instance;
    private final Gson gson = new Gson();
    private ArrayList<JsonObject> currentQueue;
    private ArrayList<JsonObject> failedPayload;

    /**
     * Both queues are restored from Snappy here, so a new instance, after destroy or a restart,
     * carries on with the events that were saved before.
     */
    private InsightTrackerManager() {
        currentQueue = new ArrayList<>();
        currentQueue = getFromDb(CURRENT_QUEUE);
        failedPayload = new ArrayList<>();
        failedPayload = getFromDb(FAILED_PAYLOAD);
    }

    public static InsightTrackerManager get() {
        if (instance == null) {
            instance = new InsightTrackerManager();
        }
        return instance;
    }

    public void disable(Context context){
        SharedPreferences prefs = context.getSharedPreferences(INSIGHT_TRACKER_SETUP, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(DISABLED, true).apply();
    }

    private boolean isDisabled(Context context){
        SharedPreferences prefs = context.getSharedPreferences(INSIGHT_TRACKER_SETUP, Context.MODE_PRIVATE);
        return prefs.getBoolean(DISABLED, false);
    }

    /**
     * Stores each event as its JSON string in an array under key. A null or empty list writes
     * nothing.
     */
    private void saveToDb(String key, ArrayList<JsonObject> list) {
        if (list != null && !list.isEmpty()) {
            String[] queueToSave = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                JsonObject element = list.get(i);
                queueToSave[i] = gson.toJson(element);
            }
            Snappy.get().save(key, queueToSave);
        }
    }

    /**
     * Rebuilds the JsonObjects in their saved order. When nothing is stored under key, the result
     * is an empty list, never null.
     */
    private ArrayList<JsonObject> getFromDb(String key) {
        String[] savedQueue = Snappy.get().retrieve(key, String.class);
        ArrayList<JsonObject> queue = new ArrayList<>();

        if (savedQueue != null) {
            for (String element : savedQueue) {
                JsonObject jsonObject = gson.fromJson(element, JsonObject.class);
                queue.add(jsonObject);
            }
        }

        return queue;
    }

    /**
     * Only drops the singleton. The next get() builds a new one and reloads both queues from
     * storage.
     */
    public static void destroy() {
        instance = null;
    }

    public void trackStore(Context context, String storeId) {
        if (!isDisabled(context)){
            JsonObject jsonObject = InsightTrackerApiHelper.getStoreJsonObject(context, storeId);
            track(context, jsonObject);
        }
    }

    public void trackProduct(Context context, String storeId, String productId) {
        if (!isDisabled(context)) {
            JsonObject jsonObject = InsightTrackerApiHelper.getProductJsonObject(context, storeId, productId);
            track(context, jsonObject);
        }
    }

    /**
     * The size checks run after the event is saved. For example, the first event gives size 1 and
     * schedules the alarm, and the twentieth starts the service directly. Only prepareFlush
     * empties the queue, so every further event starts the service again while the size stays at
     * 20 or more.
     */
    private void track(Context context, JsonObject data) {
        addEventToQueue(data);
        if (getQueueSize() >= MAX_QUEUE_SIZE) {
            forceFlush(context);
        }
        if (getQueueSize() == 1) {
            setupTimer(context);
        }
    }

    private void forceFlush(Context context) {
        LogHelper.logMessage(TAG, "Queue max size reached, time to force flush");
        Intent intent = InsightTrackerIntentService.getIntent(context);
        context.startService(intent);
    }

    public int getQueueSize() {
        return currentQueue.size();
    }

    public void addEventToQueue(JsonObject data) {
        LogHelper.logMessage(TAG, "New event added to the queue: " + data.toString());

        currentQueue.add(data);
        LogHelper.logMessage(TAG, "The Queue is now " + currentQueue.size() + " events long");
        saveToDb(CURRENT_QUEUE, currentQueue);
    }

    /**
     * With flags 0, an existing PendingIntent for the same intent and request code is reused, and
     * AlarmManager.set with it replaces any pending alarm. RTC does not wake the device.
     */
    private static void setupTimer(Context context) {
        LogHelper.logMessage(TAG, "Starting new alarm, scheduling flush in " + BATCH_TIME / 1000 + " seconds");
        Intent intent = InsightTrackerIntentService.getIntent(context);
        PendingIntent pintent = PendingIntent.getService(context, ALARM_REQUEST_CODE, intent, 0);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + BATCH_TIME, pintent);
    }

    /**
     * Copies the queue before clearing it, so the caller owns a list that later events cannot
     * change. Removing the stored queue keeps a restart from restoring these events.
     */
    public ArrayList<JsonObject> prepareFlush() {
        ArrayList<JsonObject> queue = new ArrayList<>(currentQueue);
        currentQueue.clear();
        Snappy.get().remove(CURRENT_QUEUE);
        return queue;
    }

    public ArrayList<JsonObject> prepareFlushFailedPayload() {
        ArrayList<JsonObject> payloadsToUpload = new ArrayList<>(failedPayload);
        failedPayload.clear();
        Snappy.get().remove(FAILED_PAYLOAD);
        return payloadsToUpload;
    }

    public void saveFailedPayload(JsonObject payload) {
        failedPayload.add(payload);
        saveToDb(FAILED_PAYLOAD, failedPayload);
    }
    
    /**
     * Removes the flag rather than setting it to false. isDisabled then falls back to false and
     * tracking resumes.
     */
    public void signout(Context context){
        SharedPreferences prefs = context.getSharedPreferences(INSIGHT_TRACKER_SETUP, Context.MODE_PRIVATE);
        prefs.edit().remove(DISABLED).apply();
    }
}
