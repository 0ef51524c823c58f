/*
 * RecyclerView decoration that spaces the cells of a GridLayoutManager so every column loses the
 * same width and each gap between columns equals the spacing. Left and right insets are split per
 * column from the span index. Vertical spacing depends on whether outer edges are included.
 * Non-grid layouts and items spanning more than one column get no offsets.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.elletor.android.R;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private boolean includeEdge = false;

    public GridItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    public GridItemDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public GridItemDecoration(Context context) {
        this(context.getResources().getDimensionPixelSize(R.dimen.divider_grid_big));
    }

    public GridItemDecoration(Context context, AttributeSet attrs) {
        this(context.getResources().getDimensionPixelSize(R.dimen.divider_grid_big));
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Other layout managers keep the default zero offsets.
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }

        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int spanCount = layoutManager.getSpanCount();
        int position = parent.getChildAdapterPosition(view);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
        int spanSize = spanSizeLookup.getSpanSize(position);
        spanSizeLookup.setSpanIndexCacheEnabled(true);

        if (spanSize != 1) {
            // full width item. no need to adjust spacing
            return;
        }

        // Column number is zero based
        int column = spanSizeLookup.getSpanIndex(position, spanCount);

        if (includeEdge) {
            // Example with spacing 12 and 3 columns: columns 0, 1 and 2 get left insets of 12, 8
            // and 4 and right insets of 4, 8 and 12. The outer edges are 12 and each inner gap is
            // 4 + 8 = 12.
            outRect.left = spacing - spacing * column / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            // Only the first spanCount positions get top space. Every item's bottom then supplies
            // the gap to the row below.
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        }
        else {
            // Same example without edges: left insets of 0, 4 and 8 and right insets of 8, 4 and
            // 0. The outer edges are flush and the inner gaps are still 12.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            // add bottom spacing for items not in the last line
            int rowNumber = spanSizeLookup.getSpanGroupIndex(position, spanCount);
            int lineCount = getLineCount(parent, spanCount, spanSizeLookup);
            // Items in the last row get no bottom space. The last row's index is recomputed from
            // the adapter on every call.
            if (rowNumber < lineCount) {
                outRect.bottom = spacing;
            }
        }
    }

    // index of the last line
    private int getLineCount(RecyclerView parent, int spanCount, GridLayoutManager.SpanSizeLookup spanSizeLookup) {
        return spanSizeLookup.getSpanGroupIndex(parent.getAdapter().getItemCount() - 1, spanCount);
    }

    public int getSpacing() {
        return spacing;
    }
}
