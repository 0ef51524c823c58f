/*
 * Keeps the network calls for the orders screen alive outside any one activity and returns their
 * results as events on the bus. A set of operation keys records what is in flight: a single key
 * for the orders request and one key per store id for store loads. The activity reads this set on
 * resume to decide whether to show its loading dialog again. Only one orders request can run at a
 * time, and any further call made while it runs is dropped.
 */
package com.elletor.android.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.StoreEvent;
import com.elletor.android.manager.UserManager;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.tracking.api.TrackingApiHelper;
import com.elletor.android.tracking.api.event.MyOrdersEvent;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.util.DateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyOrdersManager {

	private static final String ORDERS_KEY = "ORDERS_KEY";
	private static final String LOADING_SHOP = "LOADING_SHOP";
	private static MyOrdersManager instance;

	/**
	 * Keys of requests in flight; each key is removed in that request's callback after its event
	 * is posted.
	 */
	private final Set<String> operations = new HashSet<>();

	private MyOrdersManager() { }

	public static MyOrdersManager get() {
		if (instance == null) {
			instance = new MyOrdersManager();
		}

		return instance;
	}

	/**
	 * Does nothing without a signed-in user or while an orders request is running. An empty cursor
	 * becomes the current time, so the first page holds the newest orders.
	 */
	public void getMyOrders(Context context, String createdBefore) {
		if (UserManager.getInstance().hasUser() && !isOrdersInOperation()) {
			final String userId = UserManager.getInstance().getMe().getUser().getId();
			String created = TextUtils.isEmpty(createdBefore) ?
					DateUtil.getUnlocalizedNow() : createdBefore;

			setOrdersInOperation(true);
			TrackingApiHelper.getOrders(context, userId, created,
					new Callback<ArrayList<Order>>() {
						@Override
						public void success(ArrayList<Order> orders, Response response) {
							BusProvider.getInstance().post(new MyOrdersEvent(userId, orders));
							setOrdersInOperation(false);
						}

						@Override
						public void failure(RetrofitError error) {
							BusProvider.getInstance().post(new MyOrdersEvent(userId, error));
							setOrdersInOperation(false);
						}
					});
		}
	}

	private void setOrdersInOperation(boolean operation) {
		if (operation) {
			operations.add(ORDERS_KEY);
		} else {
			operations.remove(ORDERS_KEY);
		}
	}

	public boolean isOrdersInOperation() {
		return operations.contains(ORDERS_KEY);
	}

	/**
	 * The key is built from the requested id and removed using the id in the event.
	 */
	public void getStore(Context context, final String storeId) {

		String tag = LOADING_SHOP + storeId;
		operations.add(tag);

		StorefrontManager.get().getStore(context, storeId, false, new StorefrontManager.StoreCallback() {
			@Override
			public void onEventReceived(StoreEvent event) {
				BusProvider.getInstance().post(event);
				operations.remove(LOADING_SHOP + event.getStoreId());
			}
		});
	}

	/**
	 * True while a store load started through getStore has not yet posted its event.
	 */
	public boolean isLoading(String storeId) {
		return operations.contains(LOADING_SHOP + storeId);
	}
}
