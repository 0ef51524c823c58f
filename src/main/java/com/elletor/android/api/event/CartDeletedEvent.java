/*
 * Reports whether deleting the cart named by a token worked. The one-argument constructor leaves
 * the error null, which isSuccess reads as success.
 */
package com.elletor.android.api.event;

import retrofit.RetrofitError;

public class CartDeletedEvent {

    private String cartToken;
    private RetrofitError error;

    public CartDeletedEvent(String cartToken) {
        this.cartToken = cartToken;
    }

    public CartDeletedEvent(String cartToken, RetrofitError error){
        this.cartToken = cartToken;
        this.error = error;
    }

    public String getCartToken() {
        return cartToken;
    }

    public boolean isSuccess(){
        return error == null;
    }
}
