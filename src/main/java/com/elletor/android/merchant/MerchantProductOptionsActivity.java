/*
 * Lets a merchant edit a product's option types (size, color or custom) while keeping every
 * variation's option list lined up with them by index. Product, variations and option types come
 * from the launching intent. createViews turns them into a flat list of card pieces and is rerun
 * after every add, remove or type change. Each change edits optionTypes at an index and the option
 * at that same index in every variation, so both lists have to stay the same length. Save checks
 * the types and returns both lists with RESULT_OK, and leaving with changed options asks before
 * discarding.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.Product;
import com.elletor.android.model.Variation;
import com.elletor.android.model.VariationOptionType;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MerchantProductOptionsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These keys are used both by createIntent and in the result from savePressed, so the caller
     * reads the edited lists back under the same names.
     */
    public static final String VARIATIONS = "VARIATIONS";
    public static final String PRODUCT = "PRODUCT";
    public static final String OPTIONS = "OPTIONS";

    /**
     * createViews hides the add button once this count is reached. onClick does no check of its
     * own, so the hidden button is the only limit.
     */
    public static final int MAX_OPTIONS_COUNT = 3;

    /**
     * Each variation holds one option per entry in optionTypes, at the same index. Every method
     * that edits optionTypes edits all variations in step with it.
     */
    private ArrayList<Variation> variations;
    private ArrayList<VariationOptionType> optionTypes;
    private FloatingActionButton fabAdd;
    private MerchantViewHolderAdapter adapter;
    /**
     * A flat list of card pieces that the adapter reads. createViews replaces it as a whole rather
     * than patching it.
     */
    private List<MerchantViewHolder> viewHolders;
    private Product product;
    /**
     * These are resolved once from the product's discovery category. defaultColorType may be null
     * and possibleSizeTypes may be null or empty, and showTypeDialog checks for both.
     */
    private ProductAttributeType defaultCustomType;
    private ProductAttributeType defaultColorType;
    private List<ProductAttributeType> possibleSizeTypes;
    /**
     * These localized labels serve as items in the type dialog and are compared by equals in
     * selectNewType to map a choice back to a type.
     */
    private String LABEL_SIZE;
    private String LABEL_COLOR;
    private String LABEL_CUSTOM;

    /**
     * A failed save sets this so custom rows show their error. The first text edit afterwards
     * clears it again.
     */
    private boolean errorMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_merchant_product_options);

        // Set default result
        setResult(RESULT_CANCELED);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_edit_options));
        setSupportActionBar(toolbar);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        // Both lists are edited in place from here on. onBackPressed compares optionTypes with the
        // product to decide whether to warn.
        variations = getIntent().getParcelableArrayListExtra(VARIATIONS);
        optionTypes = getIntent().getParcelableArrayListExtra(OPTIONS);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the viewHolders field through this getter each time, so the new list
        // that createViews assigns is picked up after notifyDataSetChanged.
        adapter = new MerchantViewHolderAdapter() {
            @Override
            public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };
        recyclerView.setAdapter(adapter);

        LABEL_SIZE = getString(R.string.product_option_type_size);
        LABEL_COLOR = getString(R.string.product_option_type_color);
        LABEL_CUSTOM = getString(R.string.product_option_type_custom);

        // The product extra must be present, because its category id is read straight away.
        product = getIntent().getParcelableExtra(PRODUCT);
        defaultCustomType = ProductAttributeTypesManager.get().getDefaultCustomType();
        defaultColorType = ProductAttributeTypesManager.get().getDefaultColorType(product.getDiscoveryCategoryId());
        possibleSizeTypes = ProductAttributeTypesManager.get().getSizeTypes(product.getDiscoveryCategoryId());

        // This runs last because it needs adapter, fabAdd and optionTypes, all set above.
        createViews();
    }

    public static Intent createIntent(Context context, Product product, ArrayList<Variation> variations, ArrayList<VariationOptionType> types) {
        Intent intent = new Intent(context, MerchantProductOptionsActivity.class);
        intent.putExtra(VARIATIONS, variations);
        intent.putExtra(PRODUCT, product);
        intent.putExtra(OPTIONS, types);
        return intent;
    }

    /**
     * The rows are rebuilt from scratch. Each option whose id resolves to a type adds a top piece
     * (except before the first card), its row, a bottom piece and a spacer. For example, two
     * resolvable options give row, bottom, spacer, top, row, bottom, spacer, which is 7 items.
     */
    private void createViews() {
        viewHolders = new ArrayList<>();
        for (int i = 0; i < optionTypes.size(); i++) {
            VariationOptionType optionType = optionTypes.get(i);
            ProductAttributeType type = ProductAttributeTypesManager.get().getProductAttributeType(optionType.getId());
            if (type != null) {
                if (viewHolders.size() > 0) {
                    viewHolders.add(new CardTopViewHolder());
                }
                // i is the position in optionTypes, not in viewHolders, so row callbacks reach the
                // right option and variation entry even when an earlier option was skipped.
                viewHolders.add(new ProductOptionViewHolder(i, optionType, type));
                viewHolders.add(new CardBottomViewHolder());
                viewHolders.add(new EmptyViewHolder(getResources().getDimensionPixelSize(R.dimen.padding_half), true));
            }
        }
        adapter.notifyDataSetChanged();

        // The count includes options whose type did not resolve and so have no row.
        fabAdd.setVisibility(optionTypes.size() >= MAX_OPTIONS_COUNT ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Only the option types are compared with the product. Changed variations alone do not
        // trigger the prompt.
        if (Product.hasOptionsChanged(product, optionTypes)) {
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
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The toolbar home arrow goes through the same discard check as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save) {
            savePressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void savePressed() {
        // When the types are invalid, nothing is returned. errorMode plus a rebind makes the
        // invalid custom rows show their error.
        if (!VariationOptionType.areOptionTypesValid(optionTypes)) {
            errorMode = true;
            adapter.notifyDataSetChanged();
            return;
        }
        // The launching intent is reused, so the PRODUCT extra travels back unchanged along with
        // the edited lists.
        Intent data = getIntent();
        data.putExtra(OPTIONS, optionTypes);
        data.putExtra(VARIATIONS, variations);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                addOption();
                createViews();
                break;
        }
    }

    /**
     * A default type is appended, and a default option is appended to every variation to keep the
     * lengths equal. The caller has to rebuild the views afterwards.
     */
    private void addOption() {
        MixpanelHelper.track(this, "Product: Add Option", MixpanelHelper.createProductIdAndStoreIdParams(product.getId(), product.getStoreId()));
        VariationOptionType newType = VariationOptionType.createDefault();
        optionTypes.add(newType);
        for (final Variation variation : variations) {
            variation.getOptions().add(Variation.Option.createDefault());
        }
    }

    /**
     * The same index is dropped from optionTypes and from every variation. Existing rows still
     * hold the old indexes, so createViews must follow.
     */
    private void removeOption(int index) {
        MixpanelHelper.track(this, "Product: Remove Option", MixpanelHelper.createVariationOptionParams(product, optionTypes.get(index)));
        optionTypes.remove(index);
        for (final Variation variation : variations) {
            variation.getOptions().remove(index);
        }
    }

    /**
     * The type at index is replaced, and every variation's value at that index is reset to a
     * default option, because the old values belonged to the old type.
     */
    private void updateOption(final int index, ProductAttributeType type) {
        final VariationOptionType variationOptionType = new VariationOptionType(getApplicationContext(), type);
        MixpanelHelper.track(this, "Product: Edit Option", MixpanelHelper.createVariationOptionParams(product, variationOptionType));
        optionTypes.set(index, variationOptionType);
        for (final Variation variation : variations) {
            variation.setOption(index, Variation.Option.createDefault());
        }
    }

    /**
     * This is reached when the last remaining option is deleted. It resets to one default type and
     * one new variation, then saves at once instead of returning to the editor.
     */
    private void showRemoveAllAlert() {
        new ElletorAlertDialog.Builder(this)
                .setMessage(getString(R.string.merchant_alert_remove_all_option))
                .setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // New lists are assigned to the fields, and savePressed puts these new
                        // lists into the result.
                        optionTypes = new ArrayList<>();
                        optionTypes.add(VariationOptionType.createDefault());
                        variations = new ArrayList<>();
                        variations.add(Variation.createNewVariation(product, optionTypes, false, true));
                        savePressed();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The type is read before the dialog opens so its name can appear in the message. index is the
     * position captured when the row was bound.
     */
    private void showRemoveAlert(final int index) {
        final VariationOptionType variationOptionType = optionTypes.get(index);
        new ElletorAlertDialog.Builder(this)
                .setMessage(getString(R.string.merchant_alert_remove_option, variationOptionType.getName()))
                .setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeOption(index);
                        createViews();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * One row per option type. It keeps the option's index in optionTypes and picks one of three
     * layouts from the type's attribute class.
     */
    private class ProductOptionViewHolder extends MerchantViewHolder {
        private int index;
        private VariationOptionType optionType;
        private ProductAttributeType productAttributeType;

        public ProductOptionViewHolder(String id) {
            super(id);
        }

        public ProductOptionViewHolder(int index, VariationOptionType optionType, ProductAttributeType productAttributeType) {
            // The row id is built from both the option type id and its index.
            super(optionType.getId() + index);
            this.index = index;
            this.optionType = optionType;
            this.productAttributeType = productAttributeType;
        }

        @Override
        public int getViewType() {
            // An attribute class that is not listed falls back to the custom layout.
            switch (productAttributeType.getAttributeClass()) {
                case "color":
                    return ColorViewHolder.VIEW_ID;
                case "size":
                    return SizeViewHolder.VIEW_ID;
                case "custom":
                default:
                    return CustomViewHolder.VIEW_ID;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final View.OnClickListener typeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the current type label, set below during binding, so the type
                    // dialog can preselect it.
                    showTypeDialog(index, (String) v.getTag());
                }
            };
            final View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting the only remaining option takes the remove-all path instead, so the
                    // list never drops to zero option types.
                    if (optionTypes.size() > 1) {
                        showRemoveAlert(index);
                    } else {
                        showRemoveAllAlert();
                    }
                }
            };
            final String attributeClassLabel = productAttributeType.getAttributeClassLabel(holder.itemView.getContext());
            // These are three separate instanceof checks. A holder is exactly one of these
            // classes, so only one branch runs.
            if (holder instanceof ColorViewHolder) {
                ColorViewHolder viewHolder = (ColorViewHolder) holder;
                viewHolder.txtType.setText(attributeClassLabel);
                viewHolder.txtType.setTag(attributeClassLabel);
                viewHolder.txtType.setOnClickListener(typeListener);
                viewHolder.btnDelete.setOnClickListener(deleteListener);
            }
            if (holder instanceof SizeViewHolder) {
                SizeViewHolder viewHolder = (SizeViewHolder) holder;
                viewHolder.txtType.setText(attributeClassLabel);
                viewHolder.txtType.setTag(attributeClassLabel);
                viewHolder.txtType.setOnClickListener(typeListener);
                // The tag holds the current size type so the value dialog can preselect it.
                viewHolder.txtValue.setTag(productAttributeType);
                viewHolder.txtValue.setText(productAttributeType.getName());
                viewHolder.txtValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showValueDialog(index, (ProductAttributeType) v.getTag());
                    }
                });
                viewHolder.btnDelete.setOnClickListener(deleteListener);
            }
            if (holder instanceof CustomViewHolder) {
                CustomViewHolder viewHolder = (CustomViewHolder) holder;
                viewHolder.txtType.setText(attributeClassLabel);
                viewHolder.txtType.setTag(attributeClassLabel);
                viewHolder.txtType.setOnClickListener(typeListener);

                // The error shows only after a failed save and only for an invalid option. Its
                // text is set whatever the visibility.
                viewHolder.txtError.setVisibility(errorMode && !optionType.isValid() ? View.VISIBLE : View.GONE);
                viewHolder.txtError.setText(StringUtils.getErrorString(viewHolder.itemView.getContext(),
                        getString(R.string.error_variation_empty_option)));
                // The watcher from an earlier bind is detached before setText. Otherwise filling
                // in this option's name would fire the old watcher and overwrite the name at the
                // row's previous index.
                viewHolder.editValue.removeTextChangedListener((TextWatcher) viewHolder.editValue.getTag());

                viewHolder.editValue.setText(optionType.getName());
                viewHolder.addTextWatcher(index);
                viewHolder.btnDelete.setOnClickListener(deleteListener);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            switch (viewType) {
                case SizeViewHolder.VIEW_ID:
                    viewHolder = new SizeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_option_size, parent, false));
                    break;
                case ColorViewHolder.VIEW_ID:
                    viewHolder = new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_option_color, parent, false));
                    break;
                case CustomViewHolder.VIEW_ID:
                default:
                    viewHolder = new CustomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_option_custom, parent, false));
                    break;
            }
            return viewHolder;
        }

        private class CustomViewHolder extends RecyclerView.ViewHolder {
            /**
             * These view type ids are returned by getViewType and switched on in
             * onCreateViewHolder. The three values differ so each class gets its own layout.
             */
            private static final int VIEW_ID = 9889;
            ImageView btnDelete;
            EditText editValue;
            TextView txtType;
            TextView txtError;

            public CustomViewHolder(View itemView) {
                super(itemView);
                btnDelete = (ImageView) itemView.findViewById(R.id.btnDelete);
                editValue = (EditText) itemView.findViewById(R.id.txtValue);
                txtType = (TextView) itemView.findViewById(R.id.txtType);
                txtError = (TextView) itemView.findViewById(R.id.txtError);
            }

            /**
             * Each edit is written to the name of optionTypes at index. The watcher is kept in the
             * field's tag so the next bind can remove it.
             */
            public void addTextWatcher(final int index) {
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        optionTypes.get(index).setName(s.toString());
                        // The first edit after a failed save clears errorMode. It hides only this
                        // row's error, using INVISIBLE, while binding hides errors with GONE.
                        if (errorMode) {
                            errorMode = false;
                            txtError.setVisibility(View.INVISIBLE);
                        }
                    }
                };
                // Remove old text watcher (because recyclerview reuses views)
                editValue.removeTextChangedListener((TextWatcher) editValue.getTag());
                // Add new text watcher
                editValue.setTag(textWatcher);
                editValue.addTextChangedListener(textWatcher);
            }
        }

        private class SizeViewHolder extends RecyclerView.ViewHolder {
            /**
             * This id is matched in getViewType and onCreateViewHolder for the size layout.
             */
            private static final int VIEW_ID = 9888;
            ImageView btnDelete;
            TextView txtValue;
            TextView txtType;

            public SizeViewHolder(View itemView) {
                super(itemView);
                btnDelete = (ImageView) itemView.findViewById(R.id.btnDelete);
                txtValue = (TextView) itemView.findViewById(R.id.txtValue);
                txtType = (TextView) itemView.findViewById(R.id.txtType);
            }
        }

        private class ColorViewHolder extends RecyclerView.ViewHolder {
            /**
             * This id is matched in getViewType and onCreateViewHolder for the color layout.
             */
            private static final int VIEW_ID = 9887;
            ImageView btnDelete;
            TextView txtType;

            public ColorViewHolder(View itemView) {
                super(itemView);
                btnDelete = (ImageView) itemView.findViewById(R.id.btnDelete);
                txtType = (TextView) itemView.findViewById(R.id.txtType);
            }

        }
    }

    /**
     * The dialog lists every size type of the category and preselects the current one using
     * indexOf, which depends on ProductAttributeType equality. Picking an entry retypes the
     * option, resetting all variation values at index, and then rebuilds the rows.
     */
    private void showValueDialog(final int index, final ProductAttributeType productAttributeType) {
        final ArrayAdapter<ProductAttributeType> adapter = new ArrayAdapter<>(MerchantProductOptionsActivity.this, R.layout.item_simple, R.id.txtTitle, possibleSizeTypes);
        new ElletorAlertDialog.Builder(MerchantProductOptionsActivity.this)
                .setTitle(productAttributeType.getAttributeClassLabel(MerchantProductOptionsActivity.this))
                .setSingleChoiceItems(adapter, possibleSizeTypes.indexOf(productAttributeType), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProductAttributeType newType = possibleSizeTypes.get(which);
                        updateOption(index, newType);
                        createViews();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The dialog offers Size if the category has size types, Color if it has a default color, and
     * always Custom. It then removes Color or Size when another option already uses it. For
     * example, with options [color, custom] and size types available, editing index 1 offers
     * [Size, Custom].
     */
    private void showTypeDialog(final int index, final String currentType) {

        //no any size type
        List<String> possibleSizeTypes;
        // This local list of labels shadows the field of size types, so the code below uses this.
        // to reach the field.
        if (this.possibleSizeTypes == null || this.possibleSizeTypes.isEmpty()) {
            possibleSizeTypes = new ArrayList<String>();
        }
        //show size
        else {
            possibleSizeTypes = new ArrayList<>();
            possibleSizeTypes.add(LABEL_SIZE);
        }

        //show color if possible
        if (defaultColorType != null) {
            possibleSizeTypes.add(LABEL_COLOR);
        }

        //always allow custom
        possibleSizeTypes.add(LABEL_CUSTOM);

        //remove types already chosen
        for (int i = 0; i < optionTypes.size(); i++) {
            if (i == index) {
                continue;
            }
            VariationOptionType type = optionTypes.get(i);
            // A color option is found by matching the default color id. A size option is found by
            // membership of a type built from the id alone, which relies on ProductAttributeType
            // equality.
            if (defaultColorType != null && type.getId().equals(defaultColorType.getId())) {
                possibleSizeTypes.remove(LABEL_COLOR);
            } else {
                if (this.possibleSizeTypes != null && this.possibleSizeTypes.contains(new ProductAttributeType(type.getId()))) {
                    possibleSizeTypes.remove(LABEL_SIZE);
                }
            }
        }

        final String[] stringValues = possibleSizeTypes.toArray(new String[possibleSizeTypes.size()]);
        new ElletorAlertDialog.Builder(MerchantProductOptionsActivity.this)
                .setTitle(getString(R.string.merchant_product_option_type))
                .setSingleChoiceItems(stringValues, possibleSizeTypes.indexOf(currentType), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        final String value = stringValues[which];
                        // If any variation already has a valid value for this option, the user is
                        // warned first, since retyping resets those values. Picking the current
                        // type again still goes through the change and the reset.
                        if (hasValues(variations, index)) {
                            showNewTypeWarning(currentType, dialog, index, value);
                        } else {
                            selectNewType(dialog, index, value);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * The warning reuses the remove-option message with the old type label. Continue closes the
     * warning, applies the change and closes the type dialog. Cancel leaves the type dialog open.
     */
    private void showNewTypeWarning(final String oldType, final DialogInterface typeDialog, final int index, final String newValue) {
        new ElletorAlertDialog.Builder(MerchantProductOptionsActivity.this)
                .setMessage(getString(R.string.merchant_alert_remove_option, oldType))
                .setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectNewType(typeDialog, index, newValue);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * This returns true as soon as one variation's option at index is valid. With no variations it
     * returns false.
     */
    private boolean hasValues(ArrayList<Variation> variations, int index) {
        for (final Variation variation : variations) {
            if (variation.getOptions().get(index).isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chosen label is mapped back to a type. A label that matches none changes nothing, but
     * the rows are still rebuilt and the dialog dismissed.
     */
    private void selectNewType(DialogInterface dialog, int index, String newValue) {
        if (newValue.equals(LABEL_CUSTOM)) {
            updateOption(index, defaultCustomType);
        } else if (newValue.equals(LABEL_COLOR)) {
            updateOption(index, defaultColorType);
        } else if (newValue.equals(LABEL_SIZE)) {
            // The first size type of the category is used. The list cannot be empty here, because
            // the Size label is offered only when size types exist.
            updateOption(index, possibleSizeTypes.get(0));
        }
        createViews();
        dialog.dismiss();
    }

}
