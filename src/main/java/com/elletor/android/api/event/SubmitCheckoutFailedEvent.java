/*
 * Describes a failed checkout submission and turns its Retrofit error into a message for the user.
 * The constructor tries once to parse the error body as a CartError. getErrorMessage and the
 * PayPal methods then read that parsed body together with the HTTP status.
 */
package com.elletor.android.api.event;

import android.content.Context;
import android.text.TextUtils;

import com.elletor.android.R;
import com.elletor.android.consumer.model.CartError;

import retrofit.RetrofitError;

public class SubmitCheckoutFailedEvent {

    private RetrofitError error;
    private String checkoutId;
    private CartError cartError;

    public SubmitCheckoutFailedEvent(String checkoutId, RetrofitError error) {
        this.checkoutId = checkoutId;
        this.error = error;
        try {
            // When error is null, as with the one- and zero-argument constructors, this call
            // throws and the catch leaves cartError null.
            this.cartError = (CartError) error.getBodyAs(CartError.class);

        } catch (Exception exception) {
            // issue reading body, don't handle
        }
    }

    public SubmitCheckoutFailedEvent(String checkoutId) {
        this(checkoutId, null);
    }

    public SubmitCheckoutFailedEvent() {
        this(null, null);
    }

    public RetrofitError getError() {
        return error;
    }

    public CartError getCartError() {
        return this.cartError;
    }

    public String getErrorMessage(Context context) {
        if (this.error != null && this.error.getResponse() != null) {
            // Example: a 409 whose body id is insufficient_stock gives the not-enough-stock
            // message, and any other 409 gives the out-of-date message.
            if (this.error.getResponse().getStatus() == 409  ) {
                // checkout out of date
                if (this.cartError != null && this.cartError.getId().equals("insufficient_stock")) {
                    return context.getString(R.string.error_cart_not_enough_in_stock);
                } else {
                    return context.getString(R.string.error_cart_out_of_date);
                }
            } else if (this.error.getResponse().getStatus() == 400) {
                // A 400 uses the server's own message only when it is non-empty; otherwise it
                // falls through to the generic message below.
                if (this.cartError != null && !TextUtils.isEmpty(this.cartError.getMessage())) {
                    return this.cartError.getMessage();
                }
            }
        }

        return context.getString(R.string.error_checkout_generic);
    }

    public boolean isPayPalRedirect(){
        // True only for a 402 response whose parsed body has a non-empty redirect entry.
        return error != null
                && error.getResponse() != null
                && error.getResponse().getStatus() == 402
                && cartError != null
                && !TextUtils.isEmpty(cartError.getData("redirect"));
    }

    public String getPayPalRedirect() {
        // Expects cartError to be set, which isPayPalRedirect checks first.
        return cartError.getData("redirect");
    }
}
