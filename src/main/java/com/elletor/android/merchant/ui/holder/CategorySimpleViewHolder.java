/*
 * Shows the chosen category as a path of names joined by arrow icons, with an error line below
 * when the row is flagged invalid. onBindViewHolder lets the superclass bind first, then rebuilds
 * the text from CategoryManager's reverse hierarchy for discoverCategoryId. The path is built in a
 * Runnable posted to the TextView, so it is measured against the laid-out width and cut at the
 * start, keeping the last names visible. Validity and hasText both depend only on whether
 * discoverCategoryId is non-empty.
 */
package com.elletor.android.merchant.ui.holder;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.manager.CategoryManager;
import com.elletor.android.merchant.model.Category;
import com.elletor.android.merchant.ui.holder.product.ProductSimpleViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class CategorySimpleViewHolder extends ProductSimpleViewHolder {

    /**
     * The id is also passed to the superclass constructor as its text argument;
     * setDiscoverCategoryId updates only this copy.
     */
    private String discoverCategoryId;

    public CategorySimpleViewHolder(String id, String caption, String discoverCategoryId, String emptyHint, Listener listener) {
        super(id, caption, discoverCategoryId, emptyHint, listener);
        this.discoverCategoryId = discoverCategoryId;
    }

    public CategorySimpleViewHolder(String caption, String discoverCategoryId, String emptyHint, Listener listener) {
        this(CategorySimpleViewHolder.class.getSimpleName() + caption, caption, discoverCategoryId, emptyHint, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ViewHolder viewHolder = (ViewHolder) holder;
        // Truncating at the start keeps the end of the path visible when it is too long.
        viewHolder.text.setEllipsize(TextUtils.TruncateAt.START);
        // With no id the text set by the superclass bind is left as is.
        if (!TextUtils.isEmpty(discoverCategoryId)) {
            setupCategoryString(viewHolder.text);
        }
        // The error message appears only after setDisplayInvalid(true) and while no id is set;
        // GONE removes it from the layout otherwise.
        if (displayInvalid && !isValid()) {
            viewHolder.error.setVisibility(View.VISIBLE);
            viewHolder.error.setText(holder.itemView.getResources().getString(R.string.merchant_product_category_error));
        }
        else {
            viewHolder.error.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean hasText() {
        return !TextUtils.isEmpty(discoverCategoryId);
    }

    /**
     * Does not rebind; the new id is shown at the next onBindViewHolder.
     */
    public void setDiscoverCategoryId(String discoverCategoryId) {
        this.discoverCategoryId = discoverCategoryId;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(discoverCategoryId);
    }

    private void setupCategoryString(TextView textView) {
        // A weak reference keeps the posted Runnable from holding on to the TextView if the view
        // is dropped before it runs.
        final WeakReference<TextView> weak = new WeakReference<TextView>(textView);
        textView.invalidate();
        // post defers the work until the view has been laid out, so getWidth() returns the real
        // width instead of zero.
        textView.post(new Runnable() {
            @Override
            public void run() {
                // We delay this call because we need the text view width
                TextView textView = weak.get() != null ? weak.get() : null;
                if (textView != null) {
                    setupMeasuredCategoryString(textView);
                }
            }
        });
    }

    private void setupMeasuredCategoryString(TextView textView) {
        Drawable drawable = textView.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_white_18dp);
        // setBounds is required for ImageSpan to draw the icon, and the filter tints it to the
        // current text colour.
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.setColorFilter(textView.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();

        // Build the text to give the receiving TextView
        // with the drawables at the boundaries which
        // will not be shown in the final text
        List<Category> reverseCategoryHierarchy = CategoryManager.getInstance().getReverseCategoryHierarchy(discoverCategoryId);
        // For a list of names A, B, C the builder becomes "A B C", with each of the two spaces
        // drawn as an arrow icon.
        final int size = reverseCategoryHierarchy.size();
        for (int i = 0; i < size; i++) {
            Category category = reverseCategoryHierarchy.get(i);
            sb.append(category.getName());
            // Append if is not the last
            if ((i + 1) < size) {
                sb.append(" ");
                // The span covers exactly the single space just appended, replacing it with the
                // icon.
                sb.setSpan(new ImageSpan(drawable), sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Ellipsize START to truncate the beginning part
        final CharSequence text = TextUtils.ellipsize(sb,
                textView.getPaint(),
                textView.getWidth() - textView.getPaddingRight() - textView.getPaddingLeft(),
                TextUtils.TruncateAt.START
        );

        // Set the text in the TextView
        // This will have the beginning ellipsized part
        textView.setText(text);
    }
}
