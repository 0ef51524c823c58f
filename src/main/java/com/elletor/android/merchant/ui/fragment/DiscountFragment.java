/*
 * Edits one discount through a RecyclerView form built from a flat list of row holders, where each
 * row's listener writes the user's edits straight into the held Discount. newInstance packs the
 * store id, currency, discount and an optional hint into the arguments. onAttach reads them and
 * builds a second Discount from the argument as the original, and onCreateView then lets saved
 * state override these values. A change of type, a date, the minimum price (which arrives as an
 * Otto bus event while the fragment is resumed) or the applicable products (which arrive as an
 * activity result) rebuilds the whole row list through createViewHolders. Saving checks the rows
 * in order and passes the edited and original discounts to the host activity's Listener; delete,
 * cancel and share come from the options menu.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.MerchantDiscountApplicableActivity;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.Hint;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.dialog.DiscountThresholdDialogFragment;
import com.elletor.android.merchant.ui.holder.BigEditTextViewHolder;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.DividerViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.HintViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.PercentViewHolder;
import com.elletor.android.merchant.ui.holder.PriceViewHolder;
import com.elletor.android.merchant.ui.holder.SectionTitleViewHolder;
import com.elletor.android.merchant.ui.holder.ToggleAndEditTextViewHolder;
import com.elletor.android.merchant.ui.holder.ToggleAndProductSimpleViewHolder;
import com.elletor.android.merchant.ui.holder.discount.NumberPickerViewHolder;
import com.elletor.android.merchant.ui.holder.discount.TypeViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductSimpleViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductToggleViewHolder;
import com.elletor.android.model.Product;
import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.DiscountsUtil;
import com.elletor.android.util.EditTextInputUtil;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.ShareUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements PriceViewHolder.AmountValidator so the money-off price row can ask this fragment
 * whether an entered amount is acceptable and which error text to show.
 */
public class DiscountFragment extends Fragment implements PriceViewHolder.AmountValidator {

    /**
     * Id given to the threshold dialog; onDialogEvent compares incoming bus events against it so
     * that only this dialog's result changes the minimum price.
     */
    private static final String DIALOG_THRESHOLD_ID = "dialog_threshold_code";
    /**
     * These keys serve both the arguments bundle filled by newInstance and the saved-state bundle
     * written in onSaveInstanceState.
     */
    private static final String STORE_ID = "STORE_ID";
    private static final String STORE_CURRENCY = "STORE_CURRENCY";
    private static final String DISCOUNT = "DISCOUNT";
    private static final String DISCOUNT_ORIGINAL = "DISCOUNT_ORIGINAL";
    private static final String TEMP_PRICE = "TEMP_PRICE";
    private static final String TEMP_PERCENT = "TEMP_PERCENT";
    private static final String HINT = "HINT";
    /**
     * The promo code row uses this input type for plain text with capital letters and no
     * suggestions.
     */
    public static final int DISCOUNT_CODE_INPUT_TYPE = InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    /**
     * Request code for the applicable-products activity, checked in onActivityResult.
     */
    private static final int REQUEST_APPLICABLE = 10;
    /**
     * REQUEST_FROM and REQUEST_TO are never sent to an activity; showDateDialog and applyDateRules
     * use them to tell which date field a picker edits.
     */
    private static final int REQUEST_FROM = 11;
    private static final int REQUEST_TO = 12;

    /**
     * Caps the promo code at 60 characters, the same length the code row is built with.
     */
    public static final InputFilter[] DISCOUNT_CODE_INPUT_FILTER =
            new InputFilter[]{new InputFilter.LengthFilter(60)};

    private Listener listener;
    private Hint hint;
    private Discount discount;
    /**
     * Passed unchanged next to the edited discount to onSave and onCancel; only onAttach and saved
     * state set it.
     */
    private Discount discountOriginal;
    private String storeId;
    private String storeCurrency;

    private RecyclerView recyclerView;
    private MerchantViewHolderAdapter adapter;

    /**
     * Replaced by a new list on every createViewHolders call; the adapter reads this field on each
     * access, so it always sees the current list.
     */
    private List<MerchantViewHolder> viewHolders;
    /**
     * Position of the amount row in viewHolders, or -1 before the first build; typeChanged
     * compares old and new values to choose how much to refresh.
     */
    private int indexOfAmountViewHolder = -1;

    /**
     * Last money-off amount entered. Together with tempPercent it lets a type switch restore the
     * amount the other type had, e.g. typing 5.00, switching to percent and back sets the amount
     * to "5.00" again.
     */
    private String tempPrice = null;
    /**
     * Zero counts as unset: onSaveInstanceState skips it when it is 0.
     */
    private double tempPercent = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called and the delete/share menu never
        // appears.
        setHasOptionsMenu(true);

        final Context context = inflater.getContext();

        // retrieve saved values
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STORE_ID)) {
                storeId = savedInstanceState.getString(STORE_ID);
            }
            if (savedInstanceState.containsKey(STORE_CURRENCY)) {
                storeCurrency = savedInstanceState.getString(STORE_CURRENCY);
            }
            if (savedInstanceState.containsKey(DISCOUNT)) {
                discount = savedInstanceState.getParcelable(DISCOUNT);
            }
            if (savedInstanceState.containsKey(DISCOUNT_ORIGINAL)) {
                discountOriginal = savedInstanceState.getParcelable(DISCOUNT_ORIGINAL);
            }
            if (savedInstanceState.containsKey(TEMP_PERCENT)) {
                tempPercent = savedInstanceState.getDouble(TEMP_PERCENT);
            }
            if (savedInstanceState.containsKey(TEMP_PRICE)) {
                tempPrice = savedInstanceState.getString(TEMP_PRICE);
            }
        }

        View rootView = inflater.inflate(R.layout.fragment_store_shipping_edit, container, false);

        // The grey background shows between the card-style rows built in createViewHolders.
        rootView.setBackgroundColor(getResources().getColor(R.color.grey_bg));

        View fab = rootView.findViewById(R.id.btnFab);
        // The floating button is the only save trigger in this fragment; save() checks the rows
        // before anything reaches the listener.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Side padding is added on top of the recycler's layout padding rather than replacing it.
        int paddingSide = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        recyclerView.setPadding(
            recyclerView.getPaddingLeft() + paddingSide, recyclerView.getPaddingTop(),
            recyclerView.getPaddingRight() + paddingSide, recyclerView.getPaddingBottom());

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Returning the field, not a captured list, means a rebuilt list is seen after a notify
        // call without setting a new adapter.
        adapter = new MerchantViewHolderAdapter() {
            @Override
            public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Closes the soft keyboard as soon as the user starts dragging the list, so it
                // doesn't cover rows being scrolled to.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    hideKeyboard();
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // Needs discount to be non-null, which onAttach or saved state provides, because every row
        // reads from it.
        resetView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only between onResume and onPause, so a threshold dialog
        // result is handled only while it is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Builds every row in display order: optional hint, title, promo code, type, amount,
     * conditions, optional limit and validity, published toggle, bottom padding. Card top/bottom
     * and section rows frame each group, and the amount row's position is stored in
     * indexOfAmountViewHolder.
     */
    private void createViewHolders() {
        viewHolders = new ArrayList<>();

        if(hint != null) {
            viewHolders.add(new HintViewHolder(hint.getKey(), hint.getTitle(), hint.getBody(), hint.getButtonText(),
                new HintViewHolder.Listener() {
                    @Override
                    public void onClick(View sender, int atIndex) {
                        // Dismissing the hint marks it done, clears the field so later rebuilds
                        // leave it out, and removes only that row; the card-top row added after it
                        // stays in place.
                        Hint.setDone(sender.getContext(), hint);
                        hint = null;
                        viewHolders.remove(atIndex);
                        adapter.notifyItemRemoved(atIndex);
                    }
            }));
            viewHolders.add(new CardTopViewHolder());
        }

        // Title
        viewHolders.add(new BigEditTextViewHolder(
            getString(R.string.merchant_product_title),
            discount.getTitle(),
            getString(R.string.discount_title_help), 50,

            new BigEditTextViewHolder.Listener() {

                @Override
                public void onTextChanged(String text) {
                    // For a discount with a dummy id, cleared text is stored as a null title
                    // rather than an empty string.
                    if (discount.hasDummyId() && TextUtils.isEmpty(text)) {
                        discount.setTitle(null);
                    } else {
                        discount.setTitle(text);
                    }
                }

            }));

        // Discount Code
        viewHolders.add(new ToggleAndEditTextViewHolder(
            getString(R.string.discount_require_promo_code),
            getString(R.string.discount_promo_code),
            discount.getCode(),
            getString(R.string.discount_promo_code_add),
            60, !TextUtils.isEmpty(discount.getCode()), DISCOUNT_CODE_INPUT_TYPE, DISCOUNT_CODE_INPUT_FILTER,

            new ToggleAndEditTextViewHolder.Listener() {
                @Override
                public void onStateChange(ToggleAndEditTextViewHolder who, boolean isActive) {
                    // Turning the toggle on copies the row's current text into the code; turning
                    // it off clears the code to null. The toggle starts on only when the discount
                    // already has a non-empty code.
                    if (isActive) {
                        discount.setCode(who.getText());
                    } else {
                        discount.setCode(null);
                    }
                }

                @Override
                public void onTextChanged(String text) {
                    discount.setCode(text);
                }
            }));

        // Type
        viewHolders.add(new CardBottomViewHolder());
        viewHolders.add(new SectionTitleViewHolder(getString(R.string.discount_type)));
        viewHolders.add(new CardTopViewHolder());

        viewHolders.add(new TypeViewHolder(Discount.getSupportedTypes(), Discount.getSupportedTypesLabels(getActivity()), discount.getType(), new TypeViewHolder.Listener() {

            @Override
            public void onTypeChanged(String type) {
                // A rebuild runs only when the type really changes, so reselecting the current
                // type leaves the rows alone.
                if (!TextUtils.equals(discount.getType(), type)) {
                    discount.setType(type);
                    typeChanged();
                }
            }

        }));

        // Amount
        indexOfAmountViewHolder = viewHolders.size();

        if("money_off".equals(discount.getType())) {
            String s = null;
            if (discount.getAmount() != null) {
                s = discount.getAmount();
            }
            // Passing this as validator routes the row's checks to isValidPrice and
            // getErrorMessage below.
            PriceViewHolder priceViewHolder = new PriceViewHolder(getString(R.string.discount_type_money_hint, discount.getCurrency()), s, discount.getCurrency(), this, new PriceViewHolder.Listener() {

                @Override
                public void onPriceChanged(String price) {
                    // Ignored unless the discount is currently money_off, so only money-off input
                    // sets the amount and tempPrice.
                    if("money_off".equals(discount.getType())) {
                        setNewPriceAmount(price);
                    }
                }

                @Override
                public void onEmptyInput() {
                    discount.setAmount(null);
                }

            });
            priceViewHolder.setMarginTop(false);
            viewHolders.add(priceViewHolder);
        } else if("percent_off".equals(discount.getType())) {

            Double d = null;
            if(discount.getAmount() != null) {
                d = discount.getAmountAsDouble();
            }
            viewHolders.add(new PercentViewHolder(getString(R.string.discount_type_percent_hint), d, true, 1, 100, 0, new PercentViewHolder.Listener() {

                @Override
                public void onPercentChanged(double percent) {
                    if("percent_off".equals(discount.getType())) {
                        // The percent is cut to a whole number before storing, e.g. 12.7 is kept
                        // as 12 both in the amount ("12") and in tempPercent.
                        setNewPercentAmount((long) percent);
                    }
                }

                @Override
                public void onEmptyInput() {
                    // Clearing the field stores a null amount but leaves tempPercent as it was.
                    discount.setAmount(null);
                }

            }));
        }

        // Condition
        viewHolders.add(new CardBottomViewHolder());
        viewHolders.add(new SectionTitleViewHolder(getString(R.string.discount_conditions)));
        viewHolders.add(new CardTopViewHolder());

        // Applies to
        String appliesToDisplayString = DiscountsUtil.getAppliesToDisplayString(getActivity(), discount);

        // Tapping opens the applicable-products activity; the changed discount comes back through
        // onActivityResult, which rebuilds the rows.
        viewHolders.add(new ProductSimpleViewHolder(getString(R.string.discount_applies_to), appliesToDisplayString, null,
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        launchApplyToPicker();
                    }
                }));

        viewHolders.add(new DividerViewHolder());

        // Minimum Price
        String minimumPriceDisplayString = getMinimumPriceDisplayString();
        // Shows the formatted minimum price, or null when none is set; tapping opens the threshold
        // dialog, whose answer arrives on the bus.
        viewHolders.add(new ProductSimpleViewHolder(
                getString(R.string.discount_threshold, discount.getCurrency()),
                minimumPriceDisplayString,
                getString(R.string.discount_threshold_add),
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        showThresholdDialog();
                    }
                }));

        // Limit
        if (discount.isExpirationEnabled()) {
            viewHolders.add(new DividerViewHolder());

            viewHolders.add(new NumberPickerViewHolder(getString(R.string.discount_number_of_uses), discount.getUseLimit(),
                    new NumberPickerViewHolder.Listener() {
                        @Override
                        public void onTextChanged(String text) {
                            // The limit is stored as the raw text from the picker row.
                            discount.setUseLimit(text);
                        }
                    }));
        }

        // Validity
        viewHolders.add(new CardBottomViewHolder());

        if (discount.isExpirationEnabled()) {
            viewHolders.add(new SectionTitleViewHolder(getString(R.string.discount_validity)));
            viewHolders.add(new CardTopViewHolder());

            // Start Date
            viewHolders.add(new ProductSimpleViewHolder(
                    getString(R.string.discount_start_date),
                    DateUtil.getShortDateString(discount.getValidFrom()),
                    DateUtil.getShortDateFormatPattern(),
                    new ProductSimpleViewHolder.Listener() {
                        @Override
                        public void onClick(View caption, View text) {
                            showDateDialog(REQUEST_FROM, discount.getValidFrom());
                        }
                    }));
            viewHolders.add(new DividerViewHolder());

            // End Date
            final String validTo = discount.getValidTo();
            // validTo is taken when the rows are built; turning the toggle back on restores that
            // date only while the row still shows text, and turning it off clears the end date to
            // null.
            viewHolders.add(new ToggleAndProductSimpleViewHolder(
                    getString(R.string.discount_expire),
                    getString(R.string.discount_end_date),
                    DateUtil.getShortDateString(discount.getValidTo()),
                    DateUtil.getShortDateFormatPattern(),
                    !TextUtils.isEmpty(discount.getValidTo()),

                    new ToggleAndProductSimpleViewHolder.Listener() {
                        @Override
                        public void onStateChange(ToggleAndProductSimpleViewHolder who, boolean isActive) {
                            if(!isActive) {
                                discount.setValidTo(null);
                            } else if(!TextUtils.isEmpty(who.getText())){
                                discount.setValidTo(validTo);
                            }
                        }

                        @Override
                        public void onClick(View caption, View text) {
                            showDateDialog(REQUEST_TO, discount.getValidTo());
                        }
                    }));

            viewHolders.add(new CardBottomViewHolder());
        }

        // A spacer row between the validity card and the active card.
        viewHolders.add(new EmptyViewHolder());

        // Active
        viewHolders.add(new CardTopViewHolder());
        viewHolders.add(new ProductToggleViewHolder(
                getString(R.string.discount_is_active),
                discount.isPublished(),
                new ProductToggleViewHolder.Listener() {
                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        // The toggle maps directly to the status strings "published" and
                        // "unpublished"; the start state comes from isPublished().
                        if (isChecked) {
                            discount.setStatus("published");
                        } else {
                            discount.setStatus("unpublished");
                        }
                    }
                }));
        viewHolders.add(new CardBottomViewHolder());

        // Padding at the bottom
        viewHolders.add(new EmptyViewHolder((int) getResources().getDimension(
                R.dimen.merchant_product_bottom_padding)));
    }

    /**
     * Full rebuild followed by a full refresh, used after any change that can add, remove or
     * rewrite several rows.
     */
    private void resetView() {
        createViewHolders();
        adapter.notifyDataSetChanged();
    }

    /**
     * On a type change the amount is first reset from the stored value for the new type, e.g.
     * money_off with tempPrice "3.50" gives amount "3.50", and percent_off with tempPercent 15
     * gives 15, so the rebuilt amount row shows it.
     */
    private void typeChanged() {
        hideKeyboard();

        if("money_off".equals(discount.getType())) {
            discount.setAmount(tempPrice);
        } else if("percent_off".equals(discount.getType())) {
            discount.setAmount((long) tempPercent);
        }

        // The whole list is rebuilt. Only the amount row is refreshed when it keeps its position
        // and the list keeps its size; otherwise the whole list is refreshed.
        int oldIndex = indexOfAmountViewHolder;
        int oldSize = viewHolders.size();
        createViewHolders();

        // Switching between money_off and percent_off keeps the amount row at the same index and
        // the list at the same size, so only that one row is refreshed.
        if(indexOfAmountViewHolder != -1 && indexOfAmountViewHolder == oldIndex && viewHolders.size() == oldSize) {
            adapter.notifyItemChanged(indexOfAmountViewHolder);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * The dialog opens pre-filled with the current formatted minimum price; its result is
     * delivered as an ElletorEditTextDialogFragment.Event with DIALOG_THRESHOLD_ID and handled in
     * onDialogEvent.
     */
    private void showThresholdDialog() {
        ElletorEditTextDialogFragment f = DiscountThresholdDialogFragment.createInstance(
                DIALOG_THRESHOLD_ID,
                getString(R.string.discount_threshold, discount.getCurrency()),
                getMinimumPriceDisplayString(),
                getString(R.string.discount_threshold_help));

        f.show(getFragmentManager(), "ElletorEmailDialogFragment");
    }

    private void showDateDialog(final int requestId, final String date) {
        // The picker opens on the date already stored for the field being edited.
        Calendar cal = DateUtil.getCalendar(date);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Starts from the current time and then sets the chosen year, month and
                        // day, so every time field has to be set explicitly below.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        cal.set(Calendar.MILLISECOND, 0);

                        // A start date is stored as 00:00:00 and an end date as 23:59:59 of the
                        // chosen day, so the valid range covers whole days; the view is rebuilt
                        // only when the new string differs from the date the picker opened with.
                        if (requestId == REQUEST_FROM) {
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            String stringDate = DateUtil.getStringDate(cal);
                            if (!stringDate.equals(date)) {
                                discount.setValidFrom(stringDate);
                                resetView();
                            }
                        } else if (requestId == REQUEST_TO) {
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);
                            String stringDate = DateUtil.getStringDate(cal);
                            if (!stringDate.equals(date)) {
                                discount.setValidTo(stringDate);
                                resetView();
                            }
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        applyDateRules(datePickerDialog, requestId);

        datePickerDialog.show();
    }

    /**
     * Applies a set of rules that specifies whether the date selected either from or to is valid.
     */
    private void applyDateRules(DatePickerDialog datePickerDialog, int requestId) {
        // Keeps the two dates ordered: the start picker cannot go past a set end date, and the end
        // picker cannot go before the start date, or before the present when there is no start
        // date.
        if (requestId == REQUEST_FROM) {
            // set the minimum date to now -1 sec
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

            // if valid to is set, set its date as the maximum
            if (!TextUtils.isEmpty(discount.getValidTo())) {
                datePickerDialog.getDatePicker().setMaxDate(DateUtil.getDate(discount.getValidTo()).getTime());
            }
        } else if (requestId == REQUEST_TO) {
            // if valid from is set, set its date as the minimum
            if (!TextUtils.isEmpty(discount.getValidFrom())) {
                datePickerDialog.getDatePicker().setMinDate(DateUtil.getDate(discount.getValidFrom()).getTime());
            } else {
                // else set the minimum date to now -1 sec
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            }
        }
    }

    private void hideKeyboard() {
        // Called on list drag and on type change, so no open text field keeps the keyboard over
        // the rebuilt rows.
        KeyboardUtil.hideKeyboard(getActivity());
    }

    @Subscribe
    public void onDialogEvent(ElletorEditTextDialogFragment.Event event) {
        // Events from other dialogs on the bus are ignored by matching the id.
        if ((DIALOG_THRESHOLD_ID).equals(event.getId())) {
            if(TextUtils.isEmpty(event.getValue())) {
                // An empty answer is stored as given, which removes the displayed minimum price.
                discount.setMinimumPrice(event.getValue());
            } else {
                try {
                    // Non-empty input is parsed according to the discount's currency; if parsing
                    // fails the previous minimum price is kept, but the view is still rebuilt.
                    String newValue = EditTextInputUtil.parseInputNumberString(event.getValue(), discount.getCurrency());
                    discount.setMinimumPrice(newValue);
                } catch (NumberFormatException e) {
                    // ignore, invalid input
                }
            }

            resetView();
        }
    }

    private void launchApplyToPicker() {
        // The activity gets the current discount and is expected to return the updated one under
        // the DISCOUNT extra.
        Intent i = MerchantDiscountApplicableActivity.createInstance(getActivity(), storeId, discount);
        startActivityForResult(i, REQUEST_APPLICABLE);
    }

    private void setNewPriceAmount(String value) {
        // Keeping tempPrice in step with the amount is what lets typeChanged restore it later.
        tempPrice = value;
        discount.setAmount(value);
    }

    private void setNewPercentAmount(long value) {
        tempPercent = value;
        // The amount is stored as the decimal string of the whole percent, e.g. 25 becomes "25".
        discount.setAmount(String.valueOf(value));
    }

    /**
     * Returns null when there is no discount yet or no minimum price; otherwise the minimum is
     * formatted with the discount's currency.
     */
    private String getMinimumPriceDisplayString() {
        String minimumPriceDisplayString =
                discount == null || discount.getMinimumPrice() == null ? null :
                        PriceFormatHelper.getPriceWithCurrency(
                             getActivity(), discount.getCurrency(),
                             discount.getMinimumPrice(), discount.getCurrency(), false);
        return  minimumPriceDisplayString;
    }

    @Override
    public boolean isValidPrice(BigDecimal bigDecimal, String currency) {
        // A price must be at least 0.01 and also pass Product.isValidPrice, e.g. 0 and 0.005 are
        // rejected.
        return bigDecimal.doubleValue() >= 0.01 && Product.isValidPrice(bigDecimal);
    }

    @Override
    public String getErrorMessage(boolean isRequired, String price) {
        // Chooses the error text only from whether the input is empty or not.
        return TextUtils.isEmpty(price) ? getString(R.string.price_error_empty) :
                getString(R.string.price_error_invalid);
    }

    // ================================================================================
    // Activity/Fragment lifecycle
    // ================================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Runs on every attach, including after recreation; the DISCOUNT argument must not be null
        // because it is used right away.
        storeId = getArguments().getString(STORE_ID);
        storeCurrency = getArguments().getString(STORE_CURRENCY);
        hint = getArguments().getParcelable(HINT);
        discount = getArguments().getParcelable(DISCOUNT);
        // The original is built from the argument discount; after recreation onCreateView replaces
        // it with the saved original.
        discountOriginal = new Discount(discount);

        // The temp values start from the existing amount, so a type switch and switch back
        // restores it.
        if(discount.getAmount() != null) {
            if ("money_off".equals(discount.getType())) {
                tempPrice = discount.getAmount();
            } else if ("percent_off".equals(discount.getType())) {
                tempPercent = discount.getAmountAsDouble();
            }
        }

        // The host need not implement Listener; without one, save, delete and cancel do nothing.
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
     * The only setup path shown for the arguments onAttach reads; hint may be null, which simply
     * leaves out the hint row.
     */
    public static DiscountFragment newInstance(String storeId, String storeCurrency, Discount discount, Hint hint){
        DiscountFragment fragment = new DiscountFragment();

        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putString(STORE_CURRENCY, storeCurrency);
        args.putParcelable(DISCOUNT, discount);
        args.putParcelable(HINT, hint);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STORE_ID, storeId);
        outState.putString(STORE_CURRENCY, storeCurrency);
        outState.putParcelable(DISCOUNT, discount);
        outState.putParcelable(DISCOUNT_ORIGINAL, discountOriginal);
        // Temp values are written only when set, which is why onCreateView checks each key before
        // reading.
        if (tempPercent != 0) {
            outState.putDouble(TEMP_PERCENT, tempPercent);
        }
        if (tempPrice != null) {
            outState.putString(TEMP_PRICE, tempPrice);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The delete menu is shown only for a discount that no longer has a dummy id.
        if (!discount.hasDummyId()) {
            // Not a new discount there will be a delete button.
            menuInflater.inflate(R.menu.discount_edit, menu);
        }
    }

    private boolean validateRequiredFields() {
        // Stops at the first invalid row: marks it, refreshes only that row, and scrolls to it in
        // a posted runnable so the scroll runs after the current message.
        for (int i = 0; i < viewHolders.size(); i++) {
            if (!viewHolders.get(i).isValid()) {
                viewHolders.get(i).setDisplayInvalid(true);
                adapter.notifyItemChanged(i);

                final int position = i;
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(position);
                    }
                });

                return false;
            }
        }

        return true;
    }

    private void save() {
        // The listener is called only when every row is valid and a host listener is attached.
        if (validateRequiredFields() && listener != null) {
            listener.onSave(storeId, discount, discountOriginal);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else goes to the superclass.
        boolean result = true;

        if (item.getItemId() == R.id.action_delete) {
            if (listener != null) {
                listener.onDelete(storeId, discount);
            }
        } else if (item.getItemId() == android.R.id.home) {
            cancelEdit();
        } else if (item.getItemId() == R.id.action_share) {
            shareDiscount();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void shareDiscount() {
        // Sharing needs the store from UserManager; if it isn't found, nothing happens.
        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        if (store != null) {
            ShareUtil.showChooser(getActivity(), store, discount);
        }
    }

    /**
     * Passes both the edited and original discount to the listener; the home button reaches it
     * through onOptionsItemSelected.
     */
    public void cancelEdit() {
        if (listener != null) {
            listener.onCancel(discount, discountOriginal);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data replaces the edited discount; the original is left
        // untouched, and the rows are rebuilt from the new object.
        if (requestCode == REQUEST_APPLICABLE && resultCode == Activity.RESULT_OK && data != null) {
            discount = data.getParcelableExtra(DISCOUNT);
            resetView();
        }
    }

    // ================================================================================
    // Listener
    // ================================================================================

    public interface Listener {

        /**
         * Receives the store id, the edited discount and the original from onAttach or saved
         * state, only after every row has passed its check.
         */
        public void onSave(String storeId, Discount discount, Discount discountOriginal);

        /**
         * Called from the home button or cancelEdit with the edited and original discounts.
         */
        public void onCancel(Discount discount, Discount discountOriginal);

        /**
         * Called from the delete menu item, which exists only for a discount without a dummy id.
         */
        public void onDelete(String storeId, Discount discount);

    }

}
