/*
 * Shows one user row with name, username, an initials avatar and a follow button, and sends row
 * taps and follow taps to the users adapter listener. The holder itself handles clicks for both
 * views. The bind step tags the row with the user and keeps the listener weakly, and onClick tells
 * the two sources apart by identity. The follow state is read from the profile manager, and a
 * follow tap flips the icon at once, before the listener is told.
 */
package com.elletor.android.consumer.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.UsersAdapter;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.User;
import com.elletor.android.ui.view.InitialsView;

import java.lang.ref.WeakReference;

public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public static final int VIEW_TYPE = 4157;

    /**
     * Weak so this row does not keep the listener alive. Once the listener is collected, taps are
     * ignored.
     */
    private WeakReference<UsersAdapter.Listener> weakListener;

    TextView txtName;
    TextView txtUsername;
    InitialsView initialsView;
    ImageButton btnFollow;

    public UserViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_user, parent, false));

        txtName = (TextView) itemView.findViewById(R.id.txtName);
        txtUsername = (TextView) itemView.findViewById(R.id.txtUsername);

        initialsView = (InitialsView) itemView.findViewById(R.id.initialsView);

        btnFollow = (ImageButton) itemView.findViewById(R.id.btnFollow);

        // The white background is set once, at construction, and never changed on bind.
        itemView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.white));
    }

    public void bindViewHolder(User user, UsersAdapter.Listener listener) {
        weakListener = new WeakReference<>(listener);

        itemView.setTag(user);
        itemView.setOnClickListener(this);

        // No follow button for the current user
        if (UserManager.getInstance().isMyself(user.getId())) {
            btnFollow.setVisibility(View.GONE);
        } else {
            btnFollow.setVisibility(View.VISIBLE);

            // The follow state is looked up on each bind for this user's id, so a recycled row
            // does not keep the previous user's icon.
            boolean isFollowing = MyProfileManager.get().isUserFollower(itemView.getContext(), user.getId());

            updateFollowIcon(isFollowing);
            // Only rows for other users get the follow handler. The current user's row hides the
            // button with GONE instead.
            btnFollow.setOnClickListener(this);
        }

        // Clears the initials view before the new name and image are set, because the holder is
        // reused across users.
        initialsView.recycle();

        // A user with a name shows the name over the username. Without a name, the username moves
        // into the name line, the second line is removed with GONE, and initials come from the
        // username. For example, an empty name with username "sample" gives a single line
        // "sample".
        if (!TextUtils.isEmpty(user.getName())) {
            txtName.setText(user.getName());

            txtUsername.setVisibility(View.VISIBLE);
            txtUsername.setText(user.getUsername());

            initialsView.setName(user.getName());
        } else {
            txtName.setText(user.getUsername());

            txtUsername.setVisibility(View.GONE);

            initialsView.setName(user.getUsername());
        }

        // Without an avatar no URL is set, so the initials view stays as recycle() left it.
        if (user.getAvatar() != null) {
            initialsView.setUrl(user.getAvatar().getUrl());
        }
    }

    /**
     * The white icon on the filled background marks following. The blue icon on the empty
     * background marks not following.
     */
    public void updateFollowIcon(boolean isFollower) {
        if (isFollower) {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_click_white);
            btnFollow.setBackgroundResource(R.drawable.fab_bg);
        } else {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_normal_blue);
            btnFollow.setBackgroundResource(R.drawable.fab_blue_empty_bg);
        }
    }
    
    @Override
    public void onClick(View v) {
        // The tap is dropped when the listener has been collected or no user is tagged.
        UsersAdapter.Listener listener = weakListener.get();

        if (listener != null) {
            User user = (User) itemView.getTag();

            if (user != null) {
                // Compares by identity, because the same handler serves both the row and the
                // button.
                if (v == itemView) {
                    listener.onUserClicked(user);
                } else if (v == btnFollow) {
                    // Reads the current state and shows the opposite before notifying the
                    // listener, so the icon changes immediately. For example, tapping a followed
                    // user shows the not-following icon as the tap lands.
                    boolean isFollower = MyProfileManager.get().isUserFollower(itemView.getContext(), user.getId());

                    updateFollowIcon(!isFollower);

                    listener.onUserFollowClicked(user);
                }
            }
        }
    }
}
