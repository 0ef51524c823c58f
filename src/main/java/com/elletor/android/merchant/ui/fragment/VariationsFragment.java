/*
 * Lets a merchant edit a product's variations in a RecyclerView, where each row holds one value
 * per option type, a quantity and, when variation pricing is on, its own price. onCreateView
 * builds working copies of the variations and option types from saved state or from the creation
 * arguments, and the inner adapter binds one row per variation from them. Option taps open a
 * choice or text dialog, price taps open a price dialog whose result returns through
 * onActivityResult, and the options screen returns both lists at once. The product, the two lists
 * and the pricing flag are shared by the adapter, the dialogs and the saved state. On save the
 * list is validated, and a failure turns on an error mode that makes every row show its problems.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.MerchantProductOptionsActivity;
import com.elletor.android.merchant.ui.dialog.VariationPriceDialogFragment;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductAttribute;
import com.elletor.android.model.Variation;
import com.elletor.android.model.VariationOptionType;
import com.elletor.android.ui.dialog.ElletorEditTextDialog;
import com.elletor.android.ui.widget.TextDrawable;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.ui.widget.ElletorQuantityEditText;
import com.elletor.android.ui.widget.ElletorSwitch;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;

/**
 * The host activity receives every outcome through Listener; instances are built with newInstance
 * so the product and pricing flag arrive as arguments.
 */
public class VariationsFragment extends Fragment {

    /**
     * Bundle key for the product, used both in the creation arguments and in the saved instance
     * state.
     */
    private static final String PRODUCT = "PRODUCT";
    /**
     * Key for the variation list in the saved instance state and in the options screen's result
     * intent.
     */
    private static final String VARIATIONS = "VARIATIONS";
    /**
     * Request code for the options screen; onActivityResult acts on it only together with
     * RESULT_OK.
     */
    private static final int REQUEST_OPTIONS = 4477;
    /**
     * Target request code given to the price dialog; onActivityResult uses it to recognise a price
     * result.
     */
    private static final int PRICE_DIALOG = 4755;

    private RecyclerView recyclerView;
    private VariationsAdapter adapter;
    private Product product;
    /**
     * Working list whose order is the row order on screen; it is reordered by dragging and
     * replaced wholesale by the options screen's result.
     */
    private ArrayList<Variation> variations;

    /**
     * False until a save fails validation; nothing in this class sets it back, so after one failed
     * save every bind keeps showing the per-row errors.
     */
    private boolean errorMode = false;
    /**
     * One entry per option column: the adapter labels option i of every variation with entry i, so
     * the two lists must stay index-aligned.
     */
    private ArrayList<VariationOptionType> variationOptionTypes;
    private boolean useVariationPrices;
    /**
     * Set only when the attaching activity implements Listener, and cleared on detach.
     */
    private Listener listener;
    /**
     * Kept as a field so the price prompt can switch pricing on, which runs the same change
     * listener as a user tap.
     */
    private ElletorSwitch toggleVariationPrices;

    /**
     * Each callback receives the fragment's working state; onSave is also reached without
     * validation from the options result and from deleting the last row.
     */
    public interface Listener {
        void onSave(Product product,
                    ArrayList<Variation> variations,
                    ArrayList<VariationOptionType> variationOptionTypes,
                    boolean useVariationPrices);

        void onCancel(Product product,
                      ArrayList<Variation> variations,
                      ArrayList<VariationOptionType> variationOptionTypes,
                      boolean useVariationPrices);
    }

    /**
     * onCreateView reads these arguments only when the saved state lacks the product or the
     * variation list.
     */
    public static VariationsFragment newInstance(Product product, boolean useVariationPrices) {
        VariationsFragment fragment = new VariationsFragment();
        Bundle args = new Bundle();
        args.putParcelable(PRODUCT, product);
        args.putBoolean("USE_VARIATION_PRICES", useVariationPrices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity doesn't implement Listener, listener stays null.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the save menu from onCreateOptionsMenu would not be shown.
        setHasOptionsMenu(true);
        Context context = inflater.getContext();
        View rootView = inflater.inflate(R.layout.fragment_product_variations, container, false);

        // Setup the RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // A restore needs both keys; a bundle holding only one of them falls back to the
        // arguments.
        final boolean restored = savedInstanceState != null
                && savedInstanceState.containsKey(PRODUCT)
                && savedInstanceState.containsKey(VARIATIONS);
        if (restored) {
            product = savedInstanceState.getParcelable(PRODUCT);
            variations = savedInstanceState.getParcelableArrayList(VARIATIONS);
            useVariationPrices = savedInstanceState.getBoolean("USE_VARIATION_PRICES");
        } else {
            product = getArguments().getParcelable(PRODUCT);
            useVariationPrices = getArguments().getBoolean("USE_VARIATION_PRICES");
            // Variations are rebuilt through the copy constructor into a new list, so adding,
            // removing or reordering rows doesn't change the product's own list.
            variations = new ArrayList<>();
            if (product != null && product.getVariations() != null) {
                for (Variation variation : product.getVariations()) {
                    Variation v = new Variation(variation);

                    // Copies without an id get a temporary one
                    if (v.getId() == null) {
                        // An id is needed because the price result is matched to its row with
                        // getId().equals, which would fail on a null id.
                        v.assignUniqueDummyId();
                    }
                    variations.add(v);
                }
            }
        }

        // Option types come from saved state after a restore, otherwise they are copied from the
        // product. Edits made to them in the options screen are part of the saved state.
        if (restored && savedInstanceState.containsKey("OPTIONS")) {
            variationOptionTypes = savedInstanceState.getParcelableArrayList("OPTIONS");
        } else {
            variationOptionTypes = new ArrayList<>();
            for (VariationOptionType type : product.getVariationOptionTypes()) {
                variationOptionTypes.add(new VariationOptionType(type));
            }
        }

        toggleVariationPrices = (ElletorSwitch) rootView.findViewById(R.id.toggle);
        // The initial state is set before the listener is attached, so no callback runs while the
        // adapter is still null.
        toggleVariationPrices.setChecked(useVariationPrices);
        toggleVariationPrices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useVariationPrices = isChecked;
                // A full rebind is needed because every row's price field visibility and text
                // depend on this flag.
                adapter.notifyDataSetChanged();
            }
        });
        rootView.findViewById(R.id.btnAddVariation)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scrolls to the new row and builds it without attribute defaults.
                        addNewVariation(true, false);
                    }
                });

        rootView.findViewById(R.id.btnEditOption)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The options screen receives the current working state and answers under
                        // REQUEST_OPTIONS.
                        startActivityForResult(MerchantProductOptionsActivity.createIntent(getActivity(), product, variations, variationOptionTypes), REQUEST_OPTIONS);
                    }
                });

        // The adapter must exist before addNewVariation below, since that calls
        // notifyItemInserted.
        adapter = new VariationsAdapter();
        createItemTouchHelper().attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // On a fresh start with one variation or none, option types are rebuilt, from the product's
        // size and colour attributes or else from its discovery category, and a fresh variation is
        // appended. Both branches write into variations.get(0) when a variation is present.
        if (!restored && (product.hasSingleVariation() || variations.size() < 1)) {
            // Product attributes take precedence: size is added before color here, so option
            // column 0 is size when present.
            if (product.hasAttributes()) {
                variationOptionTypes = new ArrayList<>();
                if (!variations.isEmpty()) {
                    // Clearing the first variation's options keeps them aligned with the rebuilt
                    // option types; old options would otherwise be labelled by the wrong types.
                    variations.get(0).setOptions(new ArrayList<Variation.Option>());
                }
                addOptionFromProductAttribute("size");
                addOptionFromProductAttribute("color");
            } else {
                addOptionFromCategoryId();
            }

            // Add a new variation
            addNewVariation(false, true);
        }


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Hiding the keyboard when a drag starts closes any open quantity edit.
                    KeyboardUtil.hideKeyboard(getActivity());
                }
            }
        });
        return rootView;
    }

    /**
     * Asks the attribute manager for the category's default color type and its size types, and
     * acts only if at least one exists; otherwise variationOptionTypes stays as copied from the
     * product. Color is added before the first size type, the reverse of the attribute path. For
     * each type added, a default option is appended to the first variation so option i still
     * matches type i. For example, a category with no color type but two size types yields one
     * type, the first size type, and one default option on variation 0.
     */
    private void addOptionFromCategoryId() {
        ProductAttributeType productAttributeType = ProductAttributeTypesManager.get().getDefaultColorType(product.getDiscoveryCategoryId());
        ArrayList<ProductAttributeType> productAttributeTypes = ProductAttributeTypesManager.get().getSizeTypes(product.getDiscoveryCategoryId());

        if (productAttributeType != null || (productAttributeTypes != null && !productAttributeTypes.isEmpty())) {
            variationOptionTypes = new ArrayList<>();
            if (!variations.isEmpty()) {
                variations.get(0).setOptions(new ArrayList<Variation.Option>());
            }

            if (productAttributeType != null) {
                variationOptionTypes.add(new VariationOptionType(getActivity(), productAttributeType));
                if (!variations.isEmpty()) {
                    variations.get(0).getOptions().add(Variation.Option.createDefault());
                }
            }

            // Add "Size" option
            if (productAttributeTypes != null && !productAttributeTypes.isEmpty()) {
                variationOptionTypes.add(new VariationOptionType(getActivity(), productAttributeTypes.get(0)));
                if (!variations.isEmpty()) {
                    variations.get(0).getOptions().add(Variation.Option.createDefault());
                }
            }
        }
    }

    /**
     * Appends to variationOptionTypes, so the caller must already have created a fresh list. An
     * attribute that is missing or has an empty name adds nothing. The option type is looked up by
     * the attribute's type id, and the first variation gets a default option built from the
     * attribute itself.
     */
    private void addOptionFromProductAttribute(String attributeType) {
        ProductAttribute attribute = product.getAttribute(attributeType);

        if (attribute != null && !TextUtils.isEmpty(attribute.getName())) {
            ProductAttributeType productAttributeType = ProductAttributeTypesManager.get()
                    .getProductAttributeType(attribute.getTypeId());
            variationOptionTypes.add(new VariationOptionType(getActivity(), productAttributeType));
            if (!variations.isEmpty()) {
                variations.get(0).getOptions().add(Variation.Option.createDefault(attribute));
            }
        }

    }

    private ItemTouchHelper createItemTouchHelper() {
        // Rows can be dragged up or down; the swipe directions are 0, so no swipe is handled.
        return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // The adapter doesn't override getItemViewType, so every row has the same type and
                // this check passes for any pair.
                if (viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                }

                // Notify the adapter of the move
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                // Swapping the dragged row with the row it passes keeps the list order equal to
                // the screen order. For example, dragging row 0 down past rows 1 and 2 swaps (0,1)
                // and then (1,2).
                Collections.swap(variations, from, to);
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // We won't swipe :(
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                // Lifts the dragged row to elevation 100 while it is held and drops it back to 0
                // on release, so it draws above its neighbours.
                ViewCompat.setTranslationZ(viewHolder.itemView, isCurrentlyActive ? 100 : 0);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All four values go under the keys onCreateView reads back; the option types are saved so
        // edits made on the options screen survive recreation.
        outState.putParcelableArrayList(VARIATIONS, variations);
        outState.putParcelableArrayList("OPTIONS", variationOptionTypes);
        outState.putParcelable(PRODUCT, product);
        outState.putBoolean("USE_VARIATION_PRICES", useVariationPrices);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The save menu provides action_save, handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sale flag, sale price and original price are copied onto the row whose id
        // matches; the loop stops at the first match.
        if (requestCode == PRICE_DIALOG && resultCode == Activity.RESULT_OK) {
            Variation v = data.getParcelableExtra("VARIATION");
            for (int i = 0; i < variations.size(); i++) {
                Variation v1 = variations.get(i);
                if (v1.getId().equals(v.getId())) {
                    v1.setSaleActive(v.isSaleActive());
                    v1.setSalePrice(v.getSalePrice());
                    v1.setOriginalPrice(v.getOriginalPrice());
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        } else if (requestCode == REQUEST_OPTIONS && resultCode == Activity.RESULT_OK) {
            // Both lists are replaced by the options screen's. A single variation with an empty
            // title is passed straight to onSave without validation; otherwise all rows are
            // rebound.
            variationOptionTypes = data.getParcelableArrayListExtra("OPTIONS");
            variations = data.getParcelableArrayListExtra(VARIATIONS);
            if (variations != null && variations.size() == 1 && variations.get(0) != null && TextUtils.isEmpty(variations.get(0).getTitle())) {
                listener.onSave(product, variations, variationOptionTypes, useVariationPrices);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_save) {
            KeyboardUtil.hideKeyboard(getActivity());
            // Returns -1 when every row passes, otherwise the position of an invalid row, which is
            // then scrolled into view.
            int invalidIndex = Variation.areVariationsValid(variations, product.getCurrency(), useVariationPrices);
            if (invalidIndex == -1) {
                listener.onSave(product, variations, variationOptionTypes, useVariationPrices);
            } else {
                // Every row is rebound so its error texts appear.
                errorMode = true;
                adapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(invalidIndex);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The home button cancels in the same way as cancelEdit.
            cancelEdit();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Hands the unvalidated working state to onCancel after hiding the keyboard.
     */
    public void cancelEdit() {
        KeyboardUtil.hideKeyboard(getActivity());
        listener.onCancel(product, variations, variationOptionTypes, useVariationPrices);
    }

    /**
     * The new row is built from the current option types and pricing flag and goes at the end;
     * with three rows it lands at position 3, the index notified and scrolled to.
     */
    private void addNewVariation(boolean smoothScroll, boolean useAttribute) {
        variations.add(Variation.createNewVariation(product, variationOptionTypes, useVariationPrices, useAttribute));
        adapter.notifyItemInserted(variations.size() - 1);
        if (smoothScroll) {
            recyclerView.smoothScrollToPosition(variations.size() - 1);
        }
    }

    /**
     * index is the option column, and the option type comes from the manager by the column's id.
     * An "enum" type shows a single-choice list of the type's values, and the pick replaces option
     * index. A "string" type opens a text dialog that renames the existing option in place. Any
     * other type does nothing.
     */
    private void onOptionClicked(final int index, final Variation variation, Variation.Option option) {
        VariationOptionType currentProductAttributeType = variationOptionTypes.get(index);

        final ProductAttributeType type = ProductAttributeTypesManager.get().getProductAttributeType(currentProductAttributeType.getId());
        if (type.getType().equals("enum")) {
            final ArrayList<Variation.Option> values = type.getValues();
            final ArrayAdapter<Variation.Option> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple, R.id.txtTitle, values);
            new ElletorAlertDialog.Builder(getActivity())
                    .setTitle(type.getName())
                    .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Variation.Option newOption = values.get(which);
                            MixpanelHelper.track(getActivity(), "Product: Variation: Edit Option", MixpanelHelper.createVariationOptionParams(product, variationOptionTypes.get(index), newOption));
                            // The chosen value from the type's list becomes the variation's option
                            // at this column.
                            variation.setOption(index, newOption);
                            // Clears the duplicate mark so the duplicate error disappears from
                            // this row at the next bind.
                            variation.setDuplicate(false);
                            // The qualified name is needed because the local ArrayAdapter named
                            // adapter shadows the field.
                            VariationsFragment.this.adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }).create().show();
        } else if (type.getType().equals("string")) {
            ElletorEditTextDialog.Builder builder = new ElletorEditTextDialog.Builder();

            builder.setDefaultValue(option.getName())
                    .setTitle(currentProductAttributeType.getName())
                    .setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    .setListener(new ElletorEditTextDialog.Listener() {
                        @Override
                        public boolean onPositiveClick(ElletorEditTextDialog dialog, String text) {
                            // The option object already held by the variation is renamed rather
                            // than replaced.
                            final Variation.Option newOption = variation.getOptions().get(index);
                            newOption.setName(text);
                            MixpanelHelper.track(getActivity(), "Product: Variation: Edit Option", MixpanelHelper.createVariationOptionParams(product, variationOptionTypes.get(index), newOption));
                            VariationsFragment.this.adapter.notifyDataSetChanged();
                            dialog.dismiss();
                            return true;
                        }

                        @Override
                        public boolean onNegativeClick(String text) {
                            return false;
                        }

                        @Override
                        public boolean isValid(String text) {
                            // Empty text is reported as invalid.
                            return !TextUtils.isEmpty(text);
                        }
                    }).show(getActivity());
        }
    }

    /**
     * With pricing off, the merchant is asked first; Continue checks the switch, whose listener
     * sets useVariationPrices and rebinds the rows, and then opens the price dialog.
     */
    private void onPriceClicked(final Variation variation) {
        if (useVariationPrices) {
            showPriceDialog(variation);
        } else {
            new ElletorAlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.variation_turn_on_pricing_alert))
                    .setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toggleVariationPrices.setChecked(true);
                            dialog.dismiss();
                            showPriceDialog(variation);
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void showPriceDialog(final Variation variation) {
        // Show the VariationPriceDialogFragment to set sale and regular prices
        VariationPriceDialogFragment fragment = VariationPriceDialogFragment.createInstance(variation, product.getCurrency());
        // With this fragment as target under PRICE_DIALOG, the dialog's result can reach
        // onActivityResult.
        fragment.setTargetFragment(this, PRICE_DIALOG);
        fragment.show(getFragmentManager(), "VariationPriceDialogFragment.TAG");
    }

    /**
     * Caches a row's views; onBindViewHolder resets each of them on every bind, since holders are
     * recycled across variations.
     */
    static class VariationViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout optionLayout;
        private ElletorQuantityEditText quantity;
        private TextView txtPriceLabel;
        private TextView txtPriceSubtitle;
        private View layoutPrice;
        private ImageButton btnMore;
        private TextView txtPrice;
        private TextView txtError;

        public VariationViewHolder(View itemView) {
            super(itemView);
            optionLayout = (LinearLayout) itemView.findViewById(R.id.optionLayout);
            quantity = (ElletorQuantityEditText) itemView.findViewById(R.id.inputVariationQuantity);
            layoutPrice = itemView.findViewById(R.id.layoutPrice);
            txtPriceLabel = (TextView) itemView.findViewById(R.id.txtPriceLabel);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPriceEdit);
            txtPriceSubtitle = (TextView) itemView.findViewById(R.id.txtPriceSubtitle);
            txtError = (TextView) itemView.findViewById(R.id.txtError);
            btnMore = (ImageButton) itemView.findViewById(R.id.btnMore);
        }
    }

    /**
     * The popup is anchored to the row's anchor view and offers duplicate, remove and price
     * editing for the given variation.
     */
    private void showPopupMenu(View anchor, final Variation variation) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_duplicate) {
                    duplicateVariation(variation);
                } else if (item.getItemId() == R.id.action_remove) {
                    deleteVariation(variation);
                } else if (item.getItemId() == R.id.action_edit_price) {
                    onPriceClicked(variation);
                }
                return true;
            }
        });
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_variation, popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * With a single row, that row is replaced by a fresh variation with pricing off and passed at
     * once to onSave with pricing false, without notifying the adapter. With more rows, the
     * variation's position comes from indexOf and is removed only if it was found.
     */
    private void deleteVariation(Variation variation) {
        if (variations.size() == 1) {
            // Re-add a variation first
            variations.remove(0);
            variations.add(Variation.createNewVariation(product, variationOptionTypes, false, true));
            listener.onSave(product, variations, variationOptionTypes, false);
        } else {
            int index = variations.indexOf(variation);
            if (index != -1) {
                variations.remove(index);
                adapter.notifyItemRemoved(index);
            }
        }
    }

    /**
     * The copy goes right after the original with a new dummy id, so the price result still
     * matches one row. For example, duplicating row 2 inserts at 3. The list changes at once, but
     * the adapter is told of the insert 250 ms later through a post on the RecyclerView.
     */
    private void duplicateVariation(Variation variation) {
        int variationIndex = variations.indexOf(variation);
        final int index = variationIndex + 1;
        Variation newVariation = new Variation(variation);
        newVariation.assignUniqueDummyId();
        variations.add(index, newVariation);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemInserted(index);
            }
        }, 250);
    }

    /**
     * Reads the fragment's fields directly, so any change to variations or variationOptionTypes
     * must be followed by a notify call.
     */
    private class VariationsAdapter extends RecyclerView.Adapter<VariationViewHolder> {

        @Override
        public VariationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_variation, parent, false);
            return new VariationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VariationViewHolder holder, int position) {
            Variation variation = variations.get(position);
            // The duplicate error shows only after a failed save.
            if (errorMode && variation.isDuplicate()) {
                holder.txtError.setVisibility(View.VISIBLE);
                holder.txtError.setText(getString(R.string.error_duplicate_variation));
            } else {
                holder.txtError.setVisibility(View.GONE);
            }

            // Option views are rebuilt on each bind because a recycled holder may still hold
            // another row's options.
            holder.optionLayout.removeAllViews();
            ArrayList<Variation.Option> options = variation.getOptions();

            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    // Relies on every variation having no more options than there are option
                    // types; type i names option i.
                    VariationOptionType type = variationOptionTypes.get(i);
                    Variation.Option option = options.get(i);
                    ElletorTextView txtLabel, txtValue, txtSubtitle;
                    View child = LayoutInflater.from(getActivity()).inflate(R.layout.variation_option_item, holder.optionLayout, false);
                    child.setId(View.generateViewId());
                    txtLabel = (ElletorTextView) child.findViewById(R.id.txtLabel);
                    txtLabel.setText(type.getName());
                    txtValue = (ElletorTextView) child.findViewById(R.id.txtValue);
                    txtValue.setText(option.getName());
                    txtSubtitle = (ElletorTextView) child.findViewById(R.id.txtSubtitle);
                    if (errorMode && !option.isValid()) {
                        txtSubtitle.setVisibility(View.VISIBLE);
                        txtSubtitle.setText((StringUtils.getErrorString(getActivity(), getString(R.string.error_variation_empty_option))));
                    } else {
                        txtSubtitle.setVisibility(View.GONE);
                    }
                    // The tags carry this row's variation, option and column, so the click handler
                    // opens the dialog for what is bound now.
                    child.setTag(R.id.tag_variation, variation);
                    child.setTag(R.id.tag_option, option);
                    child.setTag(R.id.tag_index, i);
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onOptionClicked((int) v.getTag(R.id.tag_index), (Variation) v.getTag(R.id.tag_variation), (Variation.Option) v.getTag(R.id.tag_option));
                        }
                    });
                    holder.optionLayout.addView(child);
                }
            }

            // The currency symbol is drawn as the price field's left drawable;
            // Currency.getInstance throws IllegalArgumentException if the product's currency is
            // not a valid ISO 4217 code.
            Currency currency = Currency.getInstance(product.getCurrency());
            TextDrawable textDrawable = new TextDrawable(currency.getSymbol(), getResources().getColor(R.color.txt_grey), holder.txtPrice.getTextSize());
            textDrawable.setBounds(0, 0, textDrawable.getIntrinsicWidth(), getTopSpace(holder.txtPriceLabel));
            holder.txtPrice.setCompoundDrawables(textDrawable, null, null, null);
            holder.txtPrice.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_default));

            if (useVariationPrices) {
                // The price text is shown only with pricing on; otherwise the field is cleared,
                // disabled and its layout hidden.
                holder.txtPrice.setText(variation.getPriceString(VariationsFragment.this.product.getCurrency()));
            } else {
                holder.txtPrice.setText(null);
            }

            holder.txtPrice.setEnabled(useVariationPrices);
            holder.layoutPrice.setVisibility(useVariationPrices ? View.VISIBLE : View.GONE);

            // Bind the quantity view
            holder.quantity.setTag(variation);
            holder.quantity.setup(variation.getQuantity(), new ElletorQuantityEditText.Listener() {
                @Override
                public void onValueChanged(ElletorQuantityEditText quantity, int value) {
                    final Variation variation = (Variation) quantity.getTag();
                    variation.setQuantity(value);
                    // A value of -1 means unlimited: -1 sets unlimited to true, while 5 sets it to
                    // false.
                    variation.setUnlimited(value == -1);
                }
            });

            // Only values below -1 count as an invalid quantity.
            if (errorMode && variation.getQuantity() < -1) {
                holder.quantity.setSubtitle(StringUtils.getErrorString(getActivity(), getString(R.string.error_variation_empty_quantity)));
            } else {
                holder.quantity.setSubtitle("");
            }

            holder.layoutPrice.setTag(variation);
            holder.layoutPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Variation variation = (Variation) v.getTag();
                    onPriceClicked(variation);
                }
            });

            // A price error is shown only when variation pricing is on.
            if (errorMode && useVariationPrices && !variation.isPriceValid(product.getCurrency())) {
                holder.txtPriceSubtitle.setText(StringUtils.getErrorString(getActivity(), getString(R.string.error_variation_invalid_price)));
            } else {
                holder.txtPriceSubtitle.setText("");
            }

            holder.btnMore.setTag(variation);
            // The row's anchor view is stored on the button so the popup opens at that anchor.
            holder.btnMore.setTag(R.id.anchor, holder.itemView.findViewById(R.id.anchor));
            holder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Variation variation = (Variation) v.getTag();
                    final View anchor = (View) v.getTag(R.id.anchor);
                    showPopupMenu(anchor, variation);
                }
            });
        }

        /**
         * Measures the price label's ascent with its typeface and size. Paint.ascent is negative,
         * since it lies above the baseline, and the int cast truncates toward zero; for example,
         * an ascent of -27.8 becomes -27.
         */
        private int getTopSpace(TextView txtPriceLabel) {
            Paint tmpPaint = new Paint();
            tmpPaint.setTypeface(txtPriceLabel.getTypeface());
            tmpPaint.setTextSize(txtPriceLabel.getTextSize());
            return (int) tmpPaint.ascent();
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the working list.
            return variations.size();
        }
    }
}
