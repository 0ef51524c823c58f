package com.elletor.android.inbox.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * List page shown under the hosting activity's top bar. The list is pushed down by the bar's
 * height (it still scrolls beneath the bar) and its scrolling is reported, so the activity can
 * slide the bar away. The activity must implement Callback.
 */
public abstract class OffsetFragment extends Fragment {

    public interface Callback {
        void onRecyclerViewScrolled(RecyclerView recyclerView, int dy);

        int getTopOffset();
    }

    private Callback callback;

    public abstract RecyclerView getRecyclerView();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement Callback fails here with a ClassCastException.
        callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = getRecyclerView();
        // The bar's height is added to the layout's own top padding rather than replacing it.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() + callback.getTopOffset(),
                recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        // Without this, items would not draw in the padding, so the list could not scroll beneath
        // the bar.
        recyclerView.setClipToPadding(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scroll events can still come after onDetach has cleared the callback.
                if (callback != null) {
                    callback.onRecyclerViewScrolled(recyclerView, dy);
                }
            }
        });
    }
}
