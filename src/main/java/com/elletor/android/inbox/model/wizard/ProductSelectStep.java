/*
 * A picker step that stores the product picked for a store and passes this step and its store id
 * to the product picker fragment. Its Parcel form is the superclass state followed by the product,
 * so the protected constructor and writeToParcel must keep that same order.
 */
package com.elletor.android.inbox.model.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.inbox.ui.fragment.wizard.ProductPickerFragment;
import com.elletor.android.model.Product;
import com.elletor.android.ui.wizard.AbstractWizardFragment;

public class ProductSelectStep extends PickerSelectStep implements Parcelable {

    public static final Creator<ProductSelectStep> CREATOR = new Creator<ProductSelectStep>() {
        @Override
        public ProductSelectStep createFromParcel(Parcel in) {
            return new ProductSelectStep(in);
        }

        @Override
        public ProductSelectStep[] newArray(int size) {
            return new ProductSelectStep[size];
        }
    };
    public static final String ID = "ProductSelectStep";
    private Product product;

    public ProductSelectStep(String storeId, String defaultModelId) {
        super(ID, storeId, defaultModelId);
    }

    protected ProductSelectStep(Parcel in) {
        super(in);
        // The product is null when nothing was picked yet, and writeParcelable and readParcelable
        // carry that null through unchanged.
        product = in.readParcelable(Product.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(product, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AbstractWizardFragment createFragment() {
        // The fragment receives this step instance, so a choice can be recorded on it through
        // setProduct.
        return ProductPickerFragment.newInstance(this, getStoreId());
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
