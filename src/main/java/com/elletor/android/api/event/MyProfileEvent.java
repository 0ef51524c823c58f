/*
 * Announces a new boolean state for a store, product or user, and lets listeners test whether it
 * concerns a given item of a given type.
 */
package com.elletor.android.api.event;

public class MyProfileEvent {

	public final static int TYPE_STORE   = 0;
	public final static int TYPE_PRODUCT = 1;
	public final static int TYPE_USER    = 2;

	private int type;

	private String storeId;
	private String productId;
	private String userId;

	private boolean newState;

	/**
	 * Stores id as storeId for TYPE_STORE and as userId for TYPE_USER. For any other type the id
	 * is kept in neither field.
	 */
	public MyProfileEvent(String id, int type, boolean newState) {
		this.type = type;
		if (type == TYPE_STORE) {
			storeId = id;
		} else if (type == TYPE_USER) {
			userId = id;
		}
		this.newState = newState;
	}

	public MyProfileEvent(String storeId, String productId, boolean newState) {
		this.type = TYPE_PRODUCT;
		this.storeId = storeId;
		this.productId = productId;
		this.newState = newState;
	}

	/**
	 * The type check short-circuits first, so a null argument throws only when the type matches.
	 * For example, isUser("u1") on a TYPE_STORE event returns false without comparing ids.
	 */
	public boolean isUser(String userId) {
		return type == TYPE_USER && userId.equals(this.userId);
	}

	public boolean isStore(String storeId) {
		return type == TYPE_STORE && storeId.equals(this.storeId);
	}

	public boolean isProduct(String storeId, String productId) {
		return type == TYPE_PRODUCT && productId.equals(this.productId) && storeId.equals(this.storeId);
	}

	public boolean getNewState() {
		return newState;
	}

	public boolean hasType(int type) {
		return type == this.type;
	}
}
