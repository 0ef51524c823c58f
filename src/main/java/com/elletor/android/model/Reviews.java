package com.elletor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A page of a store's reviews, each with its user expanded.
 */
public class Reviews {

    private ArrayList<Review> reviews;

    public ArrayList<Review> getReviews() {
        return reviews;
    }

    public static class Review {

        /**
         * Kept as the raw string from JSON; nothing here parses it.
         */
        @SerializedName("modified_at")
        private String modifiedAt;

        @SerializedName("order_id")
        private String orderId;

        private String rating;

        /**
         * Optional. getMessage and getStatements both return null when it is missing, so callers
         * must check for null.
         */
        private OrderReview.Data data;

        private User user;

        public User getUser() {
            return user;
        }

        public String getModifiedAt() {
            return modifiedAt;
        }

        public String getOrderId() {
            return orderId;
        }

        /**
         * The rating as sent, e.g. "4.5".
         */
        public String getRating() {
            return rating;
        }

        /**
         * The public message, or null when there is no data.
         */
        public String getMessage() {
            return data == null ? null : data.getPublicMessage();
        }

        public ArrayList<OrderReview.Statement> getStatements() {
            return data == null ? null : data.getSelectedStatements();
        }
    }
}
