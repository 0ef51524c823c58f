/*
 * A mutable model for one segment being built in the wizard: an id, a type string, text, an image
 * Uri, a discount, a product, a count and a step index. It is Parcelable, and writeToParcel and
 * the protected constructor use the same eight-field order. The type string is compared against
 * the DISCOUNT, PRODUCT and IMAGE constants to decide which of the hasDiscount, hasProduct and
 * hasImage checks reports true.
 */
package com.elletor.android.inbox.model.wizard;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elletor.android.merchant.model.Discount;
import com.elletor.android.model.Product;

public class SegmentDraft implements Parcelable {

    /**
     * These are the recognised values for type; a draft with any other type, or with null, answers
     * false to every has check.
     */
    public static final String DISCOUNT = "DISCOUNT";
    public static final String PRODUCT = "PRODUCT";
    public static final String IMAGE = "IMAGE";
    public static final Creator<SegmentDraft> CREATOR = new Creator<SegmentDraft>() {
        @Override
        public SegmentDraft createFromParcel(Parcel in) {
            return new SegmentDraft(in);
        }

        @Override
        public SegmentDraft[] newArray(int size) {
            return new SegmentDraft[size];
        }
    };
    private String segmentId;
    private String type;
    private String text;
    private Uri uri;
    private Discount discount;
    private Product product;
    /**
     * The count is kept as a String rather than a number, so it is parceled with writeString.
     */
    private String segmentCount;
    private int stepIndex;

    public SegmentDraft() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Strings and parcelables
     * that were written as null come back as null.
     */
    protected SegmentDraft(Parcel in) {
        segmentId = in.readString();
        type = in.readString();
        text = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        discount = in.readParcelable(Discount.class.getClassLoader());
        product = in.readParcelable(Product.class.getClassLoader());
        segmentCount = in.readString();
        stepIndex = in.readInt();
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getSegmentCount() {
        return segmentCount;
    }

    public void setSegmentCount(String segmentCount) {
        this.segmentCount = segmentCount;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(segmentId);
        dest.writeString(type);
        dest.writeString(text);
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(discount, flags);
        dest.writeParcelable(product, flags);
        dest.writeString(segmentCount);
        dest.writeInt(stepIndex);
    }

    private boolean hasType(String type) {
        // TextUtils.equals is null-safe, so a draft whose type is still null returns false instead
        // of throwing.
        return TextUtils.equals(this.type, type);
    }

    public boolean hasDiscount() {
        return hasType(DISCOUNT);
    }

    public boolean hasProduct() {
        return hasType(PRODUCT);
    }

    public boolean hasImage() {
        return hasType(IMAGE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SegmentDraft that = (SegmentDraft) o;

        // Equality uses only segmentId and type, each compared null-safely. Two drafts with
        // segmentId "7" and type IMAGE are equal even when their text or Uri differ, and two
        // drafts with both fields null are equal too.
        return !(segmentId != null ? !segmentId.equals(that.segmentId) : that.segmentId != null)
                && !(type != null ? !type.equals(that.type) : that.type != null);

    }
}
