/*
 * Drains the queued insight events on a worker thread and sends them to the tracking endpoint.
 * onHandleIntent takes the queue from InsightTrackerManager, and prepareForUpload splits it into
 * payloads whose encoded form stays under the size limit where possible. Each payload then gets up
 * to two delayed retries, and one that still fails is handed back to the manager. Each successful
 * upload pulls those saved payloads and sends each of them again.
 */
package com.elletor.android.insight;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InsightTrackerIntentService extends IntentService {

    private static final String TAG = "Insights Tracker";
    /**
     * Counts retries after the first attempt, so a fresh payload gets up to three attempts.
     */
    private static final int MAX_RETRY = 2;

    /**
     * Limit in characters on the Base64 payload; the check is strict, so 3999 passes and 4000
     * causes a split.
     */
    public static final int MAX_SIZE_ENCODED_PAYLOAD = 4000;

    public InsightTrackerIntentService() {
        super("InsightTrackerIntentService");
    }

    public static Intent getIntent(final Context context) {
        return new Intent(context, InsightTrackerIntentService.class);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // prepareFlush hands over the pending events; when the list is empty, nothing is sent.
        ArrayList<JsonObject> currentQueue = InsightTrackerManager.get().prepareFlush();
        if (!currentQueue.isEmpty()) {
            flush(currentQueue);
        }
    }

    private void flush(ArrayList<JsonObject> currentQueue) {

        LogHelper.logMessage(TAG, "Flush!");

        ArrayList<JsonObject> payloadsToUpload = prepareForUpload(getApplicationContext(), currentQueue);
        for (JsonObject payload : payloadsToUpload) {
            upload(payload, 0, MAX_RETRY);
        }
    }


    public static ArrayList<JsonObject> prepareForUpload(Context context, ArrayList<JsonObject> subQueue) {
        ArrayList<JsonObject> payloadsToUpload = new ArrayList<>();
        JsonObject payload = InsightTrackerApiHelper.getPayloadJsonObject(context, subQueue);
        String data = InsightTrackerApiHelper.encodeData(payload);

        // Over the limit, a queue of several events is halved and each half is checked again
        // recursively, while a single oversized event cannot be split and is sent as it is. For
        // example, five events encoding to 9000 characters become three and two, and each part
        // splits again only if still too long.
        if (data.length() < MAX_SIZE_ENCODED_PAYLOAD) {
            payloadsToUpload.add(payload);
        } else {
            if (subQueue.size() > 1) {
                LogHelper.logMessage(TAG, "The queue needs to be uploaded in 2 payloads");
                LogHelper.logExceptionToFabric(new InsightException("Insight Max length reached",
                        data.length(), subQueue.size()));
                Pair<ArrayList<JsonObject>, ArrayList<JsonObject>> split = splitQueue(subQueue);
                payloadsToUpload.addAll(prepareForUpload(context, split.first));
                payloadsToUpload.addAll(prepareForUpload(context, split.second));
            } else {
                LogHelper.logExceptionToFabric(new InsightException("Insight Max length reached with one event!",
                        data.length(), subQueue.size()));
                payloadsToUpload.add(payload);
            }
        }
        return payloadsToUpload;
    }

    /**
     * The first half takes the extra element of an odd count: size 5 gives (int) 2.5 + 1 = 3, so 3
     * and 2; size 4 gives 2 and 2; size 1 gives 1 and an empty list. Both halves are new lists,
     * detached from the input.
     */
    public static Pair<ArrayList<JsonObject>, ArrayList<JsonObject>> splitQueue(ArrayList<JsonObject> queue) {
        // Get the size of the queue
        int size = queue.size();

        //take the first half and the offset between the first and the second half of the queue
        int endOfFirstHalf = (int) (size / 2f) + size % 2;

        //split the list and convert subList of JsonObject to ArrayList of JsonObject
        ArrayList<JsonObject> firsHalf = new ArrayList<>(queue.subList(0, endOfFirstHalf));
        ArrayList<JsonObject> secondHalf = new ArrayList<>(queue.subList(endOfFirstHalf, size));
        return new Pair<>(firsHalf, secondHalf);
    }

    /**
     * nbRetry counts the attempts already made. On a failure below maxNbRetry, the same payload is
     * resent after ApiUtil.getDelayMillis(nbRetry) on a new Timer thread; at the limit it is
     * logged and saved with the manager. With MAX_RETRY 2, the attempts are 0, 1 and 2.
     */
    private void upload(final JsonObject payload, final int nbRetry, final int maxNbRetry) {
        InsightTrackerApiHelper.upload(payload, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                LogHelper.logMessage(TAG, "Upload succeed");
                // Each success also triggers sending the payloads saved after earlier failures.
                uploadFailedPayload();
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                if (nbRetry >= maxNbRetry) {
                    LogHelper.logExceptionToFabric(new InsightException("Failed uploading payload after too many attempts",
                            payload, error));
                    LogHelper.logMessage(TAG, "failed at attempt " + nbRetry + " - saving batch for later upload");
                    InsightTrackerManager.get().saveFailedPayload(payload);
                } else {
                    long delay = ApiUtil.getDelayMillis(nbRetry);
                    LogHelper.logMessage(TAG, "failed at attempt " + nbRetry + " retry in " + delay / 1000 + "seconds");
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            upload(payload, nbRetry + 1, maxNbRetry);
                        }
                    }, delay);
                }
            }
        });
    }


    private void uploadFailedPayload() {
        ArrayList<JsonObject> payloadsToUpload = InsightTrackerManager.get().prepareFlushFailedPayload();
        if (!payloadsToUpload.isEmpty()) {
            LogHelper.logMessage(TAG, "Start uploading failed payloads");
            for (JsonObject batch : payloadsToUpload) {
                // A maximum of 0 allows a single attempt; if it fails, the payload is saved again
                // and waits for the next successful upload.
                upload(batch, 0, 0);
            }
        }
    }

}
