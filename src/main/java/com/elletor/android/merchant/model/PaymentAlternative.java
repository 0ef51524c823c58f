package com.elletor.android.merchant.model;

/**
 * A payment method connected to a store, such as "paypal" or "stripe"; two alternatives are equal
 * when their ids are.
 */
public class PaymentAlternative {

    private String id;

    private Extras extras;

    public PaymentAlternative() {
    }

    public String getId() {
        return id;
    }

    public Extras getExtras() {
        return extras;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentAlternative that = (PaymentAlternative) o;

        return !(id != null ? !id.equals(that.id) : that.id != null);
    }

    @Override
    public int hashCode() {
        // Uses 0 for a null id, consistent with equals.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Account details of the payment method.
     */
    public static class Extras {

        private String email;

        public Extras() {
        }

        public String getEmail() {
            return email;
        }
    }
}
