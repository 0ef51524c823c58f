/*
 * Static helpers for shopping carts that share no state. They cover: a comparator that sorts carts
 * newest-modified first, in-place removal of carts with no items, a short badge string for a
 * count, and a Snackbar message for a failed add-to-cart chosen from the server's error body.
 */
package com.elletor.android.util;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.model.CartError;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import retrofit.RetrofitError;

public class CartUtil {
    /**
     * Compares rhs to lhs, so the latest modifiedAt sorts first. If either date is missing or
     * cannot be parsed by DateUtil, the result is 0 and the pair counts as equal.
     */
    public static Comparator<Cart> getCartComparator() {
        return new Comparator<Cart>() {
            @Override
            public int compare(Cart lhs, Cart rhs) {
                int result = 0;

                Date ldate = DateUtil.getDate(lhs.getModifiedAt());

                if (ldate != null) {
                    Date rdate = DateUtil.getDate(rhs.getModifiedAt());

                    if (rdate != null) {
                        result = rdate.compareTo(ldate);
                    }
                }

                return result;
            }
        };
    }

    /**
     * Reads the failed response body as a CartError. An "available_in_stock" parameter selects the
     * out-of-stock message; any other or missing body gets the generic message. If parsing throws,
     * no Snackbar is shown and the error is only logged when Fabric is initialized.
     */
    public static void displayAddToCartErrorMessage(View layoutView, RetrofitError error) {
        try {
            CartError cartError = (CartError) error.getBodyAs(CartError.class);
            if (cartError != null && cartError.hasParam("available_in_stock")) {
                Snackbar.make(layoutView, R.string.error_product_not_enough_in_stock, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(layoutView, R.string.error_add_to_cart, Snackbar.LENGTH_LONG).show();
            }

        } catch (Exception ex) {
            if (Fabric.isInitialized()) {
                Crashlytics.getInstance().core.logException(ex);
            }
        }
    }

    /**
     * Removes carts through the iterator, which changes the caller's list in place without a
     * ConcurrentModificationException.
     */
    public static void filterCarts(ArrayList<Cart> carts) {
        Iterator<Cart> cartIterator = carts.iterator();

        while (cartIterator.hasNext()) {
            Cart cart = cartIterator.next();
            if (cart.getItems().isEmpty()) {
                cartIterator.remove();
            }
        }
    }

    /**
     * Returns null for zero or negative counts, the number itself for 1 to 9, and "9+" for
     * anything higher, so 12 gives "9+".
     */
    public static String getBadgeValue(int count) {
        String badge = null;

        if (count > 9) {
            badge = "9+";
        } else if (count > 0) {
            badge = String.valueOf(count);
        }

        return badge;
    }
}
