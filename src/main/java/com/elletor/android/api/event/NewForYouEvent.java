/*
 * Carries a batch of feed cards for a window given by before and after timestamps, or the Retrofit
 * error for that window.
 */
package com.elletor.android.api.event;

import android.text.TextUtils;

import com.elletor.android.discover.model.FeedCard;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class NewForYouEvent {

    private ArrayList<FeedCard> newCards;
    private String beforeTimestamp;
    private String afterTimestamp;
    private RetrofitError error = null;

    public NewForYouEvent(String beforeTimestamp, String afterTimestamp, ArrayList<FeedCard> newCards) {
        this.beforeTimestamp = beforeTimestamp;
        this.afterTimestamp = afterTimestamp;
        this.newCards = newCards;
    }

    public NewForYouEvent(String beforeTimestamp, String afterTimestamp, RetrofitError error) {
        this.beforeTimestamp = beforeTimestamp;
        this.afterTimestamp = afterTimestamp;
        this.error = error;
    }

    public ArrayList<FeedCard> getNewCards() {
        return newCards;
    }

    public RetrofitError getError() {
        return error;
    }

    /**
     * True when an after timestamp was given. TextUtils.isEmpty counts both null and "" as empty,
     * so an event with afterTimestamp null and beforeTimestamp set reports false.
     */
    public boolean isNewer() {
        return !TextUtils.isEmpty(afterTimestamp);
    }

    public boolean isSuccess(){
        return error == null;
    }

}
