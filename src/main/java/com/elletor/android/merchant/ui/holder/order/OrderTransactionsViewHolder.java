/*
 * Renders every transaction of an order inside one RecyclerView row. onCreateViewHolder builds an
 * empty vertical white LinearLayout, and onBindViewHolder refills it on each bind with one
 * inflated row per transaction, putting a divider between neighbouring rows. Each row shows the
 * transaction's display status, its creation date and time, and its formatted amount. Refund
 * amounts get a leading minus sign and are coloured red. The id handed to the superclass joins the
 * class name with the transaction count.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.tracking.model.order.Transaction;
import com.elletor.android.util.DateUtil;

import java.util.ArrayList;

public class OrderTransactionsViewHolder extends MerchantViewHolder {

    private ArrayList<Transaction> transactions;

    public OrderTransactionsViewHolder(ArrayList<Transaction> transactions) {
        // The id is the fully qualified class name followed by the list size, so a list of three
        // transactions produces a name ending in "OrderTransactionsViewHolder3".
        super(OrderTransactionsViewHolder.class.getName() + transactions.size());
        this.transactions = transactions;
    }

    @Override
    public int getViewType() {
        return 4141;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // A recycled layout still holds the rows from its previous bind, so without this clear a
        // rebind would append duplicates.
        vh.layout.removeAllViews();

        for (Transaction transaction : transactions) {
            // Add divider
            if (vh.layout.getChildCount() > 0) {
                // A divider is added only once the layout has a child, so the first row has none.
                // Three transactions give five children: row, divider, row, divider, row. An empty
                // list leaves the layout empty.
                vh.layout.addView(createDividerView(holder.itemView.getContext()));
            }

            vh.layout.addView(createTransactionView(vh.layout, transaction));
        }
    }

    private View createTransactionView(LinearLayout parent, Transaction transaction) {
        // The row is inflated with attachToRoot false, because the caller adds it itself after any
        // divider.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order_transaction, parent, false);

        ((TextView)view.findViewById(R.id.reference)).setText(transaction.getDisplayStatus(parent.getContext()));
        ((TextView)view.findViewById(R.id.date)).setText(DateUtil.getDisplayDateAndTimeString(transaction.getCreatedAt()));
        String priceString = PriceFormatHelper.getPriceWithCurrency(parent.getContext(), transaction.getCurrency(), transaction.getAmount(), transaction.getCurrency(), false);
        // Make the amount red in case of refund
        if (transaction.getType().equals("refund")) {
            // For a formatted price P, the builder holds "-P".
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            spanBuilder.append("-");
            spanBuilder.append(priceString);
            // The span runs from 0 to the full length, so the minus sign is red as well as the
            // amount.
            spanBuilder.setSpan(new ForegroundColorSpan(parent.getResources().getColor(R.color.price_red)), 0, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)view.findViewById(R.id.price)).setText(spanBuilder);
        } else {
            ((TextView)view.findViewById(R.id.price)).setText(priceString);
        }


        // The transaction is stored as the view's tag, so the listener can read it from the
        // clicked view instead of capturing it.
        view.setTag(transaction);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Transaction transaction = (Transaction) v.getTag();

                return false;
            }
        });

        // Padding is set in code on all four sides. The divider's left margin uses the same
        // dimension, so dividers line up with the row content.
        int padding = view.getResources().getDimensionPixelSize(R.dimen.padding_double);
        view.setPadding(padding, padding, padding, padding);

        return view;
    }

    private View createDividerView(Context context) {
        FrameLayout divider = new FrameLayout(context);
        // The divider is full width and divider_height tall, and uses LinearLayout params because
        // it is added to the vertical LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.divider_height));
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_double);
        divider.setLayoutParams(params);
        divider.setBackgroundResource(R.color.divider);

        return divider;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a LinearLayout that contains all rows.
        LinearLayout linearLayout = new LinearLayout(parent.getContext());
        // RecyclerView.LayoutParams are needed because this layout is the item view itself.
        // Wrap-content height lets it grow with the number of rows added at bind time.
        linearLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.color.white);

        return new ViewHolder(linearLayout);
    }

    /**
     * Caches the cast LinearLayout. The cast at construction holds because onCreateViewHolder
     * always passes a LinearLayout as the item view.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView;
        }
    }
}
