/*
 * Shows one cart product row (title, variation label, formatted total price, image and quantity
 * button) and turns taps into callbacks. Every bind reads the CartItem again and installs new
 * click handlers, so a recycled row acts on the item it was last bound to. A tap on the row goes
 * to the adapter listener's onProductClicked. A tap on the quantity button opens a number-picker
 * dialog, whose result goes to this class's Listener either as a new quantity or, after a second
 * confirmation dialog, as a delete.
 */
package com.elletor.android.consumer.ui.holder.cart;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.CartItem;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.PicassoInstance;

public class CartItemViewHolder extends RecyclerView.ViewHolder {

  public static final int TYPE_ID = 6852;
  /**
   * Upper bound of the quantity picker when the variation is unlimited or reports no stock
   * quantity.
   */
  private static final int MAX_QUANTITY = 99;
  public static final String QUANTITY = "quantity";
  private final TextView txtName;
  private final TextView txtVariation;
  private final TextView txtPrice;
  private final Button spinnerQuantity;
  private ImageView imgProduct;

  public CartItemViewHolder(ViewGroup parent) {
    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_cart_product, parent,
        false));

    txtName = (TextView) itemView.findViewById(R.id.txtName);
    txtVariation = (TextView) itemView.findViewById(R.id.txtVariation);
    txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
    spinnerQuantity = (Button) itemView.findViewById(R.id.spinnerQuantity);
    imgProduct = (ImageView) itemView.findViewById(R.id.imgProduct);
  }

  /**
   * Called on every bind; clickListener handles taps on the whole row, while listener receives
   * quantity changes and deletions.
   */
  public void bindViewHolder(final Checkout checkout, final CartItem cartItem,
      final CheckoutRecyclerAdapter.Listener clickListener,
      final CartItemViewHolder.Listener listener) {
    txtName.setText(cartItem.getProduct().getTitle());
    txtVariation.setText(cartItem.getVariationLabel());

    final String priceWithCurrency = PriceFormatHelper.getPriceWithUsersCurrency(
        itemView.getContext(), cartItem.getCurrency(), cartItem.getTotalPrice(), false);

    txtPrice.setText(priceWithCurrency);

    // When there is no image URL any pending load is cancelled and the old image is cleared, so a
    // recycled row does not keep the previous product's picture.
    if (cartItem.getProduct().hasImageUrl()) {
      PicassoInstance.with(itemView.getContext()).load(
          cartItem.getProduct().getFirstImageUrl(435)).into(imgProduct);
    } else {
      PicassoInstance.with(itemView.getContext()).cancelRequest(imgProduct);
      imgProduct.setImageDrawable(null);
    }

    // The button only shows the current quantity as text; the value is changed through the picker
    // dialog it opens.
    spinnerQuantity.setText(String.valueOf(cartItem.getQuantity()));
    spinnerQuantity.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        promptQuantityDialog(v.getContext(), checkout, cartItem, listener);
      }
    });
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickListener.onProductClicked(cartItem);
      }
    });
  }

  /**
   * Builds a picker whose positions run from 0 to the maximum, where position 0 means removal
   * rather than a quantity. OK sends any non-zero value straight to updateItemQuantity, zero first
   * asks for confirmation, and Cancel calls nothing.
   */
  private void promptQuantityDialog(Context context, final Checkout checkout,
      final CartItem item, final CartItemViewHolder.Listener listener) {
    View view = LayoutInflater.from(context).inflate(R.layout.dialog_quantity, null);
    final NumberPicker picker = (NumberPicker) view.findViewById(R.id.picker);
    picker.setWrapSelectorWheel(false);

    // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
    // value is chosen by scrolling rather than typed.
    picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    String title = context.getString(R.string.action_remove);
    picker.setMinValue(0);
    // The stock quantity caps the picker only for limited variations that have a quantity; in
    // every other case MAX_QUANTITY applies.
    if (item.getVariation().isUnlimited() == false && item.getVariation().hasQuantity()) {
      picker.setMaxValue(item.getVariation().getQuantity());
    } else {
      picker.setMaxValue(MAX_QUANTITY);
    }

    String[] quantityItems;
    // Holds one label per picker value, so its length is max + 1. For a stock of 5 it holds the
    // remove label at index 0 followed by "1" to "5".
    quantityItems = new String[picker.getMaxValue() + 1];
    quantityItems[0] = title;

    for (int i = 1; i <= picker.getMaxValue(); i++) {
      quantityItems[i] = String.valueOf(i);
    }
    picker.setDisplayedValues(quantityItems);
    // Starts the picker on the item's current quantity, so pressing OK without scrolling sends
    // that same quantity again.
    picker.setValue(item.getQuantity());

    new ElletorAlertDialog.Builder(context).setTitle(R.string.merchant_product_quantity)
        .setView(view).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int value = picker.getValue();

            // Position 0 is shown with the remove label, so choosing it leads to the delete
            // confirmation instead of a quantity update.
            if (value == 0) {
              promptAreYouSureDialog(picker.getContext(), checkout, item, listener);
            } else {
              listener.updateItemQuantity(item, value);
            }
          }
        }).setNegativeButton(R.string.action_cancel, null).create().show();
  }

  /**
   * Only the Delete button calls the listener; Cancel just dismisses, leaving the item and its
   * quantity unchanged.
   */
  private void promptAreYouSureDialog(Context context, Checkout checkout, final CartItem item,
      final CartItemViewHolder.Listener listener) {
    new ElletorAlertDialog.Builder(context).setTitle(R.string.dialog_cart_are_you_sure)
        .setMessage(R.string.alert_cart_remove_item)
        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            listener.deleteItemFromCart(item);
          }
        }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        }).create().show();
  }

  /**
   * Receives the user's quantity decisions; the holder only reports them and does not change the
   * CartItem itself.
   */
  public interface Listener {

    void updateItemQuantity(CartItem item, int quantity);

    void deleteItemFromCart(CartItem item);
  }
}
