/*
 * Shows a dialog with two number pickers for choosing a minimum and a maximum within the bounds
 * passed as arguments, and reports the chosen pair by posting an Event on the BusProvider bus when
 * OK is pressed. createInstance packs the arguments, onAttach reads them into fields, and
 * onCreateDialog then builds the pickers, so the arguments must be set before the fragment is
 * attached. Wheel changes and typed digits both go through setNewMinValue and setNewMaxValue,
 * which push the other picker out of the way and copy the pair into the static state array. That
 * array outlives the fragment instance, so a rebuilt dialog reopens on the last values; OK, Cancel
 * and dismissal by cancel all clear it.
 */
package com.elletor.android.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.ui.widget.ElletorTextView;

/**
 * Two {@link android.widget.NumberPicker} based dialog fragment.
 * To get the selected values, subscribe to the bus from
 * {@link BusProvider} and listen for the posted {@link Event}.
 */
public class ElletorIntervalDialogFragment extends DialogFragment {

    public static final String TAG = "ElletorIntervalDialogFragment";

    /* Keys for the arguments that will be needed during the lifecycle
    */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String MIN_VALUE = "min_value";
    private static final String MAX_VALUE = "max_value";
    private static final String CURRENT_MIN_VALUE = "current_min_value";
    private static final String CURRENT_MAX_VALUE = "current_max_value";

    //Restore pickers last values
    private static int[] state = null;

    /**
     * False until the dialog is shown, so text changes made while the pickers are filled and
     * restored in onCreateDialog are not treated as user typing.
     */
    private boolean initialized;

    /**
     * Copied into each Event so a subscriber can tell which dialog answered.
     */
    private String id;

    private String title;
    private String subtitle;

    /**
     * Values the caller started with: used to open the pickers when no saved state exists, and
     * compared on OK to compute hasChanged.
     */
    private int currentMinValue;
    private int currentMaxValue;

    /**
     * Values picked so far. Once a picker has changed, max is kept above min where the range allows.
     */
    private int selectedMinValue;
    private int selectedMaxValue;

    /**
     * Shared bounds of both pickers.
     */
    private int maxValue;
    private int minValue;

    /**
     * Kept as fields so a change on one picker can move the other.
     */
    private NumberPicker numberPickerMin;
    private NumberPicker numberPickerMax;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded; the AlertDialog built below is the one
        // returned.
        super.onCreateDialog(savedInstanceState);
        // Reset on every rebuild so text events stay ignored until the new dialog is shown.
        initialized = false;

        final Context context = getActivity();
        View v = View.inflate(context, R.layout.dialog_interval, null);

        ElletorTextView textSubtitle = (ElletorTextView) v.findViewById(R.id.txtSubtitle);
        textSubtitle.setText(subtitle);

        /*Min and max pickers will be used as selectors with values based in the
        Integer sequence from the minValue to the maxValue
        */
        numberPickerMin = (NumberPicker) v.findViewById(R.id.numberPickerMin);
        initNumberPickerValues(numberPickerMin);

        numberPickerMax = (NumberPicker) v.findViewById(R.id.numberPickerMax);
        initNumberPickerValues(numberPickerMax);

        //Stablish callbacks when values changes in the pickers
        numberPickerMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setNewMinValue(newVal);
            }
        });

        numberPickerMax.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setNewMaxValue(newVal);
            }
        });

        //Add callbacks for numbers keyboard interaction
        addTextWatcher(numberPickerMin, new Callback() {
            @Override
            public void onNewValue(int value) {
                if(initialized) {
                    setNewMinValue(value);
                }
            }
        });

        addTextWatcher(numberPickerMax, new Callback() {
            @Override
            public void onNewValue(int value) {
                if(initialized) {
                    setNewMaxValue(value);
                }
            }
        });

        //Restore state
        if (state != null) {
            // A non-null static state means the previous dialog was neither confirmed nor
            // cancelled, so its last pair wins over the caller's current values.
            numberPickerMin.setValue(state[0]);
            numberPickerMax.setValue(state[1]);

            selectedMinValue = state[0];
            selectedMaxValue = state[1];
        } else {
            numberPickerMin.setValue(currentMinValue);
            numberPickerMax.setValue(currentMaxValue);

            selectedMinValue = currentMinValue;
            selectedMaxValue = currentMaxValue;

            // Saved at once so a rebuild before any change still reopens on these values.
            updateState(selectedMinValue, selectedMaxValue);
        }

        //Show dialog
        AlertDialog alertDialog = new ElletorAlertDialog.Builder(context)
                .setTitle(title)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: opened at 2..5, closed at 2..5 gives false; closed at 3..5
                        // gives true.
                        boolean hasChanged = selectedMinValue != currentMinValue || selectedMaxValue != currentMaxValue;
                        BusProvider.getInstance().post(new Event(id, selectedMinValue, selectedMaxValue, hasChanged));

                        //Forget previous state
                        state = null;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Forget previous state
                        state = null;
                    }
                })
                .create();

        // Only from here on do typed values reach the min/max handlers.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                initialized = true;
            }
        });

        return alertDialog;
    }

    /**
     * Example with bounds 0..10: max 4, new min 4 sets max to 5. With new min 10, max is set to
     * 11, the picker clamps it to 10 and the clamped value is read back, so min and max end up
     * equal at the top of the range.
     */
    private void setNewMinValue(int newVal){
        selectedMinValue = newVal;
        if(selectedMaxValue <= selectedMinValue) {
            selectedMaxValue = selectedMinValue + 1;
            numberPickerMax.setValue(selectedMaxValue);
            selectedMaxValue = numberPickerMax.getValue();
        }
        updateState(selectedMinValue, selectedMaxValue);
    }

    /**
     * Mirror of setNewMinValue: with bounds 0..10 and a new max of 0, min is asked for -1, clamped
     * to 0 and read back, leaving both at 0.
     */
    private void setNewMaxValue(int newVal){
        selectedMaxValue = newVal;
        if(selectedMaxValue <= selectedMinValue){
            selectedMinValue = selectedMaxValue - 1;
            numberPickerMin.setValue(selectedMinValue);
            selectedMinValue = numberPickerMin.getValue();
        }
        updateState(selectedMinValue, selectedMaxValue);
    }

    /**
     * Wrapping is turned off so an out-of-range setValue is clamped to the bounds instead of
     * wrapping round, which the read-backs in setNewMinValue and setNewMaxValue rely on.
     */
    private void initNumberPickerValues(NumberPicker numberPicker){
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setWrapSelectorWheel(false);
    }

    /**
     * Receives each parsed number from a picker's text field.
     */
    private interface Callback{
        public void onNewValue(int value);
    }

    /**
     * Attaches a watcher to each EditText that is a direct child of the picker, the field used
     * when typing a number.
     */
    private void addTextWatcher(NumberPicker numberPicker, final Callback callback){
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            // Runs on every edit, so typing "15" reports 1 and then 15. Empty or
                            // non-numeric text throws and is dropped, and numbers outside the
                            // picker bounds are passed on unchecked.
                            int value = Integer.parseInt(s.toString());
                            callback.onNewValue(value);
                        } catch (Exception e) {
                            //Text that is not a number is ignored
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the whole static array, so the pair is always stored together.
     */
    private static void updateState(int min, int max){
        state = new int[]{min, max};
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissal by back press or outside touch also forgets the saved pair, like the buttons
        // do.
        state = null;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Bundle getters return null or 0 for a missing key, so a fragment not built by
        // createInstance gets empty text and zero bounds.
        final Bundle args = getArguments();

        id = args.getString(ID);

        title = args.getString(TITLE);
        subtitle = args.getString(SUBTITLE);

        minValue = args.getInt(MIN_VALUE);
        maxValue = args.getInt(MAX_VALUE);

        currentMinValue = args.getInt(CURRENT_MIN_VALUE);
        currentMaxValue = args.getInt(CURRENT_MAX_VALUE);
    }

    /**
     * Payload posted on OK: the dialog id, the chosen pair and whether it differs from the
     * starting pair.
     */
    public class Event{
        private String id;

        private int min;
        private int max;

        private boolean newValue;

        public Event(String id, int min, int max, boolean newValue) {
            this.id = id;
            this.min = min;
            this.max = max;
            this.newValue = newValue;
        }

        public String getId() {
            return id;
        }

        public boolean isNewValue() {
            return newValue;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * Builds the fragment with all values in its arguments so they are read again in onAttach
     * whenever the fragment is attached.
     */
    public static ElletorIntervalDialogFragment createInstance(String id, String title, String subTitle, int min, int max, int currentMinValue, int currentMaxValue){
        ElletorIntervalDialogFragment elletorIntervalDialogFragment = new ElletorIntervalDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ID, id);

        bundle.putString(TITLE, title);
        bundle.putString(SUBTITLE, subTitle);

        bundle.putInt(MIN_VALUE, min);
        bundle.putInt(MAX_VALUE, max);

        bundle.putInt(CURRENT_MIN_VALUE, currentMinValue);
        bundle.putInt(CURRENT_MAX_VALUE, currentMaxValue);

        elletorIntervalDialogFragment.setArguments(bundle);

        return elletorIntervalDialogFragment;
    }
}
