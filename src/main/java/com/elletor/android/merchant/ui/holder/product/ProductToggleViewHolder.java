/*
 * Form row with one labelled switch whose state lives in this object, so it survives view reuse.
 * Each bind writes the stored state to the switch, and user toggles write it back and pass it to
 * the optional Listener.
 */
package com.elletor.android.merchant.ui.holder.product;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.widget.ElletorSwitch;

public class ProductToggleViewHolder extends MerchantViewHolder {

    private String text;
    private boolean checked;
    private Listener listener;

    public ProductToggleViewHolder(String text, boolean checked, Listener listener) {
        this(ProductToggleViewHolder.class.getSimpleName(), text, checked, listener);
    }

    public ProductToggleViewHolder(String id, String text, boolean checked, Listener listener) {
        super(id);
        this.text = text;
        this.checked = checked;
        this.listener = listener;
    }

    @Override public int getViewType() {
        return 106;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        vh.theSwitch.setText(text);
        // Detaching first keeps the setChecked below from calling a listener left on a reused
        // switch.
        vh.theSwitch.setOnCheckedChangeListener(null);
        vh.theSwitch.setChecked(checked);
        vh.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored so the next bind shows the user's choice rather than the initial value.
                checked = isChecked;

                if (listener != null) {
                    listener.onCheckedChanged(checked);
                }
            }
        });
    }

    public void setChecked(boolean checked) {
        // Changes only the stored state. The switch shows it at the next bind, with no listener
        // call.
        this.checked = checked;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_toggle, parent, false);
        return new ViewHolder(v);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        ElletorSwitch theSwitch;

        public ViewHolder(View v) {
            super(v);
            theSwitch = (ElletorSwitch) v.findViewById(R.id.switch1);
        }
    }

    public interface Listener {
        void onCheckedChanged(boolean checked);
    }
}
