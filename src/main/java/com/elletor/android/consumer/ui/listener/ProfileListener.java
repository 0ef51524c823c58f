/*
 * Callbacks for refreshing a profile and reporting a RecyclerView's scroll offset.
 */
package com.elletor.android.consumer.ui.listener;

import android.support.v7.widget.RecyclerView;

public interface ProfileListener {
    public void refreshProfile();
    public void onScrolled(RecyclerView recyclerView, int offset);
}
