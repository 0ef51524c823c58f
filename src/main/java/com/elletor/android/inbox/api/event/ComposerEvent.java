/*
 * Passes a single Discount, fixed at construction, to listeners; a null discount is stored as is.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.merchant.model.Discount;

public class ComposerEvent {

    private Discount discount;

    public ComposerEvent(Discount discount) {
        this.discount = discount;
    }

    public Discount getDiscount() {
        return discount;
    }
}
