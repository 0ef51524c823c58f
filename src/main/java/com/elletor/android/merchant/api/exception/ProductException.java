/*
 * Checked exception whose message names the product, the store and the response text.
 */
package com.elletor.android.merchant.api.exception;

public class ProductException extends Exception {
    public ProductException(String storeId, String productId, String resp) {
        // Store "s1", product "p2" and response "r" give "Exception saving p2 to store s1,
        // response r".
        super("Exception saving " + productId + " to store " + storeId + ", response " + resp);
    }
}
