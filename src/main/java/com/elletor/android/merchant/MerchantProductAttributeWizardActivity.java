package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.merchant.model.ProductAttributeStep;
import com.elletor.android.merchant.model.ProductAttributeTypeStep;
import com.elletor.android.model.Variation;
import com.elletor.android.ui.wizard.AbstractWizardActivity;
import com.elletor.android.ui.wizard.Step;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

/**
 * Two-step pick of a product attribute: its type, then one of that type's values. Submit returns
 * RESULT_OK with "TYPE" and "VALUE"; remove returns RESULT_OK without them, which clears the
 * attribute.
 */
public class MerchantProductAttributeWizardActivity extends AbstractWizardActivity {

    private static final String TYPES = "TYPES";
    private static final String TYPE = "TYPE";
    private static final String VALUE = "VALUE";
    private static final String STEP_TYPE = "STEP_TYPE";
    private static final String STEP_VALUE = "STEP_VALUE";

    private ArrayList<ProductAttributeType> types;
    private ProductAttributeType selectedType;
    private Variation.Option selectedValue;

    /**
     * selectedType and selectedValue may be null when the product has no such attribute yet.
     */
    public static Intent createInstance(Context context, ArrayList<ProductAttributeType> types,
                                        ProductAttributeType selectedType, Variation.Option selectedValue) {
        Intent intent = new Intent(context, MerchantProductAttributeWizardActivity.class);
        intent.putParcelableArrayListExtra(TYPES, types);
        intent.putExtra(TYPE, selectedType);
        intent.putExtra(VALUE, selectedValue);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closing or going back without submitting reports a cancel, so the caller keeps the
        // product's current attribute.
        setResult(RESULT_CANCELED);

        // createSteps only runs on a fresh start, so after recreation the selection comes from the
        // saved state.
        if (savedInstanceState != null) {
            // The type list is not put in the saved state; the intent still holds it and
            // createSteps did not run to read it.
            types = getIntent().getParcelableArrayListExtra(TYPES);
            selectedType = savedInstanceState.getParcelable(TYPE);
            selectedValue = savedInstanceState.getParcelable(VALUE);
        }

        getToolbar().setNavigationIcon(R.drawable.ic_close);
        // The title comes from the first type, so the list must hold at least one type or this
        // throws.
        ToolbarUtil.setToolbarTitle(getToolbar(), types.get(0).getAttributeClassLabel(this));

        // With a type already chosen the wizard opens on its values.
        if (savedInstanceState == null && selectedType != null) {
            // Page 1 is the value step; false skips the page animation.
            getViewPager().setCurrentItem(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selection is saved; the type list is read from the intent again.
        outState.putParcelable(TYPE, selectedType);
        outState.putParcelable(VALUE, selectedValue);
    }

    /**
     * Called from super.onCreate before this class has read anything, so the selection is taken
     * from the intent the first time. The value step's id includes the type, so changing the type
     * replaces that page.
     */
    @Override
    public ArrayList<Step> createSteps() {
        // Types is null only on the first call; on later calls the fields already hold the current
        // selection and are kept.
        if (types == null) {
            types = getIntent().getParcelableArrayListExtra(TYPES);
            selectedType = getIntent().getParcelableExtra(TYPE);
            selectedValue = getIntent().getParcelableExtra(VALUE);
        }

        ArrayList<Step> steps = new ArrayList<>();
        steps.add(new ProductAttributeTypeStep(STEP_TYPE, types, selectedType));
        if (selectedType == null) {
            // Without a type there are no values to offer, so the value step starts with an empty
            // list.
            steps.add(new ProductAttributeStep(STEP_VALUE, new ArrayList<Variation.Option>(), null));
        } else {
            // For a type with id "12" the step id is "STEP_VALUE12", so each type gets its own
            // value page.
            steps.add(new ProductAttributeStep(STEP_VALUE + selectedType.getId(), selectedType.getValues(), selectedValue));
        }
        return steps;
    }

    /**
     * A new type drops the chosen value, since values belong to one type.
     */
    @Override
    public void stepWasUpdated(Step step) {
        if (step instanceof ProductAttributeTypeStep) {
            ProductAttributeType type = ((ProductAttributeTypeStep) step).getSelectedType();
            // Picking the same type again keeps the chosen value. getSelectedType must not return
            // null here.
            if (!type.equals(selectedType)) {
                selectedType = type;
                selectedValue = null;
                // Rebuilds the value page so it lists the new type's values.
                invalidateStep(1);
            }
        } else if (step instanceof ProductAttributeStep) {
            selectedValue = ((ProductAttributeStep) step).getSelectedValue();
        }
    }

    @Override
    public void onSubmit() {
        Intent data = new Intent();
        data.putExtra(TYPE, selectedType);
        data.putExtra(VALUE, selectedValue);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Remove is offered only when the product already has a value for this attribute.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Checks the value the screen was opened with, not the current pick, so choosing a value
        // here does not add Remove.
        if (getIntent().getParcelableExtra(VALUE) != null) {
            getMenuInflater().inflate(R.menu.remove, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_remove) {
            // No TYPE or VALUE extras, which the caller reads as clearing the attribute.
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            // The result stays the RESULT_CANCELED set in onCreate.
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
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
