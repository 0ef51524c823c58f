/*
 * Models a store category that Gson fills from JSON and Android passes as a Parcelable, with an
 * id, title, optional parent id, position and product data. Parcel reading and writing follow one
 * field order, and equality and hashing use only the id. Two static helpers work on whole lists.
 * sortCategories flattens a parent and child hierarchy into one ordered list. The differ overloads
 * report whether two category lists hold different sets of ids.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreCategory implements Parcelable {

    @Expose
    private String id;

    @Expose
    private String title;

    @Expose(serialize = false)
    private ArrayList<Product> products;

    @Expose
    @SerializedName("parent_id")
    private String parentId;

    @Expose
    private int position;

    @Expose(serialize = false)
    @SerializedName("product_count")
    private int productCount;

    public static final int TITLE_MAX_LENGTH = 128;

    public StoreCategory() {
    }

    public StoreCategory(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Copies every field except products, so the copy starts with a null product list.
     */
    public StoreCategory(StoreCategory another) {
        this.id = another.id;
        this.title = another.title;
        this.parentId = another.parentId;
        this.position = another.position;
        this.productCount = another.productCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public String getParentId() {
        return parentId;
    }

    public int getPosition() {
        return position;
    }

    public int getProductCount() {
        return productCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeList(products);
        parcel.writeString(parentId);
        parcel.writeInt(position);
        parcel.writeInt(productCount);
    }

    /**
     * Reads in the order writeToParcel writes; both must change together.
     */
    protected void readFromParcel(Parcel in) {
        id = in.readString();
        title = in.readString();
        products = in.readArrayList(Product.class.getClassLoader());
        parentId = in.readString();
        position = in.readInt();
        productCount = in.readInt();
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public StoreCategory createFromParcel(Parcel in) {
            return new StoreCategory(in);
        }

        public StoreCategory[] newArray(int size) {
            return new StoreCategory[size];
        }
    };

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreCategory that = (StoreCategory) o;

        // Compares ids null-safely: two categories with null ids are equal, while a null id and a
        // non-null id are not.
        return !(id != null ? !id.equals(that.id) : that.id != null);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public boolean hasProducts() {
        return products != null && !products.isEmpty();
    }

    /**
     * Order the categories in the following way:
     * - categories with null parent id keep their relative order
     * - all related sub-categories are appended right after their parent
     *
     * @param categories    categories of the store
     * @return              the ordered list
     */
    public static ArrayList<StoreCategory> sortCategories(List<StoreCategory> categories) {
        // Worked example: [A, C, a1 (parent A), c1 (parent C), x1 (parent X)] gives [A, a1, C,
        // c1]. Roots keep their input order, and children keep their input order under their
        // parent. A child whose parent is not a root in the input, such as x1 or any grandchild,
        // is not in the result.
        HashMap<String, ArrayList<StoreCategory>> mapSubcategories = new HashMap<>();
        ArrayList<StoreCategory> mainCategories = new ArrayList<>();

        // Separate categories to their groups
        for (StoreCategory cat : categories) {
            if (cat.getParentId() == null) {
                mainCategories.add(cat);
            } else {
                if (!mapSubcategories.containsKey(cat.getParentId())) {
                    mapSubcategories.put(cat.getParentId(), new ArrayList<>());
                }
                mapSubcategories.get(cat.getParentId()).add(cat);
            }
        }

        // Build the sorted list with this form ->
        // {cat1, sub1-cat1, sub2-cat1, cat2, sub1-cat2, cat3, sub1-cat3}
        ArrayList<StoreCategory> finalList = new ArrayList<>();
        for (StoreCategory cat : mainCategories) {
            finalList.add(cat);
            if (mapSubcategories.containsKey(cat.getId())) {
                finalList.addAll(mapSubcategories.get(cat.getId()));
            }
        }

        return finalList;
    }

    public static boolean differ(ArrayList<StoreCategory> original, ArrayList<StoreCategory> compared) {
        // Indexes compared by id, and entries sharing an id collapse to one, so the map can be
        // smaller than the list; compared must not be null.
        HashMap<String, StoreCategory> map = new HashMap<>();

        for(StoreCategory category : compared) {
            map.put(category.getId(), category);
        }

        return differ(original, map);
    }

    public static boolean differ(ArrayList<StoreCategory> original, HashMap<String, StoreCategory> compared) {
        // A null original differs only when the other side has entries.
        if (original == null) {
            return compared.size() > 0;
        } else if (original.size() != compared.size()){
            // A size mismatch alone proves a difference.
            return true;
        } else {
            // With equal sizes, any original id missing from compared is a difference. Only ids
            // are checked, so order and titles are ignored: [1,2] against [2,1] gives false, and
            // so does a renamed category that keeps its id.
            for (StoreCategory aOriginal : original) {
                if (!compared.containsKey(aOriginal.getId())) {
                    return true;
                }
            }
            return false;
        }
    }

}
