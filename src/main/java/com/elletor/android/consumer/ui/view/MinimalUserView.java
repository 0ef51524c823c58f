/*
 * Compact user card: a vertical layout with name, bio, an initials avatar, a follow button and two
 * rows of liked-product thumbnails with six slots in all. populate fills everything. The follow
 * button is hidden for the signed-in user's own card. For anyone else, the button shows the follow
 * state reported by the profile manager and forwards taps to the listener. Up to six liked-product
 * images load at the requested square size, and the rest show a placeholder colour. A user with no
 * liked products gets both rows set INVISIBLE, which keeps the card's height.
 */
package com.elletor.android.consumer.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.User;
import com.elletor.android.ui.transform.OverlayTransformation;
import com.elletor.android.ui.view.InitialsView;
import com.elletor.android.util.PicassoInstance;

public class MinimalUserView extends LinearLayout {

    public static final int THEME_WHITE_BG = 4358;
    public static final int THEME_GREY_BG = 4359;

    public static final int PRODUCTS_COUNT = 3;

    private TextView txtName;
    private TextView txtBio;
    private InitialsView avatar;
    private ImageView imageProduct1;
    private ImageView imageProduct2;
    private ImageView imageProduct3;
    private ImageView imageProduct4;
    private ImageView imageProduct5;
    private ImageView imageProduct6;
    private LinearLayout layoutUser;
    private LinearLayout layoutProducts;
    private LinearLayout layoutProducts2;
    private ImageButton btnFollow;

    /**
     * Set only for users other than the signed-in one, so populating with the signed-in user
     * leaves any earlier value in place.
     */
    private Listener listener;

    public MinimalUserView(Context context) {
        this(context, null);
    }

    public MinimalUserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MinimalUserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_user_minimal, this);
        setOrientation(LinearLayout.VERTICAL);

        txtName = (TextView) findViewById(R.id.txtName);
        txtBio = (TextView) findViewById(R.id.txtBio);
        avatar = (InitialsView) findViewById(R.id.imageAvatar);
        imageProduct1 = (ImageView) findViewById(R.id.imgProduct1);
        imageProduct2 = (ImageView) findViewById(R.id.imgProduct2);
        imageProduct3 = (ImageView) findViewById(R.id.imgProduct3);
        imageProduct4 = (ImageView) findViewById(R.id.imgProduct4);
        imageProduct5 = (ImageView) findViewById(R.id.imgProduct5);
        imageProduct6 = (ImageView) findViewById(R.id.imgProduct6);
        layoutUser = (LinearLayout) findViewById(R.id.layoutUser);
        layoutProducts = (LinearLayout) findViewById(R.id.layoutProducts);
        layoutProducts2 = (LinearLayout) findViewById(R.id.layoutProducts2);
        btnFollow = (ImageButton) findViewById(R.id.btnFollowUser);
    }

    public void populate(User user, Listener listener) {
        // Defaults to the white theme and a thumbnail size taken from a dimension resource.
        populate(user, listener, THEME_WHITE_BG, getResources().getDimensionPixelSize(R.dimen.carousel_user_product_size));
    }

    public void populate(User user, Listener listener, int theme, int imgSize) {
        txtName.setText(user.getDefaultName());
        txtBio.setText(user.getBio());
        avatar.recycle();
        avatar.setName(user.getDefaultName());
        // The avatar URL is set only when the user has an avatar; otherwise only the name reaches
        // the avatar view.
        if (user.hasAvatar()) {
            avatar.setUrl(user.getAvatar().getUrl());
        }

        // Uses the user id to decide whether the card shows the signed-in user.
        if (UserManager.getInstance().isMyself(user.getId())) {
            btnFollow.setVisibility(GONE);
        } else {
            btnFollow.setVisibility(VISIBLE);
            boolean isFollowed = MyProfileManager.get().isUserFollower(getContext(), user.getId());
            updateFollowIcon(isFollowed);

            this.listener = listener;
            btnFollow.setTag(user);
            // The listener is null-checked at click time, so a null listener makes taps do
            // nothing.
            btnFollow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MinimalUserView.this.listener != null) {
                        MinimalUserView.this.listener.followClicked((User) v.getTag());
                    }
                }
            });
        }

        if (user.hasLikedProducts()) {
            layoutProducts.setVisibility(VISIBLE);
            layoutProducts2.setVisibility(VISIBLE);

            // The loop always covers all six slots, whatever the list length; getImageView maps 0
            // to 5 onto the six image views.
            for (int i = 0; i < 6; i++) {
                ImageView imageView = getImageView(i);
                // The white theme gets grey placeholders; any other theme value, THEME_GREY_BG
                // included, gets white.
                int placeholderResId = theme == THEME_WHITE_BG ? R.color.grey_bg : R.color.white;
                // Each slot is cancelled and reset before loading, so a reused card never keeps an
                // earlier user's image. With four liked products, slots 4 and 5 stay plain colour.
                PicassoInstance.with(getContext()).cancelRequest(imageView);
                imageView.setImageDrawable(new ColorDrawable(getResources().getColor(placeholderResId)));
                if (i < user.getLikedProducts().size()) {
                    Product product = user.getLikedProducts().get(i);
                    if (product.hasImages()) {
                        // Loads an imgSize square, centre-cropped and only scaled down, with the
                        // overlay transformation applied.
                        PicassoInstance.with(getContext())
                                .load(product.getFirstImageUrl(435))
                                .resize(imgSize, imgSize)
                                .centerCrop()
                                .onlyScaleDown()
                                .transform(new OverlayTransformation(getContext()))
                                .placeholder(placeholderResId)
                                .into(imageView);
                    } else {
                        imageView.setImageDrawable(new ColorDrawable(getResources().getColor(placeholderResId)));
                    }
                }
            }

        } else {
            // INVISIBLE rather than GONE keeps the rows' space, so cards with and without liked
            // products are the same height.
            layoutProducts.setVisibility(INVISIBLE);
            layoutProducts2.setVisibility(INVISIBLE);
        }
    }

    public void updateFollowIcon(boolean isFollowed) {
        if (isFollowed) {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_click_white);
            btnFollow.setBackgroundResource(R.drawable.fab_bg);
        } else {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_normal_black);
            btnFollow.setBackgroundResource(R.drawable.fab_black_empty_bg);
        }
    }

    /**
     * Maps 0 to 5 onto the six image views in order; any other index returns the first view.
     */
    private ImageView getImageView(int i) {
        ImageView imageView;
        switch (i) {
            case 0:
                imageView = imageProduct1;
                break;
            case 1:
                imageView = imageProduct2;
                break;
            case 2:
                imageView = imageProduct3;
                break;
            case 3:
                imageView = imageProduct4;
                break;
            case 4:
                imageView = imageProduct5;
                break;
            case 5:
                imageView = imageProduct6;
                break;
            default:
                imageView = imageProduct1;
                break;
        }

        return imageView;
    }

    public LinearLayout getLayoutProducts() {
        return layoutProducts;
    }

    public LinearLayout getLayoutProducts2() {
        return layoutProducts2;
    }

    public LinearLayout getLayoutUser() {
        return layoutUser;
    }

    public interface Listener{
        public void followClicked(User user);
    }
}
