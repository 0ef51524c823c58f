/*
 * Delivers one page of a store's products with a last-page flag, or the Retrofit error for that
 * store and page.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class ProductsForStoreEvent {

    private String storeId;
    private ArrayList<Product> products;
    private int page;
    private RetrofitError error = null;
    private boolean isLastPage;

    /**
     * Failure form: products stays null and isLastPage stays false.
     */
    public ProductsForStoreEvent(String storeId, int page, RetrofitError error) {
        this.page = page;
        this.storeId = storeId;
        this.error = error;
    }

    public ProductsForStoreEvent(String storeId, ArrayList<Product> products, int page, boolean isLastPage) {
        this.storeId = storeId;
        this.products = products;
        this.isLastPage = isLastPage;
        this.page = page;
    }

    public RetrofitError getError() {
        return error;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public boolean isLastPage() {
        return isLastPage;
    }

    /**
     * Pages count from 1 here, so page 1 is the first and a page of 0 does not count as first.
     */
    public boolean isFirstPage() {
        return page == 1;
    }

    public int getPage() {
        return page;
    }

    /**
     * Named succeed rather than isSuccess. Returns true when no error was stored.
     */
    public boolean succeed(){
        return error == null;
    }
}
