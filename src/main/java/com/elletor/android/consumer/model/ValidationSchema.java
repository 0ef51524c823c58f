/*
 * Describes which checkout fields a schema requires: a top-level list of required field names and,
 * for each field, a SchemaProperty listing its required sub-fields. Checkout calls isRequired for
 * whole fields, isPropertyRequired for sub-fields such as an address's phone or state, and
 * getProperties for the keys its data map must hold. Both classes are Parcelable, so the schema
 * travels inside a parcelled Checkout.
 */
package com.elletor.android.consumer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ValidationSchema implements Parcelable {
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PAYMENT_METHOD_ID = "payment_method_id";
    public static final String KEY_SHIPPING_METHOD_ID = "shipping_method_id";
    public static final String KEY_SHIPPING_ADDRESS = "shipping_address";
    public static final String KEY_DATA = "data";

    public static final String KEY_PHONE = "phone";
    public static final String KEY_PROPERTY_CARD_TOKEN = "card_token";

    public static final String KEY_STATE = "state";
    public static final String KEY_ELLETOR_CONSENT = "elletor_consent";

    /**
     * Names of the required top-level fields; when null, isRequired reports nothing as required.
     */
    private ArrayList<String> required;
    private HashMap<String, SchemaProperty> properties;

    public ValidationSchema(ArrayList<String> required, HashMap<String, SchemaProperty> properties) {
        this.required = required;
        this.properties = properties;
    }

    /**
     * Mirrors writeToParcel: first the required list, then a count followed by key/property pairs.
     * properties always comes back non-null, even if it was null when written.
     */
    protected ValidationSchema(Parcel in) {
        required = in.createStringArrayList();
        int size = in.readInt();
        properties = new HashMap<>();
        for (int i = 0; i < size; ++i) {
            String key = in.readString();
            SchemaProperty value = in.readParcelable(SchemaProperty.class.getClassLoader());
            properties.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(required);
        if (properties != null) {
            dest.writeInt(properties.size());
            for (Map.Entry<String, SchemaProperty> entry : properties.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), 0);
            }
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<ValidationSchema> CREATOR = new Creator<ValidationSchema>() {
        @Override
        public ValidationSchema createFromParcel(Parcel in) {
            return new ValidationSchema(in);
        }

        @Override
        public ValidationSchema[] newArray(int size) {
            return new ValidationSchema[size];
        }
    };

    public boolean isRequired(String key) {
        return required != null && required.contains(key);
    }

    /**
     * False when there are no properties or no entry for key; otherwise it defers to
     * SchemaProperty.isRequired.
     */
    public boolean isPropertyRequired(String key, String propertyKey) {
        return properties != null && properties.get(key) != null && properties.get(key).isRequired(propertyKey);
    }

    /**
     * Returns the required sub-field list of the named property, or a new empty list when
     * properties is null.
     */
    public ArrayList<String> getProperties(String propertyKey) {
        if (properties == null) return new ArrayList<>();
        return properties.get(propertyKey).required;
    }

    public static class SchemaProperty implements Parcelable {

        private ArrayList<String> required;

        /**
         * Copies the array into a new ArrayList, so later changes to the list don't write through
         * to the caller's array.
         */
        public SchemaProperty(String[] required) {
            this.required = new ArrayList<>(Arrays.asList(required));
        }

        protected SchemaProperty(Parcel in) {
            required = in.createStringArrayList();
        }

        /**
         * A null list makes every key count as required; an empty list makes none required.
         */
        public boolean isRequired(String key) {
            return required == null || required.contains(key);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(required);
        }

        public static final Creator<SchemaProperty> CREATOR = new Creator<SchemaProperty>() {
            @Override
            public SchemaProperty createFromParcel(Parcel in) {
                return new SchemaProperty(in);
            }

            @Override
            public SchemaProperty[] newArray(int size) {
                return new SchemaProperty[size];
            }
        };
    }
}
