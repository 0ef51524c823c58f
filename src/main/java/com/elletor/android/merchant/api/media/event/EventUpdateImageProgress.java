/*
 * Bundles a store id, a Product and a list of ImageProgress entries. getProductId picks an
 * identifier for the product that still works before it has a permanent id.
 */
package com.elletor.android.merchant.api.media.event;

import com.elletor.android.merchant.model.ImageProgress;
import com.elletor.android.model.Product;

import java.util.ArrayList;

public class EventUpdateImageProgress
{
    private Product product;
    private String storeId;
    private ArrayList<ImageProgress> imageProgress;

    public EventUpdateImageProgress(String storeId, Product product, ArrayList<ImageProgress> imageProgress)
    {
        this.storeId = storeId;
        this.product = product;
        // Only the reference is kept, so later changes the caller makes to the list show up
        // through getImageProgress.
        this.imageProgress = imageProgress;
    }

    public Product getProduct()
    {
        return product;
    }

    public ArrayList<ImageProgress> getImageProgress()
    {
        return imageProgress;
    }

    /**
     * Returns getId() when it is non-null, otherwise getTempId(); e.g. id null and tempId "t1"
     * yields "t1". product must not be null.
     */
    public String getProductId()
    {
        // Support for new products that don't have an ID yet
        return product.getId() != null ? product.getId() : product.getTempId();
    }

    public String getStoreId()
    {
        return storeId;
    }
}
