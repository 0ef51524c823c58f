/*
 * Reports whether moving one product within a store's ordering succeeded. It keeps both the
 * position the product was moved from and the position it was moved to, so the move can be
 * identified from the event alone.
 */
package com.elletor.android.merchant.api.event;

public class ProductSortEvent {
    private String storeId;
    private String productId;
    private int oldPosition;
    private int newPosition;
    private boolean success;

    public ProductSortEvent(String storeId, String productId, int oldPosition, int newPosition, boolean success){
        this.storeId = storeId;
        this.productId = productId;
        this.oldPosition = oldPosition;
        this.newPosition = newPosition;
        this.success = success;
    }

    public String getStoreId(){
        return storeId;
    }

    public String getProductId() {
        return productId;
    }

    public int getOldPosition() {
        return oldPosition;
    }

    public int getNewPosition() {
        return newPosition;
    }

    public boolean isSuccess(){
        return success;
    }
}
