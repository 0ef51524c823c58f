/*
 * Carries the details of a failed insights upload so that toString yields a readable log line.
 */
package com.elletor.android.insight;

import com.google.gson.JsonObject;

import retrofit.RetrofitError;

public class InsightException extends Throwable {

    private String message;
    /**
     * -1 marks the length as unset; the payload constructor leaves it that way, so size details
     * are not printed for that case.
     */
    private int length = -1; //length of the data in characters
    private int size; //number of events
    private RetrofitError error;

    public InsightException(String message, int length, int size) {
        this.message = message;
        this.length = length;
        this.size = size;
    }

    public InsightException(String message, JsonObject payload, RetrofitError error) {
        this.message = message;
        this.error = error;
        size = payload.getAsJsonArray(InsightTrackerApiHelper.EVENTS).size();
    }

    @Override
    public String toString() {
        // Picks the most detailed form: HTTP status and reason when the error has a response,
        // otherwise data length and event count when a length was set, otherwise the message
        // alone.
        String errorString;
        if (error != null && error.getResponse() != null) {
            errorString = "InsightException: " + message + " ; status: " + error.getResponse().getStatus()
                    + " ; reason: " + error.getResponse().getReason();
        } else if (length != -1) {
            errorString = "InsightException: " + message + " ; size of the data: " + length + " ; number of events: " + size;
        } else {
            errorString = "InsightException: " + message;
        }
        return errorString;
    }
}
