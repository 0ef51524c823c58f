package com.elletor.android.merchant.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the category tree: a category and its direct subcategories. The root node has no
 * category.
 */
public class CategoryItem {

    private Category category;

    /**
     * Starts empty and is never null; only tree building in this package adds to it.
     */
    private List<Category> subCategories = new ArrayList<>();

    public CategoryItem(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public List<Category> getSubCategories() {
        return subCategories;
    }

    public int getSubCategoriesSize() {
        return subCategories.size();
    }

    /**
     * Package-private so only the tree can add nodes; callers get the list as built.
     */
    void addSubCategory(Category subCategory) {
        subCategories.add(subCategory);
    }
}
