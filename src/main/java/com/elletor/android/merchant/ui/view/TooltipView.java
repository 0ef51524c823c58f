/*
 * A bottom tooltip bar shows a title, an optional action text and an icon. It hides by sliding its
 * inner root view down by its own height and shows by sliding it back to 0, applying the same
 * vertical offset to every registered neighbour view so they move with it. setTooltipText either
 * swaps the text at once or queues title/action pairs. Queued pairs play one at a time: the bar
 * slides out, the text is swapped, and the bar slides back in. The visible flag starts true, is
 * flipped inside runnables posted by hide and show, and decides whether new text goes through show
 * or through the queue.
 */
package com.elletor.android.merchant.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.elletor.android.R;

import java.util.ArrayList;

public class TooltipView extends RelativeLayout {

    /**
     * Shared by the slide-out and slide-in springs so both move with the same feel.
     */
    private static final double TENSION = 32;
    private static final double FRICTION = 8;

    private View root;
    private TextView title;
    private TextView action;
    private ImageView icon;
    private SpringSystem springSystem;

    /**
     * Views moved in step with the tooltip; created by the first addNeighbour call and never
     * cleared.
     */
    private ArrayList<View> neighbours;

    private boolean visible;

    /**
     * Pending text pairs. The head stays in the list while it animates and is removed only after
     * it has slid back in, so a non-empty list means an animation chain is running.
     */
    private ArrayList<Bundle> queue = new ArrayList<>();

    public TooltipView(Context context) {
        super(context);
        init();
    }

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Subtracts the shadow child's height; the shadow view must exist in the inflated layout, and
     * the result reflects real sizes only after layout.
     */
    public int getHeightWithoutShadow() {
        View shadow = findViewById(R.id.shadow);
        return getHeight() - shadow.getHeight();
    }

    /**
     * An action counts as present only when its text is non-empty.
     */
    public boolean hasAction() {
        return !TextUtils.isEmpty(action.getText().toString());
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_tooltip, this, true);
        root = findViewById(R.id.tooltip);
        title = findViewById(R.id.txtTooltip);
        action = findViewById(R.id.txtAction);
        icon = findViewById(R.id.imgTooltip);
        springSystem = SpringSystem.create();
        // The view starts as shown, so the first text set with animate true goes to the queue
        // rather than to show.
        visible = true;
    }

    public void setIcon(int resIcon) {
        if (icon != null) {
            icon.setImageResource(resIcon);
        }
    }

    /**
     * Duplicates are not filtered; a view added twice simply gets its translation set twice.
     */
    public void addNeighbour(View neighbour) {
        if (neighbours == null) {
            neighbours = new ArrayList<>();
        }
        neighbours.add(neighbour);
    }

    public void setTooltipText(String text, String actionText, boolean animate) {
        // While the bar is hidden, the text changes at once and show brings the bar back.
        if (!visible) {
            title.setText(text);
            action.setText(actionText);
            show(animate);
        } else {
            if (!animate) {
                title.setText(text);
                action.setText(actionText);
                // Within this branch visible is true, so the bar and its neighbours are reset to
                // offset 0.
                root.setTranslationY(visible ? 0 : root.getHeight());
                updateNeighbours(root.getTranslationY());
            } else {
                Bundle bundle = new Bundle(text, actionText);
                // A pair is skipped when a queued pair has the same title (Bundle equality ignores
                // the action), when its title already shows, or when it matches the current text.
                // If the queue was empty, its size is now 1 and the chain starts here; otherwise
                // the running chain reaches this pair later.
                if (!queue.contains(bundle) && !title.getText().equals(text) && isNewTooltipText(text, actionText)) {
                    queue.add(bundle);
                    if (queue.size() < 2) {
                        animateNext();
                    }
                }
            }
        }
    }

    /**
     * True when at least one of the four strings is non-empty and the new pair differs from the
     * shown one in title or action. For current ("Saved", "") and new ("Saved", "Undo") the action
     * differs, so it returns true; with all four strings empty it returns false.
     */
    private boolean isNewTooltipText(String text, String actionText) {
        CharSequence currentTitle = title.getText();
        CharSequence currentAction = action.getText();
        return (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(actionText) || !TextUtils.isEmpty(title.getText())
                || !TextUtils.isEmpty(action.getText())) &&
                ((!TextUtils.equals(text, currentTitle) || !TextUtils.equals(actionText, currentAction)));
    }

    /**
     * The wrapped listener receives the whole tooltip, not the action text view, as its clicked
     * view.
     */
    public void setActionOnClickListener(final OnClickListener l) {
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(TooltipView.this);
            }
        });
    }

    /**
     * Reads the head without removing it so duplicate checks still see it. After the slide-in
     * finishes, the head is dropped and the next pair, if any, starts the same cycle.
     */
    private void animateNext() {
        animateTitleOut(new SpringDoneCallback() {
            @Override
            public void onDone() {
                Bundle bundle = queue.get(0);
                title.setText(bundle.title);
                action.setText(bundle.action);
                animateTitleIn(new SpringDoneCallback() {
                    @Override
                    public void onDone() {
                        queue.remove(0);
                        if (queue.size() > 0) {
                            animateNext();
                        }
                    }
                });
            }
        });
    }

    private void animateTitleOut(final SpringDoneCallback callback) {
        // Posting defers the spring to the UI thread's message queue, so it starts after the
        // current call returns.
        post(new Runnable() {
            @Override
            public void run() {
                Spring spring = springSystem.createSpring();
                spring.setSpringConfig(
                        SpringConfig.fromOrigamiTensionAndFriction(TENSION, FRICTION));
                spring.addListener(new SimpleSpringListener() {
                    @Override
                    public void onSpringUpdate(Spring spring) {
                        double value = spring.getCurrentValue();
                        // The offset is the root height times the spring value: at 0.5 a 120 px
                        // bar moves 60 px down, and at 1 it is shifted by its full height.
                        float translation = (float) (root.getHeight() * value);
                        root.setTranslationY(translation);
                        updateNeighbours(translation);
                    }

                    @Override
                    public void onSpringAtRest(Spring spring) {
                        spring.destroy();
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
                spring.setEndValue(1);
            }
        });
    }

    private void animateTitleIn(final SpringDoneCallback callback) {
        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(
                SpringConfig.fromOrigamiTensionAndFriction(TENSION, FRICTION));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                double currentValue = spring.getCurrentValue();
                // Inverts the spring so value 0 puts the bar a full height down and value 1 puts
                // it at rest; values past 1 would give a negative offset, so the result is clamped
                // to 0.
                double value = 1 - currentValue;
                if (value < 0) {
                    value = 0;
                }
                float translation = (float) (root.getHeight() * value);
                root.setTranslationY(translation);
                updateNeighbours(translation);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
                if (callback != null) {
                    callback.onDone();
                }
            }
        });
        spring.setEndValue(1);
    }

    /**
     * Does nothing if already hidden. The flag changes only inside the posted runnable, so two
     * calls made before it runs both post a hide.
     */
    public void hide(final boolean animate) {
        if (visible) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (animate) {
                        animateTitleOut(null);
                    } else {
                        root.setTranslationY(root.getHeight());
                        updateNeighbours(root.getHeight());
                    }
                    // Set right after the spring starts, so visible reads false while the
                    // slide-out is still running.
                    setVisible(false);
                }
            });
        }
    }

    /**
     * Mirrors hide: the animated case slides in without a callback, and visible turns true as soon
     * as the runnable runs.
     */
    public void show(final boolean animate) {
        if (!visible) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (animate) {
                        animateTitleIn(null);
                    } else {
                        root.setTranslationY(0);
                        updateNeighbours(0);
                    }
                    setVisible(true);
                }
            });
        }
    }

    public boolean isVisible() {
        return visible;
    }

    private void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Each neighbour gets the same absolute offset as root, not one scaled to its own size.
     */
    private void updateNeighbours(float translation) {
        if (neighbours != null) {
            for (View neighbour : neighbours) {
                neighbour.setTranslationY(translation);
            }
        }
    }

    /**
     * Invoked once a spring has reached rest and been destroyed.
     */
    private interface SpringDoneCallback {
        public void onDone();
    }

    /**
     * Equality and hash use only the title, so two pairs with the same title but different actions
     * count as the same queued entry.
     */
    private class Bundle {

        String title;
        String action;

        public Bundle(String title, String action) {
            this.title = title;
            this.action = action;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Bundle bundle = (Bundle) o;

            if (title != null ? !title.equals(bundle.title) : bundle.title != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return title != null ? title.hashCode() : 0;
        }
    }
}
