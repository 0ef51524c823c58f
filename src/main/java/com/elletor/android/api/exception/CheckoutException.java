/*
 * Exception whose message names the failed method, the checkout's info and the raw server
 * response.
 */
package com.elletor.android.api.exception;

import com.elletor.android.consumer.model.Checkout;

public class CheckoutException extends Exception {

    public CheckoutException(String method, Checkout checkout, String response) {
        // checkout must not be null, since its info is read while building the message.
        super("Exception " + method + " checkout " + checkout.getCheckoutInfo() + ", response " + response);
    }
}
