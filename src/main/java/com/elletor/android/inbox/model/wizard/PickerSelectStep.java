package com.elletor.android.inbox.model.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.ui.wizard.Step;

/**
 * Wizard step picking one model of a store from a list, remembered by the model's id. It starts
 * from the given default id, and it is done once an id is set.
 */
public abstract class PickerSelectStep extends Step implements Parcelable {

    private String storeId;
    private String modelId;

    public PickerSelectStep(String id, String storeId, String defaultModelId) {
        super(id);
        this.storeId = storeId;
        // Goes through setModelId, so a non-null default id makes the step done from the start.
        setModelId(defaultModelId);
    }

    /**
     * Read order must match writeToParcel: Step's own fields, storeId, then modelId.
     */
    protected PickerSelectStep(Parcel in) {
        super(in);
        storeId = in.readString();
        modelId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(storeId);
        dest.writeString(modelId);
    }

    public String getStoreId() {
        return storeId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
        // Setting null marks the step not done again.
        setDone(modelId != null);
    }
}
