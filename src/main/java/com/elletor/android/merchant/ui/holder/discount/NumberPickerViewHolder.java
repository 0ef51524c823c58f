/*
 * Shows a titled quantity picker whose lower bound is 1, or 0 when zero is allowed. The current
 * value is stored in number, and each change is also sent to the listener as a decimal string.
 * Binding shows an error subtitle only when displayInvalid is set and isValid fails. Padding is
 * chosen from marginTop and marginBottom when the row view is created.
 */
package com.elletor.android.merchant.ui.holder.discount;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.widget.ElletorQuantityEditText;
import com.elletor.android.util.StringUtils;

public class NumberPickerViewHolder extends MerchantViewHolder {

  /**
   * Inner, not static, so its constructor can read the outer item's margin flags.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    ElletorQuantityEditText editQuantity;
    TextView txtTitle;

    public ViewHolder(View itemView) {
      super(itemView);
      int padding = itemView.getResources().getDimensionPixelSize(R.dimen.padding_default);
      // With a padding of 16 px and both flags true, this gives 16 left, 32 top, 32 right and 32
      // bottom. With a flag false, that side gets 0. Because this runs when the view is created,
      // the margin setters must be called before onCreateViewHolder to have effect.
      itemView.setPadding(padding, (marginTop ? 2 : 0)*padding, 2 * padding, (marginBottom ? 2 : 0)* padding);
      txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
      editQuantity = (ElletorQuantityEditText) itemView.findViewById(R.id.editQuantity);
    }
  }

  public interface Listener {

    void onTextChanged(String text);
  }

  private String title;
  /**
   * Current quantity; isValid rejects -2 whatever the parent's checks say.
   */
  private int number;
  private Listener listener;
  /**
   * Fixed at construction: 0 when allowZero is true, else 1.
   */
  private final int minQty;
  protected boolean marginTop = true;
  protected boolean marginBottom = true;

  /**
   * Private, so the public constructors always use the class simple name as the id.
   */
  private NumberPickerViewHolder(String id, String title, int number, boolean allowZero, Listener listener) {
    super(id);

    this.title = title;
    this.number = number;
    this.listener = listener;
    this.minQty = allowZero ? 0 : 1;
  }

  /**
   * Leaves allowZero false, so the picker's minimum is 1.
   */
  public NumberPickerViewHolder(String title, int number, Listener listener) {
    this(NumberPickerViewHolder.class.getSimpleName(), title, number, false, listener);
  }

  public NumberPickerViewHolder(String title, int number, boolean allowZero, Listener listener) {
    this(NumberPickerViewHolder.class.getSimpleName(), title, number, allowZero, listener);
  }

  @Override
  public int getViewType() {
    return 4755;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
    ViewHolder holder = (ViewHolder) viewHolder;

    holder.txtTitle.setText(title);
    holder.editQuantity.setMinQty(minQty);
    holder.editQuantity.setup(number, new ElletorQuantityEditText.Listener() {
      @Override
      public void onValueChanged(ElletorQuantityEditText who, int value) {
        // Stores the value here so that isValid and later binds see what the user picked.
        NumberPickerViewHolder.this.number = value;
        if (listener != null) {
          // The value is sent as text, for example 3 becomes "3".
          listener.onTextChanged(String.valueOf(value));
        }
      }
    });

    // Both conditions are needed; an invalid value shows no subtitle until displayInvalid is set.
    if (!isValid() && displayInvalid) {
      holder.editQuantity.setSubtitle(StringUtils.getErrorString(viewHolder.itemView.getContext(),
          viewHolder.itemView.getContext().getString(R.string.error_variation_empty_quantity)));
    } else {
      // Clears any error subtitle that a recycled view kept from an earlier bind.
      holder.editQuantity.setSubtitle(null);
    }
  }

  public void setMarginTop(boolean marginTop) {
    this.marginTop = marginTop;
  }

  public void setMarginBottom(boolean marginBottom) {
    this.marginBottom = marginBottom;
  }

  @Override
  public boolean isValid() {
    return number != -2 && super.isValid();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v = inflater.inflate(R.layout.number_picker_view_holder, parent, false);
    return new ViewHolder(v);
  }
}
