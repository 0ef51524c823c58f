/*
 * Describes a discover collection decoded by Gson, with snake_case keys mapped through
 * SerializedName, and passed between Android components as a Parcelable. The string constants name
 * the accepted values of layout, contentType and authType, and the predicate methods compare those
 * fields to them with equals, so a null or unknown value yields false. The exceptions are isMixed
 * and getLayout, which treat null as mixed and as splash. Image access goes through the nested
 * Hero, which prefers the square hero over the full one. readFromParcel must read fields in the
 * order writeToParcel writes them.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.model.Wallpaper;

public class Collection implements Parcelable {
    /**
     * Value getLayout returns when the layout field is null.
     */
    public static final String LAYOUT_SPALSH = "splash";

    public static final String LAYOUT_CAMPAIGN = "campaign";

    public static final String LAYOUT_CAROUSEL = "carousel";

    public static final String LAYOUT_INLINE = "inline";

    public static final String CONTENT_MIXED = "mixed";
    public static final String CONTENT_PRODUCTS = "products";
    public static final String CONTENT_STORES = "stores";
    public static final String CONTENT_USERS = "users";

    public static final String AUTH_NONE = "none";
    public static final String AUTH_OPTIONAL = "optional";
    public static final String AUTH_REQUIRED = "required";

    private String headline;

    private String body;

    private String callout;

    /**
     * Null when the decoded JSON carries no images; getMainImageUrl and hasImage both check for
     * that before touching it.
     */
    private Hero images;

    private String name;

    /** Owner of this collection */
    @SerializedName("author_id")
    private String authorId;

    private String id;

    @SerializedName("content_type")
    private String contentType;

    private String action;

    @SerializedName("auth_type")
    private String authType;

    /** Specifies which presentation should be used. */
    private String layout;

    /**
     * Builds a collection that carries only an id and leaves every other field null, so getLayout
     * returns LAYOUT_SPALSH and isMixed returns true.
     */
    public Collection(String collectionId) {
        id = collectionId;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Collection(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is headline, body, images, name, authorId, id, contentType, action,
        // authType, layout, callout, and readFromParcel reads the same sequence. callout comes
        // last here even though it is declared third.
        parcel.writeString(headline);
        parcel.writeString(body);
        parcel.writeParcelable(images, i);
        parcel.writeString(name);
        parcel.writeString(authorId);
        parcel.writeString(id);
        parcel.writeString(contentType);
        parcel.writeString(action);
        parcel.writeString(authType);
        parcel.writeString(layout);
        parcel.writeString(callout);
    }

    protected void readFromParcel(Parcel in) {
        headline = in.readString();
        body = in.readString();
        images = in.readParcelable(Wallpaper.class.getClassLoader());

        name = in.readString();
        authorId = in.readString();
        id = in.readString();
        contentType = in.readString();
        action = in.readString();
        authType = in.readString();
        layout = in.readString();
        callout = in.readString();
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public Hero getImages() {
        return images;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the square hero URL if there is one, else the full hero URL, else an empty string;
     * both requests pass image size 584. It never returns null.
     */
    public String getMainImageUrl() {
        String result = "";
        if (images == null) return result;

        if (images.hasSquareUrl())
            result = images.getSquareUrl(584);
        else if (images.hasFullUrl()) {
            result = images.getFullUrl(584);
        }

        return result;
    }

    /**
     * Makes the same checks as getMainImageUrl, so true here means that method returns a square or
     * full hero URL rather than an empty string.
     */
    public boolean hasImage() {
        return images != null && (images.hasSquareUrl() || images.hasFullUrl());
    }

    public String getContentType() {
        return contentType;
    }

    public String getAction() {
        return action;
    }

    public String getAuthType() {
        return authType;
    }

    /**
     * Returns whether this {@link Collection} may contain different content type of {@link CollectionItem}
     *
     * @return true if {@link #contentType} is null, {@link #CONTENT_MIXED}, otherwise false
     */
    public boolean isMixed() {
        return contentType == null || CONTENT_MIXED.equals(contentType);
    }

    public String getLayout() {
        // A null layout falls back to splash; any other value is returned as decoded.
        return layout != null ? layout : LAYOUT_SPALSH;
    }

    public boolean isProductOnly() {
        return CONTENT_PRODUCTS.equals(contentType);
    }

    public boolean needAuth() {
        return AUTH_REQUIRED.equals(authType);
    }

    public boolean requiresItems() {
        // Compares the raw field, so a null layout, which getLayout reports as splash, gives false
        // here.
        return LAYOUT_CAROUSEL.equals(layout) || LAYOUT_INLINE.equals(layout);
    }

    public boolean isUser() {
        return CONTENT_USERS.equals(contentType);
    }

    public String getCallout() {
        return callout;
    }

    /**
     * Holds the two hero images decoded from square_hero and full_hero; either one may be null or
     * lack a URL.
     */
    public static class Hero implements Parcelable {
        @SerializedName("square_hero")
        private ElletorImage squareHero;
        @SerializedName("full_hero")
        private ElletorImage fullHero;

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public Hero createFromParcel(Parcel in) {
                return new Hero(in);
            }

            public Hero[] newArray(int size) {
                return new Hero[size];
            }
        };

        public Hero(Parcel in) {
            readFromParcel(in);
        }

        public boolean hasFullUrl() {
            return fullHero != null && fullHero.hasUrl();
        }

        public String getFullUrl(int imageSize) {
            // Returns an empty string rather than null when there is no usable full image.
            return fullHero != null && fullHero.hasUrl() ? fullHero.getUrl(imageSize) : "";
        }

        public boolean hasSquareUrl() {
            return squareHero != null && squareHero.hasUrl();
        }

        public String getSquareUrl(int imageSize) {
            return squareHero != null && squareHero.hasUrl() ? squareHero.getUrl(imageSize) : "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes fullHero before squareHero, the reverse of declaration order, and
            // readFromParcel reads in that same order.
            parcel.writeParcelable(fullHero, i);
            parcel.writeParcelable(squareHero, i);
        }

        protected void readFromParcel(Parcel in) {
            fullHero = in.readParcelable(ElletorImage.class.getClassLoader());
            squareHero = in.readParcelable(ElletorImage.class.getClassLoader());
        }
    }

    /**
     * Can this collection hold items of the given content type?
     *
     * @return true if this collection is mixed or {@code contentType} matches {@link #contentType}, otherwise false
     */
    public boolean contains(String contentType) {
        // The argument is dereferenced only when the collection is not mixed, so a null argument
        // throws NullPointerException in that case. For example, contentType "products" with
        // argument "stores" gives false, while a null contentType gives true for any argument.
        return isMixed() || contentType.equals(this.contentType);
    }
}
