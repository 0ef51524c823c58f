/*
 * A wizard step for choosing one option value out of a list. It holds the candidate options and
 * the current selection, and it reports done once a selection exists. createFragment hands the
 * step itself to ProductOptionWizardFragment, which works on this step's state. Parceling goes
 * through the base Step first and then adds the list and the selection, so the step survives being
 * saved and restored.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.merchant.ui.fragment.ProductOptionWizardFragment;
import com.elletor.android.model.Variation;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.ui.wizard.Step;

import java.util.ArrayList;

public class ProductAttributeStep extends Step {

    private ArrayList<Variation.Option> values;

    private Variation.Option selectedValue;

    /**
     * Both the option list and the current selection are stored by reference. Passing a null
     * selection starts the step as not done.
     */
    public ProductAttributeStep(String id, ArrayList<Variation.Option> values,
                                Variation.Option selectedValue) {
        super(id);
        this.values = values;
        this.selectedValue = selectedValue;
    }

    /**
     * Reads the base Step data before the list and selection, matching writeToParcel. Option's
     * class loader is supplied so the list entries and the selection can be re-created.
     */
    protected ProductAttributeStep(Parcel in) {
        super(in);
        this.values = in.readArrayList(Variation.Option.class.getClassLoader());
        this.selectedValue = in.readParcelable(Variation.Option.class.getClassLoader());
    }

    @Override
    public AbstractWizardFragment createFragment() {
        // Each call builds a fresh fragment tied to this step instance.
        return ProductOptionWizardFragment.newInstance(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base Step state is written first. After it, the option list and then the selection,
        // which may be null, are written in the order the Parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeList(this.values);
        dest.writeParcelable(this.selectedValue, 0);
    }

    public ArrayList<Variation.Option> getValues() {
        return values;
    }

    public void setValues(ArrayList<Variation.Option> values) {
        this.values = values;
    }

    public Variation.Option getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(Variation.Option selectedValue) {
        this.selectedValue = selectedValue;
    }

    @Override
    public boolean isDone() {
        // The step counts as complete as soon as any option is selected. No check is made that the
        // option is in values.
        return selectedValue != null;
    }

    public String getSelectedId() {
        // Returns "" rather than null when nothing is selected, so callers can compare ids without
        // a null check.
        return selectedValue == null ? "" : selectedValue.getValue();
    }

    public static final Parcelable.Creator<ProductAttributeStep> CREATOR = new
            Parcelable.Creator<ProductAttributeStep>() {
        @Override
        public ProductAttributeStep createFromParcel(Parcel source) {
            return new ProductAttributeStep(source);
        }

        @Override
        public ProductAttributeStep[] newArray(int size) {
            return new ProductAttributeStep[size];
        }
    };
}
