/*
 * Holds review totals from JSON: a Summary with count, average and per-rating counts, plus the top
 * statements reused from OrderReview. getPositiveTopStatements filters those statements with
 * Statement.isPositive and caches the result in positive. That cache is not parceled and is
 * rebuilt on first call after unparceling. Formatting helpers round the average to one decimal and
 * report the digit count of the largest rating count.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ReviewSummary implements Parcelable {
    @SerializedName("review_summary") private Summary summary;
    @SerializedName("top_statements") private ArrayList<OrderReview.Statement> topStatements;
    private ArrayList<OrderReview.Statement> positive;

    public ReviewSummary() {
    }

    /**
     * A missing summary reads as zero count and zero average instead of failing.
     */
    public int getCount() {
        return summary == null ? 0 : summary.getCount();
    }

    public float getAverage() {
        return summary == null ? 0.f : summary.getAverage();
    }

    /**
     * Rounds to one decimal before formatting: 4.26 becomes 42.6, rounds to 43 and prints as 4.3.
     * A value of 4.0 prints as 4 because #.# drops a zero fraction. DecimalFormat uses the default
     * locale, so the separator may be a comma.
     */
    public String getFormattedAverage() {
        float avg = ((float) Math.round(getAverage() * 10)) / 10;
        DecimalFormat format = new DecimalFormat("#.#");
        return format.format(avg);
    }

    public ArrayList<OrderReview.Statement> getTopStatements() {
        return topStatements;
    }

    /**
     * Built once on the first call, after which the cached list is returned even if topStatements
     * changes later.
     */
    public ArrayList<OrderReview.Statement> getPositiveTopStatements() {
        if(positive != null) {
            return positive;
        }
        positive = new ArrayList<OrderReview.Statement>();
        for (OrderReview.Statement statement: topStatements) {
            if(statement.isPositive()) {
                positive.add(statement);
            }
        }
        return positive;
    }

    public Summary getSummary() {
        return summary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: summary, then topStatements.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.summary, flags);
        dest.writeTypedList(topStatements);
    }

    protected ReviewSummary(Parcel in) {
        this.summary = in.readParcelable(Summary.class.getClassLoader());
        this.topStatements = in.createTypedArrayList(OrderReview.Statement.CREATOR);
    }

    public static final Parcelable.Creator<ReviewSummary> CREATOR = new Parcelable.Creator<ReviewSummary>() {
        public ReviewSummary createFromParcel(Parcel source) {
            return new ReviewSummary(source);
        }

        public ReviewSummary[] newArray(int size) {
            return new ReviewSummary[size];
        }
    };

    public static class Summary implements Parcelable {
        private int count;
        private float average;
        private ArrayList<Rating> ratings;

        public Summary() {
        }

        public int getCount() {
            return count;
        }

        public float getAverage() {
            return average;
        }

        public ArrayList<Rating> getRatings() {
            return ratings;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.count);
            dest.writeFloat(this.average);
            dest.writeTypedList(ratings);
        }

        protected Summary(Parcel in) {
            this.count = in.readInt();
            this.average = in.readFloat();
            this.ratings = in.createTypedArrayList(Rating.CREATOR);
        }

        public static final Parcelable.Creator<Summary> CREATOR = new Parcelable.Creator<Summary>() {
            public Summary createFromParcel(Parcel source) {
                return new Summary(source);
            }

            public Summary[] newArray(int size) {
                return new Summary[size];
            }
        };

        /**
         * Linear search that returns the first entry whose rating equals rate. It returns null
         * when none matches or no ratings were loaded.
         */
        public Rating getRating(int rate) {
            if(ratings != null) {
                for(Rating rating: ratings) {
                    if(rating.getRating() == rate) {
                        return rating;
                    }
                }
            }
            return null;
        }

        /**
         * Applies the same one-decimal rounding as ReviewSummary.getFormattedAverage directly to
         * average.
         */
        public String getFormattedAverage() {
            float avg = ((float) Math.round(average * 10)) / 10;
            DecimalFormat format = new DecimalFormat("#.#");
            return format.format(avg);
        }

        /**
         * Returns how many digits the largest count has. For example, counts 7, 120 and 35 give a
         * max of 120 and a result of 3.
         */
        public int getEms() {
            int max = -1;
            for(Rating rating: ratings) {
                if(rating.getCount() > max){
                    max = rating.getCount();
                }
            }
            return String.valueOf(max).length();
        }
    }

    /**
     * One rating value paired with its count, as listed in Summary.ratings.
     */
    public static class Rating implements Parcelable {
        private int rating;
        private int count;

        public Rating() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.rating);
            parcel.writeInt(this.count);
        }

        protected Rating(Parcel in) {
            this.rating = in.readInt();
            this.count = in.readInt();
        }

        public static final Creator<Rating> CREATOR = new Creator<Rating>() {
            public Rating createFromParcel(Parcel source) {
                return new Rating(source);
            }

            public Rating[] newArray(int size) {
                return new Rating[size];
            }
        };

        public int getRating() {
            return rating;
        }

        public int getCount() {
            return count;
        }
    }
}
