/*
 * Shows one onboarding step as a grey label row and defines OnboardingStep, the parcelable data
 * each step carries: key, label, title, subtitle, order, state and hint. The row holder passes the
 * step's key to the base class and uses only the label when binding. OnboardingStep writes and
 * reads its fields in one fixed order so that it can pass through a Parcel.
 */
package com.elletor.android.merchant.ui.holder.home;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;

public class OnboardingStepViewHolder extends MerchantViewHolder {

    private OnboardingStep step;

    public OnboardingStepViewHolder(OnboardingStep step) {
        // step must be non-null, since its key is read before anything else.
        super(step.key);

        this.step = step;
    }

    @Override
    public int getViewType() {
        return 4455;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OnboardingStepViewHolder.ViewHolder vh = ((OnboardingStepViewHolder.ViewHolder) holder);

        vh.txtLabel.setText(step.label);
        // The label is always grey and visible, whatever the step's state.
        vh.txtLabel.setTextColor(vh.itemView.getResources().getColor(R.color.grey_medium));
        vh.txtLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_onboarding_step_vh, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            txtLabel = (TextView) itemView.findViewById(R.id.txtLabel);
        }
    }

    public static class OnboardingStep implements Parcelable {
        /**
         * State codes. isDone tests only STATE_DONE, the full constructor picks DONE or DEFAULT,
         * and STATE_ACTIVE can be set only through setState.
         */
        public static final int STATE_ACTIVE = 230;
        public static final int STATE_DONE = 231;
        public static final int STATE_DEFAULT = 232;

        String key;
        String label;
        String title;
        String subtitle;
        /**
         * The full constructor does not set order, so it stays 0 until setOrder. The header row
         * shows it as the step's position and uses order - 1 as its progress.
         */
        int order;
        int state;

        private String hint;

        /**
         * Leaves every field at its default: null strings, order 0, and state 0, which matches
         * none of the state constants.
         */
        public OnboardingStep() {
        }

        public OnboardingStep(String key, boolean isDone, String label, String title, String subtitle, String hint) {
            this.key = key;
            this.label = label;
            this.title = title;
            this.subtitle = subtitle;
            this.state = isDone ? STATE_DONE : STATE_DEFAULT;
            this.hint = hint;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one without
         * the other would put values into the wrong fields.
         */
        protected OnboardingStep(Parcel in) {
            key = in.readString();
            label = in.readString();
            title = in.readString();
            subtitle = in.readString();
            order = in.readInt();
            state = in.readInt();
            hint = in.readString();
        }

        public static final Creator<OnboardingStep> CREATOR = new Creator<OnboardingStep>() {
            @Override
            public OnboardingStep createFromParcel(Parcel in) {
                return new OnboardingStep(in);
            }

            @Override
            public OnboardingStep[] newArray(int size) {
                return new OnboardingStep[size];
            }
        };

        @Override
        public int describeContents() {
            // 0 declares that the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(label);
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeInt(order);
            dest.writeInt(state);
            dest.writeString(hint);
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public boolean isDone() {
            // Only STATE_DONE counts, so both active and default steps read as not done.
            return state == STATE_DONE;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getHint() {
            return hint;
        }
    }
}
