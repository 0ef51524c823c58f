/*
 * Plays an animated checklist intro. start stores the title, footer, done label and tasks, then
 * waits for the first layout to show the title. After startDelay it plays the tasks one at a time.
 * Each task view is created off the right edge and springs in to the title's X. After a pause it
 * springs down, with a check mark, into a slot stacked up from the bottom, laid out in columns of
 * three in landscape, while the next task starts. Tasks before startIndex are placed directly in
 * their final slots. After the last animated task a done row slides in, then the continue button
 * fades in and reports clicks to the Listener. previousRights holds the left and width of each
 * placed task so that later tasks can start new columns beside them.
 */
package com.elletor.android.merchant.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.elletor.android.R;
import com.elletor.android.util.UiUtil;

import java.util.ArrayList;

public class ElletorIntroView extends RelativeLayout {
    /**
     * Origami tension and friction shared by every spring created through createSpring.
     */
    final private static double TENSION = 32;
    final private static double FRICTION = 8;
    /**
     * Milliseconds a new task waits before sliding in; STEP_DELAY is how long a task stays at the
     * title before dropping, and the pause before the done row.
     */
    final private static long FOCUS_DELAY = 700;
    final private static long STEP_DELAY = FOCUS_DELAY;

    private String done;
    private TextView textViewTitle;
    private TextView textViewfooter;
    private Button btnContinue;
    private RelativeLayout root;
    private SpringSystem springSystem;
    private int marginLeft;
    /**
     * Ratio of the title text size to the task text size; placed tasks are scaled by it so their
     * text matches the title.
     */
    private float textBottomScale;
    private ArrayList<Task> tasks;
    private int currentIndex;
    private Listener listener;

    public ElletorIntroView(Context context) {
        super(context);

        init();
    }

    public ElletorIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ElletorIntroView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_intro, this, true);

        springSystem = SpringSystem.create();
        textBottomScale = getResources().getDimension(R.dimen.intro_title_text_size) / getResources()
                .getDimension(R.dimen.intro_task_text_size);

        int margin = (int) getResources().getDimension(R.dimen.intro_margin_left);
        // Example: a 16 px margin dimension gives marginLeft 40.
        marginLeft = (int) ((double) margin * 2.5);

        root = (RelativeLayout) findViewById(R.id.root);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setVisibility(View.INVISIBLE);
        textViewfooter = (TextView) findViewById(R.id.txtFoot);
        textViewfooter.setVisibility(View.INVISIBLE);
        textViewTitle = (TextView) findViewById(R.id.txtTitle);
        textViewTitle.setVisibility(View.INVISIBLE);
        textViewTitle.setTranslationX((float) marginLeft);
        textViewfooter.setTranslationX((float) marginLeft);
        LinearLayout.LayoutParams footParams = (LinearLayout.LayoutParams) textViewfooter.getLayoutParams();
        // The cast requires the footer's parent in the layout to be a LinearLayout; the footer's
        // right margin is twice marginLeft and its height equals marginLeft.
        footParams.setMargins(0, 0, 2 * marginLeft, 0);
        textViewfooter.setHeight(marginLeft);

        currentIndex = 0;
    }

    public void start(final String title,
                      final String footer,
                      final String done,
                      final ArrayList<Task> tasks,
                      final int startIndex,
                      final long startDelay,
                      final Listener listener) {
        textViewTitle.setText(title);
        textViewfooter.setText(footer);
        this.done = done;
        this.tasks = tasks;
        this.listener = listener;

        // I need to wait for the layout before animating stuff
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean launched = false;

            @Override
            public void onGlobalLayout() {
                if (!launched) {
                    launched = true;
                    setupUI(startIndex, startDelay);
                }
            }
        });
    }

    private void setupUI(final int startIndex, final long startDelay) {
        textViewTitle.setVisibility(View.VISIBLE);
        // Title sits at 10% of the root height, for example Y 100 for a 1000 px root.
        textViewTitle.setY((int) ((float) root.getHeight() * 0.1f));
        textViewfooter.setVisibility(View.VISIBLE);

        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchIntro(root.getWidth(), root.getHeight(), startIndex);
            }
        }, startDelay);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Tasks per column in landscape; i / 3 gives the column index of task i.
     */
    private static final int numberOfRowsInGrid = 3;

    private void launchIntro(final int rootWidth, final int rootHeight, final int start) {
        final TextView tv = (TextView) findViewById(R.id.txtTitle);
        // New task rows start 1.5 title heights below the title's top, for example 160 for a title
        // at Y 100 that is 40 px tall.
        final float startY = tv.getY() + 1.5f * (float) tv.getHeight();
        final ArrayList<Point> previousRights = new ArrayList<>(); // lefts and widths of the task views already placed

        // Restore path: the first start tasks are laid out in their final slots with checks, and
        // animation resumes at index start.
        if (start > 0) {
            final int limit = Math.min(tasks.size(), start);
            for (int i = 0; i < limit; i++) {
                Task task = tasks.get(i);
                final View view = createTaskView(rootWidth, rootHeight, startY, task.title, task.subtitle);
                final int finalIndex = i;
                final View check = View.inflate(view.getContext(), R.layout.view_intro_task_check, null);
                root.addView(check);
                // Column of this task and of the one before it; a change between them tells
                // getFinalXForTask to open a new column.
                final int gridIndex = i / numberOfRowsInGrid;
                final int previousGridIndex = (i > 0) ? (i - 1) / numberOfRowsInGrid : 0;

                // Posted so that the view and check are measured before their widths and heights
                // are used.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        final float x = getFinalXForTask(gridIndex, previousGridIndex, previousRights);
                        final float y = getFinalYForTask(view, finalIndex, rootHeight, numberOfRowsInGrid);

                        view.setAlpha(1);
                        view.setX(x);
                        view.setScaleX(textBottomScale);
                        view.setScaleY(textBottomScale);
                        view.setY(y);
                        // Check sits one check width to the left of the task.
                        check.setX(x - (float) check.getWidth());
                        check.setY(y);
                        previousRights.add(new Point((int) x, view.getWidth()));

                        // After the last restored task is placed, the chain resumes at start, or,
                        // if every task was already done, the done row is shown in place without
                        // the continue button.
                        if (finalIndex == limit - 1) {
                            if (start < tasks.size()) {
                                nextTask(start, tasks, rootWidth, rootHeight, startY, previousRights);
                            } else {
                                View view = createTaskView(rootWidth, rootHeight, startY, done, null);
                                view.setX(tv.getX());
                                view.setAlpha(1);
                            }
                        }
                    }
                });
            }
        } else {
            nextTask(start, tasks, rootWidth, rootHeight, startY, new ArrayList<Point>());
        }

        currentIndex = start;
    }

    private boolean isLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    /**
     * Builds a task row hidden at the right edge. A null or empty subtitle is removed from the
     * layout. Pivot X 0 makes later scaling keep the left edge fixed. Bottom padding is 5% of the
     * space below startY, for example 42 px for a root of 1000 and startY 160.
     */
    private View createTaskView(int rootWidth, int rootHeight, float startY, String title, String subtitle) {
        final View view = View.inflate(getContext(), R.layout.view_intro_task, null);
        TextView tv = (TextView) view.findViewById(R.id.txtTitle);
        tv.setText(title);
        TextView txtSubtitle = (TextView) view.findViewById(R.id.txtSubtitle);
        if (TextUtils.isEmpty(subtitle)) {
            txtSubtitle.setVisibility(View.GONE);
        } else {
            txtSubtitle.setVisibility(View.VISIBLE);
            txtSubtitle.setText(subtitle);
        }
        int paddingBottom = (int) ((rootHeight - startY) * 0.05);
        view.setPadding(0, 0, 0, paddingBottom);
        view.setAlpha(0);
        view.setPivotX(0);
        view.setY(startY);
        view.setX(rootWidth);
        root.addView(view);
        return view;
    }

    private Spring createSpring() {
        Spring spring = springSystem.createSpring();
        SpringConfig config = SpringConfig.fromOrigamiTensionAndFriction(TENSION, FRICTION);
        spring.setSpringConfig(config);
        // A low rest threshold delays onSpringAtRest, and so the callback, until motion has nearly
        // stopped.
        spring.setRestSpeedThreshold(0.001);
        return spring;
    }

    /**
     * Spring value runs from 0 to 1 and drives both alpha and X; example: start X 1080 and target
     * 40 give diff 1040, so at 0.5 the view is at 560.
     */
    private void animateTaskIn(final View view, float x, final SpringCallback callback) {
        Spring spring = createSpring();

        final float startX = view.getX();
        final float diff = startX - x;

        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                view.setAlpha(value);
                view.setTranslationX(startX - diff * value);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                callback.onDone();
                spring.destroy();
            }
        });

        spring.setEndValue(1);
    }

    /**
     * Stacks rows upward from the bottom using the scaled height; in landscape the row index wraps
     * every three tasks. Example with root 1000, height 50, scale 1.5, i 4: landscape row 2 gives
     * 850, portrait row 5 gives 625.
     */
    private float getFinalYForTask(View view, int i, int rootHeight, int numberOfRowsInGrid) {
        final int vh = view.getHeight();
        final float scale = textBottomScale;

        // rows
        int heightIndex = 1 + i;
        if (isLandscape()) {
            heightIndex = 1 + i % numberOfRowsInGrid;
        }

        return (float) rootHeight - vh * scale * heightIndex;
    }

    private float getFinalXForTask(int gridIndex, int previousGridIndex, ArrayList<Point> previousRights) {
        float toX;
        // A new column starts right of the last placed task, using its left plus width.
        if (isLandscape() && previousRights.size() > 0 && (gridIndex > previousGridIndex)) {
            final int left = previousRights.get(previousRights.size() - 1).x;
            final int width = previousRights.get(previousRights.size() - 1).y;
            toX = left + width;
        } else if (isLandscape() && previousRights.size() > 0) {
            toX = previousRights.get(previousRights.size() - 1).x;
        } else {
            // margin
            toX = marginLeft;
        }
        return toX;
    }

    /**
     * Drops a task to its slot: after the new check is measured, one spring moves the view to (x,
     * y), scales it to textBottomScale, and slides the check from 3 to 1.2 check widths left of x.
     * For example, with a 20 px check and x 40 it slides from -20 to 16.
     */
    private void animateTaskDrop(final View view, final int i, final int numberOfRowsInGrid, final int rootHeight, final float x, final SpringCallback callback) {

        // Y is computed now from the task's current height, before the check is laid out.
        final float y = getFinalYForTask(view, i, rootHeight, numberOfRowsInGrid);

        final View check = View.inflate(view.getContext(), R.layout.view_intro_task_check, null);
        check.setAlpha(0f);
        check.setY(y);
        root.addView(check);
        check.requestLayout();
        check.post(new Runnable() {
            @Override
            public void run() {
                final float checkStartX = x - 3f * check.getWidth();
                final float checkEndX = (float) (x - 1.2 * check.getWidth());
                final float checkDiff = checkEndX - checkStartX;
                check.setX(checkStartX);

                Spring spring = createSpring();

                final float startX = view.getX();
                final float diffX = startX - x;
                final float startY = view.getY();
                final float diffY = startY - y;
                final float sy = view.getScaleY();
                final float sx = view.getScaleX();
                final float syd = sy - textBottomScale;
                final float sxd = sx - textBottomScale;

                spring.addListener(new SimpleSpringListener() {
                    @Override
                    public void onSpringUpdate(Spring spring) {
                        float value = (float) spring.getCurrentValue();
                        view.setAlpha(value);
                        view.setTranslationX(startX - diffX * value);
                        view.setY(startY - diffY * value);
                        view.setScaleY(sy - syd * value);
                        view.setScaleX(sx - sxd * value);
                        check.setAlpha(value);
                        check.setX(checkStartX + checkDiff * value);
                    }

                    @Override
                    public void onSpringAtRest(Spring spring) {
                        callback.onDone();
                        spring.destroy();
                    }
                });

                spring.setEndValue(1);
            }
        });
    }

    private void handleEllipsizedTaskView(View v) {
        TextView title = (TextView) v.findViewById(R.id.txtTitle);
        TextView subtitle = (TextView) v.findViewById(R.id.txtSubtitle);

        // Both lines are shrunk independently.
        handleEllipsizedTaskView(title);
        handleEllipsizedTaskView(subtitle);
    }

    private void handleEllipsizedTaskView(TextView tv) {
        // shrink the text until it is no longer ellipsized
        while (textViewIsEllipsized(tv)) {
            // Each pass multiplies the horizontal text scale and the vertical view scale by 0.8,
            // giving 1.0, 0.8, 0.64 and so on.
            tv.setTextScaleX(tv.getTextScaleX() * 0.8f);
            tv.setScaleY(tv.getScaleY() * 0.8f);
            tv.requestLayout();
        }
    }

    /**
     * Only the first line's ellipsis count is checked, and a view without a layout counts as not
     * ellipsized.
     */
    private boolean textViewIsEllipsized(TextView v) {
        Layout layout = v.getLayout();
        int lines = layout != null ? layout.getEllipsisCount(0) : 0;
        return lines > 0;
    }

    /**
     * Runs one step of the task chain. It creates the row, fixes its final X from the entries
     * placed so far, and after FOCUS_DELAY fits the text and slides the row in. Once the spring
     * rests and STEP_DELAY passes, the row drops and the next step starts, or the done row comes
     * in after the last task.
     */
    private void nextTask(final int i, final ArrayList<Task> tasks, final int rootWidth, final int rootHeight, final float startY, final ArrayList<Point> previousRights) {
        currentIndex = i;
        final Task task = tasks.get(i);
        final int gridIndex = i / numberOfRowsInGrid;
        final int previousGridIndex = (i > 0) ? (i - 1) / numberOfRowsInGrid : 0;

        final View v = createTaskView(rootWidth, rootHeight, startY, task.title, task.subtitle);
        // Computed before this task's own entry is added to previousRights, so it depends only on
        // the earlier tasks.
        final float x1 = getFinalXForTask(gridIndex, previousGridIndex, previousRights);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleEllipsizedTaskView(v);

                // go in
                animateTaskIn(v, textViewTitle.getX(), new SpringCallback() {
                    @Override
                    public void onDone() {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // go out
                                animateTaskDrop(v, i, numberOfRowsInGrid, rootHeight, x1, new SpringCallback() {
                                    @Override
                                    public void onDone() {
                                    }
                                });

                                // activating next task if required
                                int nextIndex = i + 1;
                                // Advanced when the drop begins, so after the last task it equals
                                // tasks.size().
                                currentIndex = nextIndex;
                                if (nextIndex < tasks.size()) {
                                    nextTask(nextIndex, tasks, rootWidth, rootHeight, startY, previousRights);
                                } else {
                                    animateInDone(v, rootWidth, rootHeight, startY);
                                }
                            }
                        }, STEP_DELAY);
                    }
                });

                // Recorded once the row has had FOCUS_DELAY to lay out, and before the next step
                // runs, which waits for the spring and STEP_DELAY, so the next task sees this
                // width.
                previousRights.add(new Point((int) x1, v.getWidth()));
            }
        }, FOCUS_DELAY);
    }

    /**
     * The done row is created immediately but stays transparent at the right edge until it slides
     * in after STEP_DELAY. It gets the btnDone id, and its arrival reveals the continue button.
     */
    private void animateInDone(final View previousView, int rootWidth, int rootHeight, float startY) {
        final View view = createTaskView(rootWidth, rootHeight, startY, done, null);
        view.setId(R.id.btnDone);
        previousView.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateTaskIn(view, textViewTitle.getX(), new SpringCallback() {
                    @Override
                    public void onDone() {
                        // show button
                        setupContinueButton();
                    }
                });
            }
        }, STEP_DELAY);
    }

    private void setupContinueButton() {
        // fade in button
        UiUtil.fadeInView(btnContinue, 500L);

        btnContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDone(ElletorIntroView.this);
                }
            }
        });
    }

    private interface SpringCallback {
        public void onDone();
    }

    /**
     * Fields are package-private and read directly when rows are created.
     */
    public static class Task {
        String title;
        String subtitle;

        public Task(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public interface Listener {
        public void onDone(ElletorIntroView view);
    }
}
