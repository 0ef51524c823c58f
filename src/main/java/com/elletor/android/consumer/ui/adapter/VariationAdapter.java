/*
 * Fills a ListView with variation options, one row each showing a radio button and the option
 * name, with an out-of-stock note for sold-out options. The radio button mirrors the ListView's
 * checked position and forwards its own clicks to the list, so selection is handled in one place.
 * OptionWithExtra pairs an option with the variations it belongs to and a quantity, and its
 * isSoldOut decides row colour, radio state and whether the row can be clicked.
 */
package com.elletor.android.consumer.ui.adapter;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.model.Variation;

import java.util.ArrayList;
import java.util.Set;

public class VariationAdapter extends BaseAdapter {

    private ArrayList<OptionWithExtra> optionsWithExtra;

    public VariationAdapter(ArrayList<OptionWithExtra> variationOptions) {
        this.optionsWithExtra = variationOptions;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return optionsWithExtra == null ? 0 : optionsWithExtra.size();
    }

    @Override
    public OptionWithExtra getItem(int i) {
        return optionsWithExtra.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_dialog_variation, viewGroup, false);
        }

        final View finalView = view;

        RadioButton checkMark = (RadioButton) view.findViewById(R.id.checkMark);
        // Cleared first because a recycled view may still hold another row's checked state.
        checkMark.setChecked(false);

        // The checked position is read from the ListView itself, so the adapter stores no
        // selection.
        if (viewGroup instanceof ListView) {
            int selectedItemPosition = ((ListView) viewGroup).getCheckedItemPosition();
            boolean isSelectedItem = i == selectedItemPosition;
            // Sends the radio button's tap through performItemClick so it acts like a tap on the
            // row and the list updates its checked item.
            checkMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) viewGroup).performItemClick(finalView, i, i);
                }
            });
            checkMark.setChecked(isSelectedItem);
        }

        OptionWithExtra optionWithExtra = optionsWithExtra.get(i);
        Variation.Option option = optionWithExtra.getOption();
        TextView text = (TextView) view.findViewById(R.id.text);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        int startNameIndex = builder.length();
        if (!TextUtils.isEmpty(option.getName())) {
            builder.append(option.getName());
        } else {
            // With no name the row shows its position instead, e.g. "2".
            builder.append(String.valueOf(i));
        }
        final int endNameIndex = builder.length();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the name style from spreading into text appended
        // afterwards, such as the out-of-stock label.
        builder.setSpan(new TextAppearanceSpan(view.getContext(), R.style.black_large), startNameIndex, endNameIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (optionWithExtra.isSoldOut()) {
            // The space sits between the two spans and takes neither style, e.g. "Red" black, then
            // the grey out-of-stock label.
            builder.append(" ");
            int soldoutStartIndex = builder.length();

            builder.append(view.getContext().getString(R.string.label_out_of_stock));
            final int soldoutEndIndex = builder.length();
            builder.setSpan(new TextAppearanceSpan(view.getContext(), R.style.grey_medium), soldoutStartIndex, soldoutEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        text.setText(builder);

        // background
        view.setBackgroundColor(view.getResources().getColor(!optionWithExtra.isSoldOut() ? R.color.white : R.color.grey_bg));
        // Sold-out rows get a grey background and a disabled radio button, matching isEnabled
        // below.
        checkMark.setEnabled(!optionWithExtra.isSoldOut());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only sold-out rows are disabled; an option with no variations still counts as enabled
        // here.
        return !optionsWithExtra.get(position).isSoldOut();
    }

    public static class OptionWithExtra {
        private Variation.Option option;
        private Set<Variation> variations;
        private int quantity;

        public OptionWithExtra(Variation.Option option, Set<Variation> variations, int quantity) {
            this.option = option;
            this.variations = variations;
            this.quantity = quantity;
        }

        public Variation.Option getOption() {
            return option;
        }

        public Set<Variation> getVariations() {
            return variations;
        }

        public int getQuantity() {
            return quantity;
        }

        public boolean isSoldOut() {
            // Sold out only when variations exist and quantity is exactly 0; with no variations
            // the option is neither sold out nor enabled.
            return exists() && quantity == 0;
        }

        public boolean exists() {
            return variations != null && !variations.isEmpty();
        }

        public boolean isEnabled() {
            return exists() && !isSoldOut();
        }
    }
}
