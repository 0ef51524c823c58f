/*
 * Holds the product attribute data in memory, backed by Snappy under one fixed key, and indexes
 * its types by id. The singleton loads any stored data on first access, and save replaces,
 * persists and reindexes it, so lookups reflect the latest fetch. Category queries return id lists
 * from the data, and the Types methods resolve those ids through the index.
 */
package com.elletor.android.discover;

import com.elletor.android.discover.model.ProductAttributeData;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.manager.Snappy;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductAttributeTypesManager {

    /**
     * One key for all locales, unlike the per-locale refresh timestamp, so the most recently saved
     * data replaces whatever was stored before.
     */
    private static final String DATA_KEY = "DATA_KEY";

    private static ProductAttributeTypesManager instance;

    private ProductAttributeData data;
    /**
     * Built from data by createTypeMap; it stays null while no data exists, and
     * getProductAttributeType then returns null.
     */
    private HashMap<String, ProductAttributeType> typeMap;

    private ProductAttributeTypesManager() {
        data = Snappy.get().retrieveObject(DATA_KEY, ProductAttributeData.class);
        createTypeMap();
    }

    public static ProductAttributeTypesManager get() {
        if (instance == null) {
            instance = new ProductAttributeTypesManager();
        }
        return instance;
    }

    public void save(ProductAttributeData productAttributeData) {
        data = productAttributeData;
        Snappy.get().saveObject(DATA_KEY, data);
        createTypeMap();
    }

    /**
     * A fresh map is built each time, and a later type with the same id overwrites an earlier one;
     * with null data the previous map is left as it was.
     */
    private void createTypeMap() {
        if (data != null) {
            typeMap = new HashMap<>();
            for (ProductAttributeType type : data.getTypes()) {
                typeMap.put(type.getId(), type);
            }
        }
    }

    public ProductAttributeType getProductAttributeType(String typeId) {
        return typeMap == null ? null : typeMap.get(typeId);
    }

    public ArrayList<String> getSizes(String productCategoryId) {
        return data == null ? null : data.getSizeTypeIds(productCategoryId);
    }

    public ArrayList<String> getColors(String productCategoryId) {
        return data == null ? null : data.getColorTypeIds(productCategoryId);
    }

    /**
     * Results keep the order of the id list, and an id missing from the index adds a null entry;
     * with no data the list is empty.
     */
    public ArrayList<ProductAttributeType> getSizeTypes(String discoveryCategoryId) {
        ArrayList<ProductAttributeType> result = new ArrayList<>();
        ArrayList<String> sizes = getSizes(discoveryCategoryId);

        if (sizes != null) {
            for (String size : sizes) {
                result.add(typeMap.get(size));
            }
        }

        return result;
    }

    public ArrayList<ProductAttributeType> getColorTypes(String discoveryCategoryId) {
        ArrayList<ProductAttributeType> result = new ArrayList<>();
        ArrayList<String> colors = getColors(discoveryCategoryId);

        if (colors != null) {
            for (String color : colors) {
                result.add(typeMap.get(color));
            }
        }

        return result;
    }

    public ProductAttributeType getDefaultColorType(String discoveryCategoryId) {
        ArrayList<String> colors = getColors(discoveryCategoryId);
        // The category's first color id is the default; the result is null when there is no data,
        // no list, an empty list or a null first id.
        return colors == null || colors.isEmpty() || colors.get(0) == null ? null : typeMap.get(colors.get(0));
    }

    /**
     * Returns the first type, in data order, whose attribute class is exactly "custom", or null if
     * none matches or no data is loaded.
     */
    public ProductAttributeType getDefaultCustomType() {
        if (data != null) {
            for (ProductAttributeType type : data.getTypes()) {
                if (type.getAttributeClass().equals("custom")) {
                    return type;
                }
            }
        }

        return null;
    }

    public boolean isLoaded() {
        return data != null;
    }
}
