/*
 * Pairs a Product with an UploadImage so both travel together as one object. Each is set once in
 * the constructor and returned unchanged by its getter, and neither is checked for null.
 */
package com.elletor.android.merchant.api.media.event;

import com.elletor.android.merchant.model.UploadImage;
import com.elletor.android.model.Product;

public class EventDeleteUploadImage
{
    private Product product;
    private UploadImage uploadImage;

    public EventDeleteUploadImage(Product product, UploadImage uploadImage)
    {
        this.product = product;
        this.uploadImage = uploadImage;
    }

    public Product getProduct()
    {
        return product;
    }

    public UploadImage getUploadImage()
    {
        return uploadImage;
    }
}
