/*
 * Carries the result of adding a product to a cart, with the product id in both cases: the updated
 * cart on success, or the Retrofit error on failure.
 */
package com.elletor.android.api.event;

import com.elletor.android.consumer.model.Cart;

import retrofit.RetrofitError;

public class CartAddItemEvent {

    private String productId;
    private Cart cart;
    private RetrofitError error;

    public CartAddItemEvent(String productId, Cart updatedCart){
        this.cart = updatedCart;
        this.productId = productId;
    }

    public CartAddItemEvent(String productId, RetrofitError error){
        this.productId = productId;
        this.error = error;
    }

    /**
     * Success means no error was stored, so an event built from a cart always reports true.
     */
    public boolean isSuccess(){
        return error == null;
    }

    public Cart getCart() {
        return this.cart;
    }

    public RetrofitError getError(){
        return error;
    }

}
