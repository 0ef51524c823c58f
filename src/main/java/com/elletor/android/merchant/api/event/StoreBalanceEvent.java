/*
 * Reports a store's payout balance. The two-argument constructor means success and carries a
 * Payout; the constructor taking only a store id means failure and leaves payout null.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.Payout;

public class StoreBalanceEvent {
    private String storeId;
    private boolean success;
    private Payout payout;

    public StoreBalanceEvent(String storeId, Payout payout) {
        this.storeId = storeId;
        this.payout = payout;
        this.success = true;
    }

    public StoreBalanceEvent(String storeId) {
        this.storeId = storeId;
        this.success = false;
    }

    public String getStoreId() {
        return storeId;
    }

    public Payout getPayout() {
        return payout;
    }

    public boolean isSuccess() {
        return success;
    }
}
