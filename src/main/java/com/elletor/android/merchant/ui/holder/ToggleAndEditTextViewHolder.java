/*
 * Adds an on/off switch to the inherited big edit-text row: its state enables or disables the
 * input and decides whether the input is validated at all. The parent binds the text first, then
 * this holder sets the switch, input type and filters. On each toggle it stores the new state,
 * enables the input to match, tells the Listener and reruns the inherited field validation.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorSwitch;

/**
 * RecyclerView's ViewHolder for a toggle and a big edit text box.
 * <p>
 * This class handles showing a the big edit text with a toggle.
 */
public class ToggleAndEditTextViewHolder extends BigEditTextViewHolder {

    /**
     * Updated by the switch listener, so the user's choice survives rebinding.
     */
    private boolean isChecked;
    private String label;
    private int inputType;
    /**
     * Applied as the filters of the input's EditText on each bind.
     */
    private final InputFilter[] inputFilters;
    private Listener listener;

    public interface Listener extends BigEditTextViewHolder.Listener {
        void onStateChange(ToggleAndEditTextViewHolder holder, boolean newState);
    }

    public ToggleAndEditTextViewHolder(String toggleLabel, String hint, String initialCopy, String charactersLeftTxt, int charactersLimit, boolean toggleState, int inputType, InputFilter[] inputFilters, Listener listener) {

        // The id joins the class name and the toggle label; the listener also goes to the parent
        // as its own listener type.
        super(ToggleAndEditTextViewHolder.class.getSimpleName() + toggleLabel, hint, initialCopy, charactersLeftTxt, charactersLimit, listener);

        isChecked = toggleState;
        label = toggleLabel;
        this.inputType = inputType;
        this.inputFilters = inputFilters;
        this.listener = listener;

        // Turns off the inherited top margin for this row.
        marginTop = false;
    }

    private class ViewHolder extends BigEditTextViewHolder.ViewHolder {

        ElletorSwitch toggle;
        View editView;

        public ViewHolder(View itemView) {
            super(itemView);
            toggle = (ElletorSwitch) itemView.findViewById(R.id.toggle);
            editView = (View) itemView.findViewById(R.id.layout_edit_text);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_toggle_and_edit_text_view_holder, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The parent binds the shared edit-text views before the toggle parts are set up.
        super.onBindViewHolder(viewHolder, position);

        final ViewHolder holder = (ViewHolder) viewHolder;

        holder.toggle.setText(label);
        // Runs before the new listener is attached, so the older listener left on the recycled
        // switch is cleared first.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(isChecked);
        // The input is enabled only while the switch is on.
        holder.input.setEnabled(isChecked);
        holder.input.setInputType(inputType);
        holder.input.getEditText().setFilters(inputFilters);

        // The tag lets the switch listener find this ViewHolder from the CompoundButton it
        // receives.
        holder.toggle.setTag(holder);

        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                // Stored first so isValid and later binds see the new state.
                isChecked = on;

                ViewHolder viewHolder = (ViewHolder) compoundButton.getTag();
                viewHolder.input.setEnabled(on);

                if (listener != null) {
                    listener.onStateChange(ToggleAndEditTextViewHolder.this, on);
                }
                // Refreshes the shown validation, since isValid now depends on the new state.
                invalidateFields(viewHolder);
            }
        });
    }

    @Override
    public int getViewType() {
        return 755;
    }

    @Override
    public boolean isValid() {
        // An unchecked toggle is always valid; a checked one must pass the parent's checks on the
        // text.
        return !isChecked || super.isValid();
    }

}
