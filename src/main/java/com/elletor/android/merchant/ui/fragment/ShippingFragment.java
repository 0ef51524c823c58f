/*
 * Lists a store's shipping alternatives inside the generic ItemsFragment list. loadData asks
 * MerchantStoreManager for the data, and the result comes back as a
 * StoreShippingAlternativesEvent, which the subscriber filters by store id before passing it to
 * onDataLoaded or onDataLoadError. The add button and row taps open StoreShippingEditActivity,
 * with no alternative or the tapped one. The returned alternative is then added or updated, or
 * deleted, depending on the result code.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.StoreShippingEditActivity;
import com.elletor.android.merchant.api.event.StoreShippingAlternativesEvent;
import com.elletor.android.model.ShippingAlternative;

public class ShippingFragment extends ItemsFragment<ShippingAlternative> implements View.OnClickListener {

    /**
     * One request code covers both adding and editing, so onActivityResult handles both paths the
     * same way.
     */
    private static final int REQUEST_ALTERNATIVE = 10;

    public static ShippingFragment newInstance(String storeId) {
        ShippingFragment fragment = new ShippingFragment();
        Bundle args = new Bundle();
        args.putString("STORE_ID", storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getEmptyText() {
        // The two line separators leave an empty line between the empty-state message and the
        // prompt.
        return getString(R.string.store_settings_shipping_alternative_empty) + System.getProperty("line.separator")
                + System.getProperty("line.separator") + getString(R.string.store_settings_go_ahead);
    }

    @Override
    public void onFabAddClick(View view) {
        // A null alternative tells the edit screen to create a new one.
        startActivityForResult(StoreShippingEditActivity.createInstance(view.getContext(), getStoreId(), null),
                REQUEST_ALTERNATIVE);
    }

    @Override
    public void loadData(boolean isSwipeForRefresh) {
        // Nothing is returned here. The data arrives later through
        // onStoreShippingAlternativesEvent.
        MerchantStoreManager.getInstance().getShippingAlternatives(getActivity(), getStoreId(), isSwipeForRefresh);
    }

    @Override
    public boolean isUsingBus() {
        // Returns true because results arrive only through the bus subscriber below.
        return true;
    }

    @Subscribe
    public void onStoreShippingAlternativesEvent(StoreShippingAlternativesEvent event) {
        // Events for other stores are ignored. TextUtils.equals also treats two null ids as equal.
        if (TextUtils.equals(event.getStoreId(), getStoreId())) {
            if (event.isSuccess()) {
                onDataLoaded(event.getShippingAlternatives());
            } else {
                onDataLoadError();
            }
        }
    }

    @Override
    public void doQuery(String query) {

    }

    @Override
    public RecyclerView.ViewHolder createViewHolderForType(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindDataToViewHolder(RecyclerView.ViewHolder viewHolder, ShippingAlternative object) {
        ViewHolder holder = (ViewHolder) viewHolder;

        holder.title.setText(object.getTitle());
        holder.summary.setText(LocaleManager.getInstance().getRegionsDisplayString(holder.itemView.getContext(),
                object.getRegions()));
        holder.summary.setSingleLine(true);
        holder.summary.setEllipsize(TextUtils.TruncateAt.END);

        // The tag carries the alternative so onClick can open it for editing.
        holder.itemView.setTag(object);
        holder.itemView.setOnClickListener(this);

        // The extra widget is inflated only once per holder. A recycled holder already contains
        // txtTop, and inflating again would add a second copy.
        if (holder.widgetFrame.findViewById(R.id.txtTop) == null) {
            LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.preference_details_text_widget,
                    holder.widgetFrame, true);
        }

        TextView top = (TextView) holder.widgetFrame.findViewById(R.id.txtTop);
        final TextView bottom = (TextView) holder.widgetFrame.findViewById(R.id.txtBottom);
        // The top line is cleared so a recycled holder shows no stale text. The bottom line shows
        // the alternative's label.
        top.setText("");
        bottom.setText(object.getLabel(getActivity()));
    }

    private void showEditShippingAlternative(Context context, ShippingAlternative shippingAlternative) {
        startActivityForResult(StoreShippingEditActivity.createInstance(context, getStoreId(), shippingAlternative),
                REQUEST_ALTERNATIVE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK with data adds or updates the returned alternative. Result code 10 with data
        // deletes it. Both read the "SHIPPING_ALTERNATIVE" extra, and every other result goes to
        // the base class.
        if (requestCode == REQUEST_ALTERNATIVE && resultCode == Activity.RESULT_OK && data != null) {
            addOrUpdateObject((ShippingAlternative) data
                    .getParcelableExtra("SHIPPING_ALTERNATIVE"));
        } else if (requestCode == REQUEST_ALTERNATIVE && resultCode == 10
                && data != null) {
            deleteObject((ShippingAlternative) data.getParcelableExtra("SHIPPING_ALTERNATIVE"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        // Only views whose tag is a ShippingAlternative open the editor.
        if (object instanceof ShippingAlternative) {
            showEditShippingAlternative(v.getContext(), (ShippingAlternative) object);
        }
    }

    /**
     * Looks up the platform title, summary and widget_frame ids found in the preference row
     * layout.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView summary;
        LinearLayout widgetFrame;

        public ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(android.R.id.title);
            this.summary = (TextView) itemView.findViewById(android.R.id.summary);
            this.widgetFrame = (LinearLayout) itemView.findViewById(android.R.id.widget_frame);
        }
    }
}
