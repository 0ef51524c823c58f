/*
 * Groups upload progress for one product's images with the product and the store it belongs to.
 * The product id is derived from the product when one is set, so it stays in step with that
 * product.
 */
package com.elletor.android.merchant.model;

import com.elletor.android.model.Product;

import java.util.ArrayList;

public class ProductImageProgress {

    private String productId;

    private String storeId;

    private ArrayList<ImageProgress> imageProgress;

    private Product product;

    /**
     * Sets the product through setProduct so productId is derived rather than passed separately.
     * The product must not be null.
     */
    public ProductImageProgress(String storeId, Product product, ArrayList<ImageProgress> imageProgress) {
        this.storeId = storeId;
        this.imageProgress = imageProgress;
        setProduct(product);
    }

    /**
     * Only the id is set. The store id, the progress list and the product stay null.
     */
    public ProductImageProgress(String productId) {
        this.productId = productId;
    }

    public ArrayList<ImageProgress> getImageProgress() {
        return imageProgress;
    }

    public String getProductId() {
        return productId;
    }

    public Product getProduct() {
        return product;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setProduct(Product product) {
        this.product = product;
        // Uses the server id when the product has one, otherwise its temporary id. For example, a
        // product with id null and temp id "t1" gets productId "t1".
        productId = product.getId() != null ? product.getId() : product.getTempId();
    }
}
