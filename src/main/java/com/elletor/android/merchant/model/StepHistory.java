/*
 * Keeps the path of category selections a user has walked through as an ordered list of (parent
 * id, selected id) items, with list-style access and Parcelable support. createHistory seeds the
 * list from the category hierarchy that CategoryManager returns. The id lookups build probe
 * HistoryItems, so their results depend on HistoryItem's equality.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.merchant.manager.CategoryManager;

import java.util.ArrayList;
import java.util.List;

public class StepHistory implements Parcelable {

    /**
     * Starts empty. The Parcel constructor replaces the list with the one read from the Parcel.
     */
    private List<HistoryItem> history = new ArrayList<>();

    public StepHistory() {
    }

    protected StepHistory(Parcel in) {
        this.history = in.createTypedArrayList(HistoryItem.CREATOR);
    }

    public List<HistoryItem> get() {
        return history;
    }

    /**
     * Delegates to List.get, so an out-of-range position throws IndexOutOfBoundsException.
     */
    public HistoryItem get(int position) {
        return history.get(position);
    }

    /**
     * Appends, without clearing existing entries, one item per category in the order
     * CategoryManager returns them, each pairing its parent id with its own id. When the hierarchy
     * is empty, a single ("", "") item is added, so the history always grows by at least one
     * entry.
     */
    public void createHistory(CategoryManager categoryManager, String selectedCategoryId) {
        List<Category> tree = categoryManager.getReverseCategoryHierarchy(selectedCategoryId);
        if (tree.isEmpty()) {
            addStepHistory("", "");
        } else {
            for (Category treeCategory : tree) {
                addStepHistory(treeCategory.getParentId(), treeCategory.getId());
            }
        }
    }

    public void addStepHistory(String parentId, String selectedCategoryId) {
        history.add(new HistoryItem(parentId, selectedCategoryId));
    }

    public boolean hasHistory(String parentId) {
        // Builds a probe with the given parent id and an empty selected id, and relies on
        // HistoryItem's equals to decide a match.
        return history.contains(new HistoryItem(parentId, ""));
    }

    public boolean hasHistory() {
        return history.size() > 0;
    }

    public int getHistoryIndex(String categoryId) {
        // Passes categoryId into the parent-id slot of the probe. The result is the first matching
        // position, or -1.
        return history.indexOf(new HistoryItem(categoryId, ""));
    }

    public int size() {
        return history.size();
    }

    public void remove(int location) {
        history.remove(location);
    }

    public void replace(int position, HistoryItem item) {
        history.set(position, item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a typed list, which the Parcel constructor reads back through
        // HistoryItem.CREATOR.
        dest.writeTypedList(this.history);
    }

    public static final Parcelable.Creator<StepHistory> CREATOR = new
            Parcelable.Creator<StepHistory>() {
        @Override
        public StepHistory createFromParcel(Parcel source) {
            return new StepHistory(source);
        }

        @Override
        public StepHistory[] newArray(int size) {
            return new StepHistory[size];
        }
    };
}
