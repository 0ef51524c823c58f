/*
 * Links a temporary String id to a Product. Both are fixed at construction and read back through
 * getters, and neither is checked for null.
 */
package com.elletor.android.merchant.api.media.event;

import com.elletor.android.model.Product;

public class EventNewProduct
{
    private String tempId;
    private Product product;

    public EventNewProduct(String tempId, Product product)
    {
        this.tempId = tempId;
        this.product = product;
    }

    public String getTempId()
    {
        return tempId;
    }

    public Product getProduct()
    {
        return product;
    }
}
