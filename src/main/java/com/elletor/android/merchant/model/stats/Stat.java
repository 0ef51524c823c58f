/*
 * Holds one statistic's counts for the current period and the previous one as two nested Period
 * objects. writeToParcel writes each Period in turn. Period itself stores a single int count, and
 * both classes are rebuilt from a Parcel through their CREATOR fields.
 */
package com.elletor.android.merchant.model.stats;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One statistic over the current period and the period before it.
 */
public class Stat implements Parcelable {
    @SuppressWarnings({"unused"})
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Stat>() {
        @Override
        public Stat createFromParcel(Parcel in) {
            return new Stat(in);
        }

        @Override
        public Stat[] newArray(int size) {
            return new Stat[size];
        }
    };
    private Period current;
    private Period previous;

    public Stat() {

    }

    public Stat(Parcel in) {
        // Delegates to readFromParcel, which must read in the order writeToParcel writes: current,
        // then previous.
        readFromParcel(in);
    }

    public Period getCurrent() {
        return current;
    }

    public Period getPrevious() {
        return previous;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeParcelable records the class name before the data, and a null period is written as
        // a null marker and read back as null.
        parcel.writeParcelable(current, 0);
        parcel.writeParcelable(previous, 0);
    }

    protected void readFromParcel(Parcel in) {
        // Period's class loader lets the class name recorded by writeParcelable be resolved on
        // reading.
        current = in.readParcelable(Period.class.getClassLoader());
        previous = in.readParcelable(Period.class.getClassLoader());
    }

    /**
     * The count for one period.
     */
    public static class Period implements Parcelable {
        @SuppressWarnings({"unused"})
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Period>() {
            @Override
            public Period createFromParcel(Parcel in) {
                return new Period(in);
            }

            @Override
            public Period[] newArray(int size) {
                return new Period[size];
            }
        };
        /**
         * Stays 0 when a Period is made with the no-argument constructor.
         */
        private int count;

        public Period() {

        }

        public Period(Parcel in) {
            count = in.readInt();
        }

        public int getCount() {
            return count;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(count);
        }
    }
}
