package com.elletor.android.ui.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onReachedEnd while the list is scrolled forward and its last visible item is within the
 * visible threshold of the end (1 by default: the last item itself). It may be called many times
 * for the same end, so callers guard against loading a page twice.
 */
public abstract class OnScrollReachedEndListener extends RecyclerView.OnScrollListener {

    private final RecyclerView recyclerView;
    private final RecyclerView.LayoutManager layoutManager;
    private int visibleThreshold = 1;

    public OnScrollReachedEndListener(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    public abstract void onReachedEnd();

    /**
     * E.g. with 2, reaching the second last item of the list counts as reaching the end.
     */
    public void setVisibleThreshold(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // RecyclerView also calls this with 0, 0 after a layout. Those calls and backward scrolls
        // are ignored, so a list that fits on screen never reports its end.
        if (dx <= 0 && dy <= 0) {
            return;
        }
        // Uses the list given to the constructor, not the parameter.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // With 20 items and threshold 1, this fires once position 19 is visible (19 + 1 >= 20).
        // With threshold 2 it fires from position 18.
        if (getLastVisibleItemPosition() + visibleThreshold >= adapter.getItemCount()) {
            onReachedEnd();
        }
    }

    private int getLastVisibleItemPosition() {
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int last = RecyclerView.NO_POSITION;
            // A staggered grid reports one last position per span. The largest one counts.
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        return RecyclerView.NO_POSITION;
    }
}
