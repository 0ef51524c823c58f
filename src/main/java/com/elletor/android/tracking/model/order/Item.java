/*
 * Holds one line item of an order, filled by Gson from snake_case keys and passed as a Parcelable
 * along with its nested ImageMetadata. Prices and totals stay as the strings received; the nested
 * StringProvider formats the price for display through PriceFormatHelper and a string resource.
 * The raw image URL is never returned directly: callers check hasImageUrl and then ask getImageUrl
 * for a sized URL built by ImageUtil.
 */
package com.elletor.android.tracking.model.order;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.util.ImageUtil;

public class Item implements Parcelable {

    private String id;
    private String subtitle;
    private String title;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("modified_at")
    private String modifiedAt;
    @SerializedName("created_at")
    private String createdAt;
    private String currency;
    @SerializedName("image_url")
    private String imageUrl;
    private String total;
    private String price;
    private int quantity;
    @SerializedName("image_metadata")
    private ImageMetadata imageMetadata;

    public Item() {
    }

    /**
     * The ten strings come first, then quantity as an int, then the nested ImageMetadata,
     * mirroring writeToParcel. ImageMetadata's class loader lets readParcelable find that class,
     * and a null written by writeParcelable reads back as null.
     */
    protected Item(Parcel in) {
        id = in.readString();
        subtitle = in.readString();
        title = in.readString();
        orderId = in.readString();
        modifiedAt = in.readString();
        createdAt = in.readString();
        currency = in.readString();
        imageUrl = in.readString();
        total = in.readString();
        price = in.readString();
        quantity = in.readInt();
        imageMetadata = in.readParcelable(ImageMetadata.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * True only for a non-null, non-empty URL; check it before calling getImageUrl.
     */
    public boolean hasImageUrl() {
        return !TextUtils.isEmpty(imageUrl);
    }

    /**
     * Passes the stored URL and the requested size straight to ImageUtil without checking either.
     */
    public String getImageUrl(int size) {
        return ImageUtil.buildUrlWithSize(imageUrl, size);
    }

    public String getTotal() {
        return total;
    }

    public String getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public ImageMetadata getImageMetadata() {
        return imageMetadata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(subtitle);
        dest.writeString(title);
        dest.writeString(orderId);
        dest.writeString(modifiedAt);
        dest.writeString(createdAt);
        dest.writeString(currency);
        dest.writeString(imageUrl);
        dest.writeString(total);
        dest.writeString(price);
        dest.writeInt(quantity);
        dest.writeParcelable(imageMetadata, flags);
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Wraps an item so display text is built apart from the model; the item is not checked for
     * null.
     */
    public static class StringProvider {
        Item item;

        public StringProvider(Item item) {
            this.item = item;
        }

        /**
         * Quantity above one uses the order_item_details resource with the quantity and formatted
         * price as arguments, so for quantity 3 both appear; quantity 1, 0 or less returns the
         * formatted price alone. The item's currency fills both currency arguments.
         */
        public CharSequence getDetailsString(Context context) {
            String priceString = PriceFormatHelper.getPriceWithCurrency(context, item.getCurrency(), item.getPrice(), item.getCurrency(), false);
            String priceDisplayString;
            if (item.getQuantity() > 1) {
                priceDisplayString = context.getString(R.string.order_item_details, item.getQuantity(), priceString);
            } else {
                priceDisplayString = priceString;
            }
            return priceDisplayString;
        }
    }
}
