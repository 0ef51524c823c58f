/*
 * Shows a switch next to a simple product text field, where the field is required only while the
 * switch is on. The id combines the class name and the hint. This lets rows with different hints
 * keep separate ids. Binding restores the switch and the enabled state. Each switch change updates
 * isChecked and the inherited enable flag, recolors the text and notifies the listener. The text
 * turns red only when the inherited displayInvalid flag is set and isValid fails.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.product.ProductSimpleViewHolder;
import com.elletor.android.ui.widget.ElletorSwitch;

public class ToggleAndProductSimpleViewHolder extends ProductSimpleViewHolder {

  private class ViewHolder extends ProductSimpleViewHolder.ViewHolder {

    ElletorSwitch toggle;

    public ViewHolder(View itemView) {
      super(itemView);

      toggle = (ElletorSwitch) itemView.findViewById(R.id.toggle);
    }
  }

  public interface Listener extends ProductSimpleViewHolder.Listener {
    void onStateChange(ToggleAndProductSimpleViewHolder holder, boolean isChecked);
  }

  private String label;
  /**
   * Mirrors the switch so rebinding a recycled row restores it.
   */
  private boolean isChecked;
  private Listener listener;

  public ToggleAndProductSimpleViewHolder(String label, String hint, String value, String title,
      boolean isChecked, Listener listener) {
    // For example, a hint of "Size" gives the id "ToggleAndProductSimpleViewHolderSize".
    super(ToggleAndProductSimpleViewHolder.class.getSimpleName() + hint, hint, value, title,
        isChecked, listener);
    this.listener = listener;
    this.isChecked = isChecked;
    this.label = label;
  }

  @Override
  public int getViewType() {
    return 756;
  }

  @Override
  public boolean isValid() {
    // Unchecked is always valid; checked is valid only when the text is not null or empty.
    return !isChecked || !TextUtils.isEmpty(getText());
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v = inflater.inflate(R.layout.item_toggle_and_simple_view_holder, parent, false);
    return new ToggleAndProductSimpleViewHolder.ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    super.onBindViewHolder(viewHolder, position);
    ViewHolder holder = (ViewHolder) viewHolder;

    holder.toggle.setText(label);
    // Detaches the old listener so that setChecked on a recycled view does not report a change.
    holder.toggle.setOnCheckedChangeListener(null);
    holder.toggle.setChecked(isChecked);
    holder.setEnabled(isChecked);
    holder.toggle.setTag(holder);
    holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        ViewHolder holder = (ViewHolder) compoundButton.getTag();
        isChecked = checked;
        // Keeps the inherited enable flag in step with the switch along with the local copy.
        enable = checked;
        holder.setEnabled(checked);
        // Recolors after isChecked changes, because isValid depends on it.
        invalidateFields(holder);
        if (listener != null) {
          // Passes this item, not the RecyclerView holder, so the listener can identify which row
          // changed.
          listener.onStateChange(ToggleAndProductSimpleViewHolder.this, checked);
        }
      }
    });

    // Colors the text on every bind so a recycled view does not keep the red color of a previous
    // item.
    invalidateFields(holder);
  }

  /**
   * Starts from the parent's text color and swaps in btn_red only when invalid rows are being
   * shown and this row fails isValid.
   */
  private void invalidateFields(ProductSimpleViewHolder.ViewHolder holder) {
    int textColor = getTextColor();
    if (displayInvalid && !isValid()) {
      textColor = R.color.btn_red;
    }
    holder.text.setTextColor(
        holder.itemView.getResources().getColor(textColor));
  }


}
