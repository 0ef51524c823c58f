/*
 * A dialog for editing a product variation's regular price, sale price and sale switch. In
 * onAttach a new Variation is built from the one passed in arguments. The two price fields and the
 * switch write into that working instance and re-evaluate the OK button with the variation's own
 * price check for the currency. OK hands the edited variation to the target fragment's
 * onActivityResult, and Cancel reports RESULT_CANCELED the same way.
 */
package com.elletor.android.merchant.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.elletor.android.R;
import com.elletor.android.model.Variation;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.ui.widget.ElletorPriceEditText;
import com.elletor.android.ui.widget.ElletorSwitch;

public class VariationPriceDialogFragment extends DialogFragment {

    public static final String TAG = "VariationPriceDialogFragment.TAG";
    public static final String VARIATION = "VARIATION";
    private static final String CURRENCY = "CURRENCY";
    private ElletorPriceEditText editSalePrice;

    private Variation originalVariation;
    private Variation variation;
    private String currency;

    private Button positiveButton;

    public static VariationPriceDialogFragment createInstance(Variation variation, String currency) {
        VariationPriceDialogFragment instance = new VariationPriceDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(VARIATION, variation);
        args.putString(CURRENCY, currency);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        originalVariation = args.getParcelable(VARIATION);
        // Every edit below goes to this second instance. originalVariation is not touched again
        // after this line.
        variation = new Variation(originalVariation);
        currency = args.getString(CURRENCY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.view_variation_price, null);

        final ElletorPriceEditText editPrice = (ElletorPriceEditText) view.findViewById(R.id.editPrice);
        editPrice.setCurrency(currency);
        // Both price fields start from the variation's current values and use the currency from
        // arguments.
        editPrice.setPrice(variation.getOriginalPrice());
        editPrice.setHint(getString(R.string.merchant_product_price));
        editPrice.setListener(new ElletorPriceEditText.Listener() {
            @Override
            public void onPriceChanged(String price) {
                variation.setOriginalPrice(price);
                checkButtonState();
            }

            @Override
            public void onEmptyInput(boolean shouldOverrideValue) {
                // Clearing the field stores a null price, which isPriceValid then judges.
                variation.setOriginalPrice(null);
                checkButtonState();
            }
        });

        final ElletorSwitch toggle = (ElletorSwitch) view.findViewById(R.id.toggle);
        // The initial state is set before the listener is attached. This matters because
        // editSalePrice is still null here, and the listener only runs for later user changes.
        toggle.setChecked(variation.isSaleActive());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                variation.setSaleActive(isChecked);
                // The sale price can only be edited while the sale switch is on.
                editSalePrice.setEnabled(isChecked);
                checkButtonState();
            }
        });

        editSalePrice = (ElletorPriceEditText) view.findViewById(R.id.editSalePrice);
        editSalePrice.setCurrency(currency);
        editSalePrice.setPrice(variation.getSalePrice());
        editSalePrice.setEnabled(variation.isSaleActive());
        editSalePrice.setHint(getString(R.string.merchant_product_sale_price));
        editSalePrice.setListener(new ElletorPriceEditText.Listener() {
            @Override
            public void onPriceChanged(String price) {
                variation.setSalePrice(price);
                checkButtonState();
            }

            @Override
            public void onEmptyInput(boolean shouldOverrideValue) {
                variation.setSalePrice(null);
                checkButtonState();
            }
        });

        return new ElletorAlertDialog.Builder(getActivity())
                .setTitle(variation.getTitle())
                .setView(view)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reuses the activity's own intent as the result carrier, with the edited
                        // variation under VARIATION. A target fragment must have been set before
                        // the dialog is shown.
                        Intent intent = getActivity().getIntent();
                        intent.putExtra(VARIATION, variation);
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_OK, intent);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_CANCELED, getActivity().getIntent());
                    }
                })
                .create();
    }

    /**
     * The positive button is looked up lazily because it only exists once the dialog is shown.
     * Until then nothing happens. Afterwards, its enabled state follows variation.isPriceValid for
     * the dialog's currency.
     */
    private void checkButtonState() {
        if (positiveButton == null) {
            AlertDialog dialog = (AlertDialog) getDialog();
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }
        if (positiveButton != null) {
            positiveButton.setEnabled(variation.isPriceValid(currency));
        }
    }
}
