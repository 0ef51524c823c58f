/*
 * Delivers the segments loaded for one store, tagged with the store id so listeners can tell
 * stores apart; the list is stored by reference.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Segment;

import java.util.ArrayList;

public class SegmentsEvent {

    private String storeId;
    private ArrayList<Segment> segments;

    public SegmentsEvent(String storeId, ArrayList<Segment> segments) {
        this.storeId = storeId;
        this.segments = segments;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<Segment> getSegments() {
        return segments;
    }
}
