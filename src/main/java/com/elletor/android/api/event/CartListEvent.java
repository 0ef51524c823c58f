/*
 * Wraps the outcome of a cart-list request: the list on success, or a Retrofit error, in which
 * case getCartList returns null and isSuccess returns false.
 */
package com.elletor.android.api.event;

import com.elletor.android.consumer.model.Cart;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class CartListEvent {

    private RetrofitError error = null;
    private ArrayList<Cart> cartList;

    public CartListEvent(ArrayList<Cart> cartList) {
        this.cartList = cartList;
    }

    public CartListEvent(RetrofitError error){
        this.error = error;
    }

    public ArrayList<Cart> getCartList() {
        return cartList;
    }

    public boolean isSuccess(){
        return error == null;
    }
}
