package com.elletor.android.merchant.model;

import android.content.Context;

import com.elletor.android.R;

/**
 * A shipping carrier a store can pick when shipping an order. The "other" entry has no id; its
 * company name is typed by hand.
 */
public class Carrier {

    private String id;

    private String name;

    public Carrier() {
    }

    public static Carrier createOther(Context context) {
        Carrier other = new Carrier();
        // Only the name is set; the id stays null, which is what makes isOther true.
        other.name = context.getString(R.string.order_details_source_other);
        return other;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOther() {
        return id == null;
    }

    /**
     * Equal by id, so every "other" entry equals every other one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Carrier carrier = (Carrier) o;

        return !(id != null ? !id.equals(carrier.id) : carrier.id != null);
    }

    @Override
    public int hashCode() {
        // Every "other" entry hashes to 0, which keeps hashCode in step with equals.
        return id != null ? id.hashCode() : 0;
    }
}
