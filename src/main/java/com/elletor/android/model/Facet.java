/*
 * Holds search facet data passed between components as a Parcelable. A Facet lists FacetValue
 * entries, each a value and a count, for one dimension, while Meta groups Percentiles sets, each a
 * label with PercentileValue entries. Every class has only a Parcel constructor and reads its
 * fields in the order writeToParcel writes them. Lists are written with writeTypedList and rebuilt
 * through the element type's CREATOR.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Search facet: the counted values of one dimension, such as market_category_id.
 */
public class Facet implements Parcelable {

    private String dimension;

    /**
     * Survives a Parcel round trip as null, empty or filled: writeTypedList writes -1 as the
     * length for null, and createTypedArrayList then returns null.
     */
    private ArrayList<FacetValue> values;

    /**
     * Reads the dimension and then the list, matching writeToParcel; FacetValue.CREATOR builds
     * each element.
     */
    protected Facet(Parcel in) {
        dimension = in.readString();
        values = in.createTypedArrayList(FacetValue.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dimension);
        dest.writeTypedList(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Facet> CREATOR = new Parcelable.Creator<Facet>() {
        @Override
        public Facet createFromParcel(Parcel in) {
            return new Facet(in);
        }

        @Override
        public Facet[] newArray(int size) {
            return new Facet[size];
        }
    };

    public String getDimension() {
        return dimension;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show in this facet.
     */
    public ArrayList<FacetValue> getValues() {
        return values;
    }

    public static class FacetValue implements Parcelable {

        private String value;

        private int count;

        /**
         * Reads the string and then the int, in the order writeToParcel uses.
         */
        protected FacetValue(Parcel in) {
            value = in.readString();
            count = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeInt(count);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Facet's constructor passes this CREATOR to createTypedArrayList to rebuild its value
         * list.
         */
        public static final Parcelable.Creator<FacetValue> CREATOR = new Parcelable.Creator<FacetValue>() {
            @Override
            public FacetValue createFromParcel(Parcel in) {
                return new FacetValue(in);
            }

            @Override
            public FacetValue[] newArray(int size) {
                return new FacetValue[size];
            }
        };

        public String getValue() {
            return value;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Search meta data: percentile sets such as the one labelled "price".
     */
    public static class Meta implements Parcelable {

        /**
         * Like the other lists here, it comes back null, empty or filled exactly as it was
         * written.
         */
        private ArrayList<Percentiles> percentiles;

        protected Meta(Parcel in) {
            // Percentiles.CREATOR rebuilds each set, including its own nested list.
            percentiles = in.createTypedArrayList(Percentiles.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(percentiles);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
            @Override
            public Meta createFromParcel(Parcel in) {
                return new Meta(in);
            }

            @Override
            public Meta[] newArray(int size) {
                return new Meta[size];
            }
        };

        public ArrayList<Percentiles> getPercentiles() {
            return percentiles;
        }
    }

    public static class Percentiles implements Parcelable {

        private String label;

        private ArrayList<PercentileValue> values;

        /**
         * Reads the label before the values, matching writeToParcel.
         */
        protected Percentiles(Parcel in) {
            label = in.readString();
            values = in.createTypedArrayList(PercentileValue.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeTypedList(values);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Percentiles> CREATOR = new Parcelable.Creator<Percentiles>() {
            @Override
            public Percentiles createFromParcel(Parcel in) {
                return new Percentiles(in);
            }

            @Override
            public Percentiles[] newArray(int size) {
                return new Percentiles[size];
            }
        };

        public String getLabel() {
            return label;
        }

        public ArrayList<PercentileValue> getValues() {
            return values;
        }
    }

    /**
     * One percentile: p is the percentile as text, e.g. "95.0", and value the amount at it.
     */
    public static class PercentileValue implements Parcelable {

        private String p;

        /**
         * Travels as a long through writeLong and readLong; changing either side to an int would
         * shift every later read in the Parcel.
         */
        private long value;

        /**
         * p stays text, so sorting percentiles numerically means parsing it first.
         */
        protected PercentileValue(Parcel in) {
            p = in.readString();
            value = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(p);
            dest.writeLong(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<PercentileValue> CREATOR = new Parcelable.Creator<PercentileValue>() {
            @Override
            public PercentileValue createFromParcel(Parcel in) {
                return new PercentileValue(in);
            }

            @Override
            public PercentileValue[] newArray(int size) {
                return new PercentileValue[size];
            }
        };

        public String getP() {
            return p;
        }

        public long getValue() {
            return value;
        }
    }
}
