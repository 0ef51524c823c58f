/*
 * Keeps the app's shopping carts in memory, at most one looked up per store or token, and keeps
 * them in step with a checkout API. Each change is broadcast on a shared event bus. Public actions
 * (fetch list, add product, update or delete an item, delete a cart) call CheckoutApiHelper
 * asynchronously. On success the callback patches the local TreeSet and posts an event carrying
 * the updated cart or list; on failure it posts the same event type carrying the RetrofitError.
 * For guests, cart tokens are stored in default SharedPreferences as one comma-joined string.
 * After sign-in, updateCartsWithMyself attaches each stored token to the user in turn, clears the
 * tokens and forces a fresh fetch.
 */
package com.elletor.android.consumer.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.CheckoutApiHelper;
import com.elletor.android.api.event.CartAddItemEvent;
import com.elletor.android.api.event.CartDeletedEvent;
import com.elletor.android.api.event.CartListEvent;
import com.elletor.android.api.event.CartUpdatedEvent;
import com.elletor.android.api.event.NoConnectionEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.model.CartError;
import com.elletor.android.consumer.model.CartItem;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Variation;
import com.elletor.android.util.CartUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CartManager {

    /**
     * Retry limit per token: retryCount starts at 0 and a token is skipped once the count exceeds
     * 2, so each token gets up to three association attempts.
     */
    private static final int MAX_RETRY_ASSOCIATE_CART = 2;
    /**
     * SharedPreferences key for the comma-joined guest cart tokens; written by saveTokens, read by
     * getTokensFromDisk and removed by clearCartTokens.
     */
    private static final String SAVE_CART_TOKENS = "SAVE_CART_TOKENS";

    /**
     * Created lazily by getInstance on first use.
     */
    private static CartManager instance;

    /**
     * Ordered by CartUtil's comparator, so TreeSet uniqueness follows that comparator rather than
     * equals: a second cart comparing as 0 to one already present is not added. Every lookup below
     * scans this set linearly.
     */
    public TreeSet<Cart> cartList;

    // use singleton to make sure only a single instance exist
    private CartManager() {
        cartList = new TreeSet<>(CartUtil.getCartComparator());
    }

    public static CartManager getInstance() {
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    /**
     * Replaces the set with an empty one rather than null, so a later getCartList without
     * forceRefresh posts an empty list instead of calling the API.
     */
    public void clear() {
        cartList = new TreeSet<>(CartUtil.getCartComparator());
    }

    /**
     * Always posts the cached carts first while the set is non-null, and calls the API only when
     * forceRefresh is true or the set is null. The constructor, clear and setLocalCartList each
     * assign a new set, so within this class only forceRefresh leads to a fetch.
     */
    public void getCartList(Context context, final boolean forceRefresh) {

        if (cartList != null) {
            BusProvider.getInstance().post(new CartListEvent(new ArrayList<Cart>(cartList)));

            // return if no need to refresh cart list
            if (!forceRefresh) {
                return;
            }
        }

        // The success parameter shadows the field, hence CartManager.this.cartList when posting;
        // every event gets an ArrayList copy, so subscribers cannot change the set.
        final Callback<ArrayList<Cart>> callback = new Callback<ArrayList<Cart>>() {
            @Override
            public void success(ArrayList<Cart> cartList, Response response) {
                // Filtering runs before the set is rebuilt, so only carts CartUtil.filterCarts
                // keeps reach cartList.
                CartUtil.filterCarts(cartList);
                setLocalCartList(cartList);
                BusProvider.getInstance().post(new CartListEvent(new ArrayList<Cart>(CartManager.this.cartList)));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                BusProvider.getInstance().post(new CartListEvent(retrofitError));
            }
        };

        // Signed-in users are fetched through their account; guests by the tokens saved on disk.
        if (UserManager.getInstance().hasUser()) {
            // logged in user
            CheckoutApiHelper.getCartsWithUser(context, callback);
        } else {
            // guest user
            CheckoutApiHelper.getCartsWithTokens(getTokensFromDisk(context), callback);
        }
    }

    /**
     * Reuses the cached cart for the product's store if there is one. Otherwise it first creates a
     * cart for that store and adds the item from the create callback. Either way the caller
     * receives one CartAddItemEvent keyed by product id.
     */
    public void addProductToCart(Context context, final Product product, Variation variation) {

        // The callbacks keep the application context rather than the caller's context.
        final Context applicationContext = context.getApplicationContext();
        final Cart cart = getCartWithStore(product.getStoreId());
        final String productId = product.getId();
        final String variationId = variation.getId();

        if (cart != null) { // fetched cart

            addItemToCart(cart, productId, variationId);

        } else { // new cart

            CheckoutApiHelper.createCart(context, product.getStoreId(), new Callback<Cart>() {
                @Override
                public void success(Cart cart, Response response) {
                    // The new cart is stored, and guest tokens saved, before the item request, so
                    // addLocalItemToCart can find it by token when the item comes back.
                    addLocalCart(applicationContext, cart);
                    addItemToCart(cart, productId, variationId);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    BusProvider.getInstance().post(new CartAddItemEvent(productId, retrofitError));
                }
            });
        }
    }

    private void addItemToCart(final Cart cart, final String productId, String variationId) {

        CheckoutApiHelper.addItemToCart(cart.getToken(), productId, variationId, new Callback<CartItem>() {
            @Override
            public void success(CartItem cartItem, Response response) {
                // Merges the returned item into the cached cart; updatedCart is null if that token
                // is no longer in cartList.
                Cart updatedCart = addLocalItemToCart(cart.getToken(), cartItem);
                BusProvider.getInstance().post(new CartAddItemEvent(productId, updatedCart));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                BusProvider.getInstance().post(new CartAddItemEvent(productId, retrofitError));
            }
        });
    }

    public void updateCartItem(Context context, String cartToken, CartItem cartItem, int quantity) {
        updateCartItem(context, cartToken, cartItem, String.valueOf(quantity));
    }

    /**
     * Takes quantity as a string so the failure handler can resend the server-reported stock value
     * unchanged.
     */
    public void updateCartItem(Context context, final String cartToken, final CartItem cartItem, String quantity) {
        if (!ApiUtil.hasInternetConnection(context)) {
            BusProvider.getInstance().post(new NoConnectionEvent());
        } else {
            final Context applicationContext = context.getApplicationContext();
            CheckoutApiHelper.updateCartItem(cartToken, cartItem.getId(), quantity, new Callback<CartItem>() {
                @Override
                public void success(CartItem cartItem, Response response) {
                    Cart updatedCart = updateLocalCartItem(cartToken, cartItem);
                    BusProvider.getInstance().post(new CartUpdatedEvent(cartToken, updatedCart));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    try {
                        // If the error body parses as a CartError carrying available_in_stock, the
                        // request is resent with that quantity and no failure event is posted for
                        // this attempt. For example, asking for 5 when 3 are in stock resends with
                        // "3". A parse exception falls through to the failure event.
                        CartError cartError = (CartError) retrofitError.getBodyAs(CartError.class);
                        if (cartError.hasParam("available_in_stock")) {
                            updateCartItem(applicationContext, cartToken, cartItem, cartError.getParam("available_in_stock"));
                            return;
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    // The false flag plus the error tells subscribers the update did not take
                    // effect.
                    BusProvider.getInstance().post(new CartUpdatedEvent(cartToken, false, retrofitError));
                }
            });
        }
    }

    public void deleteCartItem(Context context, final String cartToken, CartItem cartItem) {
        if (!ApiUtil.hasInternetConnection(context)) {
            BusProvider.getInstance().post(new NoConnectionEvent());
        } else {
            // The id is read once here, so the success callback removes the local item by id
            // alone.
            final String cartItemId = cartItem.getId();
            CheckoutApiHelper.deleteCartItem(cartToken, cartItemId, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    Cart updatedCart = deleteLocalItemFromCart(cartToken, cartItemId);
                    BusProvider.getInstance().post(new CartUpdatedEvent(cartToken, updatedCart));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    BusProvider.getInstance().post(new CartUpdatedEvent(cartToken, false, retrofitError));
                }
            });
        }
    }

    public void deleteCart(Context context, final Cart cart) {
        if (!ApiUtil.hasInternetConnection(context)) {
            BusProvider.getInstance().post(new NoConnectionEvent());
        } else {
            final Context applicationContext = context.getApplicationContext();

            CheckoutApiHelper.deleteCart(applicationContext, cart, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    // deleteLocalCart also rewrites the saved guest tokens and posts a fresh
                    // CartListEvent, so list subscribers hear of the deletion before the
                    // CartDeletedEvent.
                    deleteLocalCart(applicationContext, cart.getToken());
                    BusProvider.getInstance().post(new CartDeletedEvent(cart.getToken()));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    BusProvider.getInstance().post(new CartDeletedEvent(cart.getToken(), retrofitError));
                }
            });
        }
    }

    /**
     * Posts the new list and saves guest tokens after every add, so the token store tracks locally
     * created carts.
     */
    private void addLocalCart(Context context, Cart cart) {

        if (cartList == null) {
            cartList = new TreeSet<>(CartUtil.getCartComparator());
        }

        cartList.add(cart);
        BusProvider.getInstance().post(new CartListEvent(new ArrayList<Cart>(cartList)));

        saveTokens(context);
    }

    /**
     * Rebuilds the set wholesale, so carts the server no longer returns disappear. It neither
     * posts an event nor saves tokens; the fetch callback posts.
     */
    private void setLocalCartList(ArrayList<Cart> cartList) {
        this.cartList = new TreeSet<>(CartUtil.getCartComparator());
        this.cartList.addAll(cartList);
    }

    /**
     * Removing inside the for-each is tolerated only because the method returns right after,
     * before the iterator advances.
     */
    public void deleteLocalCart(Context context, String cartToken) {
        if (cartList != null) {
            for (Cart cart : cartList) {
                if (cart.getToken().equals(cartToken)) {
                    cartList.remove(cart);

                    saveTokens(context);

                    BusProvider.getInstance().post(new CartListEvent(new ArrayList<Cart>(cartList)));
                    return;
                }
            }
        }
    }

    /**
     * An item with the same id has its quantity raised by the returned item's quantity (e.g. local
     * 2 plus returned 1 gives 3); otherwise the returned item is inserted at the front of the
     * list.
     */
    private Cart addLocalItemToCart(String cartToken, CartItem cartItem) {
        Cart cart = getCartWithToken(cartToken);

        if (cart != null) {
            boolean exist = false;
            for (CartItem item : cart.getItems()) {
                if (item.getId().equals(cartItem.getId())) {
                    item.increaseQuantity(cartItem.getQuantity());
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                cart.getItems().add(0, cartItem);
            }
        }

        return cart;
    }

    /**
     * Swaps in the server's item at the same index so list order is kept; if no id matches, the
     * cart is returned unchanged.
     */
    private Cart updateLocalCartItem(String cartToken, CartItem cartItem) {
        Cart cart = getCartWithToken(cartToken);
        if (cart != null) {
            for (int i = 0; i < cart.getItems().size(); i++) {
                CartItem item = cart.getItems().get(i);
                if (item.getId().equals(cartItem.getId())) {
                    cart.getItems().remove(i);
                    cart.getItems().add(i, cartItem);
                    break;
                }
            }
        }

        return cart;
    }

    /**
     * Uses the iterator's remove so the first matching item can be dropped during the scan.
     */
    private Cart deleteLocalItemFromCart(String cartToken, String cartItemId) {
        Cart cart = getCartWithToken(cartToken);
        if (cart != null) {
            for (Iterator<CartItem> cartItemIterator = cart.getItems().iterator(); cartItemIterator.hasNext(); ) {
                CartItem item = cartItemIterator.next();
                if (item.getId().equals(cartItemId)) {
                    cartItemIterator.remove();
                    break;
                }
            }
        }

        return cart;
    }

    /**
     * True only when some cached cart's store id equals storeId.
     */
    public boolean hasCartForStore(String storeId) {
        return cartList != null && !cartList.isEmpty() && getCartWithStore(storeId) != null;
    }

    /**
     * Returns the first match in comparator order, or null when there is none.
     */
    public Cart getCartWithStore(String storeId) {
        if (cartList != null) {
            for (Cart cart : cartList) {
                if (cart.getStore().getId().equals(storeId)) {
                    return cart;
                }
            }
        }
        return null;
    }

    private Cart getCartWithToken(String cartToken) {
        if (cartList != null) {
            for (Cart cart : cartList) {
                if (cart.getToken().equals(cartToken)) {
                    return cart;
                }
            }
        }
        return null;
    }

    public int getCartCount() {
        return cartList == null ? 0 : cartList.size();
    }

    // update existing cart with user token
    // make a series of api to update carts for signed in user
    public void updateCartsWithMyself(Context context) {
        // Runs only for a signed-in user and starts the chain at the first token with no retries
        // used.
        if (UserManager.getInstance().hasUser()) {
            String[] cartTokens = getTokensFromDisk(context);
            associateCartToUser(context, 0, 0, cartTokens);
        }
    }

    // associate carts to logged in user
    // with retry
    private void associateCartToUser(final Context context,
                                     final int cartIndex,
                                     final int retryCount,
                                     final String[] cartTokens) {

        // Recursion through the callbacks walks the tokens one at a time. Example with tokens [a,
        // b]: a fails with retryCount 0, 1 and 2, the count reaches 3, which exceeds 2, so b
        // starts with retryCount 0. Once the index passes the last token, updateCartComplete runs.
        if (cartIndex >= cartTokens.length) {
            // no more queued carts
            updateCartComplete(context);
            return;
        }

        if (retryCount > MAX_RETRY_ASSOCIATE_CART) {
            associateCartToUser(context, cartIndex + 1, 0, cartTokens);
            return;
        }

        final Context applicationContext = context.getApplicationContext();
        CheckoutApiHelper.associateCartToUser(context, cartTokens[cartIndex], new Callback<Cart>() {
            @Override
            public void success(Cart cart, Response response) {
                // Success moves to the next token and resets the retry count.
                associateCartToUser(applicationContext, cartIndex + 1, 0, cartTokens);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Failure retries the same token with the count raised by one.
                associateCartToUser(applicationContext, cartIndex, retryCount + 1, cartTokens);
            }
        });
    }

    private void updateCartComplete(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Tokens are cleared before the refetch; for a signed-in user getCartList fetches by
        // account, not by token.
        clearCartTokens(prefs.edit());

        // force fetch cart list
        getCartList(context, true);
    }

    private String[] getTokensFromDisk(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Splits on commas in the order saveTokens wrote them, which is the set's comparator
        // order.
        return prefs.getString(SAVE_CART_TOKENS, "").split(",");
    }

    private void saveTokens(Context context) {
        // do not do anything if user is signed in. no need to store cart tokens
        if (UserManager.getInstance().hasUser()) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With no carts the method returns early, so the stored value is left as it was rather
        // than overwritten.
        if (cartList == null || cartList.isEmpty()) {
            return;
        }

        // Joins tokens with commas and no trailing separator, e.g. tokens t1 and t2 become
        // "t1,t2".
        StringBuilder sb = new StringBuilder();
        for (Cart cart : cartList) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(cart.getToken());
        }

        // apply queues the write in the background instead of blocking the caller.
        prefs.edit().putString(SAVE_CART_TOKENS, sb.toString()).apply();
    }

    // clear saved cart tokens from SharedPref
    public void clearCartTokens(SharedPreferences.Editor editor) {
        // Takes the caller's editor and applies the removal at once, so any edits already pending
        // on that editor are applied along with it.
        editor.remove(SAVE_CART_TOKENS).apply();
    }
}
