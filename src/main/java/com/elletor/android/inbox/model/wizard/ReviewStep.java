/*
 * A wizard step that shows a segment draft for review and holds the draft together with the store
 * id it belongs to. It counts as done only once the draft has non-empty text. It writes the
 * superclass state, then the store id, then the draft into the Parcel, and reads them back in the
 * same order.
 */
package com.elletor.android.inbox.model.wizard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elletor.android.inbox.ui.fragment.wizard.WizardReviewFragment;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.ui.wizard.Step;

public class ReviewStep extends Step implements Parcelable {

    public static final Creator<ReviewStep> CREATOR = new Creator<ReviewStep>() {
        @Override
        public ReviewStep createFromParcel(Parcel in) {
            return new ReviewStep(in);
        }

        @Override
        public ReviewStep[] newArray(int size) {
            return new ReviewStep[size];
        }
    };
    private static final String ID = "MessageStep";
    private String storeId;
    private SegmentDraft draft;

    public ReviewStep(SegmentDraft draft, String storeId) {
        super(ID);
        this.storeId = storeId;
        this.draft = draft;
    }

    protected ReviewStep(Parcel in) {
        super(in);
        storeId = in.readString();
        draft = in.readParcelable(SegmentDraft.class.getClassLoader());
    }

    @Override
    public boolean isDone() {
        // The draft must be non-null here. TextUtils.isEmpty treats both null and zero-length text
        // as empty, so a draft whose text is "" or null leaves the step not done.
        return !TextUtils.isEmpty(draft.getText());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(storeId);
        dest.writeParcelable(draft, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AbstractWizardFragment createFragment() {
        // The fragment gets the same draft object that isDone checks, so text set on that draft
        // decides when this step is done.
        return WizardReviewFragment.newInstance(this, draft, storeId);
    }
}
