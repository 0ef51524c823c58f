/*
 * Builds the onboarding header row: a step counter, a progress bar, the step's title and subtitle,
 * and a continue button whose tap hands the shown step to the Listener. The step and the step
 * count are fixed at construction. setSize may force a row height, which is read on the next bind.
 */
package com.elletor.android.merchant.ui.holder.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;

public class OnboardingHeaderViewHolder extends MerchantViewHolder {

    private OnboardingStepViewHolder.OnboardingStep step;
    private Listener listener;
    private int stepCount;
    /**
     * -1 means there is no fixed height, so the row wraps its content.
     */
    private int size = -1;

    public OnboardingHeaderViewHolder(int stepCount, OnboardingStepViewHolder.OnboardingStep step, Listener listener) {
        super("OnboardingHeaderViewHolder");

        this.stepCount = stepCount;
        this.step = step;
        this.listener = listener;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getViewType() {
        return 7744;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OnboardingHeaderViewHolder.ViewHolder vh = ((OnboardingHeaderViewHolder.ViewHolder) holder);

        // Shows the step's position against the total, e.g. order 2 of 5 steps reads 2/5.
        vh.txtStepCount.setText(String.valueOf(step.order) + "/" + String.valueOf(stepCount));

        // Progress counts the steps before this one: step 2 of 5 sets progress 1 with a max of 5.
        vh.progressBar.setProgress(step.order - 1);
        vh.progressBar.setMax(stepCount);

        vh.txtTitle.setText(step.title);
        vh.txtSubtitle.setText(step.subtitle);
        vh.btnContinue.setText(step.label);

        // The step is stored as the button's tag and read back in the click handler, so the
        // listener gets the step bound to this view.
        vh.btnContinue.setTag(step);
        vh.btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContinueClicked((OnboardingStepViewHolder.OnboardingStep) v.getTag());
            }
        });

        // A set size gives a fixed height in pixels at full width. Otherwise the row is reset to
        // wrap content, so a height from an earlier bind does not stay on a recycled view.
        if (size != -1) {
            vh.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        } else {
            vh.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_onboarding_header_vh, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtStepCount;
        ProgressBar progressBar;
        TextView txtTitle;
        TextView txtSubtitle;
        Button btnContinue;

        public ViewHolder(View itemView) {
            super(itemView);

            txtStepCount = (TextView) itemView.findViewById(R.id.txtStepCount);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtSubtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
            btnContinue = (Button) itemView.findViewById(R.id.btnContinue);
        }
    }

    public interface Listener {
        void onContinueClicked(OnboardingStepViewHolder.OnboardingStep step);
    }
}
