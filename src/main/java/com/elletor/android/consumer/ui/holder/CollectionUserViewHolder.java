/*
 * Binds a user entry of a collection to a minimal user view and sends its two actions, row taps
 * and follow taps, to the adapter listener captured at bind time. Follow taps pass this holder
 * along with the user. updateFollowIcon then lets the listener redraw this row's follow state once
 * the result is known.
 */
package com.elletor.android.consumer.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.CollectionRecyclerAdapter;
import com.elletor.android.consumer.ui.view.MinimalUserView;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.model.User;

public class CollectionUserViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE_ID = 7841;

    private final MinimalUserView userView;

    public CollectionUserViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection_user, parent, false));

        userView = (MinimalUserView) itemView.findViewById(R.id.userView);
    }

    public void bindViewHolder(final Collection collection, final CollectionItem item,
            final CollectionRecyclerAdapter.Listener listener) {
        // Items that are not users leave the view and the click handlers from the previous bind in
        // place.
        if (item.isUser()) {
            final User user = item.getUser();

            userView.populate(user, new MinimalUserView.Listener() {
                @Override
                public void followClicked(User currentUser) {
                    // The listener may be null. In that case both the follow tap and the row tap
                    // do nothing.
                    if (listener != null) {
                        listener.onFollowUserClick(CollectionUserViewHolder.this, currentUser);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(item, user);
                    }
                }
            });
        }
    }

    public void updateFollowIcon(boolean isFollower) {
        // Delegates to the user view, which owns the follow icon.
        userView.updateFollowIcon(isFollower);
    }
}
