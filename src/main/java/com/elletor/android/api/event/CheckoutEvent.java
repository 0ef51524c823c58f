/*
 * Carries a checkout created for a cart token, or the Retrofit error from that request.
 */
package com.elletor.android.api.event;

import com.elletor.android.consumer.model.Checkout;

import retrofit.RetrofitError;

public class CheckoutEvent {

    private String cartToken;
    private Checkout checkout;
    private RetrofitError error;

    public CheckoutEvent(String cartToken, Checkout checkout) {
        this.cartToken = cartToken;
        this.checkout = checkout;
    }

    /**
     * The failure form records no cart token, so getCartToken and getCheckout both return null
     * whenever isSuccess is false.
     */
    public CheckoutEvent(RetrofitError error) {
        this.error = error;
    }

    public String getCartToken() {
        return cartToken;
    }

    public Checkout getCheckout() {
        return checkout;
    }

    public RetrofitError getError() {
        return error;
    }

    public boolean isSuccess(){
        return error == null;
    }
}
