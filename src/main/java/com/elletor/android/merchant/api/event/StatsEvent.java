/*
 * Bus message carrying the Stats loaded for a store and a success flag. All three values are
 * passed to the constructor and read back unchanged.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.stats.Stats;

public class StatsEvent {
    private String storeId;
    private Stats stats;
    private boolean success;

    public StatsEvent(String storeId, Stats stats, boolean success) {
        this.storeId = storeId;
        this.stats = stats;
        this.success = success;

    }

    public Stats getStats() {
        return stats;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isSuccess() {
        return success;
    }
}
