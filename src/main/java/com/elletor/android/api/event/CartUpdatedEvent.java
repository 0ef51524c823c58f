/*
 * Reports an update to the cart named by a token, built either from the new cart or from a
 * Retrofit error.
 */
package com.elletor.android.api.event;

import com.elletor.android.consumer.model.Cart;

import retrofit.RetrofitError;

public class CartUpdatedEvent {

    private String cartToken;
    private RetrofitError error;
    private Cart cart;

    public CartUpdatedEvent(String cartToken, Cart cart) {
        this.cart = cart;
        this.cartToken = cartToken;
    }

    public CartUpdatedEvent(String cartToken, boolean success, RetrofitError error) {
        this.cartToken = cartToken;
        this.error = error;
    }

    /**
     * Success means no error was stored, so an event built with the cart constructor always
     * reports true.
     */
    public boolean isSuccess(){
        return error == null;
    }

    public RetrofitError getError() {
        return error;
    }

    public String getCartToken() {
        return cartToken;
    }
}
