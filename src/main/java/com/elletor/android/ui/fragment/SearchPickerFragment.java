/*
 * Base class for search screens that show Parcelable results as rows that can be picked. Each row
 * has a title, a description, an optional image, and either a radio button or a check box,
 * depending on whether the screen is single-choice. bindViewHolder fills a row from the abstract
 * per-item getters and then calls the onBindViewHolder hook. Row clicks and check changes go to
 * the fragment itself, which is set as the listener. Each row's view and its button carry tags, so
 * those listeners can reach the active button and its item.
 */
package com.elletor.android.ui.fragment;

import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.util.PicassoInstance;

public abstract class SearchPickerFragment<T extends Parcelable> extends SearchFragment<T> {

    @Override public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override public void bindViewHolder(RecyclerView.ViewHolder viewHolder, T object, boolean isLastItem) {
        bindViewHolderInternal((ViewHolder) viewHolder, object, isLastItem);
        // The subclass hook runs after the default binding, so it can change what was set there.
        onBindViewHolder((ViewHolder) viewHolder, object);
    }

    /**
     * All rows share one view type, so any recycled holder can be reused for any item.
     */
    @Override public int getViewType(int position) {
        return ViewHolder.VIEW_TYPE;
    }

    private void bindViewHolderInternal(ViewHolder viewHolder, T object, boolean isLastItem) {
        // Rows are recycled, so every visibility is set on each bind. Otherwise a row could keep a
        // hidden content view, or the wrong button, from its earlier item.
        viewHolder.contentView.setVisibility(View.VISIBLE);
        viewHolder.itemView.setOnClickListener(this);

        viewHolder.title.setText(getTitleForObject(object));
        viewHolder.description.setText(getDescriptionForObject(object));

        // Only one of the two buttons is shown: the radio button for single choice, the check box
        // otherwise.
        if (isSingleChoice()) {
            viewHolder.checkBox.setVisibility(View.GONE);
            setupCompoundButton(viewHolder, viewHolder.radioButton, object);
        } else {
            viewHolder.radioButton.setVisibility(View.GONE);
            setupCompoundButton(viewHolder, viewHolder.checkBox, object);
        }

        // Hides the divider under the last row only.
        viewHolder.divider.setVisibility(isLastItem ? View.GONE : View.VISIBLE);

        if (hasImages()) {
            viewHolder.image.setVisibility(View.VISIBLE);
            String url = getImageUrlForObject(object);
            // Without a URL the placeholder drawable is loaded directly, so a recycled row does
            // not keep the image of its previous item.
            if (url != null) {
                PicassoInstance.with(viewHolder.itemView.getContext())
                        .load(url)
                        .placeholder(R.drawable.none)
                        .into(viewHolder.image);
            } else {
                PicassoInstance.with(viewHolder.itemView.getContext())
                        .load(R.drawable.none)
                        .into(viewHolder.image);
            }
        } else {
            viewHolder.image.setVisibility(View.GONE);
        }
    }

    private void setupCompoundButton(ViewHolder viewHolder, CompoundButton compoundButton, T object) {
        // Tags the row with its visible button, so the row click listener can reach that button
        // from the clicked view.
        viewHolder.itemView.setTag(compoundButton);
        compoundButton.setVisibility(View.VISIBLE);
        // The listener is removed before setChecked. Restoring the state on a recycled row then
        // does not fire a change callback as if the user had toggled it.
        compoundButton.setOnCheckedChangeListener(null);

        compoundButton.setChecked(isChecked(object));

        // The button's tag holds the item, so the checked-change listener knows which object was
        // toggled.
        compoundButton.setTag(object);
        compoundButton.setOnCheckedChangeListener(this);
    }

    /**
     * Read by the ViewHolder constructor; subclasses may override it to use a different row
     * layout.
     */
    protected int getLayoutId() {
        return R.layout.item_row_search;
    }

    public void onBindViewHolder(ViewHolder viewHolder, T item) { }

    public abstract String getImageUrlForObject(T o);

    public abstract CharSequence getDescriptionForObject(T o);

    public abstract CharSequence getTitleForObject(T o);

    public abstract boolean hasImages();

    /**
     * An inner class, so its constructor can call the enclosing fragment's getLayoutId. The field
     * initializers run after super(), so itemView already exists when findViewById is called.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        static final int VIEW_TYPE = 4;
        TextView title = (TextView) itemView.findViewById(R.id.txtTitle);
        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        View contentView = itemView.findViewById(R.id.viewContent);
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        RadioButton radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
        public TextView description = (TextView) itemView.findViewById(R.id.txtDescription);
        View divider = itemView.findViewById(R.id.divider);

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false));
        }
    }
}
