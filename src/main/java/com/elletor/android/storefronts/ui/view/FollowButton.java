/*
 * Button that switches between a filled "follow" look and an outlined "following" look through
 * changeState, with both labels set through setTexts.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorButton;

public class FollowButton extends ElletorButton {

    private String followText;
    private String followingText;

    public FollowButton(Context context) {
        super(context);
        init();
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setAllCaps(true);
        setTypeface(3);
        setPadding(getResources().getDimensionPixelSize(R.dimen.button_left_icon_padding_left),
                0,
                getResources().getDimensionPixelSize(R.dimen.button_left_icon_padding_right),
                0);
        setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.button_left_icon_padding_compound_drawable));
        setMinHeight(getResources().getDimensionPixelOffset(R.dimen.button_min_height));
        changeState(false);
        setTexts(getResources().getString(R.string.action_follow), getResources().getString(R.string.label_following));
    }

    /**
     * Only stores the labels; the shown text changes on the next changeState call.
     */
    public void setTexts(String follow, String following) {
        followText = follow;
        followingText = following;
    }

    /**
     * false gives the filled style, the follow label and a white icon; true gives the outlined
     * style, the following label and the plain icon.
     */
    public void changeState(boolean isFavorite) {
        if (!isFavorite) {
            setText(followText);
            setTextAppearance(getContext(), R.style.follow_full);
            setBackgroundResource(R.drawable.black_btn_bg_selector);
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_normal_white, 0, 0, 0);
            // The check excludes API 21 itself, so the outline is set only on API 22 and later.
            if (Build.VERSION.SDK_INT > 21) {
                setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            }
        } else {
            setText(followingText);
            setTextAppearance(getContext(), R.style.follow_empty);
            setBackgroundResource(R.drawable.black_btn_bg_empty_selector);
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow, 0, 0, 0);
            if (Build.VERSION.SDK_INT > 21) {
                // A null outline provider removes the view's outline, so the outlined state casts
                // no shadow.
                setOutlineProvider(null);
            }
        }
    }
}
