/*
 * Carries a single collection item with the id of the collection it belongs to. It has no failure
 * form.
 */
package com.elletor.android.api.event;

import com.elletor.android.discover.model.CollectionItem;

public class RefreshCollectionItem {

	private String collectionId;
	private CollectionItem item;

	public RefreshCollectionItem(String collectionId, CollectionItem item) {
		this.collectionId = collectionId;
		this.item = item;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public CollectionItem getItem() {
		return item;
	}
}
