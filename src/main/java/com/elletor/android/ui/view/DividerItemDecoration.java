/*
 * Reserves a strip below each qualifying row in getItemOffsets and paints a rectangle of the
 * divider color into that strip in onDraw. Both methods decide each row through hasDivider. A row
 * qualifies when it is bound to an adapter position and is not the adapter's last item. For
 * adapters implementing DividerItemDelegate, its position must also be at least getFirstItem. The
 * left and right insets only shorten the painted line and reserve no space.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elletor.android.R;

/**
 * Draws a horizontal divider line under every item of a vertical list except the last one. The
 * line can be inset from the left and the right.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * An adapter with leading rows (headers) names the adapter position of its first real item;
     * rows before it get no divider.
     */
    public interface DividerItemDelegate {
        int getFirstItem();
    }

    private final Paint paint;
    private final int dividerHeight;
    private int leftPadding;
    private int rightPadding;

    public DividerItemDecoration(Context context) {
        this(context, 0);
    }

    public DividerItemDecoration(Context context, int leftPadding) {
        this.leftPadding = leftPadding;
        // The height is read once here. The same height is both the space reserved and the
        // thickness drawn, so the two stay equal.
        dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.divider_height);
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.divider));
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(view, parent)) {
            // Only the bottom offset grows, so the gap lies between this row and the next one.
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The insets add to the list's own padding. For example, padding 16 and leftPadding 72
        // start the line at x = 88.
        int left = parent.getPaddingLeft() + leftPadding;
        int right = parent.getWidth() - parent.getPaddingRight() - rightPadding;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding bottomMargin puts the line where the reserved strip begins, below the row's
            // margin. Adding the translation makes the line follow a row while it animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + dividerHeight, paint);
        }
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // NO_POSITION covers rows that are being removed. The count check excludes the last item,
        // e.g. with 5 items only positions 0 to 3 get dividers.
        if (position == RecyclerView.NO_POSITION || adapter == null || position >= adapter.getItemCount() - 1) {
            return false;
        }
        // For example, getFirstItem() returning 2 leaves header positions 0 and 1 without a
        // divider.
        return !(adapter instanceof DividerItemDelegate) || position >= ((DividerItemDelegate) adapter).getFirstItem();
    }
}
