/*
 * Form row that shows a caption and either its text or, when the text is empty, a hint, with an
 * optional error line below. Binding sets the labels, a click handler that passes the caption and
 * text views to the Listener, the error state and the enabled colours. Validity comes from the
 * optional Requirement, or else from the base holder, and the error line shows only when that
 * check fails and the inherited displayInvalid flag is set.
 */
package com.elletor.android.merchant.ui.holder.product;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.widget.ElletorTextView;

public class ProductSimpleViewHolder extends MerchantViewHolder {

    /**
     * When false, the row is only drawn in grey; clicks still reach the listener.
     */
    protected boolean enable;
    private String caption;
    private String hint;
    private CharSequence text;
    private Listener listener;

    private Requirement requirement;

    /**
     * Constructor uses the caption as ID
     */
    public ProductSimpleViewHolder(String caption, CharSequence text, String hint, ProductSimpleViewHolder.Listener listener) {
        // The id is the class name followed by the caption, so caption Price gives
        // ProductSimpleViewHolderPrice, and rows with equal captions share an id. Enabled is true
        // and no requirement is set.
        this(ProductSimpleViewHolder.class.getSimpleName() + caption, caption, text, hint, listener);
    }

    /**
     * Constructor uses the caption as ID
     */
    public ProductSimpleViewHolder(String caption, CharSequence text, String hint, ProductSimpleViewHolder.Listener listener, Requirement requirement) {
        this(ProductSimpleViewHolder.class.getSimpleName() + caption, caption, text, hint, true, listener, requirement);
    }

    /**
     * Constructor uses the caption as ID
     */
    public ProductSimpleViewHolder(String caption, CharSequence text, String hint, boolean enable, ProductSimpleViewHolder.Listener listener) {
        this(ProductSimpleViewHolder.class.getSimpleName() + caption, caption, text, hint, enable, listener, null);
    }

    /**
     * Constructor explicitly sets the ID
     */
    public ProductSimpleViewHolder(String id, String caption, CharSequence text, String hint, ProductSimpleViewHolder.Listener listener) {
        // Chains with enable true and no requirement.
        this(id, caption, text, hint, true, listener, null);
    }

    /**
     * Constructor explicitly sets the ID
     */
    public ProductSimpleViewHolder(String id, String caption, CharSequence text, String hint, boolean enable, ProductSimpleViewHolder.Listener listener) {
        this(id, caption, text, hint, enable, listener, null);
    }

    /**
     * Constructor explicitly sets the ID
     */
    public ProductSimpleViewHolder(String id, String caption, CharSequence text, String hint, boolean enable, ProductSimpleViewHolder.Listener listener, Requirement requirement) {
        super(id);
        this.caption = caption;
        this.text = text;
        this.hint = hint;
        this.enable = enable;
        this.listener = listener;
        this.requirement = requirement;
    }

    @Override public int getViewType() {
        return 100;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;

        vh.caption.setText(caption);
        vh.text.setText(hasText() ? text : hint);
        // The holder is stored on the view, so the click handler reads the views of whichever
        // holder the row has at click time.
        vh.itemView.setTag(vh);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ViewHolder vh = (ViewHolder) view.getTag();

                if (listener != null) {
                    listener.onClick(vh.caption, vh.text);
                }
            }
        });

        if (!isValid() && displayInvalid) {
            vh.error.setVisibility(View.VISIBLE);
            if (requirement != null) {
                // A requirement supplies its own message; without one, a generic required text is
                // used.
                vh.error.setText(requirement.getErrorMessage());
            } else {
                vh.error.setText(R.string.error_required);
            }
        } else {
            vh.error.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so a reused row carries no old message.
            vh.error.setText("");
        }

        vh.setEnabled(enable);
    }

    @Override public boolean isValid() {
        // A set requirement replaces the base check entirely.
        return requirement != null ? requirement.isValid() : super.isValid();
    }

    protected int getTextColor() {
        // Returns a colour resource id, by the same rule setEnabled uses for the text.
        return (hasText() && enable) ? R.color.grey_dark : R.color.grey_light;
    }

    protected boolean hasText() {
        // True only for a non-null, non-empty text. Otherwise the hint is shown and the text stays
        // light.
        return !TextUtils.isEmpty(text);
    }

    public void setText(String text) {
        // Visible only after the next bind.
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_simple, parent, false);
        return new ViewHolder(v);
    }

    public interface Listener {
        void onClick(View caption, View text);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layoutBg;
        public ElletorTextView caption, text, error;

        public ViewHolder(View v) {
            super(v);
            caption = (ElletorTextView) v.findViewById(R.id.txtCaption);
            text = (ElletorTextView) v.findViewById(R.id.txtTitle);
            error = (ElletorTextView) v.findViewById(R.id.txtError);
            layoutBg = v.findViewById(R.id.layoutBg);
        }

        public void setEnabled(boolean enabled) {
            // The text is dark only when there is text and the row is enabled, so a shown hint
            // stays light.
            text.setTextColor(itemView.getResources().getColor(hasText() && enabled ? R.color.grey_dark : R.color.grey_light));
            caption.setTextColor(itemView.getResources().getColor(enabled ? R.color.black : R.color.grey_light));
        }
    }

    public interface Requirement {
        String getErrorMessage();

        boolean isValid();
    }

}
