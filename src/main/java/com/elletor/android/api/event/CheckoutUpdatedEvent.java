/*
 * Reports a checkout update as either the new Checkout or a CartError. Failure here is a
 * model-level CartError rather than a Retrofit error, and isSuccess is true exactly when none was
 * given.
 */
package com.elletor.android.api.event;

import com.elletor.android.consumer.model.CartError;
import com.elletor.android.consumer.model.Checkout;

public class CheckoutUpdatedEvent {

    private Checkout checkout;
    private CartError cartError;

    public CheckoutUpdatedEvent(Checkout checkout){
        this.checkout = checkout;
    }

    public CheckoutUpdatedEvent(CartError cartError){
        this.cartError = cartError;
    }

    public boolean isSuccess() {
        return cartError == null;
    }

    public Checkout getCheckout() {
        return checkout;
    }

    public CartError getCartError() {
        return cartError;
    }

}
