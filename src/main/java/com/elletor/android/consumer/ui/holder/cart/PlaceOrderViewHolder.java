/*
 * Builds the last row of the checkout list: a consent text with two tappable links, an optional
 * consent checkbox, the place-order button, a converted-total note and the signed-in email. The
 * outer class works as a small factory: createViewHolder inflates the row, and bindViewHolder
 * forwards a Checkout and the adapter's Listener to the inner ViewHolder. Because ViewHolder is an
 * inner class, every holder it creates reads the outer isEnable flag at bind time, so setEnable
 * must run before binding for the change to show. User actions leave this class only through the
 * Listener: consent toggles, link taps and the place-order tap.
 */
package com.elletor.android.consumer.ui.holder.cart;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.TypefaceSpan;

public class PlaceOrderViewHolder {

    public static final int TYPE_ID = 6860;

    /**
     * Shared by all holders created from this instance and read only while a holder is being
     * bound, so a change shows after the next bind.
     */
    private boolean isEnable = true;

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public ViewHolder createViewHolder(ViewGroup viewGroup) {
        return new ViewHolder(viewGroup);
    }

    public void bindViewHolder(ViewHolder holder, Checkout checkout, CheckoutRecyclerAdapter.Listener listener) {
        holder.bindViewHolder(checkout, listener);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final Button btnPlaceOrder;
        private final TextView consentLabel;
        private final CheckBox checkConsent;
        private final TextView realAmountLabel;
        private final TextView txtLoggedEmail;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cart_place_order, parent, false));
            btnPlaceOrder = (Button) itemView.findViewById(R.id.btnPlaceOrder);
            consentLabel = (TextView) itemView.findViewById(R.id.txtConsent);
            checkConsent = (CheckBox) itemView.findViewById(R.id.checkConsent);
            realAmountLabel = (TextView) itemView.findViewById(R.id.txtRealAmount);
            txtLoggedEmail = (TextView) itemView.findViewById(R.id.txtLoggedEmail);
        }

        /**
         * Every widget is reset on each bind, so a recycled holder carries no state over from an
         * earlier Checkout.
         */
        public void bindViewHolder(Checkout checkout, final CheckoutRecyclerAdapter.Listener listener) {
            // The old listener is removed first; otherwise setChecked below would fire it and
            // report a consent change the user never made.
            checkConsent.setOnCheckedChangeListener(null);
            checkConsent.setChecked(checkout.isConsentChecked());
            checkConsent.setVisibility(checkout.isCheckboxConsentRequired() ? View.VISIBLE : View.GONE);
            checkConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The Listener decides whether checkout is now possible, and its answer only
                    // restyles the button background; the enabled flag is not touched here.
                    updatePlaceOrderButtonState(listener.onCheckedConsentChanged(isChecked));
                }
            });

            String termsCondition = itemView.getResources().getString(R.string.label_terms);
            String privacyPolicy = itemView.getResources().getString(R.string.settings_general_privacy);

            // With the checkbox the checkbox wording is used, otherwise the label wording; either
            // format is filled with the same three arguments: terms text, store name and privacy
            // text, in that order.
            int textId = checkout.isCheckboxConsentRequired() ?
                    R.string.label_elletor_consent_checkbox : R.string.label_elletor_consent_label;


            String string = itemView.getResources().getString(textId, termsCondition,
                    checkout.getStore().getName(), privacyPolicy);
            SpannableString spannableWithLinks = new SpannableString(string);
            // Each span helper finds its text with indexOf in the formatted string, so only the
            // first occurrence is linked, and the text must appear there, since a -1 start makes
            // setSpan throw.
            setupTermsSpan(termsCondition, spannableWithLinks, listener);
            setupPrivacySpan(privacyPolicy, spannableWithLinks, listener);
            consentLabel.setText(spannableWithLinks);
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; it is
            // installed once, left alone on later binds, and skipped if links are set not
            // clickable.
            MovementMethod m = consentLabel.getMovementMethod();
            if ((m == null || !(m instanceof LinkMovementMethod))) {
                if (consentLabel.getLinksClickable()) {
                    consentLabel.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            // Enabled state comes from the outer isEnable flag, while the next call sets only the
            // background from canCheckout, so the two can differ.
            btnPlaceOrder.setEnabled(isEnable);
            updatePlaceOrderButtonState(checkout.canCheckout());
            btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPlaceOrder();
                }
            });

            // The converted total appears only when the checkout currency code differs from the
            // user's; for example, a EUR checkout for a USD user shows the real-amount line, and a
            // matching code hides it.
            String userCurrencyCode = LocaleManager.getInstance().getUserCurrencyCode(itemView.getContext());
            if (!checkout.getCurrency().equals(userCurrencyCode)) {
                realAmountLabel.setVisibility(View.VISIBLE);
                realAmountLabel.setText(itemView.getResources().getString(R.string.label_checkout_real_amount,
                        checkout.getRealGrandTotal(itemView.getContext())));
            } else {
                realAmountLabel.setVisibility(View.GONE);
            }

            if (checkout.isUserSignedIn()) {
                txtLoggedEmail.setVisibility(View.VISIBLE);
                // The black span runs from the first occurrence of the email to the end of the
                // text, so the email and anything after it are colored; for example, an email
                // starting at index 13 in a 30-character string colors 13 to 30.
                SpannableString spannableString = new SpannableString(itemView.getResources().getString(R.string.label_checkout_logged_email, checkout.getEmail()));
                spannableString.setSpan(new ForegroundColorSpan(itemView.getResources().getColor(R.color.black)),
                        spannableString.toString().indexOf(checkout.getEmail()),
                        spannableString.toString().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtLoggedEmail.setText(spannableString);
            } else {
                txtLoggedEmail.setVisibility(View.GONE);
            }
        }

        /**
         * Only swaps the background drawable; taps still reach onPlaceOrder whatever this shows.
         */
        private void updatePlaceOrderButtonState(boolean canCheckout) {
            btnPlaceOrder.setBackgroundResource(canCheckout ? R.drawable.green_btn_bg_selector : R.drawable.disable_green_btn_bg);
        }

        /**
         * Turns the given text into a blue, un-underlined link that calls onPrivacyPolicyClicked,
         * and adds a TypefaceSpan over the same range; bindViewHolder passes the privacy-policy
         * text as the first argument.
         */
        private void setupPrivacySpan(String termsCondition, SpannableString spannableWithLinks, final CheckoutRecyclerAdapter.Listener listener) {
            int termsConditionStartIndex = spannableWithLinks.toString().indexOf(termsCondition);
            spannableWithLinks.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onPrivacyPolicyClicked();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Overrides the default link look, which would underline the text in the
                    // theme's link colour.
                    ds.setUnderlineText(false);
                    ds.setColor(itemView.getResources().getColor(R.color.btn_blue));
                }
            }, termsConditionStartIndex, termsConditionStartIndex + termsCondition.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableWithLinks.setSpan(
                    new TypefaceSpan(itemView.getContext()),
                    termsConditionStartIndex,
                    termsConditionStartIndex + termsCondition.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Same steps as setupPrivacySpan, but the link calls onTermsAndConditionsClicked; both
         * links draw in btn_blue with no underline.
         */
        private void setupTermsSpan(String termsCondition, SpannableString spannableWithLinks, final CheckoutRecyclerAdapter.Listener listener) {
            int termsConditionStartIndex = spannableWithLinks.toString().indexOf(termsCondition);
            spannableWithLinks.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onTermsAndConditionsClicked();

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(itemView.getResources().getColor(R.color.btn_blue));
                }
            }, termsConditionStartIndex, termsConditionStartIndex + termsCondition.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableWithLinks.setSpan(
                    new TypefaceSpan(itemView.getContext()),
                    termsConditionStartIndex,
                    termsConditionStartIndex + termsCondition.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
