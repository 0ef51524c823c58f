/*
 * Lets a wizard step pick the receiver segment of a store. loadData asks InboxManager for the
 * store's segments, and success and failure arrive as separate Otto events. Each event is matched
 * against this fragment's store id before it is passed to onDataLoaded or displayErrorLoad. Rows
 * show the segment's name, description and count, and picking one sets it on the
 * SegmentSelectStep.
 */
package com.elletor.android.inbox.ui.fragment.wizard;

import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.api.event.SegmentsErrorEvent;
import com.elletor.android.inbox.api.event.SegmentsEvent;
import com.elletor.android.inbox.model.Segment;
import com.elletor.android.inbox.model.wizard.SegmentSelectStep;

public class SegmentPickerFragment extends WizardPickerFragment<Segment> {

    public static SegmentPickerFragment newInstance(final SegmentSelectStep step, final String storeId) {
        SegmentPickerFragment fragment = new SegmentPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable("STEP", step);
        args.putString("STORE_ID", storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Subscribe
    public void onSegmentsEvent(SegmentsEvent event) {
        // Only segments for this fragment's store are taken; events for other stores are dropped.
        if (event.getStoreId().equals(getStoreId())) {
            onDataLoaded(event.getSegments());
        }
    }

    @Subscribe
    public void onSegmentsErrorEvent(SegmentsErrorEvent event) {
        // An error for another store does not show an error here.
        if (event.getStoreId().equals(getStoreId())) {
            displayErrorLoad();
        }
    }

    @Override
    public String getModelType() {
        return Segment.class.getSimpleName();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.inbox_segment_select_receivers);
    }

    @Override
    public void loadData() {
        InboxManager.getInstance().getSegmentsForStore(getActivity(), getStoreId(), true);
    }

    @Override
    public String getId(Segment model) {
        return model.getId();
    }

    @Override
    public void onBind(final ViewHolder viewHolder, final Segment model) {
        viewHolder.title.setText(model.getName());
        viewHolder.summary.setText(model.getDescription());
        // The avatar shows the segment's count and is made visible for every row.
        viewHolder.avatar.setValue(model.getCountValue());
        viewHolder.avatar.setVisibility(View.VISIBLE);
    }

    @Override
    public String getEmptyString() {
        // No empty-state message is supplied for segments.
        return null;
    }

    /**
     * The cast relies on the step given to newInstance being a SegmentSelectStep.
     */
    @Override
    public void didSelect(final Segment model) {
        ((SegmentSelectStep) getStep()).setSegment(model);
    }
}
