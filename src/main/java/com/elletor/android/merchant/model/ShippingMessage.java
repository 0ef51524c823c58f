/*
 * A Parcelable holder for shipping-message text, together with the placeholder tokens the text can
 * contain. Only the text is carried across a Parcel.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShippingMessage implements Parcelable {
    /**
     * Brace-wrapped placeholder tokens for the customer name, store name, store email and store
     * URL. No replacement happens in this class.
     */
    public final static String TEMPLATE_CUSTOMER_NAME = "{customer_name}";
    public final static String TEMPLATE_STORE_NAME = "{store_name}";
    public final static String TEMPLATE_STORE_EMAIL = "{store_email}";
    public final static String TEMPLATE_STORE_URL = "{store_url}";

    private String text;

    public ShippingMessage() {
    }

    /**
     * Delegates to readFromParcel, so the read logic lives in one method.
     */
    public ShippingMessage(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(text);
    }

    /**
     * Reads the single string written by writeToParcel. Within this class, text is assigned only
     * here.
     */
    protected void readFromParcel(Parcel in) {
        text = in.readString();
    }

    /**
     * A raw Creator that Android uses to rebuild messages and message arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public ShippingMessage createFromParcel(Parcel in) {
            return new ShippingMessage(in);
        }

        public ShippingMessage[] newArray(int size) {
            return new ShippingMessage[size];
        }
    };

    public String getText() {
        return text;
    }
}
