package com.elletor.android.merchant.model;

import android.support.v4.util.SimpleArrayMap;

import java.util.List;

/**
 * Category nodes by category id. The root node, holding the top-level categories, is under the
 * null key; subcategories keep the order of the list.
 */
public class CategoryTree extends SimpleArrayMap<String, CategoryItem> {

    /**
     * A category whose parent is not in the list is not reachable from the root, but can still be
     * found by its id.
     */
    public CategoryTree(List<Category> categories) {
        // The root goes in first so top-level categories have a node to attach to.
        put(null, new CategoryItem(null));
        for (Category category : categories) {
            put(category.getId(), new CategoryItem(category));
        }
        // A second pass, so a subcategory listed before its parent still finds the parent's node.
        for (Category category : categories) {
            // An empty parent id is treated as top level, as hasParent does.
            CategoryItem parent = get(category.hasParent() ? category.getParentId() : null);
            if (parent != null) {
                parent.addSubCategory(category);
            }
        }
    }
}
