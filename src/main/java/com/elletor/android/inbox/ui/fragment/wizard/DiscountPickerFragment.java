/*
 * Lets a wizard step pick one published discount of a store, or create or search for one. loadData
 * asks MerchantStoreManager for the store's discounts, and the answer comes back as a
 * DiscountsEvent to the Otto subscriber. That subscriber keeps only published discounts and hands
 * them to the base picker's onDataLoaded. Picking a row stores the discount on the
 * DiscountSelectStep. The search and add screens are started for a result, and whatever they
 * return is put at the top of the list through selectModelOnTop.
 */
package com.elletor.android.inbox.ui.fragment.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.inbox.SearchDiscountsActivity;
import com.elletor.android.inbox.model.wizard.DiscountSelectStep;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.MerchantDiscountActivity;
import com.elletor.android.merchant.api.event.DiscountsEvent;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.util.DiscountsUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class DiscountPickerFragment extends WizardPickerFragment<Discount> {
    /**
     * The two request codes let onActivityResult tell a search result apart from a newly created
     * discount.
     */
    private static final int REQUEST_DISCOUNTS = 102;
    private static final int REQUEST_DISCOUNT = 103;

    public static DiscountPickerFragment newInstance(final DiscountSelectStep step, final String storeId) {
        DiscountPickerFragment fragment = new DiscountPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable("STEP", step);
        args.putString("STORE_ID", storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getModelType() {
        return Discount.class.getSimpleName();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.inbox_segment_select_discount);
    }

    @Override
    public void loadData() {
        MerchantStoreManager.getInstance().getDiscounts(getActivity(), getStoreId(), false);
    }

    @Subscribe
    public void onDiscountsEvent(DiscountsEvent event) {
        // Events for other stores are ignored; TextUtils.equals also counts two null ids as equal.
        if (TextUtils.equals(getStoreId(), event.getStoreId())) {
            if (event.isSuccess()) {
                // Copies the event's list so that dropping unpublished entries does not change the
                // list held by the event.
                ArrayList<Discount> discounts = new ArrayList<>(event.getDiscounts());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the copy.
                for (Iterator<Discount> iterator = discounts.iterator(); iterator.hasNext();) {
                    final Discount discount = iterator.next();
                    if (!discount.isPublished()) {
                        iterator.remove();
                    }
                }
                onDataLoaded(discounts);

            } else {
                displayErrorLoad();
            }
        }
    }

    @Override
    public String getId(Discount model) {
        return model.getId();
    }

    @Override
    public void onBind(final ViewHolder viewHolder, final Discount model) {
        viewHolder.title.setText(model.getTitle());
        viewHolder.summary.setText(DiscountsUtil.getSummaryString(getActivity(), model));
    }

    @Override
    public String getEmptyString() {
        // The two line separators leave one blank line between the empty message and the follow-up
        // hint.
        return getString(R.string.discounts_empty)
                + System.getProperty("line.separator")
                + System.getProperty("line.separator")
                + getString(R.string.store_settings_go_ahead);
    }

    @Override
    public void didSelect(final Discount model) {
        // The cast relies on the step given to newInstance under "STEP" being a
        // DiscountSelectStep.
        DiscountSelectStep step = (DiscountSelectStep) getStep();
        step.setDiscount(model);
    }

    @Override
    public boolean hasSearch() {
        return true;
    }

    @Override
    public void onSearchPressed() {
        // Opens discount search for this store, passing null for both of the last two arguments.
        startActivityForResult(SearchDiscountsActivity.createInstance(getActivity(), getStoreId(), null, null), REQUEST_DISCOUNTS);
    }

    @Override
    public boolean hasAddButton() {
        return true;
    }

    @Override
    public void onAddButtonPressed() {
        startActivityForResult(MerchantDiscountActivity.createInstance(getActivity(), getStoreId(), null), REQUEST_DISCOUNT);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The search screen returns an ArrayList under "RESULT"; only its first element is used,
        // and only when the result is OK and carries data.
        if (requestCode == REQUEST_DISCOUNTS && resultCode == Activity.RESULT_OK && data != null) {
            final ArrayList<Discount> discounts = data.getParcelableArrayListExtra("RESULT");
            final Discount discount = discounts.get(0);
            selectModelOnTop(discount);

        } else if (requestCode == REQUEST_DISCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            // The create screen returns the single new discount under "DISCOUNT".
            final Discount discount = data.getParcelableExtra("DISCOUNT");
            selectModelOnTop(discount);

        } else {
            // Any other request code or a cancelled result goes to the base picker.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
