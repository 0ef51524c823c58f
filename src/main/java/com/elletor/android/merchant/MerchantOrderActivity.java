/*
 * Shows one store order in OrderFragment and keeps the activity's copy of it in step with the
 * server and the fragment. The order comes from the intent or saved state, or is loaded by id.
 * Updates from bus events, screen results and reloads go through updateOrder. Those that alter the
 * order go through orderChanged, which also sets the result. Bus events are handled only between
 * onResume and onPause. The destroyed flag makes late network callbacks return without touching
 * views.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.OrderReviewEvent;
import com.elletor.android.inbox.InboxChannelActivity;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.InternalNoteEvent;
import com.elletor.android.merchant.api.event.OrderCancelEvent;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.merchant.ui.fragment.OrderFragment;
import com.elletor.android.tracking.TrackingActivity;
import com.elletor.android.tracking.model.order.InternalNote;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.dialog.ElletorEditTextDialog;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One order of a store: details, review, internal notes, and cancel, refund and ship. Once the
 * order has been shipped, cancelled or refunded, the result is RESULT_OK with the updated order
 * under ORDER.
 */
public class MerchantOrderActivity extends AppCompatActivity implements OrderFragment.Listener {

    /**
     * Key of the order in this screen's result and in the ship and refund results read in
     * onActivityResult.
     */
    public static final String ORDER = "ORDER";
    private static final String ORDER_ID = "ORDER_ID";
    private static final String STORE_ID = "STORE_ID";
    /**
     * Read in onOrderMessagePressed to choose between finishing and opening the conversation.
     */
    private static final String FROM_INBOX = "FROM_INBOX";
    /**
     * Saved-state key for the changed flag, so the OK result can be set again after recreation.
     */
    private static final String CHANGED = "CHANGED";
    /**
     * Tag used to find the fragment again after recreation.
     */
    private static final String FRAGMENT_TAG = "order";

    /**
     * Request code OrderFragment starts the ship screen with, through this activity.
     */
    private static final int REQUEST_SHIP = 333;

    /**
     * storeId and orderId come from the intent and are always set. order may be null until it is
     * loaded.
     */
    private String storeId;
    private String orderId;
    private Order order;
    /**
     * True once the order has been changed on this screen; it then stays true.
     */
    private boolean changed;
    /**
     * Set in onDestroy; network callbacks check it and do nothing once it is true.
     */
    private boolean destroyed;

    private Toolbar toolbar;
    /**
     * Null whenever no loading dialog is shown. Shared by loadOrder and the cancel flow.
     */
    private ElletorProgressDialog progressDialog;

    public static Intent createInstance(Context context, String storeId, Order order) {
        Intent intent = new Intent(context, MerchantOrderActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(ORDER, order);
        // The id is stored too, so reloads and event matching work the same as for an order opened
        // by id.
        intent.putExtra(ORDER_ID, order.getId());
        return intent;
    }

    /**
     * Opens an order known only by id; it is loaded first.
     */
    public static Intent createInstance(Context context, String storeId, String orderId) {
        Intent intent = new Intent(context, MerchantOrderActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(ORDER_ID, orderId);
        return intent;
    }

    /**
     * Opened from the conversation with the customer, so the customer's message leads back there
     * instead of opening the conversation again.
     */
    public static Intent createInstanceFromInbox(Context context, String storeId, String orderId) {
        // Uses the id form, so the order is loaded when the screen opens.
        Intent intent = createInstance(context, storeId, orderId);
        intent.putExtra(FROM_INBOX, true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced by RESULT_OK with the order once it has changed.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_order);

        storeId = getIntent().getStringExtra(STORE_ID);
        orderId = getIntent().getStringExtra(ORDER_ID);
        // Null when the screen was opened by id only.
        order = getIntent().getParcelableExtra(ORDER);
        // Saved state wins over the intent because it holds the latest copy, with any status or
        // note changes. It is null if state was saved before loading finished, and then the order
        // is loaded again.
        if (savedInstanceState != null) {
            order = savedInstanceState.getParcelable(ORDER);
            changed = savedInstanceState.getBoolean(CHANGED);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupTitle();
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        if (getFragment() != null) {
            // A restored fragment still holds the order it was first created with.
            updateOrder(order);
        } else if (order != null) {
            showOrder();
        } else {
            // No fragment and no order yet, so the order is fetched by id.
            loadOrder();
        }
        // A new activity instance starts with RESULT_CANCELED, so the OK result with the order is
        // set again here.
        if (changed) {
            orderChanged(order);
        }
        // The review is requested on every create. It arrives later as an OrderReviewEvent handled
        // in onOrderReview.
        OrderManager.getInstance().getOrderReview(this, orderId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps local changes, such as status and notes, across recreation.
        outState.putParcelable(ORDER, order);
        outState.putBoolean(CHANGED, changed);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so events posted while paused are not seen here.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so callbacks that arrive after this return early.
        destroyed = true;
        hideLoading();
        super.onDestroy();
    }

    private OrderFragment getFragment() {
        // Null while the order is still loading, since the fragment is added only in showOrder.
        return (OrderFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    private void setupTitle() {
        // The title stays unset until an order is known.
        if (order != null) {
            ToolbarUtil.setToolbarTitle(toolbar, order.getTitle(this));
        }
    }

    /**
     * State loss is allowed because a loaded order can arrive after the activity has saved its
     * state.
     */
    private void showOrder() {
        // Adds the fragment under FRAGMENT_TAG so getFragment can find it later.
        getFragmentManager().beginTransaction()
                .add(R.id.container, OrderFragment.newInstance(storeId, order, null), FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    private void loadOrder() {
        // The dialog stays up until the request succeeds or fails; hideLoading then dismisses it.
        progressDialog = ElletorProgressDialog.showLoading(this, null);
        MerchantApiHelper.getStoreOrder(this, storeId, orderId, new Callback<Order>() {
            @Override
            public void success(Order loadedOrder, Response response) {
                // The activity may already be gone when the response arrives.
                if (destroyed) {
                    return;
                }
                hideLoading();
                order = loadedOrder;
                setupTitle();
                showOrder();
            }

            @Override
            public void failure(RetrofitError error) {
                if (destroyed) {
                    return;
                }
                hideLoading();
                Toast.makeText(MerchantOrderActivity.this, R.string.error_something_went_wrong,
                        Toast.LENGTH_SHORT).show();
                // With no order there is nothing to show, so the screen closes.
                finish();
            }
        });
    }

    /**
     * The fragment is given this activity's order object, so later changes here reach it too.
     */
    private void updateOrder(Order order) {
        this.order = order;
        setupTitle();
        OrderFragment fragment = getFragment();
        if (fragment != null) {
            fragment.refreshOrder(order);
        }
        // Asks for the options menu to be rebuilt for the new order.
        supportInvalidateOptionsMenu();
    }

    /**
     * The result always carries the latest order passed here, e.g. after a cancel, and then again
     * after the reload that follows it.
     */
    private void orderChanged(Order order) {
        updateOrder(order);
        changed = true;
        Intent data = new Intent();
        data.putExtra(ORDER, order);
        setResult(RESULT_OK, data);
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        // Cleared so a second call does nothing.
        progressDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_tracking_history) {
            // Uses the order's token, so the order must already be loaded when this item is
            // chosen.
            startActivity(TrackingActivity.createInstance(this, order.getToken()));
        } else {
            // Cancel and refund are handled by the fragment.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The fragment starts the ship and refund screens through this activity; both return the
     * updated order under ORDER. The server also changes the fulfilment or payment state, so the
     * full order is fetched again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_REFUND belongs to OrderFragment, and REQUEST_SHIP to this class. Both return the
        // order under ORDER.
        if ((requestCode == REQUEST_SHIP || requestCode == OrderFragment.REQUEST_REFUND)
                && resultCode == RESULT_OK && data != null) {
            // The returned order becomes the result at once. Because changed is now true, the
            // reloaded order replaces it again when it arrives.
            orderChanged((Order) data.getParcelableExtra(ORDER));
            refreshData();
        }
    }

    /******************************************************************************
     * Listener callbacks
     ******************************************************************************/
    @Override
    public void onCancelOrder(final Order order, final String storeId) {
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.merchant_order_cancel_confirm)
                .setPositiveButton(R.string.menu_cancel_order, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed in onOrderCancelled, which receives the outcome from the bus.
                        progressDialog = ElletorProgressDialog.showLoading(MerchantOrderActivity.this, null);
                        // The outcome comes back as an OrderCancelEvent.
                        OrderManager.getInstance().cancelOrder(MerchantOrderActivity.this, storeId, order);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    @Subscribe
    public void onOrderCancelled(OrderCancelEvent event) {
        // Cancel events for other orders are ignored.
        if (TextUtils.equals(event.getOrder().getId(), orderId)) {
            hideLoading();
            if (event.isSuccess()) {
                // Status set locally so the screen and result change before the reload returns.
                order.setStatus(Order.STATUS_CANCELLED);
                orderChanged(order);
                // The server also changes the payment state, so the full order is fetched again.
                refreshData();
            } else {
                // The order is left as it was; only the loading dialog is closed.
                Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onOrderMessagePressed() {
        // Opened from the conversation, so finishing goes back to it.
        if (getIntent().getBooleanExtra(FROM_INBOX, false)) {
            finish();
        } else if (order.isElletorShopper()) {
            startActivity(InboxChannelActivity.createInstanceFromUser(this, storeId, order.getUserId()));
        }
    }

    /**
     * Reloads the order and its review. A reloaded order goes to the caller only when the order
     * had already changed on this screen.
     */
    @Override
    public void refreshData() {
        // Each reload fetches the review as well as the order.
        OrderManager.getInstance().getOrderReview(this, orderId);
        MerchantApiHelper.getStoreOrder(this, storeId, orderId, new Callback<Order>() {
            @Override
            public void success(Order loadedOrder, Response response) {
                if (destroyed) {
                    return;
                }
                // The refresh indicator is turned off on both outcomes.
                stopRefreshing();
                // E.g. after a cancel the reload becomes the result; a pull-to-refresh on an
                // unchanged order leaves RESULT_CANCELED.
                if (changed) {
                    orderChanged(loadedOrder);
                } else {
                    updateOrder(loadedOrder);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (destroyed) {
                    return;
                }
                stopRefreshing();
                Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void stopRefreshing() {
        OrderFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setSwipeRefreshLayoutRefreshing(false);
        }
    }

    @Subscribe
    public void onOrderReview(OrderReviewEvent event) {
        OrderFragment fragment = getFragment();
        // Needs a matching order id, success, a review and a fragment to show it in.
        if (TextUtils.equals(event.getOrderId(), orderId) && event.isSuccess()
                && event.getReview() != null && fragment != null) {
            fragment.setupReview(event.getReview().getReview());
        }
    }

    /******************************************************************************
     * Internal notes
     ******************************************************************************/
    /**
     * note is the text the dialog opens with: empty for a new note, the unsent text after a failed
     * save.
     */
    @Override
    public void addInternalNote(String note) {
        new ElletorEditTextDialog.Builder()
                .setTitle(getString(R.string.action_add_internal_note))
                .setDefaultValue(note)
                .setPositiveButtonTitle(getString(R.string.action_add))
                .setListener(new ElletorEditTextDialog.Listener() {
                    @Override
                    public boolean onPositiveClick(ElletorEditTextDialog dialog, String s) {
                        // The outcome arrives as an InternalNoteEvent carrying this order id.
                        OrderManager.getInstance().saveNewInternalNote(MerchantOrderActivity.this, orderId, s);
                        return false;
                    }

                    @Override
                    public boolean onNegativeClick(String s) {
                        return false;
                    }

                    @Override
                    public boolean isValid(String s) {
                        // Whitespace-only text such as "   " counts as invalid.
                        return !TextUtils.isEmpty(s.trim());
                    }
                })
                .show(this);
    }

    @Override
    public void deleteInternalNote(final InternalNote note) {
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.merchant_order_internal_note_delete_confirm)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The outcome arrives as an InternalNoteEvent carrying only the note.
                        OrderManager.getInstance().deleteInternalNote(MerchantOrderActivity.this, note);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Events of a saved note carry the order id; events of a deleted note carry only the note.
     */
    @Subscribe
    public void onInternalNoteEvent(InternalNoteEvent event) {
        // A saved note's event carries the order id; a deleted note's event is matched through the
        // note itself.
        if (event.getOrderId() != null) {
            if (!event.getOrderId().equals(orderId)) {
                return;
            }
            if (event.isSuccess()) {
                // Added to the activity's order; the updateOrder call at the end passes it on to
                // the fragment.
                order.addNote(event.getNote());
            } else {
                Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
                // Reopens the dialog with the text that failed to save.
                addInternalNote(event.getNoteText());
                return;
            }
        } else {
            // Events with no note, or with a note of another order, are ignored.
            if (event.getNote() == null || !TextUtils.equals(event.getNote().getOrderId(), orderId)) {
                return;
            }
            if (event.isSuccess()) {
                // Removed from the activity's copy of the order.
                order.removeNote(event.getNote());
            } else {
                Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached only after a successful save or delete.
        updateOrder(order);
    }
}
