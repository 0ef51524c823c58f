/*
 * Keeps an in-memory tree of categories parsed from a localized categories.json file and answers
 * lookups against it, along with a persisted short list of recently used categories. load starts
 * JsonLoader to parse the file, then a background task builds a CategoryTree, which is stored and
 * posted on the bus. Until then categoryTree is null: lookups return null, false or empty, but
 * getParents and getSubCategories dereference a node and need the tree loaded. One instance is
 * shared through getInstance.
 */
package com.elletor.android.merchant.manager;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.google.gson.reflect.TypeToken;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.Snappy;
import com.elletor.android.merchant.api.event.CategoriesQueryEvent;
import com.elletor.android.merchant.model.Category;
import com.elletor.android.merchant.model.CategoryItem;
import com.elletor.android.merchant.model.CategoryTree;
import com.elletor.android.util.json.JsonLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryManager
{
    /**
     * Resolved through LocaleManager to a per-locale path before loading.
     */
    private static final String FILENAME_CATEGORIES = "categories.json";
    private static CategoryManager instance;
    /**
     * Null until the background build finishes; it is assigned in onPostExecute, on the main
     * thread.
     */
    private CategoryTree categoryTree;
    /**
     * In-memory copy of the recent list, read lazily from Snappy under RECENT_CATEGORIES.
     */
    private ArrayList<Category> recentCategories;

    private static final String RECENT_CATEGORIES = "RECENT_CATEGORIES";

    private CategoryManager()
    {
    }

    /**
     * If the tree is already built, it is posted again so a new subscriber gets it at once;
     * otherwise the async load starts and posts when done. hasCategories stays false until the
     * load finishes, so a second call before then starts a second load.
     */
    public CategoryManager load(Context context)
    {
        if (!hasCategories())
        {
            loadCategories(context);
        }
        else
        {
            BusProvider.getInstance().post(categoryTree);
        }
        return this;
    }

    public static CategoryManager getInstance()
    {
        if (instance == null)
        {
            instance = new CategoryManager();
        }
        return instance;
    }

    private CategoryItem getNode(String categoryId)
    {
        return categoryTree != null ? categoryTree.get(categoryId) : null;
    }

    /**
     * Drops only the static reference: the next getInstance makes a fresh manager with no tree, so
     * load must run again, while holders of the old instance keep its data.
     */
    public void clean()
    {
        instance = null;
    }

    public boolean hasCategories()
    {
        return categoryTree != null && !categoryTree.isEmpty();
    }

    private List<Category> getParents()
    {
        // The node stored under a null key acts as the root, and its subcategories are the
        // top-level categories.
        return getNode(null).getSubCategories();
    }

    public Category getCategory(String categoryId)
    {
        if (!TextUtils.isEmpty(categoryId))
        {
            CategoryItem item = getNode(categoryId);
            return item != null ? item.getCategory() : null;
        }

        return null;
    }

    public List<Category> getSubCategories(String parentId)
    {
        // An empty id or the literal "parent" both mean the top level.
        if ( TextUtils.isEmpty(parentId) || TextUtils.equals(parentId, "parent") )
        {
            return getParents();
        }

        // parentId must exist in a loaded tree, since the node is dereferenced without a null
        // check.
        return getNode(parentId).getSubCategories();
    }

    public boolean isParent(String categoryId)
    {
        // If the category is a parent then categoryId is empty
        boolean isParent = TextUtils.isEmpty(categoryId);
        return isParent;
    }

    /**
     * Walks parentId links upward and inserts each ancestor at index 0, so the list runs from the
     * top level down to the category itself; e.g. C with parent B with parent A gives [A, B, C].
     * An unknown or empty categoryId gives an empty list.
     */
    public List<Category> getReverseCategoryHierarchy(String categoryId)
    {
        List<Category> categories = new ArrayList<>();
        Category currentCategory = getCategory(categoryId);
        if (currentCategory != null)
        {
            categories.add(currentCategory);
            boolean hasParent = currentCategory.hasParent();
            String parentId = currentCategory.getParentId();

            // Ends when a category has no parent or a parent id is not found; the parent links
            // must not form a cycle.
            while (hasParent)
            {
                currentCategory = getCategory(parentId);
                if (currentCategory != null)
                {
                    categories.add(0, currentCategory);

                    if (currentCategory.hasParent())
                    {
                        parentId = currentCategory.getParentId();
                    }
                    else
                    {
                        parentId = null;
                    }
                }
                else
                {
                    // Parent is unknown, stop walking up
                    parentId = null;
                }
                hasParent = parentId != null;
            }
        }
        return categories;
    }

    /**
     * Joins the ancestors' names with a tinted arrow icon and leaves out the category itself; e.g.
     * [A, B, C] gives A, arrow, B, and a top-level category gives empty text.
     */
    public CharSequence getParentCategoriesHierarchy(Context context, String categoryId, int tintColor)
    {
        List<Category> categories = getReverseCategoryHierarchy(categoryId);
        int categoriesLen = categories.size();
        SpannableStringBuilder categoryHierarchy = new SpannableStringBuilder();

        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_white_18dp);
        // Sets the icon bounds
        if (drawable != null)
        {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Stops before the last element, so the category itself is not shown.
        for (int i = 0; i < categoriesLen - 1; i++)
        {
            Category category = categories.get(i);
            String categoryName = category.getName();

            // Append category name
            categoryHierarchy.append(categoryName);
            // Arrows go only between shown names: with 3 categories, i=0 gets an arrow and i=1
            // does not.
            if ( i + 1 < categoriesLen - 1 )
            {
                // Placeholder character replaced by the arrow icon
                categoryHierarchy.append(" ");
                // The span covers just the space appended above, which the ImageSpan draws as the
                // icon.
                categoryHierarchy.setSpan(new ImageSpan(drawable), categoryHierarchy.length() - 1, categoryHierarchy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return categoryHierarchy;
    }

    public boolean hasSubcategories(String categoryId)
    {
        boolean hasSubcategories = false;

        // Empty ids, unknown ids and an unloaded tree all give false.
        if (!TextUtils.isEmpty(categoryId))
        {
            CategoryItem item = getNode(categoryId);

            if (item != null && item.getSubCategoriesSize() > 0)
            {
                hasSubcategories = true;
            }
        }

        return hasSubcategories;
    }

    private void loadCategories(Context context)
    {
        // The anonymous TypeToken subclass keeps the generic List<Category> type for Gson at
        // runtime, which a plain class literal would lose to erasure.
        Type dataType = new TypeToken<List<Category>>()
        {
        }.getType();
        JsonLoader.OnLoadFinishListener onLoadFinishListener = new JsonLoader.OnLoadFinishListener<List<Category>>()
        {
            @Override
            public void onLoadFinish(List<Category> result)
            {
                convertCategoriesToTree(result);
            }
        };

        JsonLoader<List<Category>> jsonLoader = new JsonLoader<List<Category>>(context, dataType, onLoadFinishListener);
        String categoriesFilePath = LocaleManager.getInstance().getLocalizedFile(FILENAME_CATEGORIES);
        // Loads asynchronously; the listener then hands the parsed list to
        // convertCategoriesToTree.
        jsonLoader.execute(categoriesFilePath);
    }

    private void convertCategoriesToTree(List<Category> categories)
    {
        CategoryTreeLoader categoryTreeLoader = new CategoryTreeLoader(categories, new JsonLoader.OnLoadFinishListener<CategoryTree>()
        {
            @Override
            public void onLoadFinish(CategoryTree result)
            {
                // Stored before posting, so subscribers that query the manager when the event
                // arrives see the new tree.
                categoryTree = result;
                BusProvider.getInstance().post(result);
            }
        });
        categoryTreeLoader.execute();
    }

    /**
     * Builds the tree from the flat list on a background thread and hands the result to the
     * listener in onPostExecute. Being an inner class, it holds a reference to the manager.
     */
    private class CategoryTreeLoader extends AsyncTask<Void, Void, CategoryTree>
    {
        private JsonLoader.OnLoadFinishListener<CategoryTree> listener;
        private List<Category> categories;

        public CategoryTreeLoader(List<Category> categories, JsonLoader.OnLoadFinishListener<CategoryTree> listener)
        {
            this.listener = listener;
            this.categories = categories;
        }

        @Override
        protected CategoryTree doInBackground(Void... params)
        {
            return new CategoryTree(categories);
        }

        @Override
        protected void onPostExecute(CategoryTree categoryTree)
        {
            if (listener != null)
            {
                listener.onLoadFinish(categoryTree);
            }
        }
    }

    public List<Category> getRecentCategories()
    {
        if (recentCategories == null)
        {
            // Reads storage only while the field is null; a null stored value is returned as a new
            // empty list but not kept, so the next call reads again.
            recentCategories = Snappy.get().retrieveList(RECENT_CATEGORIES, Category.class);
        }

        return recentCategories == null ? new ArrayList<Category>() : recentCategories;
    }

    public void addRecentCategories(String categoryId)
    {
        // Unknown or empty ids resolve to null, which the overload ignores.
        addRecentCategories(getCategory(categoryId));
    }

    /**
     * Keeps the list most-recent-first with at most three entries; e.g. [A, B, C] plus D gives [D,
     * A, B], and [A, B, C] plus B gives [B, A, C]. It works on the in-memory field, so if that has
     * not been loaded yet it starts empty and the save replaces the stored list.
     */
    public void addRecentCategories(Category category)
    {
        if (category != null)
        {
            if (recentCategories == null)
            {
                recentCategories = new ArrayList<>();
            }

            // Remove duplicate
            for (int i = 0; i < recentCategories.size(); i++)
            {
                // Compares by getId(), so entries read back from storage match categories taken
                // from the tree.
                if (recentCategories.get(i).getId().equals(category.getId()))
                {
                    recentCategories.remove(i);
                }
            }

            // Drop the third entry to make room for the new one
            if (recentCategories.size() > 2)
            {
                // Runs after duplicate removal, so re-adding an existing entry never drops another
                // one.
                recentCategories.remove(2);
            }

            recentCategories.add(0, category);
            Snappy.get().saveList(RECENT_CATEGORIES, recentCategories);
        }
    }

    // region Query Categories
    public void queryCategories(String name)
    {
        // Searches off the main thread and posts a CategoriesQueryEvent with the query and its
        // matches. Only leaf categories, those with no subcategories, whose names contain the
        // query regardless of case are returned; a null query gives an empty list.
        AsyncTask<String, Void, ArrayList<Category>> asyncTask = new AsyncTask<String, Void, ArrayList<Category>>()
        {
            // Kept as a field so onPostExecute can echo the query in the event, letting receivers
            // match results to the query that produced them.
            String query;

            @Override
            protected ArrayList<Category> doInBackground(String... params)
            {
                query = params[0];
                ArrayList<Category> categories = new ArrayList<>();
                if (query != null)
                {
                    // Visits every node by index; nodes without a category are skipped. The tree
                    // must be loaded before a query runs.
                    for (int i = 0; i < categoryTree.size(); i++)
                    {
                        String key = categoryTree.keyAt(i);
                        CategoryItem obj = categoryTree.get(key);
                        if (obj.getCategory() != null && obj.getSubCategoriesSize() == 0)
                        {
                            // toLowerCase uses the default locale for both sides of the
                            // comparison.
                            if (obj.getCategory().getName().toLowerCase().contains(query.toLowerCase()))
                            {
                                categories.add(obj.getCategory());
                            }
                        }
                    }
                }

                return categories;
            }

            @Override
            protected void onPostExecute(ArrayList<Category> strings)
            {
                super.onPostExecute(strings);
                BusProvider.getInstance().post(new CategoriesQueryEvent(query, strings));
            }
        };
        asyncTask.execute(name);
    }

    private boolean isSecondCategoryLevel(String parentId)
    {
        CategoryItem categoryItem = getNode(parentId);
        // True when parentId's own category has no parent, so its children form the second level.
        return categoryItem != null && categoryItem.getCategory() != null && !categoryItem.getCategory().hasParent();
    }

    public List<Category> getSubcategoriesWithUnspecified(Context context, String parentId)
    {
        // Copies the list so that adding the Unspecified option does not change the tree's own
        // list.
        List<Category> categories = new ArrayList<>(getSubCategories(parentId));
        // Add Unspecified category option
        if (!isSecondCategoryLevel(parentId) && !isParent(parentId))
        {
            categories.add(0, Category.getUnspecified(context));
        }
        return categories;
    }

    // endregion
}
