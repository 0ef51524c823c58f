/*
 * A wizard step for choosing one product attribute type out of a list. It stores the candidate
 * types and the selected one, and it treats the step as done once a type is chosen. createFragment
 * passes the step to ProductOptionWizardFragment, the same fragment used by the option-value step.
 * Parceling writes the base Step data first and then the type list and the selection, so the
 * wizard can save and restore the choice.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.merchant.ui.fragment.ProductOptionWizardFragment;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.ui.wizard.Step;

import java.util.ArrayList;

public class ProductAttributeTypeStep extends Step {

    private ArrayList<ProductAttributeType> types;

    private ProductAttributeType selectedType;

    /**
     * The list and the selection are kept as given, without copying. A null selectedType leaves
     * the step not done.
     */
    public ProductAttributeTypeStep(String id, ArrayList<ProductAttributeType> types, ProductAttributeType selectedType) {
        super(id);
        this.types = types;
        this.selectedType = selectedType;
    }

    /**
     * Base Step data is read first, then the type list and the selected type, in the order
     * writeToParcel wrote them. ProductAttributeType's class loader is used to re-create the
     * elements.
     */
    protected ProductAttributeTypeStep(Parcel in) {
        super(in);
        this.types = in.readArrayList(ProductAttributeType.class.getClassLoader());
        this.selectedType = in.readParcelable(ProductAttributeType.class.getClassLoader());
    }

    @Override
    public AbstractWizardFragment createFragment() {
        // Builds a new fragment bound to this step on each call.
        return ProductOptionWizardFragment.newInstance(this);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor: base Step, then types, then
        // selectedType.
        super.writeToParcel(dest, flags);
        dest.writeList(this.types);
        dest.writeParcelable(this.selectedType, 0);
    }

    public ArrayList<ProductAttributeType> getTypes() {
        return types;
    }

    public void setTypes(ArrayList<ProductAttributeType> types) {
        this.types = types;
    }

    public ProductAttributeType getSelectedType() {
        return selectedType;
    }

    public void setSelectedType(ProductAttributeType selectedType) {
        this.selectedType = selectedType;
    }

    @Override
    public boolean isDone() {
        // Done as soon as some type is selected. Membership in types is not checked.
        return selectedType != null;
    }

    public String getSelectedId() {
        // Gives "" when no type is chosen, otherwise the selected type's id.
        return selectedType == null ? "" : selectedType.getId();
    }

    public static final Parcelable.Creator<ProductAttributeTypeStep> CREATOR = new Parcelable.Creator<ProductAttributeTypeStep>() {
        @Override
        public ProductAttributeTypeStep createFromParcel(Parcel source) {
            return new ProductAttributeTypeStep(source);
        }

        @Override
        public ProductAttributeTypeStep[] newArray(int size) {
            return new ProductAttributeTypeStep[size];
        }
    };
}
