/*
 * Binds a feed card showing one user: a round avatar, the user's name and a follow button whose
 * icon reflects whether that user is already followed. The avatar is loaded for every card, but
 * the name, follow icon and row click are set only when the card's first item is a user, and the
 * row click passes that user to the listener.
 */
package com.elletor.android.discover.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.discover.model.FeedCard;
import com.elletor.android.discover.ui.adapter.NewForYouAdapter;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.model.User;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.util.PicassoInstance;

public class FeedCardNewFollowerViewHolder extends RecyclerView.ViewHolder {

    public static final int TYPE_ID = 7824;
    private final TextView name;
    private final TextView label;
    private final ImageView avatar;
    private final ImageButton btnFollowUser;
    private int avatarSize;

    public FeedCardNewFollowerViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_feed_new_follower, parent, false));
        name = (TextView) itemView.findViewById(R.id.txtName);
        label = (TextView) itemView.findViewById(R.id.txtLabel);
        avatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
        btnFollowUser = (ImageButton) itemView.findViewById(R.id.btnFollowUser);
        // Pixel size read once at construction and used for both sides of the avatar resize.
        avatarSize = (int) parent.getResources().getDimension(R.dimen.feed_new_follower_avatar);
    }

    public void bindViewHolder(FeedCard item, NewForYouAdapter.OnFeedItemClickedListener listener) {
        // The image is resized to a square of avatarSize, onlyScaleDown keeps smaller images at
        // their own size, and CircleTransform makes it round; this runs whatever the first item's
        // type.
        PicassoInstance.with(itemView.getContext())
                .load(item.getMainImageUrl(142))
                .resize(avatarSize, avatarSize)
                .onlyScaleDown()
                .transform(new CircleTransform())
                .into(avatar);

        // When the first item is not a user, the name, follow icon and click listeners keep what
        // an earlier bind of this recycled holder set.
        if (item.getFirstItem().isUser()) {
            final User user = item.getFirstItem().getUser();
            name.setText(user.getName());
            updateFollowIcon(MyProfileManager.get().isUserFollower(itemView.getContext(),
                    user.getId()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFeedItemClicked(user);
                }
            });

            btnFollowUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    /**
     * Followed users get the white icon on the filled background; others get the blue icon on the
     * empty blue background.
     */
    public void updateFollowIcon(boolean followed) {
        if (followed) {
            btnFollowUser.setImageResource(R.drawable.ic_mini_follow_click_white);
            btnFollowUser.setBackgroundResource(R.drawable.fab_bg);
        } else {
            btnFollowUser.setImageResource(R.drawable.ic_mini_follow_normal_blue);
            btnFollowUser.setBackgroundResource(R.drawable.fab_blue_empty_bg);
        }
    }

}
