package com.elletor.android.merchant.api.media.event;

import android.net.Uri;

import com.elletor.android.model.Product;

/**
 * Request to upload one image for a product. The id is set by the upload service and also serves
 * as the notification id.
 */
public class Event
{
    private int id;
    private String storeId;
    private Product product;
    private Uri uri;
    private boolean retry;

    /**
     * Id starts at 0 and retry at false until the upload service sets them.
     */
    public Event(String storeId, Product product, Uri uri)
    {
        this.storeId = storeId;
        this.product = product;
        this.uri = uri;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getStoreId()
    {
        return storeId;
    }

    public Product getProduct()
    {
        return product;
    }

    /**
     * The server id, or the temp id while the product is not saved yet.
     */
    public String getProductId()
    {
        // Product must not be null. Before the first save its id is null, so the temp id is used.
        return product.getId() != null ? product.getId() : product.getTempId();
    }

    public Uri getUri()
    {
        return uri;
    }

    public void setRetry(boolean retry)
    {
        this.retry = retry;
    }
}
