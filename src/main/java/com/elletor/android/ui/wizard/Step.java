/*
 * Base of a wizard page with an id and a done flag, parcelled in that order as a string and a
 * byte. Equality and hashCode use only the id. The class must match exactly, so steps of two
 * different subclasses with the same id are unequal.
 */
package com.elletor.android.ui.wizard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of a wizard. Steps are identified by their id alone, and a subclass parcels its own
 * fields after the ones written here.
 */
public abstract class Step implements Parcelable {

    private String id;

    private boolean done;

    public Step(String id) {
        this.id = id;
    }

    protected Step(Parcel in) {
        id = in.readString();
        // Any nonzero byte reads as done. This matches the 1 or 0 written by writeToParcel.
        done = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeByte((byte) (done ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract AbstractWizardFragment createFragment();

    public String getId() {
        return id;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Step step = (Step) o;

        // Two null ids count as equal; otherwise String.equals decides.
        return !(id != null ? !id.equals(step.id) : step.id != null);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
