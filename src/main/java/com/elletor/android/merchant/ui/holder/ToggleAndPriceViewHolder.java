/*
 * Shows a switch above a price input in a RecyclerView row, where the switch turns the price field
 * on or off and decides whether a price is required. The constructor gives the parent a validator
 * built on Product.isValidPrice that returns no error text, while isValid and invalidateField here
 * use the caller's AmountValidator. onBindViewHolder lets the parent bind the price views first,
 * then binds the switch. Each switch change notifies the listener, updates isActive and
 * isRequired, enables or disables the text and currency views, and refreshes the error shown.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.elletor.android.R;
import com.elletor.android.model.Product;
import com.elletor.android.ui.widget.ElletorSwitch;

import java.math.BigDecimal;

public class ToggleAndPriceViewHolder extends PriceViewHolder {

  /**
   * Adds the switch to the views the parent holder already looks up.
   */
  private class ViewHolder extends PriceViewHolder.ViewHolder {

    ElletorSwitch toggle;

    public ViewHolder(View v) {
      super(v);
      toggle = (ElletorSwitch) v.findViewById(R.id.toggle);
    }
  }

  /**
   * Caller-supplied rules for this row; a null or empty error message clears the error on the
   * input layout.
   */
  public interface AmountValidator {
    boolean isPriceValid(String price);

    String getErrorMessage(boolean isRequired, String price);
  }

  private AmountValidator validator;
  private Listener listener;
  private String label;
  /**
   * Mirrors the switch state so that a recycled row can be restored to it on every bind.
   */
  private boolean isActive;

  public ToggleAndPriceViewHolder(String label, String title, String hint, boolean active,
      String currency, String initialValue, AmountValidator validator, Listener listener) {
    super(ToggleAndPriceViewHolder.class.getSimpleName(), title, hint, initialValue, currency,
        active, new PriceViewHolder.AmountValidator() {
          @Override
          public boolean isValidPrice(BigDecimal price, String currency) {
            return Product.isValidPrice(price);
          }

          @Override
          public String getErrorMessage(boolean isRequired, String price) {
            return null;
          }
        }, listener);
    this.label = label;
    this.isActive = active;
    this.validator = validator;
    this.listener = listener;
    // Clears the inherited marginTop flag so this row is built without it.
    this.marginTop = false;
  }

  @Override
  public int getViewType() {
    // Used as the RecyclerView view type, so rows of this type get views made by this
    // onCreateViewHolder.
    return 144;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // attachToRoot is false because RecyclerView adds the row view to the parent itself.
    View v = inflater.inflate(R.layout.item_toggle_and_price_view_holder, parent, false);
    return new ToggleAndPriceViewHolder.ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // Runs first so that the text, currency and input layout views are bound before they are
    // enabled or disabled below.
    super.onBindViewHolder(viewHolder, position); // Binds the price view holder
    ViewHolder holder = (ViewHolder) viewHolder;

    // Bind toggle
    holder.toggle.setText(label);
    holder.toggle.setTextAppearance(holder.itemView.getContext(), R.style.black_large);
    // Removes the old listener before setChecked, so restoring state on a recycled view does not
    // fire a callback for the previous item.
    holder.toggle.setOnCheckedChangeListener(null);
    holder.toggle.setChecked(isActive);

    // Bind enable state
    holder.text.setEnabled(isActive);
    holder.currency.setEnabled(isActive);

    // Bind toggle listener
    holder.toggle.setTag(holder);
    // The holder is stored as the switch's tag, so the listener can read it back from the
    // CompoundButton it receives.
    holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (listener != null) {
          listener.onStateChange(checked);
        }

        ViewHolder holder = (ViewHolder) compoundButton.getTag();
        isActive = checked;
        // Required follows the switch: with the switch off, isValid returns true whatever the
        // price holds.
        isRequired = checked;

        holder.text.setEnabled(checked);
        holder.currency.setEnabled(checked);

        // Recomputes the error because the validator's answer depends on the new isRequired value.
        invalidateField(holder.inputLayout);
      }
    });
  }

  @Override
  public boolean isValid() {
    // Switch off gives true at once; switch on gives the caller validator's verdict on the current
    // price string.
    return !isRequired || validator.isPriceValid(price);
  }

  @Override
  protected void invalidateField(TextInputLayout inputLayout) {

    // isRequired is passed along so the validator can return no error while the field is switched
    // off.
    String errorString = validator.getErrorMessage(isRequired, price);

    if (TextUtils.isEmpty(errorString)) {
      inputLayout.setError(null);
      inputLayout.setErrorEnabled(false);
    } else {
      inputLayout.setError(errorString);
      inputLayout.setErrorEnabled(true);
    }
  }

  /**
   * Extends the parent listener, so one object receives both the price callbacks and the switch
   * changes.
   */
  public interface Listener extends PriceViewHolder.Listener {
    void onStateChange(boolean state);
  }
}
