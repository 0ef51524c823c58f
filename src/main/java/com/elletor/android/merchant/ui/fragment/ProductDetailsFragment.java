/*
 * Lets a merchant edit one product as a scrolling list of row holders, and hands the result to the
 * hosting activity on save or cancel. onAttach builds a working `product` from the arguments and
 * keeps `productOriginal` as the baseline, and onCreateView then calls resetView to turn `product`
 * into `viewHolders`, which the adapter reads. Row listeners write straight into `product`;
 * sub-screens are opened with request codes, and onActivityResult folds their results back into
 * `product` and rebuilds the rows. Between onResume and onPause the fragment is registered on the
 * event bus, where attribute types, store categories, the category tree and image upload progress
 * arrive and trigger refreshes.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.EditDescriptionActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.discover.ProductAttributeTypesIntentService;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.MerchantDiscoveryCategoryWizardActivity;
import com.elletor.android.merchant.MerchantProductAttributeWizardActivity;
import com.elletor.android.merchant.MerchantProductImageActivity;
import com.elletor.android.merchant.MerchantProductVariationsActivity;
import com.elletor.android.merchant.MerchantStoreCategoryActivity;
import com.elletor.android.merchant.api.event.CategoriesEvent;
import com.elletor.android.merchant.api.media.ProductImageService;
import com.elletor.android.merchant.api.media.event.Event;
import com.elletor.android.merchant.api.media.event.EventDeleteUploadImage;
import com.elletor.android.merchant.api.media.event.EventUpdateImageProgress;
import com.elletor.android.merchant.manager.CacheHelper;
import com.elletor.android.merchant.manager.CategoryManager;
import com.elletor.android.merchant.model.CategoryTree;
import com.elletor.android.merchant.model.ImageProgress;
import com.elletor.android.merchant.model.ProductImageProgress;
import com.elletor.android.merchant.model.UploadImage;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.BigEditTextViewHolder;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.CategorySimpleViewHolder;
import com.elletor.android.merchant.ui.holder.DividerViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.HintViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.PriceViewHolder;
import com.elletor.android.merchant.ui.holder.SectionTitleViewHolder;
import com.elletor.android.merchant.ui.holder.SimpleItemViewHolder;
import com.elletor.android.merchant.ui.holder.SwitchViewHolder;
import com.elletor.android.merchant.ui.holder.ToggleAndPriceViewHolder;
import com.elletor.android.merchant.ui.holder.discount.NumberPickerViewHolder;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductPhotosViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductSimpleViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductToggleViewHolder;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductAttribute;
import com.elletor.android.model.ProductImage;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.model.Variation;
import com.elletor.android.model.VariationOptionType;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.picker.ElletorImagePickerActivity;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.MediaUtil;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

public class ProductDetailsFragment extends Fragment {

    /**
     * Request codes for the sub-screens; onActivityResult tells results apart only by these
     * values, so each must stay unique.
     */
    private static final int REQUEST_EXISTING_IMAGE = 10;
    private static final int REQUEST_IMAGE = 12;
    private static final int REQUEST_DESCRIPTION = 13;
    private static final int REQUEST_NAVIGATION = 14;
    private static final int REQUEST_VARIATIONS = 15;
    private static final int REQUEST_CATEGORY = 16;

    /**
     * Request codes for the size and color attribute wizards, which selectColor and selectSize
     * start on this fragment itself rather than through the activity.
     */
    private static final int REQUEST_ATTRIBUTE_COLOR = 8448;
    private static final int REQUEST_ATTRIBUTE_SIZE = 8447;

    /**
     * Argument keys written by newInstance and read back in onAttach.
     */
    private static final String PRODUCT = "product";
    private static final String STORE_ID = "store_id";
    private static final String STORE_CURRENCY = "store_currency";
    private static final String ONBOARDING_STEP = "ONBOARDING_STEP";

    /**
     * Result extra read in onActivityResult for the variations screen; when absent, the product's
     * own hasDifferentPricePerVariation decides.
     */
    public static final String USE_VARIATION_PRICES = "USE_VARIATION_PRICES";

    private RecyclerView recyclerView;
    private MerchantViewHolderAdapter adapter;
    /**
     * Rebuilt from scratch by every resetView call; the adapter returns this field on each call,
     * so the new list is what it sees after notifyDataSetChanged. Positions in this list are the
     * adapter positions used by notifyItemChanged and smoothScrollToPosition.
     */
    private ArrayList<MerchantViewHolder> viewHolders;

    /**
     * Working copy that every row listener and activity result edits in place and that is passed
     * to onSave.
     */
    private Product product;
    /**
     * Baseline from the arguments, or a fresh default product, passed to onCancel together with
     * the working copy; syncCategories also prunes its categories.
     */
    private Product productOriginal;

    /**
     * Onboarding step from the arguments; when set, a hint row heads the list and the save button
     * is hidden.
     */
    private OnboardingStepViewHolder.OnboardingStep step;

    private String storeId;

    /**
     * When true, prices live on the variations and the single price and sale-price rows are
     * replaced by a switch that turns per-variation prices off.
     */
    private boolean useVariationPrices;

    /**
     * Non-null only while a loading dialog shown by showLoading has not been dismissed; onResume
     * uses that to know a rebuild is still owed.
     */
    private ElletorProgressDialog progressDialog;

    /**
     * Set only when the host activity implements Listener; without it save and cancel do nothing.
     */
    private Listener listener;

    public Product getProduct() {
        return product;
    }

    public Product getOriginal() {
        return productOriginal;
    }

    /**
     * Packs the inputs into arguments so onAttach can rebuild state from them after the system
     * recreates the fragment; a null product means a new product is created.
     */
    public static ProductDetailsFragment newInstance(String storeId, Product product, String storeCurrency, OnboardingStepViewHolder.OnboardingStep step) {
        ProductDetailsFragment fragment = new ProductDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(PRODUCT, product);
        args.putString(STORE_ID, storeId);
        args.putString(STORE_CURRENCY, storeCurrency);
        args.putParcelable(ONBOARDING_STEP, step);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the instance retained, `product` survives recreation, so onAttach skips rebuilding
        // it and the edits are kept.
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.fragment_product_summary, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Adds the side padding to whatever padding the layout already set, leaving top and bottom
        // as they were.
        final int padding = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        recyclerView.setPadding(recyclerView.getPaddingLeft() + padding, recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + padding, recyclerView.getPaddingBottom());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());

        recyclerView.setLayoutManager(layoutManager);

        // The adapter reads the field rather than a captured list, because resetView swaps in a
        // new list each time.
        adapter = new MerchantViewHolderAdapter() {
            @Override public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };


        recyclerView.setAdapter(adapter);

        View fab = rootView.findViewById(R.id.btnFab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProduct();
            }
        });
        // The save button is shown only outside onboarding; `step` is already set because onAttach
        // runs before onCreateView.
        fab.setVisibility(step == null ? View.VISIBLE : View.GONE);

        // `product` must already exist here; onAttach guarantees that for the first creation.
        resetView();


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the soft keyboard as soon as the user starts dragging the list, so an
                // edited text row does not keep it open.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    KeyboardUtil.hideKeyboard(getActivity());
                }
            }
        });

        return rootView;
    }

    /**
     * Reads the arguments and creates the working copy once; on later attaches of the retained
     * instance `product` is already set and edits are not overwritten.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        storeId = getArguments().getString(STORE_ID);

        step = getArguments().getParcelable(ONBOARDING_STEP);

        if (product == null) {
            productOriginal = getArguments().getParcelable(PRODUCT);

            String storeCurrency = getArguments().getString(STORE_CURRENCY);

            if (productOriginal == null) {
                // A product without arguments gets defaults in the store currency and a temp id
                // taken from the current time, which onProductImageProgress matches against while
                // no server id exists.
                productOriginal = Product.createDefaultsProduct(storeCurrency);
                productOriginal.setTempId(String.valueOf(System.currentTimeMillis()));
            }

            // The working copy receives the id, temp id, status and base info of the baseline; the
            // rows then edit only this object.
            product = new Product();
            product.setId(productOriginal.getId());
            product.setTempId(productOriginal.getTempId());
            product.setStatus(productOriginal.getStatus());
            product.copyBaseInfo(productOriginal);

            // Decides whether the price rows or the per-variation switch is shown in the first
            // build.
            useVariationPrices = productOriginal.hasDifferentPricePerVariation();
        }

        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Registers on the bus before the requests below are made, so their result events can reach
     * the subscribers.
     */
    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Asks the image service to publish the current upload state for this product; it arrives
        // in onProductImageProgress.
        ProductImageService.requestPublishEvents(getActivity(), storeId, product);

        loadCategories();

        // Without attribute types the size and color rows cannot be built, so a loading dialog
        // covers the list until onProductAttributeTypesReceived. If they loaded while the fragment
        // was paused, a dialog left over from earlier is dismissed here and the rows rebuilt.
        if (!ProductAttributeTypesManager.get().isLoaded()) {
            showLoading();
            ProductAttributeTypesIntentService.update(getActivity());
        } else if (progressDialog != null) {
            hideLoading();
            resetView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Implemented by the host activity; both calls carry the photos row's image progress, which is
     * null when that row is missing.
     */
    public interface Listener {
        void onSave(Product product, ArrayList<ImageProgress> imageProgress);
        void onCancel(Product product, Product productOriginal, ArrayList<ImageProgress> imageProgress);
    }

    /**
     * Nothing is reported while any row fails validation; the first failing row is highlighted and
     * scrolled to instead.
     */
    public void saveProduct() {
        if (!validateRequiredFields()) {
            return;
        }

        if (listener != null) {
            ArrayList<ImageProgress> progress = getImageProgress();
            listener.onSave(product, progress);
        }
    }

    /**
     * Shows at most one dialog: a dialog that is still showing is reused.
     */
    private void showLoading() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ElletorProgressDialog.showLoading(getActivity(), null);
        }
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }

        // Cleared even when no dialog existed, so onResume sees no pending load.
        progressDialog = null;
    }

    @Subscribe
    public void onProductAttributeTypesReceived(ProductAttributeTypesIntentService.ProductAttributeTypesEvent event) {
        if (event.isSuccess()) {
            hideLoading();
            resetView();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Walks the rows in list order and stops at the first invalid one: it marks it, refreshes that
     * position, and returns false. The scroll is posted so it runs after the refresh has been
     * queued. Returns true only when every row is valid, including an empty list.
     */
    private boolean validateRequiredFields() {
        for (int i = 0; i < viewHolders.size(); i++) {
            if (viewHolders.get(i).isValid()) {
                continue;
            }
            viewHolders.get(i).setDisplayInvalid(true);
            adapter.notifyItemChanged(i);

            final int position = i;
            recyclerView.post(new Runnable() {
                @Override public void run() {
                    recyclerView.smoothScrollToPosition(position);
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Hands both the edited copy and the baseline to the host, which can compare them.
     */
    public void cancelEdit() {
        if (listener != null) {
            ArrayList<ImageProgress> progress = getImageProgress();
            listener.onCancel(product, productOriginal, progress);
        }
    }


    /**
     * Rebuilds every row from the current `product`, so any change made elsewhere is shown by
     * calling this again. Row order sets adapter positions, and the card top and bottom rows frame
     * each section. Called after every result and attribute-type load, and also from inside the
     * variation-price switch listener.
     */
    private void resetView() {
        viewHolders = new ArrayList<>();

        if (step != null) {
            viewHolders.add(new HintViewHolder(step.getKey(), step.getLabel(), step.getHint()));
        }

        // Product photos
        ProductPhotosViewHolder productPhotosViewHolder = new ProductPhotosViewHolder(getString(R.string.merchant_product_photos), new ProductPhotosViewHolder.Listener() {
            @Override
            public void onAddNewImage() {
                launchAddNewImage();
            }

            @Override
            public void onDidSelectExistingImage(View view, ProductImage productImage) {
                showExistingProductImage(view, productImage);
            }

            @Override
            public void onDidSelectUploadImage(View view, UploadImage uploadImage) {
                // Tapping an upload offers retry or delete only when that upload failed;
                // successful uploads ignore the tap.
                if (uploadImage.hasError()) {
                    showUploadErrorDialog(uploadImage);
                }
            }

            @Override
            public void onDidReorderImages(ArrayList<ImageProgress> images) {
                handleNewImageOrder(images);
            }
        });
        // Existing images are passed to the photos row only when the product has at least one.
        if (product.getImages() != null && !product.getImages().isEmpty()) {
            productPhotosViewHolder.supplyImageProducts(product.getImages());
        }
        viewHolders.add(productPhotosViewHolder);

        viewHolders.add(new CardBottomViewHolder());

        // Section: Information
        viewHolders.add(new SectionTitleViewHolder(getString(R.string.merchant_product_information)));

        viewHolders.add(new CardTopViewHolder());

        String title = product.getTitle();
        // Title row limited to 50 characters; each change is written straight into `product`.
        BigEditTextViewHolder titleViewHolder = new BigEditTextViewHolder(getString(R.string.merchant_product_title), title, null, 50,
                new BigEditTextViewHolder.Listener() {
            @Override
            public void onTextChanged(String text) {
                product.setTitle(text);
            }
        });
        titleViewHolder.setMarginBottom(false);
        viewHolders.add(titleViewHolder);

        // Per-variation pricing shows only the switch; turning it off clears those prices, flips
        // the flag and rebuilds, which then shows the single price and sale-price rows. Turning it
        // on does nothing here.
        if (useVariationPrices) {
            viewHolders.add(new SwitchViewHolder(getString(R.string.variation_toggle_label), true, getString(R.string.variation_toggle_subtitle),
                    new SwitchViewHolder.Listener() {
                        @Override public void onToggled(SwitchViewHolder viewHolder, View view, boolean isOn) {
                            if (!isOn) {
                                product.turnVariationPricesOff();

                                useVariationPrices = false;
                                resetView();
                            }
                        }
                    }));
        } else {
            setPriceFields(viewHolders, product);
        }

        viewHolders.add(new DividerViewHolder());
        viewHolders.add(new ProductSimpleViewHolder(getString(R.string.merchant_product_description),
                product.getDescription(), getString(R.string.merchant_product_description_write), new ProductSimpleViewHolder.Listener() {
            @Override
            public void onClick(View caption, View text) {
                launchEditDescription(text);
            }
        }));

        viewHolders.add(new CardBottomViewHolder());

        // Section: Details

        viewHolders.add(new SectionTitleViewHolder(getString(R.string.merchant_product_details)));

        viewHolders.add(new CardTopViewHolder());


        // Navigation
        List<StoreCategory> navigationItems = CacheHelper.getCachedCategories(storeId);
        if (navigationItems == null) {
            loadStoreNavigationItems();
        } else {
            syncCategories();
        }

        // Category
        viewHolders.add(new CategorySimpleViewHolder(getString(R.string.merchant_product_category),
                product.getDiscoveryCategoryId(), getString(R.string.merchant_product_category_unspecified), new ProductSimpleViewHolder.Listener() {
            @Override
            public void onClick(View caption, View text) {
                launchPickCategory();
            }
        }));
        viewHolders.add(new DividerViewHolder());

        // Size and color rows appear only after a discovery category is chosen, since the
        // available attributes depend on it.
        if (!TextUtils.isEmpty(product.getDiscoveryCategoryId())) {
            addSizeViewHolders();
            addColorViewHolders();
        }

        // A product with a single variation edits that variation's quantity directly and offers a
        // link to add variations.
        if (product.hasSingleVariation()) {
            Variation syntheticVariation = product.getVariations().get(0);
            NumberPickerViewHolder numberPickerViewHolder = new NumberPickerViewHolder(getString(R.string.merchant_product_quantity),
                    syntheticVariation.getQuantity(), true, new NumberPickerViewHolder.Listener() {
                @Override
                public void onTextChanged(String text) {
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    // -1 means unlimited quantity
                    int quantity = -1;
                    // Text that is not an integer leaves quantity at -1 and so marks the variation
                    // unlimited; for example "12" gives 12 and not unlimited, "x" gives -1 and
                    // unlimited. Empty text returns earlier and changes nothing.
                    try {
                        quantity = Integer.parseInt(text);
                    } catch (NumberFormatException ignore) {}
                    Variation syntheticVariation = product.getVariations().get(0);
                    syntheticVariation.setQuantity(quantity);
                    syntheticVariation.setUnlimited(quantity == -1);
                }
            });
            numberPickerViewHolder.setMarginBottom(false);
            viewHolders.add(numberPickerViewHolder);
            viewHolders.add(new SimpleItemViewHolder(getString(R.string.merchant_product_add_variations), getActivity().getResources().getColor(R.color.btn_blue),
                    new SimpleItemViewHolder.Listener() {
                @Override public void onClick(SimpleItemViewHolder viewHolder, View view) {
                    launchVariationsIntent();
                }
            }));
        } else {
            // Several variations get one summary row, for example "10 in stock, 3 variations" when
            // both strings are present; an empty variation string leaves only the quantity text.
            String quantityString = Product.getQuantityString(getActivity(), product);
            String variationString = Product.getVariationsString(getActivity(), product);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(quantityString);
            if (!TextUtils.isEmpty(variationString)) {
                stringBuilder.append(", ").append(variationString);
            }

            viewHolders.add(new ProductSimpleViewHolder(getString(R.string.merchant_product_quantity_variations), stringBuilder.toString(), null, new ProductSimpleViewHolder.Listener() {
                @Override
                public void onClick(View caption, View text) {
                    launchVariationsIntent();
                }
            }, new ProductSimpleViewHolder.Requirement() {
                @Override
                public boolean isValid() {
                    // The row counts as valid only when the check returns -1; any other return
                    // fails validation with the invalid-variations message.
                    return -1 == Variation.areVariationsValid(product.getVariations(), product.getCurrency(), useVariationPrices);
                }

                @Override
                public String getErrorMessage() {
                    return getString(R.string.error_invalid_variations);
                }
            }));
        }

        viewHolders.add(new CardBottomViewHolder());
        viewHolders.add(new EmptyViewHolder());
        viewHolders.add(new CardTopViewHolder());


        // Joins category titles with ", " and cuts the trailing separator: titles "Shoes" and
        // "Sale" build "Shoes, Sale, " and end as "Shoes, Sale". A null or empty list leaves text
        // null, and the no-navigation string is passed alongside it.
        String text = null;
        if (product.getCategories() != null && product.getCategories().size() > 0) {
            text = "";
            for (StoreCategory category : product.getCategories()) {
                text += category.getTitle() + ", ";
            }
            text = text.substring(0, text.length() - 2);
        }

        viewHolders.add(new ProductSimpleViewHolder(getString(R.string.merchant_product_navigation), text,
                getString(R.string.merchant_product_no_navigation), new ProductSimpleViewHolder.Listener() {
            @Override
            public void onClick(View caption, View text) {
                launchSetNavigation();
            }
        }));

        viewHolders.add(new DividerViewHolder());

        // Only the exact status "published" turns the toggle on; the toggle writes back either
        // "published" or "unpublished".
        final boolean checked = "published".equals(product.getStatus());
        viewHolders.add(new ProductToggleViewHolder(getString(R.string.merchant_product_visible), checked, new ProductToggleViewHolder.Listener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                String status = isChecked ? "published" : "unpublished";
                product.setStatus(status);
            }
        }));

        viewHolders.add(new CardBottomViewHolder());

        viewHolders.add(new EmptyViewHolder((int) getResources().getDimension(R.dimen.merchant_product_bottom_padding)));

        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a color row only when the chosen category offers colors. Its text is the by-variation
     * label when color is already a variation option, otherwise the color attribute's name,
     * otherwise empty.
     */
    private void addColorViewHolders ()
    {
        final ArrayList<String> colors = ProductAttributeTypesManager.get().getColors(product.getDiscoveryCategoryId());
        if (colors != null && !colors.isEmpty()) {
            final StringBuilder colorStringBuilder = new StringBuilder();

            final boolean hasOption = product.hasOptionOfType("color");
            final ProductAttribute colorAttributeValue = product.getAttribute("color");

            if (hasOption) {
                colorStringBuilder.append(getString(R.string.merchant_product_option_by_variation));
            } else if (colorAttributeValue != null && !TextUtils.isEmpty(colorAttributeValue.getName())) {
                colorStringBuilder.append(colorAttributeValue.getName());
            }

            final String typeLabel = getString(R.string.product_option_type_color);
            viewHolders.add(new ProductSimpleViewHolder(typeLabel,
                    colorStringBuilder.toString(), getString(R.string.merchant_product_category_unspecified), new ProductSimpleViewHolder.Listener() {
                @Override
                public void onClick(View caption, View text) {
                    // When color is a variation option, a warning comes first: with more than one
                    // option it names color, with only one it warns that all options go. The
                    // picker opens only on continue.
                    if (hasOption) {
                        final String message;
                        if (product.getVariationOptionCount() > 1) {
                            message = getString(R.string.merchant_alert_remove_option, typeLabel);
                        } else {
                            message = getString(R.string.merchant_alert_remove_all_option);
                        }

                        showOptionAlert(message, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                selectColor(colorAttributeValue);
                            }
                        });
                    } else {
                        selectColor(colorAttributeValue);
                    }
                }
            }));
            viewHolders.add(new DividerViewHolder());
         }
    }

    /**
     * Opens the attribute wizard with the category's color types, the first type preselected, and
     * the current value if one is set; the result returns under REQUEST_ATTRIBUTE_COLOR.
     */
    private void selectColor (ProductAttribute colorAttributeValue)
    {
        ArrayList<ProductAttributeType> colorTypes = ProductAttributeTypesManager.get().getColorTypes(product.getDiscoveryCategoryId());
        Variation.Option selectedValue = (colorAttributeValue == null) ? null : new Variation.Option(colorAttributeValue);
        startActivityForResult(MerchantProductAttributeWizardActivity.createInstance(getActivity(), colorTypes, colorTypes.get(0), selectedValue), REQUEST_ATTRIBUTE_COLOR);
    }

    /**
     * Adds a size row only when the chosen category offers sizes. Without a size option the text
     * is the size type's name, an arrow image and the value's name, or the unspecified label when
     * the value has no name; for example type "EU" with value "42" reads "EU", arrow, "42".
     */
    private void addSizeViewHolders ()
    {
        final ArrayList<String> sizes = ProductAttributeTypesManager.get().getSizes(product.getDiscoveryCategoryId());
        if (sizes != null && !sizes.isEmpty()) {
            final SpannableStringBuilder sizeStringBuilder = new SpannableStringBuilder();
            final boolean hasOption = product.hasOptionOfType("size");
            final ProductAttribute sizeAttributeValue = product.getAttribute("size");

            // The type is looked up from the stored attribute's type id and is also passed to the
            // wizard as the preselected type.
            final ProductAttributeType type = (sizeAttributeValue == null)
                    ? null
                    : ProductAttributeTypesManager.get().getProductAttributeType(sizeAttributeValue.getTypeId());
            if (hasOption) {
                sizeStringBuilder.append(getString(R.string.merchant_product_option_by_variation));
            } else if (sizeAttributeValue != null && type != null) {
                sizeStringBuilder.append(type.getName());
                // The arrow is added only when the type name is not empty.
                if (!sizeStringBuilder.toString().isEmpty()) {
                    Drawable arrowDrawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_white_18dp);
                    if (arrowDrawable != null) {
                        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
                        arrowDrawable.setColorFilter(getResources().getColor(R.color.txt_grey), PorterDuff.Mode.SRC_ATOP);
                    }
                    // The appended space is the single character that the image span then draws as
                    // the arrow.
                    sizeStringBuilder.append(" ");
                    ImageSpan imageSpan = new ImageSpan(arrowDrawable);
                    // The span covers exactly the last character, the space just appended, and
                    // being exclusive on both ends it does not grow over the value text appended
                    // next.
                    sizeStringBuilder.setSpan(imageSpan, sizeStringBuilder.length() - 1, sizeStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (sizeAttributeValue.getName() != null) {
                    sizeStringBuilder.append(sizeAttributeValue.getName());
                } else {
                    sizeStringBuilder.append(getString(R.string.merchant_product_category_unspecified));
                }
            }

            final String typeLabel = getString(R.string.product_option_type_size);

            viewHolders.add(new ProductSimpleViewHolder(typeLabel, sizeStringBuilder,
                    getString(R.string.merchant_product_category_unspecified), new ProductSimpleViewHolder.Listener() {
                @Override
                public void onClick(View caption, View text) {
                    // Same warning flow as the color row: an existing size option must be
                    // confirmed before the wizard opens.
                    if (hasOption) {
                        final String message;
                        if (product.getVariationOptionCount() > 1) {
                            message = getString(R.string.merchant_alert_remove_option, typeLabel);
                        } else {
                            message = getString(R.string.merchant_alert_remove_all_option);
                        }
                        showOptionAlert(message, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                selectSize(sizeAttributeValue, type);
                            }
                        });

                    } else {
                        selectSize(sizeAttributeValue, type);
                    }
                }
            }));
            viewHolders.add(new DividerViewHolder());
        }
    }

    /**
     * Continue runs the given listener; cancel only dismisses the dialog.
     */
    private void showOptionAlert(String message, DialogInterface.OnClickListener listener) {
        new ElletorAlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.action_continue, listener)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Unlike selectColor, the preselected type is the one stored on the current size attribute,
     * which may be null.
     */
    private void selectSize(ProductAttribute sizeAttributeValue, ProductAttributeType type) {
        ArrayList<ProductAttributeType> sizeTypes = ProductAttributeTypesManager.get().getSizeTypes(product.getDiscoveryCategoryId());
        Variation.Option selectedValue = (sizeAttributeValue == null) ? null : new Variation.Option(sizeAttributeValue);
        startActivityForResult(MerchantProductAttributeWizardActivity.createInstance(getActivity(), sizeTypes, type, selectedValue), REQUEST_ATTRIBUTE_SIZE);
    }

    /**
     * After a rotation or other configuration change the photos row is refreshed at once and again
     * shortly afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        doDelayedPhotosRefresh();
    }

    /**
     * The second pass, 200 ms later, refreshes the photos row again and then rebuilds the whole
     * list through notifyDiscoverCategoryChanged.
     */
    private void doDelayedPhotosRefresh() {
        notifyProductImagesChanged();

        // Refresh once more after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyProductImagesChanged();
                notifyDiscoverCategoryChanged();
            }
        }, 200);
    }

    /**
     * Item 0 retries the upload from the same URI; item 1 removes it from the row and asks the
     * service to delete it.
     */
    private void showUploadErrorDialog(final UploadImage uploadImage) {
        String[] options = {getString(R.string.action_retry), getString(R.string.action_delete)};
        new ElletorAlertDialog.Builder(getActivity())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int menuPos) {
                        if (menuPos == 0) {
                            startUploadImageUri(uploadImage.getUri());
                        } else if (menuPos == 1) {
                            removeUploadImage(uploadImage);
                        }
                    }
                })
                .show();
    }

    /**
     * The result comes back on the bus as a CategoriesEvent handled by onNavigationItemsLoaded.
     */
    private void loadStoreNavigationItems() {
        MerchantStoreManager storeManager = MerchantStoreManager.getInstance();
        storeManager.getStoreCategories(getActivity(), storeId);
    }

    /**
     * Loads the discovery category tree once; its arrival in onCategoriesLoaded rebuilds the rows.
     */
    private void loadCategories() {
        if (!CategoryManager.getInstance().hasCategories()) {
            CategoryManager.getInstance().load(getActivity());
        }
    }

    /**
     * Adds the regular price row and the sale-price row; both edit the product-wide values, and
     * the sale price is checked against the current original price.
     */
    private void setPriceFields(ArrayList<MerchantViewHolder> viewHolders, final Product product) {
        final String currency = product.getCurrency();

        // The price is kept as a string; isPriceValid parses it as an integer in minor currency
        // units.
        String price = product.getOriginalPrice();

        PriceViewHolder priceViewHolder = new PriceViewHolder(getString(R.string.merchant_product_price), price, currency,
                PriceViewHolder.createDefaultValidator(getActivity()), new PriceViewHolder.Listener() {
                    @Override
                    public void onPriceChanged(String price) {
                        product.setGlobalPrice(price);
                    }

                    @Override
                    public void onEmptyInput() {
                    }
                });
        priceViewHolder.setMarginTop(false);
        viewHolders.add(priceViewHolder);

        final ToggleAndPriceViewHolder salePriceViewHolder = new ToggleAndPriceViewHolder(getString(R.string.merchant_product_sale_price_switch_title), null, getString(R.string.merchant_product_sale_price),
                product.isSaleActive(), product.getCurrency(), product.getSalePrice(), new ToggleAndPriceViewHolder.AmountValidator() {
            @Override
            public String getErrorMessage(boolean isActive, String price) {
                String errorMessage = null;

                if (isActive && TextUtils.isEmpty(price)) {
                    errorMessage = getResources().getString(R.string.merchant_product_price_error_empty);
                } else if (isActive && !isPriceValid(price)) {
                    errorMessage = getResources().getString(R.string.merchant_product_sale_price_error_high);
                }

                return errorMessage;
            }
            @Override
            public boolean isPriceValid(String price) {
                if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(product.getOriginalPrice())) {
                    BigDecimal productPrice = new BigDecimal(new BigInteger(product.getOriginalPrice()), Currency.getInstance(product.getCurrency()).getDefaultFractionDigits());
                    BigDecimal salePrice = new BigDecimal(new BigInteger(price), Currency.getInstance(product.getCurrency()).getDefaultFractionDigits());

                    return (productPrice.compareTo(salePrice) ==  1);
                }
                return false;
            }
        }, new ToggleAndPriceViewHolder.Listener() {
            @Override
            public void onPriceChanged(String price) {
                product.setGlobalSalePrice(price);
            }

            // Clearing the field removes the sale price instead of keeping the last value.
            @Override
            public void onEmptyInput() {
                product.setGlobalSalePrice(null);
            }

            @Override
            public void onStateChange(boolean isOn) {
                product.setGlobalSaleActive(isOn);
            }
        });
        viewHolders.add(salePriceViewHolder);
    }

    @Subscribe
    public void onNavigationItemsLoaded(CategoriesEvent event) {
        if (event.isSuccess()) {
            syncCategories();
        }
    }

    @Subscribe
    public void onCategoriesLoaded(CategoryTree event) {
        notifyDiscoverCategoryChanged();
    }

    /**
     * The flag is passed so the variations screen knows whether prices are edited per variation;
     * the result comes back under REQUEST_VARIATIONS.
     */
    private void launchVariationsIntent() {
        Intent intent = MerchantProductVariationsActivity.createInstance(getActivity(), product, useVariationPrices);
        ActivityCompat.startActivityForResult(getActivity(), intent, REQUEST_VARIATIONS, null);
    }

    private void launchSetNavigation() {
        Intent intent = MerchantStoreCategoryActivity.createInstance(getActivity(), storeId, product.getCategories(), true);
        ActivityCompat.startActivityForResult(getActivity(), intent, REQUEST_NAVIGATION, null);
    }

    private void launchPickCategory() {
        Intent intent = MerchantDiscoveryCategoryWizardActivity.createInstance(getActivity(), product.getDiscoveryCategoryId());
        ActivityCompat.startActivityForResult(getActivity(), intent, REQUEST_CATEGORY, null);
    }

    /**
     * The clicked view is not used; the result comes back under REQUEST_DESCRIPTION with a
     * "description" extra.
     */
    private void launchEditDescription(View view) {
        Intent intent = EditDescriptionActivity.createInstance(getActivity(), product.getDescription(), getString(R.string.merchant_product_description_tooltip));
        ActivityCompat.startActivityForResult(getActivity(), intent, REQUEST_DESCRIPTION, null);
    }

    private void launchAddNewImage() {
        ActivityCompat.startActivityForResult(getActivity(), ElletorImagePickerActivity.createIntent(getActivity()), REQUEST_IMAGE, null);
    }

    /**
     * Uses a shared-element transition named "image" from the tapped thumbnail.
     */
    private void showExistingProductImage(View view, ProductImage productImage) {
        Intent intent = MerchantProductImageActivity.createInstance(getActivity(), productImage);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, "image");
        ActivityCompat.startActivityForResult(getActivity(), intent, REQUEST_EXISTING_IMAGE, options.toBundle());
    }

    /**
     * Runs on the list's message queue, updating the photos row and then dropping the image from
     * the product's list.
     */
    private void didRemoveImageFromProduct(final ProductImage productImage) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ProductPhotosViewHolder viewHolder = getPhotosViewHolder();
                if (viewHolder != null) {
                    viewHolder.notifyProductImageRemoved(productImage);
                }
                product.getImages().remove(productImage);
            }
        });
    }

    /**
     * Any change of discovery category can add or remove the size and color rows, so the whole
     * list is rebuilt.
     */
    private void notifyDiscoverCategoryChanged() {
        resetView();
    }

    /**
     * Refreshes only the photos row positions, without rebuilding the list.
     */
    private void notifyProductImagesChanged() {
        for (int i = 0; i < viewHolders.size(); i++) {
            MerchantViewHolder viewHolder = viewHolders.get(i);
            if (viewHolder instanceof ProductPhotosViewHolder) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Skipped when the view has not been created, since the snackbar needs a view to attach to.
     */
    private void informUnableToLoadImage() {
        if (recyclerView != null) {
            Snackbar.make(recyclerView, R.string.loading_image_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The image screen signals a removal by returning REQUEST_EXISTING_IMAGE as its result
        // code, with the removed image in "product_image".
        if (requestCode == REQUEST_EXISTING_IMAGE && resultCode == REQUEST_EXISTING_IMAGE) {
            ProductImage removedProductImage = data.getParcelableExtra("product_image");
            didRemoveImageFromProduct(removedProductImage);
        }
        else if (requestCode == REQUEST_IMAGE && data != null) {
            // Each picked URI is resolved and uploaded on its own.
            ArrayList<Uri> uris = data.getParcelableArrayListExtra("images");
            for (Uri uri : uris) {
                didPickUri(uri);
            }
        }
        else if (requestCode == REQUEST_DESCRIPTION && resultCode == Activity.RESULT_OK) {
            String description = data.getStringExtra("description");
            product.setDescription(description);

            resetView();
        }
        else if (requestCode == REQUEST_NAVIGATION) {
            syncCategories();
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<StoreCategory> categories = data.getParcelableArrayListExtra("categories");
                product.setCategories(categories);

                resetView();
            }
        }
        else if (requestCode == REQUEST_VARIATIONS && resultCode == Activity.RESULT_OK) {
            // The variations screen returns a whole product that replaces the working copy; the
            // baseline is left as it was.
            this.product = data.getParcelableExtra("product");
            this.useVariationPrices = data.getBooleanExtra(USE_VARIATION_PRICES, product.hasDifferentPricePerVariation());

            resetView();
        }
        else if (requestCode == REQUEST_CATEGORY && resultCode == Activity.RESULT_OK) {
            String categoryId = data.getStringExtra("category");

            CategoryManager.getInstance().addRecentCategories(categoryId);

            boolean removeSize = false;
            final VariationOptionType size = product.getOptionOfType("size");
            final ArrayList<String> sizes = ProductAttributeTypesManager.get().getSizes(categoryId);
            // A missing size list for the new category counts as not offered, so an existing size
            // option is then marked for removal.
            if (size != null && (sizes == null || !sizes.contains(size.getId()))) {
                removeSize = true;
            }

            boolean removeColor = false;
            final VariationOptionType color = product.getOptionOfType("color");
            final ArrayList<String> colors = ProductAttributeTypesManager.get().getColors(categoryId);
            if (color != null && (colors == null || !colors.contains(color.getId()))) {
                removeColor = true;
            }

            if (removeSize || removeColor) {
                String message = "";
                if (removeSize && removeColor) {
                    message = getString(R.string.merchant_alert_remove_all_option);
                } else if (removeColor) {
                    message = getString(R.string.merchant_alert_remove_option, getString(R.string.product_option_type_color));
                } else if (removeSize) {
                    message = getString(R.string.merchant_alert_remove_option, getString(R.string.product_option_type_size));
                }

                final boolean removeColorValue = removeColor;
                final boolean removeSizeValue = removeSize;
                final String selectedCategoryId = categoryId;
                showOptionAlert(message, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        product.resetOptions(removeColorValue, removeSizeValue);
                        product.setDiscoveryCategoryId(TextUtils.isEmpty(selectedCategoryId) ? null : selectedCategoryId);
                        notifyDiscoverCategoryChanged();
                    }
                });

            } else {
                product.setDiscoveryCategoryId(TextUtils.isEmpty(categoryId) ? null : categoryId);
                notifyDiscoverCategoryChanged();
            }
        } else if (requestCode == REQUEST_ATTRIBUTE_SIZE && resultCode == Activity.RESULT_OK && data != null) {
            ProductAttributeType type = data.getParcelableExtra("TYPE");
            Variation.Option option = data.getParcelableExtra("VALUE");
            if (type == null || option == null) {
                product.updateAttribute("size", new ProductAttribute());

            } else {
                product.updateAttribute("size", new ProductAttribute(type.getId(), option));
            }

            resetView();
        } else if (requestCode == REQUEST_ATTRIBUTE_COLOR && resultCode == Activity.RESULT_OK && data != null) {
            // Same handling as size, and each color change is also tracked in Mixpanel as a select
            // or a remove.
            ProductAttributeType type = data.getParcelableExtra("TYPE");
            Variation.Option option = data.getParcelableExtra("VALUE");
            if (type == null || option == null) {
                MixpanelHelper.track(getActivity(), "Product: Remove Attribute",
                        MixpanelHelper.createProductIdAndStoreIdParams(product.getId(), product.getStoreId()));

                product.updateAttribute("color", new ProductAttribute());

            } else {
                MixpanelHelper.track(getActivity(), "Product: Select Attribute",
                        MixpanelHelper.createAttributeJson(product, type, option));

                product.updateAttribute("color", new ProductAttribute(type.getId(), option));
            }

            resetView();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Usable URIs are uploaded and unreadable ones show a snackbar; the remote-URI callback does
     * nothing.
     */
    private void didPickUri(Uri uri) {
        MediaUtil.handlePickedUri(getActivity(), uri, new MediaUtil.UriCallback() {
            @Override
            public void onUriReady(Uri uri) {
                startUploadImageUri(uri);
            }

            @Override
            public void onErrorLoadingUri(Uri uri) {
                informUnableToLoadImage();
            }

            @Override
            public void onNeedToLoadRemoteUri(Uri uri) {

            }
        });
    }

    /**
     * Removes product categories that are not in the cached store list, comparing with equals.
     * Does nothing when the product has no categories or the cache is empty, and copies the pruned
     * list to the baseline only when something was removed.
     */
    private void syncCategories() {
        if (product.getCategories() == null) {
            return;
        }

        List<StoreCategory> categories = CacheHelper.getCachedCategories(storeId);
        if (categories == null) {
            return;
        }

        boolean changed = false;
        StoreCategory category;
        Iterator<StoreCategory> iterator = product.getCategories().iterator();
        while (iterator.hasNext()) {
            category = iterator.next();
            if (!categories.contains(category)) {
                iterator.remove();
                changed = true;
            }
        }

        if (changed) {
            productOriginal.setCategories(product.getCategories());
        }
    }

    /**
     * Only URIs that resolve to a file path are uploaded. The upload request goes out on the bus
     * with the store and product, and progress returns through onProductImageProgress.
     */
    private void startUploadImageUri(Uri uri) {
        final Context context = getActivity();

        final String filePath = FileUtils.getPath(context, uri);
        if (filePath == null) {
            return;
        }

        BusProvider.getInstance().post(new Event(storeId, product, uri));
    }

    /**
     * The row update is posted to the list's queue, while the delete request goes to the bus at
     * once.
     */
    private void removeUploadImage(final UploadImage uploadImage) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ProductPhotosViewHolder viewHolder = getPhotosViewHolder();
                if (viewHolder != null) {
                    viewHolder.notifyUploadImageRemoved(uploadImage);
                }
            }
        });
        BusProvider.getInstance().post(new EventDeleteUploadImage(product, uploadImage));
    }

    /**
     * Only entries that already have a product image set the new image order of the product;
     * pending uploads have none and are skipped. The full list, uploads included, is still sent so
     * the service can reorder its progress too.
     */
    private void handleNewImageOrder(ArrayList<ImageProgress> imageProgress) {
        ArrayList<ProductImage> productImages = new ArrayList<ProductImage>();
        for (ImageProgress ip : imageProgress) {
            if (ip.getProductImage() != null) {
                productImages.add(ip.getProductImage());
            }
        }

        product.setImages(productImages);

        BusProvider.getInstance().post(new EventUpdateImageProgress(storeId, product, imageProgress));
    }

    @Subscribe
    public void onProductImageProgress(ProductImageProgress event) {
        String id;
        if (product.getId() != null) {
            id = product.getId();
        } else {
            id = product.getTempId();
        }
        if (event.getProductId().equals(id)) {
            ProductPhotosViewHolder viewHolder = getPhotosViewHolder();
            if (viewHolder != null) {
                if (event.getImageProgress() != null) {
                    viewHolder.supplyImageProgress(event.getImageProgress());
                } else if (product != null) {
                    viewHolder.supplyImageProducts(product.getImages());
                }
            }

            if (product != null && event.getProduct() != null) {
                product.setImages(event.getProduct().getImages());
            }
        }
    }

    /**
     * Returns null when the list has no photos row.
     */
    private ArrayList<ImageProgress> getImageProgress() {
        ProductPhotosViewHolder photosViewHolder = getPhotosViewHolder();
        return (photosViewHolder != null) ? photosViewHolder.getImageProgress() : null;
    }

    /**
     * Linear scan that returns the first photos row, or null.
     */
    private ProductPhotosViewHolder getPhotosViewHolder() {
        MerchantViewHolder viewHolder;
        for (int i = 0; i < viewHolders.size(); i++) {
            viewHolder = viewHolders.get(i);
            if (viewHolder instanceof ProductPhotosViewHolder) {
                return (ProductPhotosViewHolder) viewHolder;
            }
        }
        return null;
    }
}
