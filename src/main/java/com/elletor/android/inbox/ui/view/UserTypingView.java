/*
 * Shows a chat bubble with three dots that bounce in turn, and can swap that bubble for a line of
 * text using a fade-and-stretch transition. init inflates the layout, tints the left bubble tail,
 * looks up the dots and text, and starts the bounce loop at once. Each dot rises, then falls. When
 * the third dot finishes falling and no text is showing, the whole cycle is posted again after one
 * step, so the loop ends once setText(..., true) has set showingText. setText(..., false) brings
 * the bubble back and starts a new loop.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;

public class UserTypingView extends LinearLayout {

    /**
     * Length in ms of each rise or fall. It is also the pause before the loop repeats and the base
     * for the stagger: with integer math, dot 1 starts 215*3/5 = 129 ms after dot 0, and dot 2
     * starts at 215*6/5 = 258 ms.
     */
    private static final long STEP_DURATION = 215;
    private static final float ALPHA = 0.5f;
    /**
     * Dots travel a quarter of their own height, so a 12 px dot rests 3 px below its layout
     * position and rises to 3 px above it.
     */
    private static final float TRANSLATION_FACTOR = 0.25f;
    public static final long TRANSITION_DURATION = 500;

    /**
     * Read when each fall begins to decide whether the loop continues; setText changes it only
     * when the requested state differs.
     */
    private boolean showingText = false;

    private View indicatorContainer;
    private View indicator0;
    private View indicator1;
    private View indicator2;
    private TextView textView;

    public UserTypingView(Context context) { super(context); init(); }


    public UserTypingView(Context context, AttributeSet attrs) { super(context, attrs); init(); }


    public UserTypingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        // Attaching to this makes the inflated views children of this layout, so the findViewById
        // calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_user_typing, this, true);

        BubbleTailView triangleLeft = (BubbleTailView) findViewById(R.id.viewBubbleTailLeft);
        int leftBackgroundColor = getResources().getColor(R.color.inbox_message_participant_background);
        triangleLeft.setColor(leftBackgroundColor);

        indicatorContainer = findViewById(R.id.viewBubble);

        indicator0 = findViewById(R.id.b0);
        indicator1 = findViewById(R.id.b1);
        indicator2 = findViewById(R.id.b2);

        textView = (TextView) findViewById(R.id.text);

        // No layout has run during construction, so getHeight() is 0 and the first cycle only
        // pulses alpha; later cycles use the real offset.
        animateIndicators();
    }


    private void resetIndicators() {
        // A zero duration snaps every dot to its lowered, half-transparent rest state, so each
        // cycle starts from the same place.
        indicator0.animate().setDuration(0).translationY(getTranslation(indicator0)).alpha(ALPHA).start();
        indicator1.animate().setDuration(0).translationY(getTranslation(indicator1)).alpha(ALPHA).start();
        indicator2.animate().setDuration(0).translationY(getTranslation(indicator2)).alpha(ALPHA).start();
    }


    private void animateIndicators() {
        resetIndicators();
        animateIndicatorUp(indicator0, 0);
        animateIndicatorUp(indicator1, STEP_DURATION * 3 / 5);
        animateIndicatorUp(indicator2, STEP_DURATION * 6 / 5);
    }


    private void restartAnimation() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateIndicators();
            }
        }, STEP_DURATION);
    }


    /**
     * Raises the dot to the negative offset at full opacity after the given delay, then chains the
     * fall with no delay.
     */
    private void animateIndicatorUp(final View view, long delay) {
        Callback onAnimationDone = new Callback() {
            public void onDone() {
                animateIndicatorDown(view);
            }
        };
        animateTranslationAndAlpha(view, delay, -getTranslation(view), 1f, onAnimationDone);
    }


    private void animateIndicatorDown(final View view) {
        // Captured when the fall starts: only the last dot can restart the loop, and only if no
        // text is showing at that moment.
        final boolean shouldRestart = !showingText && view == indicator2;
        Callback onAnimationDone = new Callback() {
            public void onDone() {
                if (shouldRestart) {
                    restartAnimation();
                }
            }
        };
        animateTranslationAndAlpha(view, 0, getTranslation(view), ALPHA, onAnimationDone);
    }


    /**
     * To change translation downwards, we need to use a positive value, but
     * to move the dot upwards we need to use a negative value.
     */
    private void animateTranslationAndAlpha(final View view, long delay,
        final float translation, final float alpha, final Callback callback)
    {
        // withEndAction and setStartDelay are used only on releases above API 15. In the other
        // branch the delay argument is not used, and the callback is timed with postDelayed for
        // one step.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.animate().setDuration(STEP_DURATION).setStartDelay(delay).translationY(translation).alpha(alpha).withEndAction(new Runnable() {
                @Override
                public void run() {
                    callback.onDone();
                }
            }).start();
        }
        else {
            view.animate().setDuration(STEP_DURATION).translationY(translation).alpha(alpha).start();
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onDone();
                }
            }, STEP_DURATION);
        }
    }


    private float getTranslation(View view) {
        return view.getHeight() * TRANSLATION_FACTOR;
    }


    /**
     * Calls that repeat the current state do nothing, including any new text. Showing grows the
     * text from its left edge (pivot X 0) from scale 0 and alpha 0 to 1 over 500 ms while the
     * bubble fades out. Hiding clears the text at once, restores the bubble instantly and restarts
     * the dots.
     */
    public void setText(String text, boolean show) {
        if (show != showingText) {
            showingText = show;
            if (show) {
                textView.setText(text);
                ViewCompat.setScaleX(textView, 0f);
                ViewCompat.setAlpha(textView, 0f);
                ViewCompat.setPivotX(textView, 0f);
                textView.setVisibility(VISIBLE);
                textView.animate().alpha(1f).scaleX(1f).setDuration(TRANSITION_DURATION).start();
                indicatorContainer.animate().alpha(0f).setDuration(TRANSITION_DURATION).start();
            } else {
                textView.setText(null);
                textView.setVisibility(INVISIBLE);
                indicatorContainer.animate().scaleX(1f).alpha(1f).setDuration(0).start();
                animateIndicators();
            }
        }
    }


    private interface Callback {
        void onDone();
    }
}
