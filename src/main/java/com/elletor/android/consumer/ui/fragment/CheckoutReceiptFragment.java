/*
 * Shows the receipt after a checkout, thanking the buyer by the shipping address's first name and
 * naming the store. The Checkout is passed as a Parcelable in the fragment arguments by
 * newInstance and read back in onAttach, so it is in place before onCreateView uses it. Tapping
 * continue shopping shows a rating dialog; only when it is dismissed is a result code set and the
 * activity closed.
 */
package com.elletor.android.consumer.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.ui.dialog.RateDialogFragment;

public class CheckoutReceiptFragment extends Fragment implements View.OnClickListener {

    private final static String ARGUMENT_CHECKOUT = "ARGUMENT_CHECKOUT";
    private Checkout checkout;

    /**
     * Arguments are used instead of a constructor parameter so the checkout is still there when
     * the fragment is recreated from its arguments.
     */
    public static CheckoutReceiptFragment newInstance(Checkout checkout) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARGUMENT_CHECKOUT, checkout);
        CheckoutReceiptFragment fragment = new CheckoutReceiptFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments is null if the fragment was not made through newInstance.
        checkout = getArguments().getParcelable(ARGUMENT_CHECKOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_checkout_receipt, container, false);

        TextView txtThankYou = (TextView) rootView.findViewById(R.id.txtThankYou);
        // The first name fills the format placeholder in the thank-you string.
        txtThankYou.setText(String.format(
                getString(R.string.label_checkout_thank_you),
                checkout.getShippingAddress().getFirstName()));

        TextView txtStoreName = (TextView) rootView.findViewById(R.id.txtStoreName);
        txtStoreName.setText(checkout.getStore().getName());

        rootView.findViewById(R.id.btnContinueShopping).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnContinueShopping:

                // The activity is closed from the dismiss callback, not right away, so the rating
                // dialog stays up until the user closes it.
                RateDialogFragment.show(getActivity(), "RATE_EVENT_CHECKOUT", false, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The result code is set before finish so the calling activity receives
                        // it.
                        getActivity().setResult(1758);
                        getActivity().finish();
                    }
                });
                break;
        }
    }
}
