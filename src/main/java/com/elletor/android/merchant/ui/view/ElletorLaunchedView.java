/*
 * A launch screen inflates a centered block, a store-launch message, a share title and skip and
 * share buttons, all of which start invisible. A caller sets the store name and listener, then
 * calls showContent. After the given delay, a spring grows and fades in the center block. When
 * that spring comes to rest, a second, stiffer spring brings in the buttons and title while
 * sliding them up. Button taps are forwarded to the Listener, and a share tap also relabels the
 * skip button one second later.
 */
package com.elletor.android.merchant.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorButton;
import com.elletor.android.ui.widget.ElletorTextView;

public class ElletorLaunchedView extends RelativeLayout {

    /**
     * Callbacks for the two buttons; either may fire any number of times, and both are skipped
     * while no listener is set.
     */
    public interface Listener {
        void onSkip();
        void onShare();
    }

    /**
     * One spring system drives both entry animations; each spring is destroyed once it comes to
     * rest.
     */
    private SpringSystem springSystem;
    private View centerContent;
    private ElletorTextView txtStoreLaunch;
    private ElletorButton btnSkip;
    private ElletorButton btnShare;
    private ElletorTextView shareTitle;
    private Listener listener;

    public ElletorLaunchedView(Context context) {
        super(context);
        init();
    }

    public ElletorLaunchedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorLaunchedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors: inflates the layout as this view's own children, wires the
     * buttons, and hides every animated view so nothing shows before showContent runs.
     */
    private void init() {
        springSystem = SpringSystem.create();

        LayoutInflater.from(getContext()).inflate(R.layout.view_store_launched, this, true);

        centerContent = findViewById(R.id.viewCenterContent);
        txtStoreLaunch = findViewById(R.id.txtStoreLaunch);
        btnSkip = findViewById(R.id.btnSkip);
        btnShare = findViewById(R.id.btnShare);
        shareTitle = findViewById(R.id.txtShareTitle);

        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSkip();
                }
            }
        });

        btnShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted on the skip button so it runs on the UI thread a second later; it
                // relabels the button whether or not a listener is set.
                btnSkip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSkip.setText(R.string.action_done);
                    }
                }, 1000);
                if (listener != null) {
                    listener.onShare();
                }
            }
        });

        // Zero scale and alpha keep the center block invisible until animateInContent drives them
        // from the spring value.
        centerContent.setAlpha(0);
        centerContent.setScaleX(0);
        centerContent.setScaleY(0);

        btnShare.setAlpha(0);
        btnSkip.setAlpha(0);
        shareTitle.setAlpha(0);
    }

    /**
     * The delay is in milliseconds from this call; calling it twice plays the entry animations
     * twice.
     */
    public void showContent(long delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateInContent();
            }
        }, delay);
    }

    private void animateInContent() {
        // Tension 12 and friction 4 make this a softer spring than the 32/8 one used for the
        // buttons.
        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(
                SpringConfig.fromOrigamiTensionAndFriction(12, 4));
        spring.setRestSpeedThreshold(0.001d);
        // Starting at 0.5 means the block appears at half size and half opacity on the first
        // update, then springs toward 1.
        spring.setCurrentValue(0.5);
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                double value = spring.getCurrentValue();
                centerContent.setAlpha((float) value);
                centerContent.setScaleX((float) value);
                centerContent.setScaleY((float) value);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // The buttons start only once the content has settled below the rest speed
                // threshold set above.
                spring.destroy();
                animateInButtons();
            }
        });
        spring.setEndValue(1);
    }

    private void animateInButtons() {
        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(
                SpringConfig.fromOrigamiTensionAndFriction(32, 8));
        spring.setRestSpeedThreshold(0.001d);
        spring.addListener(new SimpleSpringListener() {
            float alpha = 0;
            @Override
            public void onSpringUpdate(Spring spring) {
                double value = spring.getCurrentValue();

                // Alpha changes only on a value above both 0 and the current alpha, and then
                // becomes at least 1, so it stays 0 only until the first positive update.
                if (value > 0 && value > alpha) {
                    alpha = (float) Math.max(value, 1);
                }

                btnShare.setAlpha(alpha);
                btnSkip.setAlpha(alpha);
                shareTitle.setAlpha(alpha);

                // The offset shrinks as the spring nears 1: at value 0.2 a 100 px tall view sits
                // 100 × 0.25 × 0.8 = 20 px lower, and at rest it sits at 0.
                float translation = (float) (1 - value);
                updateView(btnShare, translation);
                updateView(btnSkip, translation);
                updateView(shareTitle, translation);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
            }
        });
        spring.setEndValue(1);
    }

    /**
     * Offsets a view downward by a quarter of its own height times value; a view not yet laid out
     * has height 0 and gets no offset.
     */
    private void updateView(View view, float value) {
        view.setTranslationY((float) (view.getHeight() * 0.25 * value));
    }

    /**
     * The span colors the first storeName.length() characters of the formatted text, which covers
     * the name only when the resource places it at the very start.
     */
    public void setStoreName(String storeName) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getResources().getString(R.string.store_intro_launch_open, storeName));
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.elletor_yellow)), 0, storeName.length(), 0);
        txtStoreLaunch.setText(sb);
    }

    /**
     * Replaces any earlier listener; null turns both button callbacks off.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
