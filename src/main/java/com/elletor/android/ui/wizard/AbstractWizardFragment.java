/*
 * Base wizard page: holds the Step parceled into its arguments under STEP and forwards data
 * changes and navigation requests to the host activity if it implements StepCallback. The callback
 * is set on attach and cleared on detach, so these calls do nothing while detached.
 */
package com.elletor.android.ui.wizard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public abstract class AbstractWizardFragment<T extends Step> extends Fragment {
    public static final String STEP = "STEP";

    interface StepCallback {
        void onStepUpdate(Step step);

        void requestGoNext(Step step);

        void requestGoPrevious(Step step);
    }

    private T step;
    private StepCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whoever builds the fragment must put the step under STEP; otherwise creation fails here.
        step = (T) getArguments().getParcelable(STEP);
        if (step == null) throw new IllegalArgumentException("no step data provided in args");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StepCallback) {
            callback = (StepCallback) activity;
        }
    }

    public T getStep() {
        return step;
    }

    /**
     * call this when the data held by the step changes
     */
    public void notifyStepDataChanged() {
        if (callback != null) {
            callback.onStepUpdate(step);
        }
    }

    public void requestGoNext() {
        if (callback != null) {
            callback.requestGoNext(step);
        }
    }

    public void requestGoPrevious() {
        if (callback != null) {
            callback.requestGoPrevious(step);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Hook run whenever the adapter makes this fragment the shown page; empty by default.
     */
    public void onPrimaryItem() {

    }
}
