/*
 * Lets the user pick one of a store's discounts, or create a new one, from a list that is searched
 * in memory. fetchObjects asks MerchantStoreManager for the store's discounts, and the result
 * arrives later as a DiscountsEvent through the Otto subscription. AsyncFilter keeps only
 * published discounts off the main thread and hands them to onObjectsLoaded. doQuery never goes to
 * the server: AsyncQueryTask filters the already loaded objects by title or code and returns them
 * through onQueryDone. newInstance stores all inputs as arguments, and onAttach reads them back,
 * so the fields are set only after attach.
 */
package com.elletor.android.inbox.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.inbox.SearchDiscountsActivity;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.MerchantDiscountActivity;
import com.elletor.android.merchant.api.event.DiscountsEvent;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.Hint;
import com.elletor.android.ui.fragment.SearchPickerFragment;
import com.elletor.android.util.DiscountsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiscountSearchFragment extends SearchPickerFragment<Discount> {

    /**
     * Bundle keys written by newInstance and read back in onAttach.
     */
    private static final String STORE_ID = "STORE_ID";
    private static final String STORE_CURRENCY = "STORE_CURRENCY";
    private static final String RECEIVER_NAME = "RECEIVER_NAME";
    private static final String ORIGINAL = "ORIGINAL";

    /**
     * Request code that onActivityResult checks to recognise the result of the new-discount
     * screen.
     */
    static final int REQUEST_NEW_DISCOUNT = 200;

    private String storeId;
    private String storeCurrency;
    private String receiverName;
    private Discount original;

    public static DiscountSearchFragment newInstance(String storeId, String storeCurrency, String receiverName) {
        // Passes a null original, so no discount starts checked.
        return newInstance(storeId, storeCurrency, receiverName, null);
    }

    public static DiscountSearchFragment newInstance(String storeId, String storeCurrency, String receiverName, Discount original) {
        DiscountSearchFragment fragment = new DiscountSearchFragment();
        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putString(STORE_CURRENCY, storeCurrency);
        args.putString(RECEIVER_NAME, receiverName);
        // original may be null; onAttach then reads back null and getInitialCheckedObjects returns
        // null.
        args.putParcelable(ORIGINAL, original);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments() is non-null only when the fragment was built through newInstance, which
        // always sets a Bundle.
        storeId = getArguments().getString(STORE_ID);
        storeCurrency = getArguments().getString(STORE_CURRENCY);
        receiverName = getArguments().getString(RECEIVER_NAME);
        original = getArguments().getParcelable(ORIGINAL);
    }

    @Override
    public void doQuery(String query, int page, boolean refresh) {
        // Only the objects already loaded are searched. If getObjects returns null, the query is
        // dropped and onQueryDone is never reached.
        ArrayList<Discount> discounts = getObjects();
        if (discounts != null) {
            new AsyncQueryTask(query, discounts).execute();
        }
    }

    @Override
    public String getCollectionEmptyString() {
        // getString needs an attached activity, so null is returned while detached.
        return getActivity() == null ? null : getString(R.string.store_settings_go_ahead);
    }

    @Override
    public void fetchObjects(Context context, String query, int page, boolean fullRefresh) {
        // Nothing is returned here: the list arrives later in onDiscountsEvent. query and page are
        // ignored, because the whole store list is requested at once.
        MerchantStoreManager.getInstance().getDiscounts(getActivity(), storeId, fullRefresh);
    }

    @Override
    protected ArrayList<Discount> getInitialCheckedObjects() {
        // Returns null rather than an empty list when no original discount was given.
        ArrayList<Discount> initialCheckedObjects = null;
        if (original != null) {
            initialCheckedObjects = new ArrayList<>();
            initialCheckedObjects.add(original);
        }
        return initialCheckedObjects;
    }

    @Subscribe
    public void onDiscountsEvent(DiscountsEvent event) {
        // The bus can carry discounts for other stores, so those events are ignored.
        // TextUtils.equals also treats two null ids as equal.
        if (!TextUtils.equals(event.getStoreId(), storeId)) {
            return;
        }

        if (event.isSuccess()) {
            onDiscountsLoaded(event.getDiscounts());
        } else {
            onErrorLoadDiscounts();
        }
    }

    private void onDiscountsLoaded(List<Discount> discounts) {
        new AsyncFilter(discounts).execute();
    }

    private void onErrorLoadDiscounts() {
        // Reports failure with a null list and false for both flags, unlike the success path,
        // which passes true for both.
        onObjectsLoaded(null, false, false);
    }

    @Override
    public int getLimit() {
        // There is no paging: all discounts come in one event, so the limit is unbounded.
        return Integer.MAX_VALUE;
    }

    @Override
    public CharSequence getTitleForObject(Discount object) {
        return object.getTitle();
    }

    @Override
    public CharSequence getDescriptionForObject(Discount object) {
        // The summary text needs an activity, so null is returned while detached.
        return getActivity() == null ? null : DiscountsUtil.getSummaryString(getActivity(), object);
    }

    @Override
    public boolean hasImages() {
        return false;
    }

    @Override
    public String getImageUrlForObject(Discount object) {
        return null;
    }

    @Override
    public String getIdForObject(Discount object) {
        return object.getId();
    }

    @Override
    public Intent getFullSearchActivity() {
        return SearchDiscountsActivity.createInstance(getActivity(), storeId, storeCurrency, receiverName);
    }

    @Override
    public boolean shouldDisplayAddNew() {
        return true;
    }

    @Override
    public boolean shouldHandleCheckedResult(ArrayList checked) {
        // True only for a non-null list in which every element is a Discount. For example, []
        // gives true, while [Discount, Product] stops at the Product and gives false.
        boolean canHandle = false;
        if (checked != null) {
            canHandle = true;
            for (Object object : checked) {
                if (!(object instanceof Discount)) {
                    canHandle = false;
                    break;
                }
            }
        }
        return canHandle;
    }

    @Override
    public long getTypingTimeout() {
        // Returns no typing delay, because doQuery only filters in memory.
        return 0;
    }

    @Override
    public void onAddNewClick() {
        // A default discount in the store currency. The title includes the receiver name only when
        // one was given.
        Discount discount  = Discount.createDefault(storeCurrency);
        if (receiverName != null) {
            discount.setTitle(getString(R.string.inbox_discount_default_title, receiverName));
        }
        // receiverName may be null here, unlike the guarded title above.
        discount.setCode(DiscountsUtil.generateRandomPromoCode(receiverName));

        Hint hint = null;
        // The hint is attached only until it is marked done for this key and store.
        if (!Hint.isDone(getActivity(), "INBOX_HINT_DISCOUNT", storeId)) {
            hint = new Hint("INBOX_HINT_DISCOUNT", storeId, getString(R.string.inbox_discount_hint_title), getString(R.string.inbox_discount_hint_body), getString(R.string.action_got_it));
        }
        Intent newDiscount = MerchantDiscountActivity.createInstance(getActivity(), storeId, discount, hint);
        startActivityForResult(newDiscount, REQUEST_NEW_DISCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries data for this request is handled here; everything
        // else goes to the base class. The discount returned in the "DISCOUNT" extra becomes the
        // only checked item.
        if (requestCode == REQUEST_NEW_DISCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            Discount discount = data.getParcelableExtra("DISCOUNT");
            ArrayList<Discount> selected = new ArrayList<>();
            selected.add(discount);
            setCheckedOnTop(selected);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Searches a list on a background thread and delivers the matches, together with their query,
     * back on the main thread.
     */
    private class AsyncQueryTask extends AsyncTask<Void,Void,ArrayList<Discount>> {

        String query;
        ArrayList<Discount> original;

        public AsyncQueryTask(String query, ArrayList<Discount> original) {
            this.query = query;
            this.original = original;
        }

        @Override
        protected ArrayList<Discount> doInBackground(Void... ignore) {
            ArrayList<Discount> filtered = new ArrayList<>();

            // Matches the lower-cased title, or the lower-cased code when one exists. The query is
            // lower-cased too, so matching ignores case. A discount with a
            // null title throws here.
            String lowerQuery = query.toLowerCase();
            for (Discount discount : original) {
                if (discount.getTitle().toLowerCase().contains(lowerQuery) ||
                        discount.getCode() != null && discount.getCode().toLowerCase().contains(lowerQuery)) {
                    filtered.add(discount);
                }
            }

            return filtered;
        }

        @Override
        public void onPostExecute(ArrayList<Discount> filtered) {
            // Runs on the main thread, so it can update the picker directly.
            onQueryDone(query, filtered);
        }

    }

    public void onQueryDone(String query, ArrayList<Discount> filtered) {
        // A local search covers the whole list, so it is reported as a successful full refresh
        // with false for the last flag, since no further pages exist.
        onQueryLoaded(query, filtered, true, true, false);
    }

    /**
     * Removes unpublished discounts from a loaded list on a background thread.
     */
    private class AsyncFilter extends AsyncTask<Void,Void,ArrayList<Discount>> {

        List<Discount> original;

        public AsyncFilter(List<Discount> original) {
            this.original = original;
        }

        @Override
        protected ArrayList<Discount> doInBackground(Void... ignore) {
            // Copies the list first, so removing items through the iterator leaves the event's
            // list unchanged.
            ArrayList<Discount> filtered = new ArrayList<>(original);
            Iterator<Discount> discountIterator = filtered.iterator();
            while (discountIterator.hasNext()) {
                Discount discount = discountIterator.next();
                if (!discount.isPublished()) {
                    discountIterator.remove();
                }
            }
            return filtered;
        }

        @Override
        public void onPostExecute(ArrayList<Discount> filtered) {
            // Delivers the published discounts as a successful full refresh.
            onObjectsLoaded(filtered, true, true);
        }

    }

}
