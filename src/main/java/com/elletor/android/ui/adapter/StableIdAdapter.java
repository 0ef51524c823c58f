/*
 * Adapter base giving RecyclerView stable long ids from string keys: each distinct string from
 * getId gets the next sequential number the first time it is seen and keeps it for the adapter's
 * lifetime.
 */
package com.elletor.android.ui.adapter;

import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;

public abstract class StableIdAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final SimpleArrayMap<String, Long> ids = new SimpleArrayMap<>();

    public StableIdAdapter() {
        super();
        setHasStableIds(true);
    }

    @Override
    public final long getItemId(int position) {
        if (!hasStableIds()) return RecyclerView.NO_ID;

        String id = getId(position);

        // Example: ids a, b, a requested in that order map to 0, 1, 0; entries are never removed.
        if (!ids.containsKey(id)) {
            ids.put(id, (long) ids.size());
        }

        return ids.get(id);
    }

    public abstract String getId(int position);
}
