/*
 * Delivers search results for a query: products, category facets, price percentiles, the active
 * category filter and the price range. It can instead carry just a success flag for that query.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Facet;
import com.elletor.android.model.Product;

import java.util.ArrayList;

public class SearchProductsEvent {

    private ArrayList<Product> products;
    private ArrayList<Facet.FacetValue> categories;
    private ArrayList<Facet.PercentileValue> pricePercentiles;
    private String query;
    private boolean success;
    private String filterCategorySlug;
    private long minPrice;
    private long maxPrice;

    /**
     * Success form: success is set true here because the field has no default of true. minPrice
     * and maxPrice echo back the bounds passed in.
     */
    public SearchProductsEvent(ArrayList<Product> products, ArrayList<Facet.FacetValue> categories,
                               ArrayList<Facet.PercentileValue> pricePercentiles, String query, String filterCategorySlug, long minPrice, long maxPrice) {
        this.products = products;
        this.query = query;
        this.categories = categories;
        this.pricePercentiles = pricePercentiles;
        this.success = true;
        this.filterCategorySlug = filterCategorySlug;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
    }

    /**
     * In this form products, categories, percentiles and the filter slug stay null and both price
     * bounds stay 0, so callers should check isSuccess before reading them.
     */
    public SearchProductsEvent(String query, boolean success) {
        this.query = query;
        this.success = success;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public String getQuery() {
        return query;
    }

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<Facet.FacetValue> getCategories() {
        return categories;
    }

    public String getFilterCategorySlug() {
        return filterCategorySlug;
    }

    public ArrayList<Facet.PercentileValue> getPricePercentiles() {
        return pricePercentiles;
    }

    public long getMinPrice() {
        return minPrice;
    }

    public long getMaxPrice() {
        return maxPrice;
    }
}
