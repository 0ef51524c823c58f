package com.elletor.android.merchant.model;

import com.elletor.android.model.ProductImage;

/**
 * One slot of a product's image list: either an upload still in progress or an image already on
 * the product.
 */
public class ImageProgress {

    private UploadImage uploadImage;

    private ProductImage productImage;

    /**
     * Both references are stored as given. Nothing here requires that exactly one of them is set.
     */
    public ImageProgress(UploadImage uploadImage, ProductImage productImage) {
        this.uploadImage = uploadImage;
        this.productImage = productImage;
    }

    public UploadImage getUploadImage() {
        return uploadImage;
    }

    public ProductImage getProductImage() {
        return productImage;
    }

    /**
     * uploadImage has no setter, so only productImage can change after construction.
     */
    public void setProductImage(ProductImage productImage) {
        this.productImage = productImage;
    }
}
