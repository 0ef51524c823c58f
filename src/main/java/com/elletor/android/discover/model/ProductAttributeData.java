/*
 * Holds product attribute types and a two-level lookup from attribute class ("size", "color") to
 * category id to attribute type ids, and answers which type ids apply to a given category.
 * getSizeTypeIds and getColorTypeIds both walk the category list that CategoryManager's
 * getReverseCategoryHierarchy returns for the id, and merge the ids each category maps to. The
 * object crosses process boundaries as a Parcelable. writeToParcel flattens the nested map into
 * counts followed by key/value pairs, and the Parcel constructor must read them back in exactly
 * that order.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.merchant.manager.CategoryManager;
import com.elletor.android.merchant.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductAttributeData implements Parcelable {
    public static final String ATTRIBUTE_TYPE_SIZE = "size";
    public static final String ATTRIBUTE_TYPE_COLOR = "color";

    private ArrayList<ProductAttributeType> types;
    /**
     * The outer key is the attribute class, and the inner key is a category id or "default"; each
     * value holds type ids. The field stays null when the instance comes from the no-argument
     * constructor and nothing fills it.
     */
    @SerializedName("class_category_mapping")
    private HashMap<String, HashMap<String, ArrayList<String>>> classCategoryMapping;

    /**
     * Collects ids in a HashSet, so ids shared across the hierarchy appear once and the returned
     * order is undefined; for example, c1→[a, b] and c2→[b] give a and b once each. A missing map
     * or missing "size" entry yields an empty list.
     */
    public ArrayList<String> getSizeTypeIds(final String categoryId) {
        if (classCategoryMapping != null && classCategoryMapping.get("size") != null) {
            Set<String> sizeTypeIds = new HashSet<String>();
            List<Category> categories = CategoryManager.getInstance().getReverseCategoryHierarchy(categoryId);
            for (Category category : categories) {
                ArrayList<String> ids = classCategoryMapping.get("size").get(category.getId());
                if (ids != null) {
                    sizeTypeIds.addAll(ids);
                }
            }

            return new ArrayList<String>(sizeTypeIds);
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Unlike sizes, ids are appended to a list, so their order follows the category list and
     * duplicates remain.
     */
    public ArrayList<String> getColorTypeIds(final String categoryId) {
        if (classCategoryMapping != null && classCategoryMapping.get("color") != null) {
            HashMap<String, ArrayList<String>> colorCategoryMapping = classCategoryMapping.get("color");
            ArrayList<String> colorTypeIds = new ArrayList<String>();
            List<Category> categories = CategoryManager.getInstance().getReverseCategoryHierarchy(categoryId);
            for (Category category : categories) {
                ArrayList<String> ids = colorCategoryMapping.get(category.getId());
                if (ids != null) {
                    colorTypeIds.addAll(ids);
                }
            }

            // Fall back to the default color types when no category matched
            if (colorTypeIds.isEmpty()) {
                // When the color map has no "default" key, this assigns null, and null is what the
                // method returns.
                colorTypeIds = colorCategoryMapping.get("default");
            }

            return colorTypeIds;
        } else {
            return new ArrayList<String>();
        }
    }

    public ArrayList<ProductAttributeType> getTypes() {
        return types;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(types);
        // A null map is written as count 0, so reading it back produces an empty map rather than
        // null.
        if (classCategoryMapping == null) {
            dest.writeInt(0);
        } else {
            // Layout example: {"size": {"c1": [a, b]}} writes 1, then "size", then 1, then "c1",
            // then the list [a, b].
            dest.writeInt(classCategoryMapping.size());
            for (Map.Entry<String, HashMap<String, ArrayList<String>>> entry : classCategoryMapping.entrySet()) {
                dest.writeString(entry.getKey());

                // A null inner map is written as count 0 as well, so it comes back as an empty
                // inner map.
                if (entry.getValue() == null) {
                    dest.writeInt(0);
                } else {
                    dest.writeInt(entry.getValue().size());

                    for (Map.Entry<String, ArrayList<String>> secondLevel : entry.getValue().entrySet()) {
                        dest.writeString(secondLevel.getKey());
                        dest.writeList(secondLevel.getValue());
                    }
                }
            }
        }
    }

    public ProductAttributeData() {
    }

    /**
     * Reads in writeToParcel's order: types first, then the outer count, then for each entry its
     * key, its inner count and its key/list pairs.
     */
    protected ProductAttributeData(Parcel in) {
        this.types = in.createTypedArrayList(ProductAttributeType.CREATOR);
        this.classCategoryMapping = new HashMap<String, HashMap<String, ArrayList<String>>>();
        int mapSize = in.readInt();
        for (int i = 0; i < mapSize; i++) {
            String key = in.readString();
            HashMap<String, ArrayList<String>> value = new HashMap<String, ArrayList<String>>();
            int nestedMapSize = in.readInt();

            for (int o = 0; o < nestedMapSize; o++) {
                value.put(in.readString(), in.readArrayList(String.class.getClassLoader()));
            }

            this.classCategoryMapping.put(key, value);
        }
    }

    public static final Creator<ProductAttributeData> CREATOR = new Creator<ProductAttributeData>() {
        @Override
        public ProductAttributeData createFromParcel(Parcel source) {
            return new ProductAttributeData(source);
        }

        @Override
        public ProductAttributeData[] newArray(int size) {
            return new ProductAttributeData[size];
        }
    };
}
