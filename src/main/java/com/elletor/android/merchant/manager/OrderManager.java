/*
 * Coordinates a merchant's order work against the API: loading order lists and searches, per-store
 * order counts, shipping, fulfilling, cancelling, refunding, internal notes, carriers and reviews.
 * Most calls first build a string key from an operation prefix and ids, and drop the request when
 * that key is already in the operations set. So a second identical call made while the first is
 * pending does nothing and produces no event or callback. Results go out as events on the
 * BusProvider bus, or to a caller-supplied callback for ship and fulfill. Per-store counts live in
 * inboxOrders and feed getBadgeValue, and every change to them posts an UpdateMenuEvent.
 */
package com.elletor.android.merchant.manager;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.ReviewApiHelper;
import com.elletor.android.api.event.OrderReviewEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.Snappy;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.CarriersEvent;
import com.elletor.android.merchant.api.event.InternalNoteEvent;
import com.elletor.android.merchant.api.event.OrderCancelEvent;
import com.elletor.android.merchant.api.event.OrderRefundEvent;
import com.elletor.android.merchant.api.event.OrdersEvent;
import com.elletor.android.merchant.api.event.OrdersQuery;
import com.elletor.android.merchant.model.Carrier;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Me;
import com.elletor.android.model.OrderReview;
import com.elletor.android.tracking.model.order.InternalNote;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.model.order.Transaction;
import com.elletor.android.ui.adapter.menu.UpdateMenuEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles all order operations from a kind of async point of view. Also prevents duplicate parallel calls.
 */
public class OrderManager {

    /**
     * Maps a store id to the order count last read from the X-Count header, lowered locally by one
     * after each ship, fulfill or cancel; a store with no entry has no badge.
     */
    private final SimpleArrayMap<String, Integer> inboxOrders = new SimpleArrayMap<>();
    /**
     * Keys of requests in flight. A key is added before its request starts and removed first thing
     * in both the success and the failure callback, so a failed call never leaves the key blocked.
     */
    private final Set<String> operations = new HashSet<>();

    /**
     * Created lazily by getInstance and shared by all callers, so the operations set and the
     * counts are common to every screen using it.
     */
    private static OrderManager instance;
    /**
     * Prefixes for the keys built by getKey; keys under KEY_ORDERS also name the cached first page
     * of orders read by getCachedOrders.
     */
    private static final String KEY_ORDERS = "orders";
    private static final String KEY_COUNT = "count";
    private static final String KEY_QUERY = "query";
    private static final String KEY_REVIEW = "review";
    private static final String KEY_CARRIERS = "carriers";
    private static final String KEY_SHIP = "ship";
    private static final String KEY_CANCEL = "cancel";

    private OrderManager() {
    }

    public static OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    /**
     * Loads badge orders for stores for the logged in user.
     */
    public void loadStoreOrdersCount(Context context) {
        // Without stores the loop is skipped, so nothing is requested and existing counts stay as
        // they were.
        if (UserManager.getInstance().hasStores()) {
            for (Me.StorePreview store : UserManager.getInstance().getMe().getStores()) {
                // Each store gets its own count key, so a pending request for one store does not
                // block another store's.
                loadStoreOrdersCount(context, store.getId());
            }
        }
    }

    /**
     * Loads badge orders for a particular store in the account.
     */
    public void loadStoreOrdersCount(Context context, final String storeId) {
        final String key = getKeyCount(storeId);
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            // Only the response header matters here; the body is typed Void.
            MerchantApiHelper.getStoreOrdersCount(context, storeId, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    setKeyInOperation(key, false);
                    String totalCount = ApiUtil.getHeader(response.getHeaders(), "X-Count");
                    // A missing or non-numeric header makes Integer.valueOf throw, and the store's
                    // entry is then removed so its badge disappears instead of showing an old
                    // number; a header of "7", for example, stores 7.
                    try {
                        inboxOrders.put(storeId, Integer.valueOf(totalCount));
                    } catch (Exception e) {
                        inboxOrders.remove(storeId);
                    }
                    // Runs after both the put and the remove branch, so the menu redraws with
                    // whichever value now stands.
                    updateMenu();
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the previous count is kept and the menu is not refreshed.
                    setKeyInOperation(key, false);
                }
            });
        }
    }

    /**
     * Loads the latest cached list of orders for a particular store.
     *
     * @param storeId the id of the store.
     * @param filter  the order filter type.
     */
    public ArrayList<Order> getCachedOrders(String storeId, int filter) {
        // Reads the list that getStoreOrders saved under the same key, so only the first page for
        // this store and filter is available here.
        String key = getKeyOrders(storeId, filter);
        return Snappy.get().retrieveList(key, Order.class);
    }

    /**
     * Load orders for a particular store.
     *
     * @param storeId         the id of the store.
     * @param createdAtBefore timestamp used for pagination, could be <code>null</code>.
     * @param filter          the order filter type.
     * @param limit           maximum number of elements.
     * @param fullRefresh     <code>true</code> means, the list of orders is a fresh list of orders.
     */
    public void getStoreOrders(Context context, final String storeId, final String createdAtBefore, int limit,
                               final int filter, final boolean fullRefresh) {
        // The key includes the filter, so store s1 with filter 2 uses "orders:s1:2", and loads
        // with different filters can run at the same time.
        final String key = getKeyOrders(storeId, filter);
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            MerchantApiHelper.getStoreOrders(context, storeId, createdAtBefore, limit, filter, new Callback<ArrayList<Order>>() {
                @Override
                public void success(ArrayList<Order> orders, Response response) {
                    setKeyInOperation(key, false);

                    // Cache only first page of data.
                    if (createdAtBefore == null) {
                        // All pages share one key, so saving a later page here would replace the
                        // cached first page.
                        Snappy.get().saveList(key, orders);
                    }

                    // The last argument marks success; failure posts the same event with a null
                    // list and false, keeping the filter and fullRefresh values so subscribers can
                    // match it to their request.
                    BusProvider.getInstance().post(new OrdersEvent(storeId, orders, filter, fullRefresh, true));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(key, false);

                    BusProvider.getInstance().post(new OrdersEvent(storeId, null, filter, fullRefresh, false));
                }
            });
        }
    }

    /**
     * Query orders of a particular store.
     *
     * @param storeId         the id of the store.
     * @param query           the query string.
     * @param createdAtBefore timestamp used for pagination, could be <code>null</code>.
     * @param limit           maximum number of elements.
     * @param fullRefresh     <code>true</code> means, the list of orders is a fresh list of orders.
     */
    public void queryStoreOrders(Context context, final String storeId, final String query, String createdAtBefore,
                                 int limit, final boolean fullRefresh) {
        // The key includes the query text, so different searches on one store run in parallel
        // while repeating a pending search is ignored; query results are never cached.
        final String key = getKeyQuery(storeId, query);
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            MerchantApiHelper.queryStoreOrders(context, storeId, query, createdAtBefore, limit,
                    new Callback<ArrayList<Order>>() {
                        @Override
                        public void success(ArrayList<Order> orders, Response response) {
                            setKeyInOperation(key, false);

                            // Unlike OrdersEvent, the success flag comes before fullRefresh in
                            // this constructor.
                            BusProvider.getInstance().post(new OrdersQuery(storeId, query, orders, true, fullRefresh));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            setKeyInOperation(key, false);

                            BusProvider.getInstance().post(new OrdersQuery(storeId, query, null, false, fullRefresh));
                        }
                    });
        }
    }

    /**
     * Ship order.
     */
    public void shipOrder(Context context, final String storeId, final String orderId, String emailMessage,
                          String shippingCompany, String trackingNumber, String carrierId,
                          final Callback<Void> callback) {
        // Shipping and fulfilling share the ship key, so for the same order one is dropped while
        // the other is pending.
        final String key = getKeyShip(storeId, orderId);
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            // The application context outlives the calling component, so the callback can still
            // use it for the later count reload.
            final Context applicationContext = context.getApplicationContext();
            MerchantApiHelper.shipOrder(applicationContext, storeId, orderId, emailMessage, trackingNumber,
                    shippingCompany, carrierId, new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            setKeyInOperation(key, false);

                            // Lowers the badge at once; the reload below then replaces it with the
                            // server's count, so 5 becomes 4 now and later whatever X-Count
                            // returns.
                            decreaseBadgeCount(storeId);

                            if (callback != null) {
                                // The caller hears of success before the count reload is started.
                                callback.success(aVoid, response);
                            }

                            loadStoreOrdersCount(applicationContext, storeId);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Only ship and refund failures are logged; here the caller's
                            // callback, when given, receives the error afterwards.
                            LogHelper.logApiExceptionToFabric(error, "Ship Order failed");

                            setKeyInOperation(key, false);

                            if (callback != null) {
                                callback.failure(error);
                            }
                        }
                    });
        }
    }

    /**
     * Fulfill order.
     */
    public void fulfillOrder(Context context, final String storeId, final String orderId, final Callback<Void>
            callback) {
        // The API call takes only the order id; storeId serves for the key, the badge decrement
        // and the count reload.
        final String key = getKeyShip(storeId, orderId);
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            final Context applicationContext = context.getApplicationContext();
            MerchantApiHelper.fulfillOrder(context, orderId, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    setKeyInOperation(key, false);

                    decreaseBadgeCount(storeId);

                    if (callback != null) {
                        callback.success(aVoid, response);
                    }

                    loadStoreOrdersCount(applicationContext, storeId);
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(key, false);

                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });
        }
    }

    /**
     * Cancel an order.
     *
     * @param storeId the id of the store.
     * @param order   the Order model.
     */
    public void cancelOrder(Context context, final String storeId, final Order order) {
        // The order must not be null, since its id is read right away to build the key.
        final String key = getKeyCancel(storeId, order.getId());
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            final Context applicationContext = context.getApplicationContext();
            MerchantApiHelper.cancelOrder(applicationContext, storeId, order, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    setKeyInOperation(key, false);

                    // Same badge handling as shipping: decrement now, then reload from the server.
                    decreaseBadgeCount(storeId);

                    // The event carries the Order instance passed in, so subscribers can match it
                    // to the order they showed.
                    BusProvider.getInstance().post(new OrderCancelEvent(order, true));

                    loadStoreOrdersCount(applicationContext, storeId);
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(key, false);

                    BusProvider.getInstance().post(new OrderCancelEvent(order, false));
                }
            });
        }
    }

    /**
     * Refund order.
     *
     * @param order    the Order model.
     * @param reasonId the refund reason id.
     * @param restock  whether the items should be restocked.
     * @param amount   the amount to be refunded.
     */
    public void refundOrder(Context context, final Order order, String reasonId, boolean restock, String amount) {
        // Refunds reuse the cancel key with the order's own store id, so a refund and a cancel of
        // the same order cannot be in flight together.
        final String key = getKeyCancel(order.getStoreId(), order.getId());
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            final Context applicationContext = context.getApplicationContext();
            MerchantApiHelper.refundOrder(applicationContext, order, reasonId, restock, amount,
                    new Callback<Transaction>() {
                        @Override
                        public void success(Transaction transaction, Response response) {
                            setKeyInOperation(key, false);

                            // order.addTransaction runs on the caller's Order instance before the
                            // event is posted, so subscribers receive that instance after the
                            // update.
                            order.addTransaction(transaction);

                            BusProvider.getInstance().post(new OrderRefundEvent(order, true));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            setKeyInOperation(key, false);

                            BusProvider.getInstance().post(new OrderRefundEvent(order, false));

                            LogHelper.logApiExceptionToFabric(error, "Refund Order: " + order.getId());
                        }
                    });
        }
    }

    /**
     * Add new internal note to the internal note list of the given order id.
     *
     * @param orderId the id of the order to post the note to.
     * @param newNote the text of the note.
     */
    public void saveNewInternalNote(Context context, final String orderId, final String newNote) {
        // Notes are not guarded by an operation key, so repeated calls each send a request; the
        // analytics event is recorded before the request, whatever its outcome.
        MixpanelHelper.track(context, "Order: Add Internal Note", MixpanelHelper.createJson("Order ID", orderId));
        MerchantApiHelper.addNewInternalNote(context, orderId, newNote, new Callback<InternalNote>() {
            @Override
            public void success(InternalNote newInternalNote, Response response) {
                // Success carries the note returned by the server; failure carries the typed text
                // and false instead.
                BusProvider.getInstance().post(new InternalNoteEvent(orderId, newInternalNote));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new InternalNoteEvent(orderId, newNote, false));
            }
        });
    }

    /**
     * Delete internal note from an Order.
     *
     * @param note to be deleted.
     */
    public void deleteInternalNote(Context context, final InternalNote note) {
        // Tracked before the request as when saving a note; deletes are not de-duplicated either.
        MixpanelHelper.track(context, "Order: Delete Internal Note", MixpanelHelper.createJson("Order ID", note
                .getOrderId()));
        MerchantApiHelper.deleteInternalNote(context, note.getOrderId(), note.getId(), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                // Both outcomes post the same note object, success through the one-argument form
                // and failure with false.
                BusProvider.getInstance().post(new InternalNoteEvent(note));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new InternalNoteEvent(note, false));
            }
        });
    }

    /**
     * Load the supported common carriers.
     */
    public void getCarriers(Context context, final String storeId) {
        // Carriers are resolved for the country of the current user's private store and cached per
        // country, so stores in one country share one list.
        final String key = getKeyCarrier(storeId);
        if (!isKeyInOperation(key)) {
            PrivateStore privateStore = null;
            if (UserManager.getInstance().hasUser()
                    && UserManager.getInstance().currentUserIsStorekeeperOfStore(storeId)) {
                privateStore = UserManager.getInstance().getPrivateStore(storeId);
            }

            // Reached without any request when there is no user, the user is not storekeeper of
            // this store, or no private store is returned.
            if (privateStore == null) {
                // No private store available for the current user, report failure.
                BusProvider.getInstance().post(new CarriersEvent(storeId, false));
                return;
            }

            final String country = privateStore.getCountry();
            // A cache hit posts at once with the fourth argument true, unlike the network path's
            // false, and never touches the operations set.
            final ArrayList<Carrier> cached = CacheHelper.getCarriers(country);
            if (cached != null) {
                BusProvider.getInstance().post(new CarriersEvent(storeId, cached, true, true));
                return;
            }

            // The key is set only here, after the early returns, so those paths cannot leave it
            // stuck.
            setKeyInOperation(key, true);
            // The carrier type is always the literal "common", and the country is read again from
            // the same private store.
            MerchantApiHelper.getCarriers("common", privateStore.getCountry(), new Callback<ArrayList<Carrier>>() {
                @Override
                public void success(ArrayList<Carrier> carriers, Response response) {
                    setKeyInOperation(key, false);

                    // Saved under the country before posting, so the next call for any store in
                    // that country is served from the cache.
                    CacheHelper.setCarriers(country, carriers);

                    BusProvider.getInstance().post(new CarriersEvent(storeId, carriers, true, false));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(key, false);

                    BusProvider.getInstance().post(new CarriersEvent(storeId, false));
                }
            });
        }
    }

    /**
     * Load the review of an order.
     */
    public void getOrderReview(Context context, final String orderId) {
        // Review keys have no separator and ignore the store, so order id abc gives "reviewabc".
        final String key = getReviewKey(orderId);
        if (!isKeyInOperation(key)) {
            setKeyInOperation(key, true);
            Callback<OrderReview> callback = new Callback<OrderReview>() {
                @Override
                public void success(OrderReview orderReview, Response response) {
                    setKeyInOperation(key, false);
                    BusProvider.getInstance().post(new OrderReviewEvent(orderId, orderReview));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(key, false);
                    BusProvider.getInstance().post(new OrderReviewEvent(orderId, false));
                }
            };
            ReviewApiHelper.getOrderReview(context, orderId, callback);
        }
    }

    private String getReviewKey(String orderId) {
        return KEY_REVIEW + orderId;
    }

    /**
     * Decrease badge count for a particular store.
     */
    private void decreaseBadgeCount(String storeId) {
        // Stores without a loaded count are left alone; a value reaching zero or less is kept, and
        // getBadgeValue then returns null for it.
        if (null != inboxOrders.get(storeId)) {
            Integer orders = inboxOrders.get(storeId) - 1;
            inboxOrders.put(storeId, orders);
            updateMenu();
        }
    }

    private void updateMenu() {
        BusProvider.getInstance().post(new UpdateMenuEvent());
    }

    /**
     * Get badge value of num orders for a particular store.
     */
    public String getBadgeValue(String storeId) {
        // Returns null for no entry or a count of zero or less, so 3 gives "3" while 0 and -1 give
        // null and no badge is shown.
        Integer orders = inboxOrders.get(storeId);
        return orders != null && orders > 0 ? String.valueOf(orders) : null;
    }

    /**
     * Set semantics make adding a present key or removing an absent one a no-op.
     */
    private void setKeyInOperation(String key, boolean inOperation) {
        if (inOperation) {
            operations.add(key);
        } else {
            operations.remove(key);
        }
    }

    private boolean isKeyInOperation(String key) {
        return operations.contains(key);
    }

    private String getKeyOrders(String storeId, int filter) {
        return getKey(KEY_ORDERS, storeId, String.valueOf(filter));
    }

    private String getKeyCount(String storeId) {
        return getKey(KEY_COUNT, storeId, "");
    }

    private String getKeyQuery(String storeId, String query) {
        return getKey(KEY_QUERY, storeId, query);
    }

    private String getKeyShip(String storeId, String orderId) {
        return getKey(KEY_SHIP, storeId, orderId);
    }

    private String getKeyCancel(String storeId, String orderId) {
        return getKey(KEY_CANCEL, storeId, orderId);
    }

    private String getKeyCarrier(String storeId) {
        return getKey(KEY_CARRIERS, storeId, "");
    }

    /**
     * Joins with colons, so the count key for store s1 is "count:s1:" with an empty tail.
     */
    private String getKey(String prefix, String storeId, String postfix) {
        return prefix + ":" + storeId + ":" + postfix;
    }

    /**
     * Indicates if currently orders are loading
     *
     * @param storeId the id of the store.
     * @param filter  the order filter type.
     * @return if currently some orders are loading
     */
    public boolean isLoadingOrders(String storeId, int filter) {
        // True only while a getStoreOrders call for this store and filter is pending; searches use
        // query keys and are not counted here.
        return isKeyInOperation(getKeyOrders(storeId, filter));
    }
}
