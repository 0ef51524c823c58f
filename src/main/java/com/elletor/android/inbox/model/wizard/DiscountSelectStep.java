/*
 * Holds the discount chosen in one picker step of a wizard and carries it through a Parcel so the
 * step survives being saved and restored. The superclass state is written and read first, then the
 * discount. createFragment hands this step and its store id to the discount picker fragment, and a
 * choice can be stored on the step through setDiscount.
 */
package com.elletor.android.inbox.model.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.inbox.ui.fragment.wizard.DiscountPickerFragment;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.ui.wizard.AbstractWizardFragment;

public class DiscountSelectStep extends PickerSelectStep implements Parcelable {

    public static final Creator<DiscountSelectStep> CREATOR = new Creator<DiscountSelectStep>() {
        @Override
        public DiscountSelectStep createFromParcel(Parcel in) {
            return new DiscountSelectStep(in);
        }

        @Override
        public DiscountSelectStep[] newArray(int size) {
            return new DiscountSelectStep[size];
        }
    };
    public static final String ID = "DiscountSelectStep";
    private Discount discount;

    public DiscountSelectStep(String storeId, String defaultModelId) {
        super(ID, storeId, defaultModelId);
    }

    protected DiscountSelectStep(Parcel in) {
        super(in);
        // This read must come after super(in) because writeToParcel writes the superclass state
        // before the discount; swapping the order on either side would misalign the Parcel.
        discount = in.readParcelable(Discount.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(discount, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AbstractWizardFragment createFragment() {
        return DiscountPickerFragment.newInstance(this, getStoreId());
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    public Discount getDiscount() {
        return discount;
    }
}
