package com.elletor.android.merchant;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.media.event.EventCancelNewProduct;
import com.elletor.android.merchant.api.media.event.EventNewProduct;
import com.elletor.android.merchant.model.ImageProgress;
import com.elletor.android.merchant.ui.fragment.ProductDetailsFragment;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder;
import com.elletor.android.model.Product;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Creates, edits, duplicates and deletes one product of a store. The result is RESULT_OK with the
 * saved product under "product", RESULT_DELETED with the deleted one, or RESULT_CANCELED; a
 * product duplicated meanwhile rides along under "duplicate_product" whatever the result code.
 */
public class MerchantProductActivity extends AppCompatActivity implements ProductDetailsFragment.Listener {

    private static final String STORE_ID = "STORE_ID";
    private static final String STORE_CURRENCY = "STORE_CURRENCY";
    private static final String PRODUCT_ID = "PRODUCT_ID";
    private static final String ONBOARDING_STEP = "ONBOARDING_STEP";
    private static final String PRODUCT = "product";
    private static final String DUPLICATE_PRODUCT = "duplicate_product";
    private static final String FRAGMENT_TAG = "product";

    /**
     * Custom result code, distinct from RESULT_OK and RESULT_CANCELED, read by the products list as
     * a deletion.
     */
    public static final int RESULT_DELETED = 11;

    private String storeId;
    private OnboardingStepViewHolder.OnboardingStep step;
    /**
     * Every result carries this intent, never null, because the products list reads its extras
     * whatever the result code.
     */
    private Intent resultData = new Intent();

    private Toolbar toolbar;
    private ElletorProgressDialog progressDialog;

    /**
     * Opens an existing product that is loaded by id first.
     */
    public static Intent createInstance(Context context, String storeId, String productId) {
        Intent intent = new Intent(context, MerchantProductActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(PRODUCT_ID, productId);
        return intent;
    }

    /**
     * A null product opens the screen to create a new one in the store currency.
     */
    public static Intent createInstance(Context context, String storeId, Product product, String storeCurrency) {
        Intent intent = new Intent(context, MerchantProductActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(PRODUCT, product);
        intent.putExtra(STORE_CURRENCY, storeCurrency);
        return intent;
    }

    /**
     * Creates a new product as an onboarding step: the step's hint shows on top and the save
     * action moves to the toolbar.
     */
    public static Intent createInstance(Context context, String storeId, String storeCurrency,
                                        OnboardingStepViewHolder.OnboardingStep step) {
        Intent intent = createInstance(context, storeId, null, storeCurrency);
        intent.putExtra(ONBOARDING_STEP, step);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        storeId = getIntent().getStringExtra(STORE_ID);
        step = getIntent().getParcelableExtra(ONBOARDING_STEP);

        if (savedInstanceState != null && savedInstanceState.containsKey(DUPLICATE_PRODUCT)) {
            resultData.putExtra(DUPLICATE_PRODUCT, (Product) savedInstanceState.getParcelable(DUPLICATE_PRODUCT));
        }
        setResult(RESULT_CANCELED, resultData);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupTitle();
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);

        // A restored fragment keeps its edits; otherwise the product is shown, or loaded first.
        if (getFragment() == null) {
            String productId = getIntent().getStringExtra(PRODUCT_ID);
            if (productId != null && getOriginal() == null) {
                loadProduct(productId);
            } else {
                showProduct(getOriginal());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (resultData.hasExtra(DUPLICATE_PRODUCT)) {
            outState.putParcelable(DUPLICATE_PRODUCT, resultData.getParcelableExtra(DUPLICATE_PRODUCT));
        }
    }

    /**
     * The product the screen was opened with, or loaded for; null while loading and for a new
     * product.
     */
    private Product getOriginal() {
        return getIntent().getParcelableExtra(PRODUCT);
    }

    private boolean isExistingProduct() {
        return getOriginal() != null && getOriginal().getId() != null;
    }

    private ProductDetailsFragment getFragment() {
        return (ProductDetailsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    private void setupTitle() {
        ToolbarUtil.setToolbarTitle(toolbar, isExistingProduct() ? getOriginal().getTitle()
                : getString(R.string.merchant_product_new));
    }

    private void loadProduct(String productId) {
        showLoading();
        MerchantApiHelper.getProduct(this, storeId, productId, new Callback<Product>() {
            @Override
            public void success(Product product, Response response) {
                hideLoading();
                // Kept in the intent so the menu, the title and a recreation see it like a product
                // passed in.
                getIntent().putExtra(PRODUCT, product);
                setupTitle();
                supportInvalidateOptionsMenu();
                showProduct(product);
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                Toast.makeText(MerchantProductActivity.this, R.string.error_something_went_wrong,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * State loss is allowed because a loaded product can arrive after the activity has saved its
     * state; the fragment is then added again from the intent on recreation.
     */
    private void showProduct(Product product) {
        getFragmentManager().beginTransaction()
                .add(R.id.container, ProductDetailsFragment.newInstance(storeId, product,
                        getIntent().getStringExtra(STORE_CURRENCY), step), FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.merchant_product, menu);
        return true;
    }

    /**
     * Save is in the toolbar only for an onboarding step, where the fragment hides its own button.
     * Duplicate and delete need a product stored on the server.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_save).setVisible(step != null);
        menu.findItem(R.id.action_duplicate).setVisible(isExistingProduct());
        menu.findItem(R.id.action_delete).setVisible(isExistingProduct());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        ProductDetailsFragment fragment = getFragment();
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (fragment == null) {
            // Nothing to act on while the product is still loading.
            result = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_save) {
            fragment.saveProduct();
        } else if (item.getItemId() == R.id.action_duplicate) {
            duplicateProduct(fragment.getProduct());
        } else if (item.getItemId() == R.id.action_delete) {
            confirmDelete();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /******************************************************************************
     * Listener callbacks
     ******************************************************************************/
    @Override
    public void onSave(final Product product, ArrayList<ImageProgress> imageProgress) {
        final boolean isNew = product.getId() == null;
        showLoading();

        Callback<Product> callback = new Callback<Product>() {
            @Override
            public void success(Product savedProduct, Response response) {
                hideLoading();
                // Uploads still running for the new product are handed over to the saved one.
                if (isNew) {
                    BusProvider.getInstance().post(new EventNewProduct(product.getTempId(), savedProduct));
                }
                resultData.putExtra(PRODUCT, savedProduct);
                setResult(RESULT_OK, resultData);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                displayError();
            }
        };

        if (isNew) {
            MixpanelHelper.track(this, MixpanelHelper.PRODUCTS_NEW, MixpanelHelper.createJson("Store ID", storeId));
            MerchantStoreManager.getInstance().addNewProduct(this, storeId, product, callback);
        } else {
            MixpanelHelper.track(this, MixpanelHelper.PRODUCTS_UPDATE,
                    MixpanelHelper.createProductIdAndStoreIdParams(product.getId(), storeId));
            MerchantStoreManager.getInstance().updateProduct(this, storeId, product, callback);
        }
    }

    /**
     * Asks before discarding only when the edited product differs from the original.
     */
    @Override
    public void onCancel(Product product, final Product productOriginal, ArrayList<ImageProgress> imageProgress) {
        if (hasChanges(product, productOriginal)) {
            new ElletorAlertDialog.Builder(this)
                    .setMessage(R.string.alert_discard_changes)
                    .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithoutSaving(productOriginal);
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } else {
            finishWithoutSaving(productOriginal);
        }
    }

    private boolean hasChanges(Product product, Product original) {
        return !TextUtils.equals(product.getTitle(), original.getTitle())
                || !TextUtils.equals(product.getDescription(), original.getDescription())
                || !TextUtils.equals(product.getStatus(), original.getStatus())
                || !TextUtils.equals(product.getDiscoveryCategoryId(), original.getDiscoveryCategoryId())
                || Product.hasNewImages(original, product.getImages())
                || Product.hasVariationsChanged(original, product.getVariations())
                || Product.hasOptionsChanged(original, product.getVariationOptionTypes());
    }

    /**
     * A product never saved has its pending uploads dropped along with it.
     */
    private void finishWithoutSaving(Product productOriginal) {
        if (productOriginal.getId() == null) {
            BusProvider.getInstance().post(new EventCancelNewProduct(productOriginal.getTempId()));
        }
        finish();
    }

    /******************************************************************************
     * Duplicate and delete
     ******************************************************************************/
    /**
     * The copy is stored as a new product right away; the screen stays on the product being
     * edited.
     */
    private void duplicateProduct(Product product) {
        MixpanelHelper.track(this, MixpanelHelper.PRODUCTS_DUPLICATE,
                MixpanelHelper.createProductIdAndStoreIdParams(product.getId(), storeId));
        showLoading();
        MerchantStoreManager.getInstance().addNewProduct(this, storeId, product.duplicate(), new Callback<Product>() {
            @Override
            public void success(Product duplicate, Response response) {
                hideLoading();
                resultData.putExtra(DUPLICATE_PRODUCT, duplicate);
                Snackbar.make(toolbar, R.string.merchant_product_duplicated, Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                displayError();
            }
        });
    }

    private void confirmDelete() {
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.merchant_product_delete_confirm)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProduct(getOriginal());
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void deleteProduct(Product product) {
        MixpanelHelper.track(this, MixpanelHelper.PRODUCTS_DELETE,
                MixpanelHelper.createProductIdAndStoreIdParams(product.getId(), storeId));
        showLoading();
        MerchantStoreManager.getInstance().deleteProduct(this, storeId, product, new Callback<Product>() {
            @Override
            public void success(Product deletedProduct, Response response) {
                hideLoading();
                resultData.putExtra(PRODUCT, deletedProduct);
                setResult(RESULT_DELETED, resultData);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                displayError();
            }
        });
    }

    private void displayError() {
        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(toolbar);
        } else {
            Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void showLoading() {
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, null);
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        progressDialog = null;
    }

    /**
     * Back goes through the fragment, so unsaved changes bring up the discard dialog.
     */
    @Override
    public void onBackPressed() {
        ProductDetailsFragment fragment = getFragment();
        if (fragment != null) {
            fragment.cancelEdit();
        } else {
            finish();
        }
    }

    /**
     * The fragment starts its screens through this activity, so their results are handed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
