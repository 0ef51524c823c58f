/*
 * Holds the total_count value Gson reads from a paginated response.
 */
package com.elletor.android.api;

import com.google.gson.annotations.SerializedName;

class Pagination {

    @SerializedName("total_count")
    private int totalCount;

    int getTotalCount() {
        return totalCount;
    }

}
