/*
 * Binds a labelled switch row with an optional subtitle and an enabled flag. The holder keeps the
 * on/off value that binding shows and reports each user toggle to the Listener with itself and the
 * switch view. Toggling does not change that stored value, so setOn is how a caller makes a later
 * bind show the new state.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorSwitch;

/**
 * RecyclerView's ViewHolder for switches
 *
 * This class handles displaying of switches in various parts of the app.
 */
public class SwitchViewHolder extends MerchantViewHolder implements CompoundButton.OnCheckedChangeListener {

    private String title;
    private CharSequence subtitle;
    private boolean isOn;
    private Listener listener;
    /**
     * False greys out the switch; the two short constructors always pass true.
     */
    private boolean enable;

    public interface Listener {
        void onToggled(SwitchViewHolder holder, View view, boolean isOn);
    }

    public SwitchViewHolder(String title, boolean isOn, Listener listener) {
        // The id joins the class name and the title, so switches with the same title share one id.
        this(SwitchViewHolder.class.getSimpleName() + title,  title, isOn, null, true , listener);
    }

    public SwitchViewHolder(String title, boolean isOn, CharSequence subtitle, Listener listener) {
        this(SwitchViewHolder.class.getSimpleName() + title, title, isOn, subtitle, true, listener);
    }

    public SwitchViewHolder(String id, String title, boolean isOn, CharSequence subtitle, boolean enable,Listener listener) {
        super(id);
        this.title = title;
        this.subtitle = subtitle;
        this.isOn = isOn;
        this.enable = enable;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return 112;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.theSwitch.setText(title);
        // setChecked runs with no listener attached, so binding does not report a toggle to this
        // or an earlier bind of the recycled view.
        viewHolder.theSwitch.setOnCheckedChangeListener(null);
        viewHolder.theSwitch.setChecked(isOn);
        viewHolder.theSwitch.setEnabled(enable);
        // The subtitle is hidden when null or empty and shown otherwise.
        viewHolder.txtSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        viewHolder.txtSubtitle.setText(subtitle);

        // Attached last, so only changes made after binding reach onCheckedChanged.
        viewHolder.theSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_switch, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
        if (listener != null) {
            // Reports this holder rather than the Android ViewHolder, so the listener can call
            // setOn on it.
            listener.onToggled(SwitchViewHolder.this, compoundButton, on);
        }
    }

    /**
     * Takes effect at the next bind; a view already bound is not touched.
     */
    public void setOn(boolean on) {
        this.isOn = on;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ElletorSwitch theSwitch;
        public TextView txtSubtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            theSwitch = (ElletorSwitch) itemView.findViewById(R.id.switch1);
            txtSubtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
        }
    }
}
