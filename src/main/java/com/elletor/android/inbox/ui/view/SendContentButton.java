/*
 * Wraps an ImageButton inflated from a layout and forwards the click listener and the tag to it,
 * so both belong to the inner button that receives touches. setActive switches between the two
 * icons given to setIcons and dims the whole view to 15% opacity when inactive.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.elletor.android.R;

public class SendContentButton extends FrameLayout
{
    private static final float ALPHA_ACTIVE = 1f;
    private static final float ALPHA_INACTIVE = 0.15f;

    private ImageButton imageButton;
    private int activeRes;
    private int inactiveRes;
    /**
     * Starts at 0, which matches neither constant, so the first setActive always applies an alpha.
     */
    private float currentAlpha;

    public SendContentButton(Context context)
    {
        super(context);
        init();
    }

    public SendContentButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SendContentButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_send_button, this, true);

        this.imageButton = (ImageButton) findViewById(R.id.imageButton);
    }

    /**
     * Must be called before setActive, because until then both resource ids are 0.
     */
    public void setIcons(int activeRes, int inactiveRes)
    {
        this.activeRes = activeRes;
        this.inactiveRes = inactiveRes;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        imageButton.setOnClickListener(l);
    }

    /**
     * The tag is stored on the inner button, and getTag reads it from there. A click listener
     * therefore sees the same tag on the view it receives.
     */
    @Override
    public void setTag(Object tag)
    {
        imageButton.setTag(tag);
    }

    @Override
    public Object getTag()
    {
        return imageButton.getTag();
    }

    public void setActive(boolean active)
    {
        float alpha = active ? ALPHA_ACTIVE : ALPHA_INACTIVE;
        // setAlpha is skipped when the opacity is unchanged, but the icon is set on every call.
        if (alpha != currentAlpha)
        {
            setAlpha(alpha);
            currentAlpha = alpha;
        }

        int resId = active ? activeRes : inactiveRes;
        imageButton.setImageResource(resId);
    }
}
