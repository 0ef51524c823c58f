/*
 * Storefront module that shows a follower count line and a row of circular-framed follower
 * avatars. setup reads a StoreFollowerCountModule, chooses between a plural count and a
 * first-follow prompt, then rebuilds the avatar row from the follower list. The row is capped at a
 * count read from resources in init. Avatar views are created in code and loaded through Picasso
 * with CircleTransform.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.model.User;
import com.elletor.android.storefronts.model.StoreFollowerCountModule;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.ui.widget.SquareImageView;
import com.elletor.android.util.PicassoInstance;

import java.util.ArrayList;

public class StorefrontFollowerCountView extends FrameLayout {
    public static final int ID = 0x05C7;

    private LinearLayout layoutFollowerAvatars;
    private TextView txtFollowers;
    private View viewFollowers;

    /**
     * Upper bound on avatars placed in the row, read once from an integer resource.
     */
    private int nbAvatar;

    public StorefrontFollowerCountView(Context context) {
        super(context);
        init();
    }

    public StorefrontFollowerCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorefrontFollowerCountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        nbAvatar = getResources().getInteger(R.integer.storefront_follower_avatar_count);
        LayoutInflater.from(getContext()).inflate(R.layout.view_storefront_followers, this, true);
        // RecyclerView layout params let the view be added directly as a full-width list item.
        setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        viewFollowers = findViewById(R.id.viewFollowers);
        txtFollowers = (TextView) findViewById(R.id.txtFollowers);
        layoutFollowerAvatars = (LinearLayout) findViewById(R.id.layoutFollowerAvatars);
    }

    public void setup(final StoreFollowerCountModule module) {
        // A count of -1 hides the text. Any count that is not above 0 gets the first-follow label,
        // which for -1 lands on the hidden view.
        txtFollowers.setVisibility(module.getFollowersCount() == -1 ? View.GONE : View.VISIBLE);
        if (module.getFollowersCount() > 0) {
            txtFollowers.setText(getResources().getQuantityString(R.plurals.label_follower_count, module.getFollowersCount(), module.getFollowersCount()));
        } else {
            txtFollowers.setText(getResources().getString(R.string.label_first_follow));
        }
        // A null list skips the rebuild, so avatars from an earlier setup stay in place.
        if (module.getFollowersList() != null) {
            setupAvatars(module.getFollowersList());
        }
    }

    private void setupAvatars(final ArrayList<User> userList) {
        // The row is cleared before the empty check, so an empty list still removes earlier
        // avatars.
        layoutFollowerAvatars.removeAllViews();
        if (userList.isEmpty()) return;
        for (final User user : userList) {
            // Users without an avatar are skipped and do not count toward the cap: with a cap of 3
            // and five users where the second has none, users 1, 3 and 4 are shown.
            if (user.hasAvatar()) {
                layoutFollowerAvatars.addView(createAvatarView(layoutFollowerAvatars, user));
            }
            // Checking after each user ends the loop as soon as the cap is reached.
            if (layoutFollowerAvatars.getChildCount() >= nbAvatar) {
                return;
            }
        }
    }

    private View createAvatarView(LinearLayout parent, User user) {
        final SquareImageView child = new SquareImageView(parent.getContext());

        // Padding inside the white circle background leaves a ring around the loaded image.
        final int padding = parent.getResources().getDimensionPixelSize(R.dimen.storefront_followers_padding);
        child.setPadding(padding, padding, padding, padding);
        child.setBackgroundResource(R.drawable.white_circle_shape);

        final int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.storefront_followers_avatar_size);

        // Set LayoutParams
        final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // The child count is read before this view is added, so every avatar except the first gets
        // a left margin.
        if (parent.getChildCount() != 0) {
            ((LinearLayout.LayoutParams) params).leftMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.storefront_followers_margin);
        }
        child.setLayoutParams(params);

        if (user.hasAvatar()) {
            // Picasso resizes to the slot size and center-crops, onlyScaleDown keeps smaller
            // images from being enlarged, and CircleTransform is applied last.
            PicassoInstance
                    .with(parent.getContext())
                    .load(user.getAvatar().getUrl())
                    .resize(size, size)
                    .centerCrop()
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .into(child);
        }

        return child;
    }
}
