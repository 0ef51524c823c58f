/*
 * Decides whether a linear RecyclerView has items below its fully visible ones, and sets an
 * AppBarLayout child's scroll flags to match, so the bar only scrolls away when the list itself
 * can scroll.
 */
package com.elletor.android.util;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ScrollFlagUtil {

    public static boolean isRecyclerViewLinearScrollable(RecyclerView recyclerView) {
        final RecyclerView.Adapter adapter;
        final RecyclerView.LayoutManager layoutManager;
        final int lastVisible;

        if ((adapter = recyclerView.getAdapter()) == null) {
            throw new IllegalArgumentException("no adapter");
        }

        if (!((layoutManager = recyclerView.getLayoutManager()) instanceof LinearLayoutManager)) {
            throw new IllegalArgumentException("not a LinearLayoutManager " + layoutManager);
        }

        // Example: with 10 items and position 6 as the last fully visible one, 6 < 9 gives true.
        // If no item is fully visible the position is -1, which gives true for any non-empty list
        // and false for an empty one.
        if ((lastVisible = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition()) < adapter.getItemCount() - 1) {
            // There are more elements below the ones that are visible
            return true;
        }

        return false;
    }

    public static boolean updateLinearScrollFlags(RecyclerView recyclerView, View view, int flags) {
        boolean isScrollable = ScrollFlagUtil.isRecyclerViewLinearScrollable(recyclerView);
        if (view.getLayoutParams() instanceof AppBarLayout.LayoutParams) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) view.getLayoutParams();
            int alreadySet = isScrollable ? flags : 0;
            // Flags are written and a layout requested only when they change: the given flags when
            // scrollable, 0 otherwise.
            if (params.getScrollFlags() != alreadySet) {
                int toSet = isScrollable ? flags : 0;
                params.setScrollFlags(toSet);
                view.requestLayout();
            }
        } else {
            throw new IllegalArgumentException("the view passed must be a child of AppBarLayout");
        }
        return isScrollable;
    }
}
