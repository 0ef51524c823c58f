/*
 * Shows a store's discounts in a list built on ItemsFragment, loads them through
 * MerchantStoreManager, and receives them as DiscountsEvent messages on the Otto bus, keeping only
 * events for its own store. Tapping a row or the add button opens MerchantDiscountActivity for a
 * result. The discount that comes back is then deleted, prepended or updated in the list, and a
 * newly created one triggers a share prompt. The search menu item filters the current data by
 * title or code on a background AsyncTask and hands the matches to onQueryDone.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.MerchantDiscountActivity;
import com.elletor.android.merchant.api.event.DiscountsEvent;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.DiscountsUtil;
import com.elletor.android.util.ShareUtil;
import com.elletor.android.util.TypefaceSpan;

import java.util.ArrayList;

/**
 * Product discounts
 */
public class DiscountsFragment extends ItemsFragment<Discount> implements View.OnClickListener {

    /**
     * Request code that links startDiscountActivity to the matching branch in onActivityResult.
     */
    private static final int REQUEST_DISCOUNT = 10;

    /**
     * Factory that puts the store ID in the arguments bundle under "STORE_ID", because Android
     * keeps fragment arguments when it recreates the fragment.
     */
    public static DiscountsFragment newInstance(String storeId) {
        DiscountsFragment fragment = new DiscountsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("STORE_ID", storeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, the system never calls onCreateOptionsMenu, and the search item would not
        // appear.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getEmptyText() {
        // Two line separators put a blank line between the empty message and the prompt that
        // follows it.
        return getString(R.string.discounts_empty)
                + System.getProperty("line.separator")
                + System.getProperty("line.separator")
                + getString(R.string.store_settings_go_ahead);
    }

    @Override
    public void onFabAddClick(View v) {
        // A null discount puts startDiscountActivity in "add" mode, which tracks the Add event and
        // opens an empty editor.
        startDiscountActivity(null);
    }

    @Override
    public void loadData(boolean reload) {
        // Returns nothing; the loaded list comes back later as a DiscountsEvent handled by
        // onDiscountsEvent.
        MerchantStoreManager.getInstance().getDiscounts(getActivity(), getStoreId(), reload);
    }

    /**
     * Otto delivers every DiscountsEvent to this subscriber, so events for other stores are
     * dropped by comparing store IDs.
     */
    @Subscribe
    public void onDiscountsEvent(DiscountsEvent event) {
        if (TextUtils.equals(event.getStoreId(), getStoreId())) {
            if (event.isSuccess()) {
                onDataLoaded(event.getDiscounts());
            } else {
                onDataLoadError();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolderForType(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discount, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void bindDataToViewHolder(RecyclerView.ViewHolder holder, Discount data) {
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.title.setText(data.getTitle());

        // Keep a tag of the data so we can quickly retrieve it from onClick()
        viewHolder.itemView.setTag(data);
        viewHolder.itemView.setOnClickListener(this);

        // The row icon shows whether the discount is published or hidden.
        if (data.isPublished()) {
            viewHolder.active.setImageResource(R.drawable.product_row_visible);
        } else {
            viewHolder.active.setImageResource(R.drawable.product_row_invisible);
        }

        CharSequence summary = DiscountsUtil.getSummaryString(viewHolder.itemView.getContext(), data);
        viewHolder.summary.setText(summary);

        // Rows are recycled, so both branches set the visibility of the used and validity lines
        // explicitly. When expiration is enabled, each line is shown only if its summary string is
        // not empty.
        if (data.isExpirationEnabled()) {
            String used = DiscountsUtil.getUsedSummaryString(viewHolder.itemView.getContext(), data);
            viewHolder.usedSummary.setText(used);
            viewHolder.usedSummary.setVisibility(TextUtils.isEmpty(used) ? View.GONE : View.VISIBLE);

            String validity = DiscountsUtil.getValiditySummaryString(viewHolder.itemView.getContext(), data);
            viewHolder.validitySummary.setText(validity);
            viewHolder.validitySummary.setVisibility(TextUtils.isEmpty(validity) ? View.GONE : View.VISIBLE);
        } else {
            viewHolder.usedSummary.setVisibility(View.GONE);
            viewHolder.validitySummary.setVisibility(View.GONE);
        }

        // Forces the row to be visible whatever visibility its reused view had before.
        viewHolder.itemView.setVisibility(View.VISIBLE);
    }

    private void showShareDiscountDialog(final Discount discount) {
        // The dialog is reached from onActivityResult, so it is skipped when the fragment no
        // longer has an activity.
        if (getActivity() != null) {
            new ElletorAlertDialog.Builder(getActivity())
                    .setTitle(R.string.discount_share_prompt_title)
                    .setMessage(R.string.discount_share_prompt_body)
                    .setPositiveButton(R.string.label_chooser_share, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareDiscount(discount);
                        }
                    })
                    .setNegativeButton(R.string.action_skip, null)
                    .show();
        }
    }

    private void shareDiscount(Discount discount) {
        // If UserManager has no private store for this ID, the share is skipped without any
        // message.
        PrivateStore store = UserManager.getInstance().getPrivateStore(getStoreId());
        if (store != null) {
            ShareUtil.showChooser(getActivity(), store, discount);
        }
    }

    /**
     * A null discount opens the add flow and a non-null one opens the edit flow; each sends a
     * different analytics event. The result returns with REQUEST_DISCOUNT.
     */
    private void startDiscountActivity(Discount discount) {
        if (discount == null) {
            MixpanelHelper.track(getActivity(), "Discounts: Add: Show",
                    MixpanelHelper.createJson("Store ID", getStoreId()));
        } else {
            MixpanelHelper.track(getActivity(), "Discounts: Update: Show",
                    MixpanelHelper.createStoreDiscountParams(getStoreId(), discount.getId()));
        }

        Intent intent = MerchantDiscountActivity.createInstance(getActivity(), getStoreId(), discount);
        startActivityForResult(intent, REQUEST_DISCOUNT);
    }

    @Override
    public void onClick(View v) {
        // The tag is the Discount that bindDataToViewHolder stored on the row.
        Object tag = v.getTag();
        if (tag instanceof Discount) {
            Discount discount = (Discount) tag;
            startDiscountActivity(discount);
        }
    }

    @Override
    public void addOrUpdateObject(Discount object) {
        // A discount not yet in the list (index -1) is put at the top, and the empty state is
        // rechecked. An existing one goes to the base class to be updated in place.
        if (getIndexForObject(object) == -1) {
            prependObject(object);
            checkIfEmpty();
        } else {
            super.addOrUpdateObject(object);
        }
    }

    @Override
    public boolean isUsingBus() {
        // Tells the base class that this fragment gets its data through the event bus.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 10 with a "DISCOUNT" extra deletes that discount. RESULT_OK with data adds
        // or updates it, and a true "NEW" extra also shows the share prompt. Any other result
        // leaves the list unchanged.
        if (requestCode == REQUEST_DISCOUNT) {
            Discount discount = null;
            if (data != null) {
                discount = data.getParcelableExtra("DISCOUNT");
            }

            if (resultCode == 10 && discount != null) {
                deleteObject(discount);
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                addOrUpdateObject(discount);
                if (data.getBooleanExtra("NEW", false)) {
                    showShareDiscountDialog(discount);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // getString and menu setup need an attached fragment, so nothing is added when the
        // fragment is detached.
        if (isAdded()) {
            inflater.inflate(R.menu.search, menu);

            MenuItem menuItem = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) menuItem.getActionView();

            SpannableString queryHint = new SpannableString(getString(R.string.merchant_search));
            // Applies the custom typeface to the whole hint text, from index 0 to its length.
            queryHint.setSpan(new TypefaceSpan(searchView.getContext()), 0, queryHint.length(), Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);

            searchView.setQueryHint(queryHint);
            // Stops the keyboard from switching to fullscreen extract mode, for example in
            // landscape.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // Both a submit and each text change run the filter, so the list updates as the user
            // types.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    submitQuery(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    submitQuery(s);
                    return true;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search clears the query with null. Returning false lets
                    // SearchView still run its default clear-and-close behaviour.
                    submitQuery(null);
                    return false;
                }
            });
        }
    }

    @Override
    public void doQuery(String query) {
        // Filters the current data off the main thread; the result comes back through onQueryDone.
        new AsyncQueryTask(query, getData()).execute();
    }

    /**
     * Holds the query and the list it filters, so the work in the background does not read the
     * fragment's fields.
     */
    private class AsyncQueryTask extends AsyncTask<Void, Void, ArrayList<Discount>> {

        String query;
        ArrayList<Discount> original;

        public AsyncQueryTask(String query, ArrayList<Discount> original) {
            this.query = query;
            this.original = original;
        }

        @Override
        protected ArrayList<Discount> doInBackground(Void... params) {
            ArrayList<Discount> discounts;

            // With no data loaded, the result stays null and is passed to onQueryDone as null.
            if (original == null) {
                discounts = null;
            } else {
                discounts = new ArrayList<>();
                // For example, the query "Sum" becomes "sum" and matches the title "Summer Sale"
                // or the code "SUM10".
                String lowerQuery = query.toLowerCase();
                for (Discount discount : original) {
                    // Matches on the lowercased title, or on the lowercased code when there is
                    // one. The query is lowercased too, so matching ignores case.
                    if (discount.getTitle().toLowerCase().contains(lowerQuery)) {
                        discounts.add(discount);
                    } else if (discount.getCode() != null && discount.getCode().toLowerCase().contains(lowerQuery)) {
                        discounts.add(discount);
                    }
                }
            }
            return discounts;
        }

        @Override
        public void onPostExecute(ArrayList<Discount> discounts) {
            // Runs on the main thread and passes the query with its matches back to the base
            // class.
            onQueryDone(query, discounts);
        }
    }

    /**
     * Caches the row's child views so binding does not look them up again for each row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView summary;
        TextView usedSummary;
        TextView validitySummary;
        ImageView active;
        CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.title);
            summary = (TextView) view.findViewById(android.R.id.summary);
            usedSummary = (TextView) view.findViewById(R.id.usedSummary);
            validitySummary = (TextView) view.findViewById(R.id.validitySummary);
            active = (ImageView) view.findViewById(R.id.imgActive);
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        }
    }
}
