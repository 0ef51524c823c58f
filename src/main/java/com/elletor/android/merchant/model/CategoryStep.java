/*
 * Keeps the chosen category id for one level of the category wizard, and survives recreation
 * through Parcel. The wizard asks isDone whether the step is complete. createFragment hands this
 * same step object to the fragment that shows the level's choices.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.merchant.ui.fragment.DiscoveryCategoryWizardFragment;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.ui.wizard.Step;

/**
 * Wizard step picking one subcategory; the step id is the parent category id, empty for the top
 * level.
 */
public class CategoryStep extends Step {

    private String selectedCategoryId;

    public CategoryStep(String parentCategoryId, String selectedCategoryId) {
        super(parentCategoryId);
        this.selectedCategoryId = selectedCategoryId;
    }

    /**
     * The superclass reads its fields first, mirroring writeToParcel, which writes the superclass
     * part before selectedCategoryId.
     */
    protected CategoryStep(Parcel in) {
        super(in);
        this.selectedCategoryId = in.readString();
    }

    @Override
    public AbstractWizardFragment createFragment() {
        return DiscoveryCategoryWizardFragment.newInstance(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.selectedCategoryId);
    }

    public String getSelectedCategoryId() {
        return selectedCategoryId;
    }

    /**
     * Passing null clears the choice, which makes isDone return false again.
     */
    public void setSelectedCategoryId(String selectedCategoryId) {
        this.selectedCategoryId = selectedCategoryId;
    }

    /**
     * The "Unspecified" choice has an empty id and still counts as a selection.
     */
    public boolean hasSelectedCategory() {
        return selectedCategoryId != null;
    }

    @Override
    public boolean isDone() {
        // Completion depends only on a choice existing, not on which category it is.
        return hasSelectedCategory();
    }

    public static final Parcelable.Creator<CategoryStep> CREATOR = new Parcelable.Creator<CategoryStep>() {
        @Override
        public CategoryStep createFromParcel(Parcel source) {
            return new CategoryStep(source);
        }

        @Override
        public CategoryStep[] newArray(int size) {
            return new CategoryStep[size];
        }
    };
}
