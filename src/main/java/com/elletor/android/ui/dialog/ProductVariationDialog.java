/*
 * Shows a single-choice alert dialog over a VariationAdapter and reports the result to a Listener.
 * Tapping an option dismisses the dialog, then reports that option and whether it is in stock. The
 * cancel button and a cancel of the dialog (back or a touch outside) each call onCancel.
 */
package com.elletor.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.VariationAdapter;
import com.elletor.android.model.Variation;
import com.elletor.android.ui.widget.ElletorAlertDialog;

import java.util.ArrayList;

/**
 * Single-choice dialog listing the options of one variation slot. Picking an option closes it at
 * once; the cancel button, back and a touch outside report a cancel.
 */
public class ProductVariationDialog {

    public interface Listener {
        /**
         * hasQuantity is true when the chosen option is not sold out.
         */
        void onOptionSelected(Variation.Option option, boolean hasQuantity);

        void onCancel();
    }

    /**
     * selectedPosition is the option to show as checked; -1 checks none.
     */
    public static void show(Context context, int selectedPosition, ArrayList<VariationAdapter.OptionWithExtra> options,
                            final Listener listener) {
        final VariationAdapter adapter = new VariationAdapter(options);

        new ElletorAlertDialog.Builder(context)
                .setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the tapped row, so the adapter returns the
                        // entry shown at that row.
                        VariationAdapter.OptionWithExtra option = adapter.getItem(which);
                        // The dialog is dismissed before the listener runs, so the listener can
                        // open another dialog without this one still showing.
                        dialog.dismiss();
                        listener.onOptionSelected(option.getOption(), !option.isSoldOut());
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button press dismisses the dialog rather than cancelling it, so the
                        // OnCancelListener below does not also report this press.
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
