package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.merchant.manager.CategoryManager;
import com.elletor.android.merchant.model.Category;
import com.elletor.android.merchant.model.CategoryStep;
import com.elletor.android.ui.wizard.AbstractWizardActivity;
import com.elletor.android.ui.wizard.Step;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a discovery category one level per step, from the top level down. Submit, or a pick on the
 * category search screen, returns RESULT_OK with the category id under "category".
 */
public class MerchantDiscoveryCategoryWizardActivity extends AbstractWizardActivity {

    /**
     * Key of the current category id in the starting intent and in the result.
     */
    private static final String CATEGORY = "category";
    private static final int REQUEST_SEARCH = 1;

    /**
     * categoryId may be null when the product has no category yet.
     */
    public static Intent createInstance(Context context, String categoryId) {
        Intent intent = new Intent(context, MerchantDiscoveryCategoryWizardActivity.class);
        intent.putExtra(CATEGORY, categoryId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back or close without submitting leaves this cancelled result.
        setResult(RESULT_CANCELED);

        getToolbar().setNavigationIcon(R.drawable.ic_close);
        ToolbarUtil.setToolbarTitle(getToolbar(), getString(R.string.merchant_product_category));

        // Opens on the deepest step of the current category.
        if (savedInstanceState == null) {
            // Skipped on recreation, so the page that was showing is kept.
            getViewPager().setCurrentItem(getViewPager().getAdapter().getCount() - 1, false);
        }
    }

    /**
     * One step per level of the current category, each with that level's pick, and a last step
     * for its subcategories when it has any. "Unspecified" there is picked already, since it
     * stands for the current category itself; where it is not offered the step waits for a pick.
     * The current category is kept in the intent, so recreation and rebuilds see the same one.
     */
    @Override
    public ArrayList<Step> createSteps() {
        String categoryId = getIntent().getStringExtra(CATEGORY);
        CategoryManager categoryManager = CategoryManager.getInstance();

        ArrayList<Step> steps = new ArrayList<>();
        String parentId = "";
        // Each step's parent is the category picked on the step before. E.g. for C under B under
        // A, the steps pick A at the top level, B under A and C under B, and parentId ends as C.
        for (Category category : categoryManager.getReverseCategoryHierarchy(categoryId)) {
            steps.add(new CategoryStep(parentId, category.getId()));
            parentId = category.getId();
        }

        // With no current category only a top-level step is built; a current category without
        // subcategories gets no last step, so its own level is the final one.
        if (steps.isEmpty() || categoryManager.hasSubcategories(parentId)) {
            String unspecifiedId = Category.getUnspecified(this).getId();
            List<Category> subcategories = categoryManager.getSubcategoriesWithUnspecified(this, parentId);
            // Unspecified counts as offered only when it is listed first.
            boolean offersUnspecified = !subcategories.isEmpty()
                    && TextUtils.equals(subcategories.get(0).getId(), unspecifiedId);
            steps.add(new CategoryStep(parentId, offersUnspecified ? unspecifiedId : null));
        }
        return steps;
    }

    /**
     * A pick becomes the current category, and the steps below it are built again. "Unspecified"
     * keeps the step's parent category.
     */
    @Override
    public void stepWasUpdated(Step step) {
        String selectedId = ((CategoryStep) step).getSelectedCategoryId();
        // The step's id is its parent category, which is what Unspecified stands for.
        if (TextUtils.equals(selectedId, Category.getUnspecified(this).getId())) {
            selectedId = step.getId();
        }
        // Rebuilding only on a real change keeps a repeated pick of the same category from
        // resetting the steps below it.
        if (!TextUtils.equals(selectedId, getIntent().getStringExtra(CATEGORY))) {
            getIntent().putExtra(CATEGORY, selectedId);
            invalidateSteps();
        }
    }

    @Override
    public void onSubmit() {
        Intent data = new Intent();
        // The last pick, or the opening category if nothing was picked; it may be null when opened
        // without one.
        data.putExtra(CATEGORY, getIntent().getStringExtra(CATEGORY));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_icon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.search) {
            // The search screen opens with no category preselected.
            startActivityForResult(MerchantSearchCategoryActivity.createInstance(this, null), REQUEST_SEARCH);
        } else if (item.getItemId() == android.R.id.home) {
            // Closes with the cancelled result set in onCreate.
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The search screen returns the picked category under the same "category" key, which is passed
     * on as this screen's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            // The search result intent is passed on as it is, with every extra it holds.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public String getPreviousButtonTitle() {
        return getString(R.string.action_previous);
    }

    @Override
    public String getNextButtonTitle() {
        return getString(R.string.action_next);
    }

    @Override
    public String getSubmitButtonTitle() {
        return getString(R.string.action_done);
    }
}
