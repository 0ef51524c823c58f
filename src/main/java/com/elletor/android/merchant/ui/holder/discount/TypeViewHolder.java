/*
 * Shows a list of types as radio buttons with an optional title and disclaimer. It keeps the
 * chosen type in selectedType and reports each new choice to the listener. Types and labels are
 * parallel lists, which the constructor requires to be the same size. Every bind removes all
 * buttons and builds them again from the lists. With fewer than three types the buttons are laid
 * out in one row, each with an equal share of the width. With three or more, they are stacked
 * vertically at full width. The title and disclaimer are hidden when empty.
 */
package com.elletor.android.merchant.ui.holder.discount;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;

import java.util.ArrayList;

/**
 * The item itself listens to every radio button it creates.
 */
public class TypeViewHolder extends MerchantViewHolder implements CompoundButton.OnCheckedChangeListener {

  public class ViewHolder extends RecyclerView.ViewHolder {

    RadioGroup radioGroup;
    TextView txtTitle, txtDisclaimer;

    public ViewHolder(View itemView) {
      super(itemView);
      radioGroup = (RadioGroup) itemView.findViewById(R.id.radioGroup);
      txtDisclaimer = (TextView) itemView.findViewById(R.id.txtDisclaimer);
      txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
    }
  }

  public interface Listener {

    void onTypeChanged(String type);
  }

  private String title;
  /**
   * Holds the type key of each button, stored as the button's tag and compared with selectedType.
   */
  private ArrayList<String> types;
  /**
   * Label at index i is the text for the type at index i.
   */
  private ArrayList<String> typeLabels;
  private CharSequence disclaimer;
  private Listener listener;
  /**
   * If it matches none of the types, no button is checked.
   */
  private String selectedType;

  /**
   * Passes a null title and disclaimer, so both views are hidden on bind.
   */
  public TypeViewHolder(ArrayList<String> types, ArrayList<String> typeLabels, String selectedType, Listener listener) {
    this(TypeViewHolder.class.getSimpleName(), types, typeLabels, selectedType, null, null, listener);
  }

  public TypeViewHolder(ArrayList<String> types, ArrayList<String> typeLabels, String selectedType,
      String title, CharSequence disclaimer, Listener listener) {
    this(TypeViewHolder.class.getSimpleName(), types, typeLabels, selectedType, title, disclaimer, listener);
  }

  public TypeViewHolder(String id, ArrayList<String> types, ArrayList<String> typeLabels, String selectedType,
      String title, CharSequence disclaimer, Listener listener) {
    super(id);

    this.selectedType = selectedType;
    this.listener = listener;
    this.title = title;
    this.types = types;
    this.typeLabels = typeLabels;
    this.disclaimer = disclaimer;

    // Runs after the fields are set; for example, three types with two labels throws
    // IllegalArgumentException.
    if (types.size() != typeLabels.size()) {
      throw new IllegalArgumentException("The ArrayLists containing types and labels must have the same size");
    }
  }

  @Override
  public int getViewType() {
    return 1111;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    ViewHolder holder = (ViewHolder) viewHolder;

    // Clears the buttons from a previous bind so a recycled group does not pile up duplicates.
    holder.radioGroup.removeAllViews(); // Remove all radio buttons

    for (int i = 0; i < types.size(); ++i) {
      String type = types.get(i);
      String label = typeLabels.get(i);

      // Two types give a horizontal row, and three or more give a vertical list.
      boolean horizontal = types.size() < 3;
      holder.radioGroup.setOrientation(horizontal ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
      View radioButton = createRadioButton(holder.radioGroup, type, label);
      // Inserting at index i keeps the buttons in list order.
      holder.radioGroup.addView(radioButton, i, createLayoutParams(horizontal));
      if (type.equals(selectedType)) {
        // The button's id is only used after addView, since RadioGroup gives an id to each child
        // added without one.
        holder.radioGroup.check(radioButton.getId());
      }
    }

    if (!TextUtils.isEmpty(disclaimer)) {
      holder.txtDisclaimer.setVisibility(View.VISIBLE);
      holder.txtDisclaimer.setText(disclaimer);
    } else {
      holder.txtDisclaimer.setVisibility(View.GONE);
    }

    if (!TextUtils.isEmpty(title)) {
      holder.txtTitle.setVisibility(View.VISIBLE);
      holder.txtTitle.setText(title);
    } else {
      holder.txtTitle.setVisibility(View.GONE);
    }
  }

  /**
   * Width 0 with weight 1 makes the buttons in a horizontal row split the width equally.
   */
  private RadioGroup.LayoutParams createLayoutParams(boolean horizontal) {
    if (horizontal) {
      return new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }
    return new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private View createRadioButton(View parent, String type, String label) {
    AppCompatRadioButton radioButton = new AppCompatRadioButton(parent.getContext());
    radioButton.setOnCheckedChangeListener(null);
    radioButton.setTag(type);
    // The button is pre-checked before the listener is attached, so the initial selection is not
    // reported as a change.
    if (type.equals(selectedType)) {
      radioButton.setChecked(true);
    }
    radioButton.setOnCheckedChangeListener(this);
    radioButton.setText(label);
    return radioButton;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Unchecking the previous button also fires this with false; only the newly checked button
    // updates selectedType and the listener.
    if (isChecked) {
      selectedType = (String) buttonView.getTag();
      listener.onTypeChanged(selectedType);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v = inflater.inflate(R.layout.type_list_view_holder, parent, false);
    return new ViewHolder(v);
  }
}
