/*
 * Exception for a failed product update whose message names the method, the store id and the
 * product id.
 */
package com.elletor.android.api.exception;

import com.elletor.android.model.Product;

public class ProductUpdateException extends Exception {

    public ProductUpdateException(String method, String storeId, Product product) {
        // product must not be null, since its id is read to build the message.
        super("Exception " + method + " store "  + storeId + ", product " + product.getId());
    }
}
