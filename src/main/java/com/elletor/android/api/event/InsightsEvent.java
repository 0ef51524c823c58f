/*
 * Carries Insights for one store under a key. It is Parcelable, so it can be written into a Parcel
 * and rebuilt through CREATOR.
 */
package com.elletor.android.api.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.Insights;

public class InsightsEvent implements Parcelable {
    /**
     * Public key constants that callers can pass as key and compare against getKey.
     */
    public static final String INSIGHTS_VIEWS_STORE = "INSIGHTS_VIEWS_STORE";
    public static final String INSIGHTS_ORDERS = "INSIGHTS_ORDERS";

    private Insights insights;
    private String key;
    String storeId;

    public InsightsEvent(String storeId, String key, Insights insights) {
        this.storeId = storeId;
        this.key = key;
        this.insights = insights;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getKey () {
        return key;
    }

    public Insights getInsights() {
        return insights;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: store id, key, then the Insights
     * parcelable loaded with its own class loader. Changing one order without the other corrupts
     * the restored event.
     */
    protected InsightsEvent(Parcel in) {
        storeId = in.readString();
        key = in.readString();
        insights = in.readParcelable(Insights.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0, declaring no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeId);
        dest.writeString(key);
        dest.writeParcelable(insights, flags);
    }

    public static final Creator<InsightsEvent> CREATOR = new Creator<InsightsEvent>() {
        @Override
        public InsightsEvent createFromParcel(Parcel in) {
            return new InsightsEvent(in);
        }

        @Override
        public InsightsEvent[] newArray(int size) {
            return new InsightsEvent[size];
        }
    };
}
