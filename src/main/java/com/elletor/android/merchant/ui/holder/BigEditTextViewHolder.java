/*
 * Shows a single captioned text field as a list row, with a subtitle and a character limit passed
 * to the input widget. onCreateViewHolder inflates the layout and finds the input, and
 * onBindViewHolder pushes the stored caption, text, subtitle and limit into it. Each edit is
 * copied back into the text field here, so a later rebind restores what the user typed and isValid
 * judges the current value. The hint turns red once setDisplayInvalid(true) has been called and
 * the text is empty. The margin setters take effect on the next bind.
 */
package com.elletor.android.merchant.ui.holder;

import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorEditTextInput;

public class BigEditTextViewHolder extends MerchantViewHolder {

    protected boolean marginTop = true;
    protected boolean marginBottom = true;

    private String caption;
    private String text;
    private String subtitle;
    private int maxLimit;
    private Listener listener;

    public BigEditTextViewHolder(String id, String caption, String text, String subtitle, int maxLimit, Listener listener) {
        super(id);
        this.caption = caption;
        this.text = text;
        this.subtitle = subtitle;
        this.maxLimit = maxLimit;
        this.listener = listener;
    }

    public BigEditTextViewHolder(String caption, String text, String subtitle, int maxLimit, Listener listener) {
        // The id is the simple class name plus the caption, so caption "Title" gives
        // "BigEditTextViewHolderTitle" and two rows with the same caption share an id.
        this(BigEditTextViewHolder.class.getSimpleName() + caption, caption, text, subtitle, maxLimit, listener);
    }

    public int getViewType() {
        // A fixed view type; the other holders shown here each return a different number.
        return 101;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BigEditTextViewHolder.ViewHolder viewHolder = (BigEditTextViewHolder.ViewHolder) holder;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewHolder.input.getLayoutParams();
        final int marginBottomPx = holder.itemView.getResources().getDimensionPixelSize(R.dimen.padding_double);
        lp.bottomMargin = marginBottom ? marginBottomPx : 0;
        // The top margin reuses the same padding_double size as the bottom, so both are either
        // that size or zero.
        lp.topMargin = marginTop ? marginBottomPx : 0;
        viewHolder.input.setCaptionText(caption);
        viewHolder.input.setTextSize(R.dimen.merchant_product_edit_title_text);
        viewHolder.input.setEditTextText(text);
        viewHolder.input.setMaxLimit(maxLimit);
        viewHolder.input.setSubtitle(subtitle);
        // The listener is replaced on every bind, so a recycled input reports only to the item
        // bound last. It writes the text back so a rebind keeps the user's edit.
        viewHolder.input.setListener(new ElletorEditTextInput.Listener() {
            @Override
            public void onTextChanged(ElletorEditTextInput input, String text) {
                BigEditTextViewHolder.this.text = text;
                if (listener != null) {
                    listener.onTextChanged(text);
                }
            }
        });
        // Runs after the text is set, so the hint colour reflects the current validity.
        invalidateFields(viewHolder);
        viewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
        );
    }

    public void invalidateFields(ViewHolder holder) {
        int colorId = R.color.selector_edit_price_hint;
        // Red is used only after setDisplayInvalid(true) and while isValid() is false; otherwise
        // the selector colour is used.
        if (displayInvalid && !isValid()) {
            colorId = R.color.btn_red;
        }
        ColorStateList colorStateList = holder.itemView.getResources().getColorStateList(colorId);
        holder.input.getEditText().setHintTextColor(colorStateList);
    }

    public String getText() {
        return text;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_edit_text, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public boolean isValid() {
        // Null or "" is invalid; any other string, even a single space, counts as valid.
        return (text != null) && (text.length() > 0);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        ElletorEditTextInput input;

        public ViewHolder(View itemView) {
            super(itemView);
            input = (ElletorEditTextInput) itemView.findViewById(R.id.editTextInput);
        }
    }

    public interface Listener {
        public void onTextChanged(String text);
    }

    /**
     * Only stores the flag; the layout params change at the next onBindViewHolder.
     */
    public void setMarginTop(boolean marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginBottom(boolean marginBottom) {
        this.marginBottom = marginBottom;
    }
}
