/*
 * After a horizontal scroll comes to rest under a LinearLayoutManager, nudges the list so its
 * visible items sit centred on the screen width. It measures the first and last visible item views
 * and leaves the list alone when it rests at either end. Otherwise it works out a pixel offset
 * from the item width, the margins and how far the edge items reach onto the screen, then calls
 * smoothScrollBy.
 */
package com.elletor.android.ui.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.util.UiUtil;

public class SnappyScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (newState == RecyclerView.SCROLL_STATE_IDLE
                && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            // only support linear layout managers as snap helper so far
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int leftItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            View leftItemView = linearLayoutManager.findViewByPosition(leftItemPosition);

            int rightItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            View rightItemView = linearLayoutManager.findViewByPosition(rightItemPosition);

            // Nothing is aligned when a single position is visible or when an edge position has no
            // laid-out view.
            if (leftItemPosition == rightItemPosition || leftItemView == null
                    || rightItemView == null) {
                return;
            }

            int screenWidth = UiUtil.getScreenWidth(recyclerView.getContext());

            int numberOfVisibleItems = rightItemPosition - leftItemPosition;

            // leftGap is how much of the last visible item lies on screen; rightGap is how much of
            // the first one does.
            int leftGap = screenWidth - rightItemView.getLeft();
            int rightGap = leftItemView.getRight();

            boolean beginningOfList = leftItemPosition == 0 && leftItemView.getLeft() >= 0;
            boolean endOfList = rightItemPosition == recyclerView.getAdapter().getItemCount() - 1
                    && rightItemView.getRight() <= screenWidth;

            if (!beginningOfList && !endOfList) {
                // never scroll if we are at the beginning or end of the list

                int diff;

                int numberOfGaps = Math.max(1, numberOfVisibleItems - 1);
                // Example: screen 1080, item width 400, no margins, positions 3 to 5
                // (numberOfVisibleItems 2). The first item spans -150..250 and the last starts at
                // 650, giving centre (1080 - 400) / 2 = 340, leftGap 430 and rightGap 250.
                int centre = (screenWidth - (numberOfVisibleItems - 1) * leftItemView.getWidth()) / 2;

                int itemMargins = 0;

                if (leftItemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    itemMargins = ((ViewGroup.MarginLayoutParams) leftItemView.getLayoutParams()).leftMargin
                            + ((ViewGroup.MarginLayoutParams) leftItemView.getLayoutParams()).rightMargin;
                }

                // Equal gaps with an even count skip the scroll. In the example leftGap is larger,
                // so the else branch gives diff = -(340 - 250 - 0) + 0 = -90.
                if (leftGap != rightGap || numberOfVisibleItems % 2 != 0) {
                    // ensure deterministic behaviour if the views are the same distance from both edges

                    if (leftGap < rightGap) {
                        // With an odd count, half an item width is also taken off the offset.
                        diff = centre - leftGap - (numberOfGaps * itemMargins) - (Math.abs(numberOfVisibleItems % 2) * (rightItemView.getWidth() / 2));
                    } else {
                        diff = -(centre - rightGap - (numberOfGaps * itemMargins)) + (Math.abs(numberOfVisibleItems % 2) * (leftItemView.getWidth() / 2));
                    }

                    recyclerView.smoothScrollBy(diff, 0);
                }
            }
        }
    }

}
