/*
 * Shows a home-screen section with up to five orders in a nested list, or an empty view when there
 * are none. Each bind of the outer holder attaches a new inner Adapter. That adapter reads the
 * shared orders field at bind time, so a call to setOrders appears only after the next bind. Each
 * order row shows the order's name and date, then a strip of at most three circular product icons.
 * When an order has more items than fit, the last slot becomes a "+N" badge. A tap on a row calls
 * Listener.openOrder, and the more button calls Listener.goToOrders.
 */
package com.elletor.android.merchant.ui.holder.home;

import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.tracking.model.order.Item;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.ui.widget.SquareImageView;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;

import java.util.ArrayList;

public class OrdersViewHolder extends MerchantViewHolder {

    /**
     * Caps the slots in an order's icon strip, counting the "+N" badge as one slot.
     */
    public static final int MAX_NUM_PRODUCT_ICONS = 3;
    /**
     * Shared by the outer bind and the inner Adapter. Only the reference is kept, and it is read
     * each time a row binds.
     */
    private ArrayList<Order> orders;
    private Listener listener;

    public interface Listener {
        void openOrder(Order order);

        void goToOrders();
    }

    public OrdersViewHolder(ArrayList<Order> orders, Listener listener) {
        super("OrdersViewHolder");
        this.orders = orders;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return 8901;
    }

    /**
     * Only swaps the reference; nothing on screen changes until onBindViewHolder runs again.
     */
    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A null or empty list shows emptyView and hides the content, and no adapter or click
        // handler is set.
        if (orders != null && orders.size() > 0) {
            // The adapter is rebuilt on every bind, so its rows always come from the orders list
            // current at that moment.
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
            viewHolder.recyclerView.setAdapter(new Adapter());
            // Matches the adapter's five-row cap. With 4 orders, all four rows show and the button
            // is hidden. With 7 orders, five rows show and the button appears.
            viewHolder.btnMore.setVisibility(orders.size() < 5 ? View.GONE : View.VISIBLE);
            viewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.goToOrders();
                }
            });
            viewHolder.emptyView.setVisibility(View.GONE);
            viewHolder.viewContent.setVisibility(View.VISIBLE);
        } else {
            viewHolder.emptyView.setVisibility(View.VISIBLE);
            viewHolder.viewContent.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_orders_vh, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        Button btnMore;
        View emptyView;
        View viewContent;

        public ViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            // The divider is added once per view, so repeated binds do not stack decorations.
            recyclerView.addItemDecoration(new DividerItemDecoration(itemView.getContext(), itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_double)));
            btnMore = (Button) itemView.findViewById(R.id.btnMore);
            emptyView = itemView.findViewById(R.id.emptyView);
            viewContent = itemView.findViewById(R.id.contentView);
        }
    }

    /**
     * Lists the orders from the outer orders field, capped at five rows by getItemCount.
     */
    class Adapter extends RecyclerView.Adapter<OrderViewHolder> {

        @Override
        public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_order_vh, parent, false));
        }

        @Override
        public void onBindViewHolder(OrderViewHolder holder, int position) {
            Order order = orders.get(position);
            holder.txtName.setText(order.getName());
            holder.txtDate.setText(order.getCreatedAtDisplayString());
            // The order is stored in the tag, and the click handler reads it back from the clicked
            // view, so it always opens whatever order the recycled row currently shows.
            holder.itemView.setTag(order);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openOrder((Order) v.getTag());
                }
            });
            // Example with 5 items: count is 3. Slots 0 and 1 get product images. Slot 2 is the
            // last slot and 5 > 3, so it becomes a badge reading 5 - 3 + 1 = 3, which covers items
            // 3 to 5. With 2 items, count is 2, two images are added and no badge appears.
            int count = Math.min(MAX_NUM_PRODUCT_ICONS, order.getItems().size());
            // A recycled row still holds the previous order's icons, so it is cleared before new
            // ones are added.
            holder.layoutImages.removeAllViews();

            for (int i = 0; i < count; i++) {
                // The badge takes the place of the last image, so its number adds one back for the
                // item it displaces.
                if (i + 1 == count && order.getItems().size() > count) {
                    holder.layoutImages.addView(createMoreView(holder.layoutImages, order.getItems().size() - count + 1));
                    break;
                } else {
                    Item item = order.getItems().get(i);
                    View imageView = createImageView(holder.layoutImages, item.getImageUrl(142));
                    // On API levels above Lollipop, earlier icons get a higher elevation (3, 2, 1
                    // for three icons), so where icons overlap the leftmost draws on top. A null
                    // outline provider leaves no outline, so no elevation shadow is drawn.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setElevation(count - i);
                        imageView.setOutlineProvider(null);
                    }
                    holder.layoutImages.addView(imageView);
                }
            }
        }

        /**
         * Builds the "+i" badge: a white circle frame at the same size as a product icon, with a
         * padded black circle holding the count text. i is the number of items not shown as
         * images.
         */
        private View createMoreView(LinearLayout parent, int i) {
            FrameLayout view = new FrameLayout(parent.getContext());
            int padding = parent.getResources().getDimensionPixelSize(R.dimen.storefront_followers_padding);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundResource(R.drawable.white_circle_shape);

            int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.storefront_followers_avatar_size);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Only icons after the first get a left margin, so the strip starts flush with its
            // container.
            if (parent.getChildCount() != 0)
                params.leftMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.storefront_followers_margin);
            view.setLayoutParams(params);

            ElletorTextView txtView = new ElletorTextView(parent.getContext());
            // The inner circle is shrunk by the padding on both sides so it fits inside the
            // frame's padding and leaves a white ring.
            LinearLayout.LayoutParams paramsTxt = new LinearLayout.LayoutParams(size - padding * 2, size - padding * 2);
            txtView.setPadding(padding, padding, padding, padding);
            txtView.setLayoutParams(paramsTxt);
            txtView.setGravity(Gravity.CENTER);
            txtView.setBackgroundResource(R.drawable.black_circle_shape);
            txtView.setTextColor(parent.getResources().getColor(R.color.white));
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    parent.getContext().getResources().getDimensionPixelSize(R.dimen.text_small_size));
            txtView.setText(" +" + i);

            view.addView(txtView);
            return view;
        }

        /**
         * Builds one product icon with the same size, padding and margin rule as the badge, so
         * badges and images line up. Picasso loads the image asynchronously, shows a grey
         * placeholder meanwhile and crops the result to a circle.
         */
        private View createImageView(LinearLayout parent, String url) {
            SquareImageView imageView = new SquareImageView(parent.getContext());
            int padding = parent.getResources().getDimensionPixelSize(R.dimen.storefront_followers_padding);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setBackgroundResource(R.drawable.white_circle_shape);

            int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.storefront_followers_avatar_size);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (parent.getChildCount() != 0)
                params.leftMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.storefront_followers_margin);
            imageView.setLayoutParams(params);
            PicassoInstance.with(parent.getContext())
                    .load(url)
                    .placeholder(R.color.grey_bg)
                    .transform(new CircleTransform())
                    .into(imageView);
            return imageView;
        }

        @Override
        public int getItemCount() {
            // Shows at most five orders, which is the same threshold the outer bind uses to decide
            // whether btnMore is visible.
            return orders == null ? 0 : Math.min(orders.size(), 5);
        }
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtDate;
        LinearLayout layoutImages;

        OrderViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            layoutImages = (LinearLayout) itemView.findViewById(R.id.layoutImages);
        }
    }
}
