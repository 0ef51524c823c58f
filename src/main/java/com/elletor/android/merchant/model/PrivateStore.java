/*
 * A store model seen from the merchant side, adding account state to the base Store: a contact
 * email, a region state code, online/locked/managed/storefront flags, a tier id and a launch time.
 * Parceling chains to Store, which writes its own fields first, and then appends this class's
 * fields in a fixed order that the Parcel constructor mirrors. Several query methods combine this
 * class's fields with inherited ones such as country, primaryAddress and the description and
 * wallpaper getters. Those queries answer readiness questions, such as whether tax can be
 * calculated automatically or whether the shop has enough info.
 */
package com.elletor.android.merchant.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.model.Store;
import com.elletor.android.util.DataNotLoadedException;

import java.util.Locale;

@SuppressWarnings({"UnusedDeclaration"})
public class PrivateStore extends Store implements Parcelable {

    public static final int NAME_MAX_LENGTH = 50;
    public static final int DESCRIPTION_MAX_LENGTH = 255;
    public static final int SUBDOMAIN_MIN_LENGTH = 4;
    public static final int SUBDOMAIN_MAX_LENGTH = 32;

    // Gson maps this and the next three fields from snake_case JSON keys. The rest map by field
    // name.
    @SerializedName("storefront_enabled") private boolean storefrontEnabled;
    @SerializedName("launched_at") private String launchedAt;
    @SerializedName("store_tier_id") private int storeTierId;
    @SerializedName("contact_email") private String contactEmail;
    // Starts false, so the store counts as unlocked unless JSON or a Parcel sets the flag.
    private boolean locked = false;
    private boolean managed;
    private boolean online;
    private String state;

    public PrivateStore() {
    }

    // super(in) must run first because Store's fields come first in the Parcel. After them,
    // booleans arrive as single bytes where any non-zero value means true. This read order must
    // stay identical to the write order in writeToParcel.
    protected PrivateStore(Parcel in) {
        super(in);
        this.contactEmail = in.readString();
        this.state = in.readString();
        this.online = in.readByte() != 0;
        this.locked = in.readByte() != 0;
        this.storeTierId = in.readInt();
        this.launchedAt = in.readString();
        this.managed = in.readByte() != 0;
        this.storefrontEnabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Store's data is written before this class's fields so that the Parcel constructor, which
        // calls super(in) first, lines up. Booleans are written as 1/0 bytes.
        super.writeToParcel(dest, flags);
        dest.writeString(this.contactEmail);
        dest.writeString(this.state);
        dest.writeByte(online ? (byte) 1 : (byte) 0);
        dest.writeByte(locked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.storeTierId);
        dest.writeString(this.launchedAt);
        dest.writeByte(this.managed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.storefrontEnabled ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<PrivateStore> CREATOR =
            new Parcelable.Creator<PrivateStore>() {

        @Override
        public PrivateStore createFromParcel(Parcel in) {
            return new PrivateStore(in);
        }

        @Override
        public PrivateStore[] newArray(int size) {
            return new PrivateStore[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean isOnline) {
        this.online = isOnline;
    }

    public boolean isLocked() {
        return locked;
    }

    // Tries to turn the stored state code into a display name through LocaleManager. If that data
    // is not loaded yet and DataNotLoadedException is thrown, the raw code is returned unchanged.
    // A null state passes straight into that lookup.
    public String getStateName(Context context) {
        String stateName = this.state;
        try {
            stateName = LocaleManager.getInstance().getStateName(context, this.state);
        } catch (DataNotLoadedException e) {
            //if the states aren't loaded then we can't translate and just return the state.
        }

        return stateName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrivateStore && ((PrivateStore) o).getId().equals(getId());
    }

    public boolean isInUS() {
        // Locale.US.getCountry() is "US", so this matches only a country field holding exactly
        // "US".
        return Locale.US.getCountry().equals(country);
    }

    public boolean isInEU(Context context) {
        return LocaleManager.getInstance().isEuropeanUnionCountry(context, getCountry());
    }

    public boolean isEligibleForAutomatedTaxCalculation() {
        // Eligible only when an inherited primaryAddress exists and both its state and zip are
        // non-empty. For example, an address with state "CA" and zip "" is not eligible.
        return primaryAddress != null && !TextUtils.isEmpty(primaryAddress.getState()) &&
                !TextUtils.isEmpty(primaryAddress.getZip());
    }

    public boolean hasPlus() {
        return storeTierId == 4;
    }

    public boolean hasBeenLaunched() {
        // Any non-empty launch timestamp counts as launched. The string is never parsed.
        return !TextUtils.isEmpty(launchedAt);
    }

    // True when no US state is missing and at least one of short description, description or
    // wallpaper is present. For example, a US store with an empty state and a description gives
    // false, while a store in Sweden with no state and only a wallpaper gives true.
    public boolean hasMinimumShopInfo() {
        return !missState() && (!TextUtils.isEmpty(getShortDescription()) ||
                !TextUtils.isEmpty(getDescription()) || hasWallpaper());
    }

    // A missing state only matters for US stores; other countries may leave state empty.
    private boolean missState() {
        return Locale.US.getCountry().equals(country) && TextUtils.isEmpty(state);
    }

    public boolean isManaged() {
        return managed;
    }

    public boolean isStorefrontEnabled() {
        return storefrontEnabled;
    }
}
