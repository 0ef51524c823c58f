/*
 * Animates a welcome screen. show fills in the texts after a layout pass, locks the bottom panel's
 * height, and springs the content up from one content height below while fading it in. The button
 * springs the bottom container down to the view's bottom edge while fading the whole view, and
 * when that spring rests it calls Listener.onDone. Each spring uses the same tension and friction
 * and destroys itself at rest.
 */
package com.elletor.android.merchant.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.elletor.android.R;

public class ElletorIntroWelcomeView extends RelativeLayout {
    final private static double TENSION = 32;
    final private static double FRICTION = 8;
    public final static float FRAGMENT_SCALE = 0.85f;

    private TextView textViewTitle;
    private TextView textViewBody;
    private Button button;
    private View content;
    private View bottom;
    private Listener listener;
    private SpringSystem springSystem;

    public ElletorIntroWelcomeView(Context context) {
        super(context);

        init();
    }

    public ElletorIntroWelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ElletorIntroWelcomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_intro_welcome, this, true);
        springSystem = SpringSystem.create();

        textViewTitle = (TextView) findViewById(R.id.txtTitle);
        textViewBody = (TextView) findViewById(R.id.txtBody);
        button = (Button) findViewById(R.id.btnStart);
        bottom = findViewById(R.id.bottom);
        content = findViewById(R.id.viewBottomContent);

        // Both the content and its parent start transparent, so nothing shows before show runs.
        content.setAlpha(0f);
        ((View) content.getParent()).setAlpha(0f);
    }

    public void show(final String title, final String body, final String buttonText, Listener listener) {
        this.listener = listener;
        // Posted so that the parent's and content's heights are known when they are read.
        this.post(new Runnable() {
            @Override
            public void run() {
                textViewTitle.setText(title);
                textViewBody.setText(body);
                button.setText(buttonText);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        animateOut(bottom);
                    }
                });
                final View parent = (View) content.getParent();
                // Pins the parent's minimum height to its current height, so it keeps its size
                // while the content is offset.
                parent.setMinimumHeight(parent.getHeight());
                parent.setAlpha(1f);
                animateIn();
            }
        });
    }

    private void animateIn() {
        final float y = content.getY();
        // Example: content at Y 400 and 200 px tall starts at 600 and returns to 400 as the value
        // reaches 1.
        final float startY = y + (float) content.getHeight();
        final float diff = (float) content.getHeight();

        content.setY(startY);

        Spring spring = springSystem.createSpring();
        SpringConfig config = SpringConfig.fromOrigamiTensionAndFriction(TENSION, FRICTION);
        spring.setSpringConfig(config);
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                content.setY(startY - diff * value);
                content.setAlpha(value);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
            }
        });
        spring.setEndValue(1);
    }

    private void animateOut(final View bottomContainer) {
        Spring spring = springSystem.createSpring();
        SpringConfig config = SpringConfig.fromOrigamiTensionAndFriction(TENSION, FRICTION);
        spring.setSpringConfig(config);

        final float startY = bottomContainer.getY();
        final float endY = getHeight();
        // Example: bottom at Y 1200 in an 1800 px view gives diff 600; at 0.5 it is at 1500 and
        // the view's alpha is 0.5.
        final float diff = endY - bottomContainer.getY();

        final ElletorIntroWelcomeView welcomeView = this;
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                bottomContainer.setY(startY + diff * value);
                welcomeView.setAlpha(1f - value);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
                // Notified only after the spring comes to rest, once the view has faded out.
                if (listener != null) {
                    listener.onDone();
                }
            }
        });
        spring.setEndValue(1);
    }

    public interface Listener {
        public void onDone();
    }
}
