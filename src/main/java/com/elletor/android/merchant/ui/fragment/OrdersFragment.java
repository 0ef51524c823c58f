/*
 * Turns the order list into one fixed tab, ALL or INBOX, whose type is passed to every load and
 * event filter through getType. When the attached activity implements Listener, it is told
 * whenever the adapter data changes or the tab is made active. A single-order event inserts that
 * order. On the inbox tab the order is removed again after 2000 ms, and a rating dialog follows
 * 300 ms later.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.merchant.api.event.OrderEvent;
import com.elletor.android.merchant.api.event.OrdersEvent;
import com.elletor.android.merchant.ui.holder.order.OrderViewHolder;
import com.elletor.android.ui.dialog.RateDialogFragment;

public class OrdersFragment extends OrderSearchFragment implements OrderViewHolder.ClickListener {

    public static final int ALL = 0;
    public static final int INBOX = 1;

    private static final String TYPE = "TYPE";
    private static final int DELAY_DEFAULT = 300;
    private static final int DELAYED_REMOVED_DURATION = 2000;

    public static final int REQUEST_ORDER = 131;

    private Listener listener;
    private int type;

    /**
     * No seed list or query is stored, so the first fetch goes straight to OrderManager.
     */
    public static OrdersFragment newInstance(String storeId, int type) {
        OrdersFragment fragment = new OrdersFragment();

        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putInt(TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getInt returns 0 when TYPE is missing, which equals ALL.
        type = getArguments().getInt(TYPE);

        // listener stays null for activities that do not implement Listener, and notifyListener
        // then does nothing.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    public void setActive() {
        // Hands this fragment to the listener even when no data has changed.
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onDataChanged(this);
        }
    }

    @Subscribe
    public void onOrderEvent(final OrderEvent event) {
        // Inserted on either tab; only the inbox tab schedules the removal on the recycler view's
        // handler.
        insertObject(event.getOrder());
        if (type == INBOX) {
            getRecyclerView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeObject(event.getOrder());
                    // The dialog is queued only after removal, so it appears about 2000 + 300 =
                    // 2300 ms after the event.
                    showShippingRateDialog();
                }
            }, DELAYED_REMOVED_DURATION);
        }
    }

    @Subscribe
    @Override
    public void onOrdersLoaded(OrdersEvent event) {
        // Filtering uses this tab's type through the getType override.
        handleOrdersEvent(event);
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void onAdapterDataChanged() {
        super.onAdapterDataChanged();
        notifyListener();
    }

    @Override
    public String getCollectionEmptyString() {
        String emptyString = null;
        // getString needs an attached activity, so a detached fragment returns null; any type
        // other than ALL or INBOX also gets null.
        if (getActivity() != null) {
            if (type == ALL) {
                emptyString = getString(R.string.merchant_orders_empty_all);
            } else if (type == INBOX) {
                // Two line separators put a blank line between the two inbox messages.
                emptyString = getString(R.string.merchant_orders_empty_inbox) +
                        System.getProperty("line.separator")
                        + System.getProperty("line.separator")
                        + getString(R.string.merchant_orders_empty_inbox_2);
            }
        }
        return emptyString;
    }

    private void showShippingRateDialog() {
        getRecyclerView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment may detach during the 300 ms delay.
                if (getActivity() != null) {
                    RateDialogFragment.show(getActivity(), "RATE_EVENT_ORDER_SHIP", true);
                }

            }
        }, DELAY_DEFAULT);
    }

    public interface Listener {
        public void onDataChanged(OrdersFragment fragment);
    }
}
