/*
 * RecyclerView adapter listing shopping carts, one row per Cart, with a single view type. setCarts
 * replaces the list and redraws everything. Each CartViewHolder row shows the store name, a
 * horizontal strip of product thumbnails, and a details line combining the product count and the
 * formatted total. The part of the details line from the separator onward is restyled. Clicks on
 * the whole row and on the store name go to the adapter's Listener, which onDetach clears.
 */
package com.elletor.android.consumer.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.model.CartItem;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.util.PicassoInstance;

import java.util.ArrayList;

public class CartsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Cart> carts;
    private Listener listener;

    public CartsAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always returns CartViewHolder.VIEW_TYPE, so this switch always builds a
        // CartViewHolder.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case CartViewHolder.VIEW_TYPE:
                viewHolder = new CartViewHolder(parent);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CartViewHolder) {
            ((CartViewHolder) holder).bindViewHolder(carts.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return CartViewHolder.VIEW_TYPE;
    }

    public void setCarts(ArrayList<Cart> carts) {
        this.carts = carts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound before setCarts is called.
        return carts == null ? 0 : carts.size();
    }

    public void onDetach() {
        listener = null;
    }

    /**
     * Declared as an inner class so its click handlers read the adapter's current listener field
     * at click time.
     */
    public class CartViewHolder extends RecyclerView.ViewHolder {

        public final static int VIEW_TYPE = 4758;
        TextView txtStoreName;
        LinearLayout layoutImages;
        TextView txtDetails;

        public CartViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_cart, parent, false));

            txtStoreName = (TextView) itemView.findViewById(R.id.txtStoreName);
            layoutImages = (LinearLayout) itemView.findViewById(R.id.layoutImages);
            txtDetails = (TextView) itemView.findViewById(R.id.txtDetails);
        }

        public void bindViewHolder(final Cart cart) {

            // The cart is kept as the view tag and read back on click, so a recycled holder
            // reports the cart from its most recent bind.
            itemView.setTag(cart);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Cart cart = (Cart) v.getTag();
                    listener.onCartClicked(cart);
                }
            });

            txtStoreName.setTag(cart);
            txtStoreName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Cart cart = (Cart) v.getTag();
                    listener.onStoreClicked(cart);
                }
            });
            txtStoreName.setText(cart.getStore().getName());

            // The item count both picks the plural form and fills it in; for example, 3 items
            // selects the resource's form for 3 and inserts 3.
            String productCount = itemView.getContext().getResources().getQuantityString(R.plurals.label_product_count,
                    cart.getItems().size(),
                    cart.getItems().size());

            // Holders are recycled, so thumbnails from the previously bound cart are cleared
            // before the new ones are added.
            layoutImages.removeAllViews();
            for (CartItem cartItem : cart.getItems()) {
                ImageView imgProduct = new ImageView(itemView.getContext());
                imgProduct.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each thumbnail is a square cart_product_image pixels wide, with a right margin
                // of cart_product_margin, so the images sit side by side.
                int imgSize = itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.cart_product_image);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imgSize, imgSize);
                layoutParams.setMargins(0, 0, itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.cart_product_margin), 0);
                imgProduct.setLayoutParams(layoutParams);

                // An item without an image still gets an empty thumbnail slot, so the strip keeps
                // one slot per item.
                if (cartItem.getProduct().hasImageUrl()) {
                    PicassoInstance.with(itemView.getContext()).load(cartItem.getProduct().getFirstImageUrl(435)).into(imgProduct);
                }

                layoutImages.addView(imgProduct);
            }


            // The total is formatted from the cart's total price and the store's currency by
            // PriceFormatHelper.
            String totalPrice = PriceFormatHelper.getPriceWithUsersCurrency(itemView.getContext(), cart.getStore().getCurrency(),
                    cart.getTotalPrice(), false);


            String totalPriceLabel = String.format(itemView.getContext().getString(R.string.label_cart_total),
                    totalPrice);
            // The count and the total label are joined by " | ", and the span below relies on that
            // separator.
            String details = productCount + " | " + totalPriceLabel;

            SpannableString spannableDetail = new SpannableString(details);

            // The span covers the text from the first '|' to the end, so the separator and the
            // total take the black_small style while the count keeps the default style.
            spannableDetail.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.black_small),
                    spannableDetail.toString().indexOf("|"),
                    spannableDetail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtDetails.setText(spannableDetail);
        }
    }

    public interface Listener {
        public void onStoreClicked(Cart cart);

        public void onCartClicked(Cart cart);
    }
}
