/*
 * Delivers one of three things for a marketplace category: a page of products with price
 * percentiles, a failure for a category, page and sort key, or percentiles alone flagged as a
 * collection.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Facet;
import com.elletor.android.model.Product;

import java.util.ArrayList;

public class ItemsForMarketplaceCategoryEvent {

	private String categoryId;
	private String sortKey;
	private ArrayList<Product> items;
	private int page;
	private boolean success = true;
	/**
	 * Set only by the percentiles-only constructor. In that form items is null, page is 0 and
	 * success keeps its default of true.
	 */
	private boolean isCollection = false;
	private ArrayList<Facet.PercentileValue> pricePercentiles;

	/**
	 * Success form: success stays true from the field default, and isCollection stays false.
	 */
	public ItemsForMarketplaceCategoryEvent(String categoryId, int page, String sortKey, ArrayList<Product> items,
											ArrayList<Facet.PercentileValue> pricePercentiles) {
		this.categoryId = categoryId;
		this.items = items;
		this.page = page;
		this.sortKey = sortKey;
		this.pricePercentiles = pricePercentiles;
	}

	public ItemsForMarketplaceCategoryEvent(String categoryId, int page, String sortKey, boolean success) {
		this.categoryId = categoryId;
		this.page = page;
		this.success = success;
		this.sortKey = sortKey;
	}

	public ItemsForMarketplaceCategoryEvent(String categoryId, ArrayList<Facet.PercentileValue> pricePercentiles) {
		this.categoryId     = categoryId;
		this.pricePercentiles = pricePercentiles;
		this.isCollection   = true;
	}


	public String getCategoryId() {
		return categoryId;
	}

	public ArrayList<Product> getItems() {
		return items;
	}

	public int getPage() {
		return page;
	}

	public boolean isSuccess() {
		return success;
	}

	public ArrayList<Facet.PercentileValue> getPricePercentiles() {
		return pricePercentiles;
	}

	public boolean isCollection() {
		return isCollection;
	}
}
