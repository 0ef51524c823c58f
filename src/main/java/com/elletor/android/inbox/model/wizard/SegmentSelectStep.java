/*
 * A picker step that holds the Segment picked for a store and opens the segment picker fragment
 * with itself and that store id. Its Parcel form puts the superclass state first and the segment
 * last. The protected Parcel constructor reads in that same order, and any new field must keep to
 * it.
 */
package com.elletor.android.inbox.model.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.inbox.model.Segment;
import com.elletor.android.inbox.ui.fragment.wizard.SegmentPickerFragment;
import com.elletor.android.ui.wizard.AbstractWizardFragment;

public class SegmentSelectStep extends PickerSelectStep implements Parcelable {

    public static final String ID = "SegmentSelectStep";
    public static final Creator<SegmentSelectStep> CREATOR = new Creator<SegmentSelectStep>() {
        @Override
        public SegmentSelectStep createFromParcel(Parcel in) {
            return new SegmentSelectStep(in);
        }

        @Override
        public SegmentSelectStep[] newArray(int size) {
            return new SegmentSelectStep[size];
        }
    };
    private Segment segment;

    public SegmentSelectStep(String storeId, String defaultModelId) {
        super(ID, storeId, defaultModelId);
    }

    protected SegmentSelectStep(Parcel in) {
        super(in);
        // A step that was never given a segment writes a null and gets null back here.
        segment = in.readParcelable(Segment.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(segment, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AbstractWizardFragment createFragment() {
        // The fragment is given this step, so its choice can be stored through setSegment.
        return SegmentPickerFragment.newInstance(this, getStoreId());
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }
}
