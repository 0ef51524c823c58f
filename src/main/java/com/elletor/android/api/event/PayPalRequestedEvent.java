/*
 * Holds a redirect URL for a PayPal payment on a checkout. The constructor takes the checkout id
 * before the URL.
 */
package com.elletor.android.api.event;

public class PayPalRequestedEvent {

    private String redirectUrl;
    private String checkoutId;

    public PayPalRequestedEvent(String checkoutId, String redirectUrl) {
        this.checkoutId = checkoutId;
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

}
