/*
 * Models one order review as Gson reads it from JSON. The review sits under the order_review key,
 * and its optional extras sit in Data and Statement. Each class is Parcelable and writes its
 * fields in exactly the order its Parcel constructor reads them back, so the two must change
 * together. Review turns raw strings into display values: a rating float, a date line that flags
 * later edits, and empty fallbacks when Data is absent. Statement.isPositive is also what
 * ReviewSummary uses to filter its top statements.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

public class OrderReview implements Parcelable {

    /**
     * Stays null when the JSON has no order_review key, and getReview then returns null.
     */
    @SerializedName("order_review")
    private Review review;

    public Review getReview() {
        return review;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegates to Review's own parcel layout, and a null review is written as null and read
        // back as null.
        dest.writeParcelable(this.review, flags);
    }

    protected OrderReview(Parcel in) {
        this.review = in.readParcelable(Review.class.getClassLoader());
    }

    public static final Creator<OrderReview> CREATOR = new Creator<OrderReview>() {
        public OrderReview createFromParcel(Parcel source) {
            return new OrderReview(source);
        }

        public OrderReview[] newArray(int size) {
            return new OrderReview[size];
        }
    };

    public static class Review implements Parcelable {
        private String id;
        @SerializedName("created_at") private String createdAt;
        @SerializedName("modified_at") private String modifiedAt;
        @SerializedName("order_id") private String orderId;
        private String rating;
        private Data data;

        public Review() {
        }

        public String getId() {
            return id;
        }

        public String getOrderId() {
            return orderId;
        }

        /**
         * TextUtils.isEmpty treats both null and "" as empty, so a Data with no message or a blank
         * one gives false.
         */
        public boolean hasPublicMessage() {
            return data != null && !TextUtils.isEmpty(data.getPublicMessage());
        }

        /**
         * Falls back to "" only when Data is missing. A Data whose message is null still yields
         * null, while hasPublicMessage covers both cases.
         */
        public String getPublicMessage() {
            return data == null ? "" : data.getPublicMessage();
        }

        /**
         * For an edited review, returns a label plus the formatted modifiedAt, with the label
         * tinted by the btn_green color. Otherwise it returns the formatted createdAt with no
         * styling. Both dates go through DateUtil.getDisplayDateString.
         */
        public CharSequence getDisplayDate(Context context) {
            CharSequence dateText;
            if (isUpdated()) {
                String label = context.getString(R.string.label_review_last_updated);
                String dateTextWithLabel = label + " " + DateUtil.getDisplayDateString(modifiedAt);
                SpannableStringBuilder builder = new SpannableStringBuilder(dateTextWithLabel);
                // The label is at the start of the string, so indexOf returns 0 and the span
                // covers exactly the label. For example, a seven-character label colors characters
                // 0 to 7 and leaves the space and date untinted.
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.btn_green)), 0, builder.toString().indexOf(label) + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateText = builder;
            } else {
                dateText = DateUtil.getDisplayDateString(createdAt);
            }
            return dateText;
        }

        /**
         * True only when modifiedAt is present and DateUtil.isSameDay reports a different day than
         * createdAt. An edit made on the day of creation still shows the created date.
         */
        private boolean isUpdated() {
            boolean modified = false;
            if(!TextUtils.isEmpty(modifiedAt)) {
                Date d1 = DateUtil.getDate(modifiedAt);
                Date d2 = DateUtil.getDate(createdAt);
                if (!DateUtil.isSameDay(d1, d2)) {
                    modified = true;
                }
            }
            return modified;
        }

        /**
         * Order must match the Review(Parcel) constructor: id, createdAt, modifiedAt, orderId,
         * rating, then data.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.id);
            parcel.writeString(this.createdAt);
            parcel.writeString(this.modifiedAt);
            parcel.writeString(this.orderId);
            parcel.writeString(this.rating);
            parcel.writeParcelable(this.data, flags);
        }

        protected Review(Parcel in) {
            this.id = in.readString();
            this.createdAt = in.readString();
            this.modifiedAt = in.readString();
            this.orderId = in.readString();
            this.rating = in.readString();
            this.data = in.readParcelable(Data.class.getClassLoader());
        }

        public static final Creator<Review> CREATOR = new Creator<Review>() {
            public Review createFromParcel(Parcel source) {
                return new Review(source);
            }

            public Review[] newArray(int size) {
                return new Review[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parses the stored string on each call. Null or non-numeric text such as "abc" gives 0,
         * while "4.5" gives 4.5.
         */
        public float getRating() {
            float rating = 0f;
            if(this.rating != null) {
                try {
                    rating = Float.parseFloat(this.rating);
                } catch (java.lang.NumberFormatException numberFormatException) {

                }
            }
            return rating;
        }

        /**
         * Returns Data's own list when present, so changes to it affect this review. Only a
         * missing Data or list yields a fresh empty list.
         */
        public ArrayList<Statement> getSelectedStatements() {
            return data != null && data.getSelectedStatements() != null ? data.getSelectedStatements() : new ArrayList<OrderReview.Statement>();
        }
    }

    /**
     * Extra review content: the public message and the statements chosen for the review, both as
     * Statement objects and as ids.
     */
    public static class Data implements Parcelable {

        @SerializedName("public_message") private String publicMessage;
        @SerializedName("selected_statements") private ArrayList<Statement> selectedStatements;
        @SerializedName("selected_statement_ids") private ArrayList<String> selectedStatementIds;

        public Data() {
        }

        public String getPublicMessage() {
            return publicMessage;
        }

        public ArrayList<Statement> getSelectedStatements() {
            return selectedStatements;
        }

        public ArrayList<String> getSelectedStatementIds() {
            return selectedStatementIds;
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Statements go out with writeTypedList and come back through createTypedArrayList with
         * Statement.CREATOR, so each item uses Statement's own parcel layout.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.publicMessage);
            parcel.writeTypedList(this.selectedStatements);
            parcel.writeStringList(this.selectedStatementIds);
        }

        protected Data(Parcel in) {
            this.publicMessage = in.readString();
            this.selectedStatements = in.createTypedArrayList(Statement.CREATOR);
            this.selectedStatementIds = in.createStringArrayList();
        }
    }

    /**
     * A selectable statement with an id, type and label, and its ratings kept as a list of
     * strings.
     */
    public static class Statement implements Parcelable {
        private String id;
        private String type;
        private ArrayList<String> ratings;
        private String label;

        public Statement() {
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.id);
            parcel.writeString(this.type);
            parcel.writeStringList(this.ratings);
            parcel.writeString(this.label);
        }

        protected Statement(Parcel in) {
            this.id = in.readString();
            this.type = in.readString();
            this.ratings = in.createStringArrayList();
            this.label = in.readString();
        }

        public static final Creator<Statement> CREATOR = new Creator<Statement>() {
            public Statement createFromParcel(Parcel source) {
                return new Statement(source);
            }

            public Statement[] newArray(int size) {
                return new Statement[size];
            }
        };

        /**
         * Returns true as soon as any entry parses to the integer 5, and entries that are not
         * integers are skipped. For ["3","5"] the loop stops at "5" and returns true. For ["4.5"],
         * valueOf throws, the exception is ignored, and the result is false. Comparing the Integer
         * with the literal 5 unboxes it, so the check compares values.
         */
        public boolean isPositive() {
            boolean isPositive = false;
            for(String rating: ratings) {
                try {
                    if(Integer.valueOf(rating) == 5 ) {
                        isPositive = true;
                        break;
                    }
                } catch (NumberFormatException e) {
                    //exception ignored
                }
            }
            return isPositive;
        }
    }
}
