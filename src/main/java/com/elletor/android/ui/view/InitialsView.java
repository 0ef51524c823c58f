/*
 * Round avatar that shows a circle-cropped profile image when a URL is set, and otherwise up to
 * three initials taken from the name; the URL wins when both are set. Every setter stores its
 * value and calls updateUi. updateUi clears the previous image, text and pending Picasso request
 * before choosing, so the view can be rebound or recycled without stale content.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.util.PicassoInstance;

public class InitialsView extends RelativeLayout {

    private TextView txtInitials;
    private ImageView imgProfile;
    private String url;
    private String name;

    public InitialsView(Context context) {
        this(context, null);
    }

    public InitialsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InitialsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_initials, this);
        txtInitials = (TextView) findViewById(R.id.txtInitial);
        imgProfile = (ImageView) findViewById(R.id.imgProfile);
    }

    public void setName(String name) {
        this.name = name;

        updateUi();
    }

    public void setUrl(String url) {
        this.url = url;

        updateUi();
    }

    public void setNameAndAbsoluteUrl(String name, String absoluteUrl) {
        this.name = name;
        this.url = absoluteUrl;

        // With no size yet, posting defers updateUi to the message queue, giving layout a chance
        // to size the view so the image can be resized to fit.
        if (getWidth() > 0 && getHeight() > 0) {
            updateUi();
        }
        else {
            post(new Runnable() {
                @Override
                public void run() {
                    updateUi();
                }
            });
        }
    }

    private void updateUi() {
        // Returns early while the child views have not been looked up.
        if (txtInitials == null) {
            return;
        }

        txtInitials.setText(null);
        txtInitials.setVisibility(GONE);
        imgProfile.setImageDrawable(null);
        // Cancelling matters for reused views: otherwise a slow earlier request could land in
        // imgProfile after the new content is set.
        PicassoInstance.with(getContext()).cancelRequest(imgProfile);

        if (!TextUtils.isEmpty(url)) {
            final int width = getWidth();
            final int height = getHeight();
            // With a known size the bitmap is scaled down and centre-cropped before being circled.
            // It is never enlarged.
            if (width > 0 && height > 0) {
                PicassoInstance.with(getContext())
                        .load(url)
                        .resize(width, height)
                        .onlyScaleDown()
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(imgProfile);
            }
            else {
                PicassoInstance.with(getContext())
                        .load(url)
                        .transform(new CircleTransform())
                        .into(imgProfile);
            }
        }
        else if (!TextUtils.isEmpty(name)) {
            txtInitials.setVisibility(VISIBLE);
            String initials = getInitials(name);
            // Three initials use the smaller text dimension; one or two use the default.
            if (initials.length() >= 3) {
                txtInitials.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimensionPixelSize(getSmallerTextSizeResource()));
            }
            else {
                txtInitials.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimensionPixelSize(getDefaultTextSizeResource()));
            }
            txtInitials.setText(initials);
        }
    }

    /**
     * Public, so subclasses can override the text sizes used for two-letter and three-letter
     * initials.
     */
    public int getDefaultTextSizeResource() {
        return R.dimen.txt_initials_2;
    }

    public int getSmallerTextSizeResource() {
        return R.dimen.txt_initials_3;
    }

    private String getInitials(String name) {
        String initials;
        if (TextUtils.isEmpty(name)) {
            initials = "";
        }
        else {
            String[] strings = name.split(" ");
            initials = "";
            // Example: "red  green blue gray" splits into red, empty, green, blue and gray. Only
            // the first three parts are checked, and the empty one is skipped, giving "rg".
            for (int i = 0; i < Math.min(strings.length, 3); i++) {
                if (!TextUtils.isEmpty(strings[i])) {
                    initials += strings[i].charAt(0);
                }
            }
        }
        return initials;
    }

    /**
     * An overload, not an override: it pads only the profile image on all four sides and leaves
     * the layout's own padding alone.
     */
    public void setPadding(int dimensionPixelSize) {
        imgProfile.setPadding(
                dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Redirected to the profile image, so callers set the avatar's background rather than this
        // layout's.
        imgProfile.setBackgroundResource(resid);
    }

    public void recycle() {
        // Clearing both fields makes updateUi blank the view and cancel any pending download.
        url = null;
        name = null;
        updateUi();
    }
}
