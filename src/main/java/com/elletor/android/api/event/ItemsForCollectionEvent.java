/*
 * Delivers one page of items for a collection, or a failure for that collection and page. Both
 * forms keep the collection id and page, so a result can be matched to its request.
 */
package com.elletor.android.api.event;

import com.elletor.android.discover.model.CollectionItem;

import java.util.ArrayList;

public class ItemsForCollectionEvent {

	private String collectionId;
	private ArrayList<CollectionItem> items;
	private int page;
	/**
	 * Defaults to true. Only the second constructor can set it false, and in that form items stays
	 * null.
	 */
	private boolean success = true;

	public ItemsForCollectionEvent(String collectionId, int page, ArrayList<CollectionItem> items) {
		this.collectionId = collectionId;
		this.items = items;
		this.page = page;
	}

	public ItemsForCollectionEvent(String collectionId, int page, boolean success) {
		this.collectionId = collectionId;
		this.page = page;
		this.success = success;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public ArrayList<CollectionItem> getItems() {
		return items;
	}

	public int getPage() {
		return page;
	}

	public boolean isSuccess() {
		return success;
	}
}
