/*
 * Pages through a store's products in pages of PRODUCTS_PER_PAGE. productCount is how many
 * products the storefront should show, page is the last page requested, and received pages are
 * merged into latestProducts without duplicates. fetchData replays pages already requested, and
 * fetches the first page when the list is empty or a refresh is forced. loadMore raises the
 * visible limit by one page and requests the next page only while fewer products are held than the
 * limit and the last page has not arrived.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

import com.elletor.android.model.Product;
import com.elletor.android.storefronts.StorefrontManager;

import java.util.ArrayList;

public class StoreProductsModule extends StorefrontModule {

    public static final int PRODUCTS_PER_PAGE = 12;

    private int productCount;
    private int page;
    private boolean loadedAll;
    private ArrayList<Product> latestProducts;
    private boolean failed;

    public StoreProductsModule(String storeId) {
        super("Products", storeId);
        this.productCount = 0;
        this.page = 1;
        this.loadedAll = false;
        this.latestProducts = new ArrayList<>();
        this.failed = false;
        // clear sets productCount to PRODUCTS_PER_PAGE, replacing the 0 assigned above.
        clear();
    }

    public void incrementCount() {
        productCount+=PRODUCTS_PER_PAGE;
    }

    public void incrementPage() {
        page++;
    }

    public int getPage() {
        return page;
    }

    public void handleNewProducts(ArrayList<Product> products, boolean first, boolean last) {
        failed = false;
        if (first) {
            latestProducts = new ArrayList<>();
        }
        for (Product product : products) {
            // contains relies on Product.equals, so a product that appears on two pages is kept
            // once.
            if (!latestProducts.contains(product)) {
                latestProducts.add(product);
            }
        }
        if (last) {
            loadedAll =  true;
        }
    }

    public void fetchProductsFailed(int currentPage) {
        this.failed = true;
        // A failed first page discards the earlier products; after a later page fails, the already
        // loaded products are kept.
        if (currentPage == 1) {
            this.latestProducts = new ArrayList<>();
        }
        // Rolling page back means the next loadMore increments it to the failed page and requests
        // that page again.
        this.page = currentPage - 1;
    }

    public boolean needLoadMore() {
        return this.latestProducts.size() <  productCount;
    }

    public boolean isLoadedAll() {
        return loadedAll;
    }

    public boolean hasFailed() {
        return failed;
    }

    public boolean showMore() {
        return !loadedAll || productCount < latestProducts.size();
    }

    @Override
    public boolean show() {
        return latestProducts != null;
    }

    @Override
    public void fetchData(Context context, boolean force) {

        if (!force) {
            // Load all products from cache
            for (int i = 1; i <= page; i++) {
                StorefrontManager.get().getStoreProducts(context, storeId, i, false);
            }
        }

        // clear resets page to 1 and the limit to one page, so a forced fetch starts over from the
        // first page.
        if (latestProducts == null || latestProducts.isEmpty() || force) {
            // Fetch first page
            clear();
            StorefrontManager.get().getStoreProducts(context, storeId, this, true);
        }
    }

    private void clear() {
        page = 1;
        productCount = PRODUCTS_PER_PAGE;
        loadedAll = false;
    }

    public ArrayList<Product> getLimitedProducts() {
        // For example, with 30 products loaded and productCount 24, a copy of the first 24 is
        // returned; with 20 loaded, the list itself is returned.
        return latestProducts == null ? new ArrayList<Product>() :
                latestProducts.size() > productCount ? new ArrayList<>(latestProducts.subList(0, productCount))
                        : latestProducts;
    }

    public boolean loadMore(Context context) {
        boolean noFetchNeeded = true;
        // Example: with productCount 12 and 12 products loaded, the limit becomes 24. Because 12 <
        // 24 and loadedAll is false, page goes from 1 to 2, page 2 is requested and false is
        // returned. With 30 already loaded, nothing is fetched and true is returned.
        incrementCount();
        if (needLoadMore() && !isLoadedAll()) {
            incrementPage();
            StorefrontManager.get().getStoreProducts(context, storeId, this, false);
            noFetchNeeded = false;
        }
        return noFetchNeeded;
    }

}
