/*
 * Runs a multi-page wizard. A list of Step objects, built by createSteps or restored from saved
 * state, feeds a ViewPager whose adapter shows only the leading done steps plus the first
 * unfinished one, so paging never reaches locked steps. Fragments report changes through
 * StepCallback: onStepUpdate stores the step, recomputes the page count, then refreshes the
 * progress bar and the previous and next buttons through updateNavigation. At the last step the
 * next button calls onSubmit. Subclasses supply the steps, the button titles and the submit and
 * update hooks.
 */
package com.elletor.android.ui.wizard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elletor.android.R;

import java.util.ArrayList;

public abstract class AbstractWizardActivity extends AppCompatActivity
    implements ViewPager.OnPageChangeListener, View.OnClickListener, AbstractWizardFragment.StepCallback {

    /**
     * Bundle key for the step list, so done state survives activity recreation.
     */
    private static final String STEPS = "STEPS";

    /**
     * Holds the step data. The adapter reads it by position, and onStepUpdate and the invalidate
     * methods replace its entries.
     */
    private ArrayList<Step> steps;
    private WizardPagerAdapter pager;
    private WizardViewPager viewPager;
    private Button btnNext;
    private Button btnPrev;
    private LinearLayout layoutButtonsWrapper;
    private ProgressView progressView;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Restored steps keep their done state; fresh ones come from the subclass.
        if (savedInstanceState != null) {
            steps = savedInstanceState.getParcelableArrayList(STEPS);
        } else {
            steps = createSteps();
        }

        // Must run after steps is set, because the adapter constructor calls getDoneCount, which
        // iterates steps.
        pager = new WizardPagerAdapter(getFragmentManager());
        viewPager = (WizardViewPager) findViewById(R.id.pager);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnPrev = (Button) findViewById(R.id.btnPrev);
        layoutButtonsWrapper = (LinearLayout) findViewById(R.id.layoutButtonsWrapper);

        viewPager.setAdapter(pager);
        viewPager.addOnPageChangeListener(this);
        btnNext.setOnClickListener(this);
        btnPrev.setOnClickListener(this);

        progressView = (ProgressView) findViewById(R.id.progressView);
        // The bar counts gaps between steps, so four steps give 4 - 1 = 3, and page index 3 fills
        // it completely.
        progressView.setSteps(steps.size() - 1);

        // Keeps one page on each side attached; farther pages are destroyed and leave the
        // adapter's fragment cache through destroyItem.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STEPS, steps);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Syncs buttons and progress with the current page each time the activity resumes.
        updateNavigation();
    }

    @Override
    public void onBackPressed() {
        // Back walks the wizard one page at a time and leaves the activity only from the first
        // page.
        int current = viewPager.getCurrentItem();
        if (current > 0) {
            goPrevious();
        } else {
            super.onBackPressed();
        }
    }

    // Counts the leading done steps plus the first step that is not done yet
    public int getDoneCount() {
        // Example: done, done, not done, not done gives 3; all four done gives 4; an empty list
        // gives 0. The result becomes the adapter's page count.
        int count = 0;
        for (Step step : steps) {
            count++;
            if (!step.isDone()) {
                break;
            }
        }
        return count;
    }

    /**
     * Runs on page selection, step updates, resume and invalidation, so the bar and buttons always
     * match the current page.
     */
    public void updateNavigation() {
        int current = viewPager.getCurrentItem();

        progressView.setStep(current);

        updateBottomButtons(current);
    }

    private void updateButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons stay visible but fade to a quarter of full opacity.
        ViewCompat.setAlpha(button, button.isEnabled() ? 1f : 0.25f);
    }

    private void updateBottomButtons(int current) {
        btnPrev.setText(getPreviousButtonTitle());

        boolean isAtLastStep = isAtLastStep();

        // At the last step, disable next button, if current step is not done
        boolean lastStepIsDone = false;
        if (isAtLastStep) {
            // At the last step the page count must equal the full list size, so this index reads
            // the final step.
            lastStepIsDone = steps.get(pager.getCount() - 1).isDone();
        }

        // Next is enabled when the following page is already unlocked, or at the last step once it
        // is done, where the button submits instead.
        boolean nextButtonEnabled = (isAtLastStep && lastStepIsDone) || nextStepIsEnabled();
        updateButtonEnabled(btnNext, nextButtonEnabled);

        boolean prevButtonEnabled = current > 0;
        updateButtonEnabled(btnPrev, prevButtonEnabled);

        if (isAtLastStep) {
            btnNext.setText(getSubmitButtonTitle());
        } else {
            btnNext.setText(getNextButtonTitle());
        }
    }

    /**
     * True only if the adapter already exposes the next page, which by getDoneCount means the
     * current step is done.
     */
    private boolean nextStepIsEnabled() {
        int currentItem = viewPager.getCurrentItem();
        return currentItem + 1 < pager.getCount();
    }

    public abstract void onSubmit();

    public abstract ArrayList<Step> createSteps();

    private void goNext() {
        movePage(1);
    }

    private void goPrevious() {
        movePage(-1);
    }

    /**
     * Bounds come from the adapter's page count, not the step list, so moves into locked or
     * nonexistent pages are silently ignored.
     */
    private void movePage(int diff) {
        int currentItem = viewPager.getCurrentItem();
        int newPage = currentItem + diff;
        if (newPage >= 0 && newPage <= pager.getCount() - 1) {
            viewPager.setCurrentItem(newPage, true);
        }
    }

    private boolean isAtLastStep() {
        // Compares with the full step list, so the last unlocked page counts only when it is the
        // real final step.
        return viewPager.getCurrentItem() == steps.size() - 1;
    }

    @Override
    public void onClick(View v) {
        if (v == btnNext) {
            if (isAtLastStep()) {
                onSubmit();
            } else {
                goNext();
            }
        } else if (v == btnPrev) {
            goPrevious();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateNavigation();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onStepUpdate(Step step) {
        // Finds the slot by Step.equals and stores the fragment's instance, so getDoneCount sees
        // its new done state; notifyDataSetChanged may then unlock the next page.
        int index = steps.indexOf(step);
        steps.set(index, step);
        pager.notifyDataSetChanged();
        updateNavigation();
        stepWasUpdated(step);
    }

    public abstract void stepWasUpdated(Step step);

    @Override
    public void requestGoNext(Step step) {
        // Fragments may ask to advance, but the wizard moves on only from a done step.
        if (step.isDone()) {
            goNext();
        }
    }

    @Override
    public void requestGoPrevious(Step step) {
        goPrevious();
    }

    public void invalidateStep(int position) {

        AbstractWizardFragment fragment = (AbstractWizardFragment) pager.getItem(position);

        if (fragment != null) {
            // Dropping the cached fragment under the old step id makes the next getItem build a
            // new fragment for the replacement step.
            pager.map.remove(steps.get(position).getId());
            // Only the entry at position is taken from the fresh list; every other step keeps its
            // current data.
            ArrayList<Step> newSteps = createSteps();
            steps.set(position, newSteps.get(position));
            pager.notifyDataSetChanged();
            updateNavigation();
        }
    }

    public void invalidateSteps() {
        // Replaces every step and so discards all done state; page count and progress length are
        // recomputed from the new list.
        steps = createSteps();
        pager.notifyDataSetChanged();
        progressView.setSteps(steps.size() - 1);
        updateNavigation();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        viewPager.setSwipeEnabled(swipeEnabled);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    public LinearLayout getLayoutButtonsWrapper() {
        return layoutButtonsWrapper;
    }

    public WizardViewPager getViewPager() {
        return viewPager;
    }

    public Button getBtnNext() {
        return btnNext;
    }

    public Button getBtnPrev() {
        return btnPrev;
    }

    public abstract String getPreviousButtonTitle();

    public abstract String getNextButtonTitle();

    public abstract String getSubmitButtonTitle();

    /**
     * Shows only unlocked steps and keeps one fragment per step id, so repeated getItem calls
     * reuse the same instance until destroyItem drops it.
     */
    public class WizardPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page count held between notifications; changes only in the constructor and
         * notifyDataSetChanged.
         */
        private int notifiedCount;
        SimpleArrayMap<String, AbstractWizardFragment> map = new SimpleArrayMap<>();
        /**
         * The currently shown fragment, which getItemPosition always keeps in place.
         */
        private Object mPrimaryItem;

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
            notifiedCount = getDoneCount();
        }

        @Override
        public Fragment getItem(int position) {
            Step step = steps.get(position);
            // getItem can run many times for one page, including from getItemPosition, so
            // fragments are cached by step id.
            AbstractWizardFragment fragment = map.get(step.getId());
            if (fragment == null) {
                fragment = steps.get(position).createFragment();
                map.put(step.getId(), fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return notifiedCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Other fragments are matched by step among the unlocked pages; if none matches, the
            // cache entry is dropped and POSITION_NONE makes the pager remove the page.
            if (object != mPrimaryItem) {
                AbstractWizardFragment fragment = (AbstractWizardFragment) object;

                for (int i = 0; i < getCount(); i++) {
                    AbstractWizardFragment oldFragment = (AbstractWizardFragment) getItem(i);
                    if (fragment.getStep().equals(oldFragment.getStep())) {
                        return i;
                    }
                }

                map.remove(fragment.getStep().getId());
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            mPrimaryItem = object;

            if (object != null) {
                ((AbstractWizardFragment) object).onPrimaryItem();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The count is recomputed before super, so the pager reads the new value while it
            // applies the change.
            notifiedCount = getDoneCount();
            super.notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the cache entry means a page that comes back gets a freshly created
            // fragment.
            map.remove(((AbstractWizardFragment) object).getStep().getId());
            super.destroyItem(container, position, object);
        }
    }
}
