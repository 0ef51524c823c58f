/*
 * Shows one order's details in a RecyclerView built from a flat list of MerchantViewHolder items.
 * resetView rebuilds that list in display order whenever the order, its review or its notes
 * change, and the adapter reads the same list directly. onAttach takes the order, store id and
 * review from the arguments and uses the hosting activity as Listener if it implements it.
 * Refresh, cancel, customer message and internal-note actions go to that listener. Refund and
 * shipping open other activities, while pick-up orders are fulfilled here through OrderManager and
 * the activity finishes with the updated order as its result.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.RefundOrderActivity;
import com.elletor.android.merchant.ShipOrderActivity;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.DividerViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.SectionTitleViewHolder;
import com.elletor.android.merchant.ui.holder.SimpleItemViewHolder;
import com.elletor.android.merchant.ui.holder.order.InternalNotesViewHolder;
import com.elletor.android.merchant.ui.holder.order.NoteViewHolder;
import com.elletor.android.merchant.ui.holder.order.OrderItemViewHolder;
import com.elletor.android.merchant.ui.holder.order.OrderReviewViewHolder;
import com.elletor.android.merchant.ui.holder.order.OrderTopViewHolder;
import com.elletor.android.merchant.ui.holder.order.OrderTotalViewHolder;
import com.elletor.android.merchant.ui.holder.order.OrderTransactionsViewHolder;
import com.elletor.android.merchant.ui.holder.order.ShippingViewHolder;
import com.elletor.android.model.OrderReview;
import com.elletor.android.tracking.model.order.InternalNote;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener for the internal-notes, customer-note and shipping-contact holders it
 * creates in resetView.
 */
public class OrderFragment extends Fragment implements InternalNotesViewHolder.Listener, NoteViewHolder.Listener,
        ShippingViewHolder.ContactClickListener {

    /**
     * Sent through the activity's startActivityForResult, so the result reaches the activity
     * rather than this fragment.
     */
    public static final int REQUEST_REFUND = 4777;

    /**
     * ORDER is also the extra key for the updated order returned by markOrderAsPickedUp.
     */
    private static final String ORDER = "ORDER";
    private static final String STORE_ID = "STORE_ID";
    private static final String REVIEW = "REVIEW";
    private RecyclerView recyclerView;
    private Order order;
    private String storeId;
    private OrderReview.Review review;

    /**
     * Index order is display order. The adapter returns this same list, so resetView clears and
     * refills it in place before notifying.
     */
    private ArrayList<MerchantViewHolder> viewHolders = new ArrayList<>();
    private MerchantViewHolderAdapter orderDetailsAdapter;
    /**
     * Null when the activity does not implement Listener, and again after onDetach.
     */
    private Listener listener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton fab;


    /**
     * review may be null, in which case no review section is built.
     */
    public static OrderFragment newInstance(String storeId, Order order, OrderReview.Review review) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ORDER, order);
        args.putParcelable(REVIEW, review);
        args.putString(STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        order = getArguments().getParcelable(ORDER);
        storeId = getArguments().getString(STORE_ID);
        review = getArguments().getParcelable(REVIEW);

        if (activity instanceof Listener) {
            this.listener = (Listener) activity;
        }

        // This first build runs before onCreateView, when orderDetailsAdapter and fab are still
        // null; both are null-checked later for that reason.
        resetView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }


    private void resetView() {
        // With a null order the list stays empty and the screen shows no rows.
        viewHolders.clear();

        if (order != null) {
            // Top section (Customer, Status, Total)
            viewHolders.add(new OrderTopViewHolder(order));

            // Shipping address
            viewHolders.add(new CardTopViewHolder());
            viewHolders.add(new ShippingViewHolder(order, this));
            viewHolders.add(new CardBottomViewHolder());

            // Products
            int numberOfProducts = order.getItems() != null ? order.getItems().size() : 0;
            viewHolders.add(new SectionTitleViewHolder(
                    getResources().getQuantityString(R.plurals.order_details_number_of_products, numberOfProducts,
                            numberOfProducts)));
            viewHolders.add(new CardTopViewHolder());
            if (order.hasItems()) {
                for (int i = 0; i < order.getItems().size(); i++) {
                    viewHolders.add(new OrderItemViewHolder(i, order.getItems().get(i), order.getCurrency()));
                }
            }
            viewHolders.add(new OrderTotalViewHolder(order));
            viewHolders.add(new CardBottomViewHolder());

            // Internal notes
            if (order.hasInternalNotes()) {
                viewHolders.add(new SectionTitleViewHolder(getString(R.string.merchant_order_internal_notes),
                        getString(R.string.action_add), new SectionTitleViewHolder.Listener() {
                    @Override
                    public void onButtonClicked(View v) {
                        listener.addInternalNote("");
                    }
                }));
                viewHolders.add(new CardTopViewHolder());
                viewHolders.add(new SimpleItemViewHolder(getString(R.string.merchant_order_internal_notes_helper),
                        R.style.medium_grey_small, false));
                viewHolders.add(new DividerViewHolder(false));
                viewHolders.add(new InternalNotesViewHolder(order.getInternalNotes(), this));
                viewHolders.add(new CardBottomViewHolder());
            } else {
                viewHolders.add(new SectionTitleViewHolder(getString(R.string.merchant_order_internal_notes)));
                viewHolders.add(new CardTopViewHolder());
                viewHolders.add(new SimpleItemViewHolder(getString(R.string.merchant_order_internal_notes_helper),
                        R.style.medium_grey_small, false));
                viewHolders.add(new DividerViewHolder(false));
                viewHolders.add(new SimpleItemViewHolder(getString(R.string.action_add_internal_note),
                        getResources().getColor(R.color.btn_blue), new SimpleItemViewHolder.Listener() {
                    @Override
                    public void onClick(SimpleItemViewHolder viewHolder, View view) {
                        listener.addInternalNote("");
                    }
                }));
                viewHolders.add(new CardBottomViewHolder());
            }

            // Order note
            if (order.hasNote()) {
                viewHolders.add(new SectionTitleViewHolder(getString(R.string.merchant_order_customer_message)));
                viewHolders.add(new CardTopViewHolder());
                viewHolders.add(new NoteViewHolder(order.getNote(), this));
                viewHolders.add(new CardBottomViewHolder());
            }

            // Order review
            if (review != null) {
                viewHolders.add(new SectionTitleViewHolder(getString(R.string.merchant_order_review)));
                viewHolders.add(new CardTopViewHolder());
                viewHolders.add(new OrderReviewViewHolder(review));
                viewHolders.add(new CardBottomViewHolder());
            }

            // Transactions, space is put below the last element to push the FAB
            if (order.getTransactions() != null && order.getTransactions().size() >= 2) {
                viewHolders.add(new SectionTitleViewHolder(getString(R.string.merchant_order_transactions)));
                viewHolders.add(new CardTopViewHolder());
                viewHolders.add(new OrderTransactionsViewHolder(order.getTransactions()));
                viewHolders.add(new CardBottomViewHolder());
            }
            // Shippable orders show the FAB (see updateFabAppearance), so they get the larger
            // bottom padding; all others get the default padding.
            if (order.isShippable()) {
                viewHolders.add(new EmptyViewHolder((int)getResources().getDimension(R.dimen.merchant_order_bottom_padding)));
            } else {
                viewHolders.add(new EmptyViewHolder((int)getResources().getDimension(R.dimen.padding_default)));
            }
        }

        // The adapter is null on the first build from onAttach.
        if (orderDetailsAdapter != null) {
            orderDetailsAdapter.notifyDataSetChanged();
        }

        updateFabAppearance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs; that method reads order, so order must be set by
        // then.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_order, container, false);

        // Setup swipe refresh
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.darker_yellow));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.refreshData();
                }
            }
        });

        // RecyclerView Setup
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        int dimen = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        recyclerView.setPadding(recyclerView.getPaddingLeft() + dimen, recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + dimen, recyclerView.getPaddingBottom());

        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Positions map straight to indexes in viewHolders, and each row's id comes from its
        // holder.
        orderDetailsAdapter = new MerchantViewHolderAdapter() {
            @Override
            public String getId(int position) {
                return viewHolders.get(position).getId();
            }


            @Override
            public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };
        recyclerView.setAdapter(orderDetailsAdapter);

        fab = (ImageButton) rootView.findViewById(R.id.btnShip);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choose right action: physical or marking as picked up
                if (order.isPickUp()) {
                    showMarkAsPickedUpDialog();
                } else {
                    // Ship the order
                    Intent intent = ShipOrderActivity.newInstance(v.getContext(), storeId, order);
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), fab, "fab");
                    // The request goes through the activity, so its result reaches the activity's
                    // onActivityResult, not this fragment's.
                    ActivityCompat.startActivityForResult(getActivity(), intent, 333, options.toBundle());
                }
            }
        });
        updateFabAppearance();
        return rootView;
    }


    public void setSwipeRefreshLayoutRefreshing(final boolean refreshing) {
        // Posted to the view's queue so the change runs on the UI thread rather than inside the
        // caller.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void showMarkAsPickedUpDialog() {
        new ElletorAlertDialog.Builder(getActivity()).setMessage(R.string.order_mark_as_picked_up_dialog)
                .setPositiveButton(R.string.action_mark_as_picked_up, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markOrderAsPickedUp();
                    }
                }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

            // The negative button takes no action of its own.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    private void markOrderAsPickedUp() {
        // The progress dialog is dismissed on both success and failure.
        final ElletorProgressDialog progressDialog =
                ElletorProgressDialog.showLoading(getActivity(), getString(R.string.order_shipping));

        OrderManager.getInstance().fulfillOrder(getActivity(), storeId, order.getId(), new Callback<Void>() {

            @Override
            public void success(Void aVoid, Response response) {
                ElletorProgressDialog.safeDismissDialog(progressDialog);
                Intent intent = new Intent();
                // Status fields are set locally so the caller gets the updated order without
                // reloading it. Nothing more is done if the fragment detached during the request.
                order.setDisplayStatus("picked_up");
                order.setFulfillmentStatus("fulfilled");
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The order with its locally updated statuses is returned under the ORDER key, and
                // the activity closes.
                intent.putExtra(ORDER, order);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }

            @Override
            public void failure(RetrofitError error) {
                ElletorProgressDialog.safeDismissDialog(progressDialog);
                // On failure the activity stays open and the order object is left unchanged.
                Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void updateFabAppearance() {
        // fab is null before onCreateView, which calls this again once the button exists.
        if (order != null && fab != null) {
            if (order.isShippable()) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onEmailClicked() {
        // Any exception thrown in this block, from tracking or from starting the chooser, is
        // caught and ignored, leaving the screen unchanged.
        try {
            MixpanelHelper.track(getActivity(), "Order: Mail Customer",
                    MixpanelHelper.createOrderIdAndStoreIdParams(order.getId(), storeId));
            String email = order.getEmail();
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("text/plain");
            // EXTRA_EMAIL takes a String array of recipients, so the single address is wrapped.
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.order_email_subject, order.getNumber()));
            startActivity(Intent.createChooser(mailIntent, getString(R.string.order_email_chooser_title)));
        } catch (Exception e) {
            // Do nothing.
        }
    }

    @Override
    public void onPhoneClicked() {
        try {
            MixpanelHelper.track(getActivity(), "Order: Call Customer",
                    MixpanelHelper.createOrderIdAndStoreIdParams(order.getId(), storeId));
            // A missing shipping address or phone throws inside the try and is ignored, so nothing
            // opens.
            String phoneNumber = order.getShippingAddress().getPhone();
            // Whitespace is trimmed before building the tel: URI. ACTION_DIAL only opens the
            // dialer with the number filled in and places no call.
            String pnoneUri = "tel:" + phoneNumber.trim();
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse(pnoneUri));
            startActivity(dialIntent);
        } catch (Exception e) {
            // Do nothing.
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.order, menu);
        // Example traces: not cancelable removes both actions; cancelable and refundable keeps
        // only refund; cancelable but not refundable keeps only cancel.
        if (!order.isCancelable()) {
            menu.removeItem(R.id.action_cancel_order);
            menu.removeItem(R.id.action_refund_order);
        }

        if (order.isRefundable()) {
            menu.removeItem(R.id.action_cancel_order);
        } else {
            menu.removeItem(R.id.action_refund_order);
        }

        // The tracking-history item is not handled below, so selecting it goes to super.
        if (!order.hasToken()) {
            menu.removeItem(R.id.action_tracking_history);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        if (item.getItemId() == R.id.action_cancel_order) {
            if (listener != null) {
                listener.onCancelOrder(order, storeId);
            }

        } else if (item.getItemId() == R.id.action_refund_order) {
            // REQUEST_REFUND is sent through the activity, which receives the refund result.
            getActivity().startActivityForResult(RefundOrderActivity.createIntent(getActivity(), storeId, order),
                    REQUEST_REFUND);

        } else {
            // Unhandled items, including tracking history, fall back to the default handling.
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void onNoteClick() {
        if (listener != null) {
            listener.onOrderMessagePressed();
        }
    }

    @Override
    public void onDeleteNoteClicked(InternalNote note) {
        if (listener != null) {
            listener.deleteInternalNote(note);
        }
    }

    /**
     * Rebuilds every row from the current order object, including its internal notes.
     */
    public void refreshInternalNotes() {
        resetView();
    }

    /**
     * A non-null review adds the review section when the rows are rebuilt.
     */
    public void setupReview(OrderReview.Review review) {
        this.review = review;
        resetView();
    }

    /**
     * Also re-evaluates FAB visibility through resetView.
     */
    public void refreshOrder(Order order) {
        this.order = order;
        resetView();
    }


    /**
     * Implemented by the hosting activity and picked up in onAttach.
     */
    public interface Listener {

        void onCancelOrder(Order order, String storeId);

        void onOrderMessagePressed();

        void refreshData();

        void deleteInternalNote(InternalNote note);

        void addInternalNote(String note);
    }
}
