/*
 * Hosts a VariationsFragment that edits a product's variations, option types and per-variation
 * pricing flag, then hands the edited product back to the caller. The intent carries the product
 * and the pricing flag, and the fragment reports through the Listener's onSave and onCancel. The
 * back key is passed to the fragment's cancelEdit. onCancel compares what it is given with the
 * product and asks before discarding only when something differs.
 */
package com.elletor.android.merchant;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.fragment.VariationsFragment;
import com.elletor.android.model.Product;
import com.elletor.android.model.Variation;
import com.elletor.android.model.VariationOptionType;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

public class MerchantProductVariationsActivity extends AppCompatActivity implements VariationsFragment.Listener {

    private static final String PRODUCT = "product";
    private static final String FRAGMENT_TAG = "VARIATION_FRAGMENT_TAG";

    private Product product;

    /**
     * The flag key is a literal that is read in onCreate and written again in the result, so both
     * places must use the same string.
     */
    public static Intent createInstance(Context context, Product product, boolean usePricePerVariation) {
        Intent intent = new Intent(context, MerchantProductVariationsActivity.class);
        intent.putExtra(PRODUCT, product);
        intent.putExtra("USE_VARIATION_PRICES", usePricePerVariation);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_order);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.merchant_product_edit_variations));
        setSupportActionBar(toolbar);

        product = getIntent().getParcelableExtra(PRODUCT);
        // When the flag extra is absent, the product's own pricing mode is the default.
        boolean useVariationPrices = getIntent().getBooleanExtra("USE_VARIATION_PRICES", product.hasDifferentPricePerVariation());

        FragmentManager fragmentManager = getFragmentManager();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and the tag lets onBackPressed find it.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, VariationsFragment.newInstance(product, useVariationPrices), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // When no VariationsFragment is attached under the tag, back behaves normally.
        if (fragment instanceof VariationsFragment) {
            ((VariationsFragment) fragment).cancelEdit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSave(Product product, ArrayList<Variation> variations, ArrayList<VariationOptionType> variationOptionTypes, boolean usePriceForEachVariation) {
        saveAndFinish(variations, variationOptionTypes, usePriceForEachVariation);
    }

    /**
     * The edited lists are written into this activity's own product copy, which is returned under
     * the same PRODUCT key with the flag.
     */
    private void saveAndFinish(ArrayList<Variation> variations, ArrayList<VariationOptionType> variationOptionTypes, boolean usePriceForEachVariation) {
        Intent data = new Intent();
        product.setVariationOptionTypes(variationOptionTypes);
        product.setVariations(variations);
        data.putExtra(PRODUCT, product);
        data.putExtra("USE_VARIATION_PRICES", usePriceForEachVariation);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onCancel(Product product, ArrayList<Variation> variations, ArrayList<VariationOptionType> variationOptionTypes, boolean useVariationPrices) {
        // Nothing counts as changed when both lists and the pricing flag match the product. In
        // that case a plain back finishes with the RESULT_CANCELED set in onCreate.
        if (!Product.hasVariationsChanged(product, variations) && !Product.hasOptionsChanged(product, variationOptionTypes)
                && useVariationPrices == product.hasDifferentPricePerVariation()) {
            // This calls super directly, so it skips the override above that would pass back to
            // the fragment again.
            super.onBackPressed();
            return;
        }
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.alert_discard_changes)
                .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
}
