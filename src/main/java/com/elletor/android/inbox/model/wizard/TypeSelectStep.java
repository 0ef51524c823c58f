/*
 * A wizard step where the segment type is chosen for a store, and the chosen type string also
 * drives the step's done flag. The type fragment gets this step, and setType keeps the flag in
 * line with the value. The Parcel form stores the superclass state, then the store id, then the
 * type.
 */
package com.elletor.android.inbox.model.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.inbox.ui.fragment.wizard.WizardSegmentTypeFragment;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.ui.wizard.Step;

public class TypeSelectStep extends Step implements Parcelable {

    public static final Creator<TypeSelectStep> CREATOR = new Creator<TypeSelectStep>() {
        @Override
        public TypeSelectStep createFromParcel(Parcel in) {
            return new TypeSelectStep(in);
        }

        @Override
        public TypeSelectStep[] newArray(int size) {
            return new TypeSelectStep[size];
        }
    };
    private static final String ID = "TypeSelectStep";
    private String storeId;
    private String type;

    public TypeSelectStep(String storeId, String type) {
        super(ID);
        this.storeId = storeId;
        // This goes through setType rather than the field, so a step built with a non-null type
        // starts out done and one built with null does not.
        setType(type);
    }

    protected TypeSelectStep(Parcel in) {
        super(in);
        storeId = in.readString();
        type = in.readString();
    }

    public String getStoreId() {
        return storeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        // Any non-null type, even an empty string, marks the step done, and null clears the flag.
        setDone(type != null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(storeId);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AbstractWizardFragment createFragment() {
        return WizardSegmentTypeFragment.newInstance(this);
    }
}
