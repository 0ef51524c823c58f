/*
 * Runs the checkout API calls for one cart and reports each outcome as an event on the shared bus.
 * createCheckout or fetchCheckout stores the server's Checkout through setCheckout, and the update
 * methods send small JSON bodies through updateCheckout. Submitting either returns a PayPal
 * redirect, which completeCheckout later finishes, or returns an order directly. The current
 * checkout and the last update, failure and completion events are kept in fields, so callers can
 * read a result after the bus post has gone by.
 */
package com.elletor.android.consumer.manager;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.CheckoutApiHelper;
import com.elletor.android.api.event.CheckoutEvent;
import com.elletor.android.api.event.CheckoutUpdatedEvent;
import com.elletor.android.api.event.NoConnectionEvent;
import com.elletor.android.api.event.OrderCompletedEvent;
import com.elletor.android.api.event.PayPalRequestedEvent;
import com.elletor.android.api.event.SubmitCheckoutFailedEvent;
import com.elletor.android.api.exception.CheckoutException;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.model.CartAddress;
import com.elletor.android.consumer.model.CartError;
import com.elletor.android.consumer.model.CartPaymentMethod;
import com.elletor.android.consumer.model.CartShippingMethod;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.UserAddress;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Manages the checkout of a single cart and posts the results of the checkout api calls on the bus.
 */
public class CheckoutManager {

    /**
     * Last update result, success or error; it is also posted on the bus, and clear() resets it.
     */
    private CheckoutUpdatedEvent checkoutUpdatedEvent;
    /**
     * Set only when an order id comes back, and clear() leaves it alone, so isCompleted stays true
     * once an order is placed.
     */
    private OrderCompletedEvent orderCompletedEvent;
    /**
     * Last submit or complete failure; it is posted and also kept so it can be read through
     * getSubmitCheckoutFailedEvent.
     */
    private SubmitCheckoutFailedEvent submitCheckoutFailedEvent;
    /**
     * Most recent server checkout, carrying the client-side consent flag, card digits and stripe
     * token copied over from the previous instance.
     */
    private Checkout checkout;
    private Cart cart;

    /**
     * Private, so that a manager can only be built around a cart.
     */
    @SuppressWarnings("unused")
    private CheckoutManager() {
    }

    public CheckoutManager(Cart cart) {
        this.cart = cart;
    }

    public Cart getCart() {
        return cart;
    }

    public Checkout getCheckout() {
        return checkout;
    }

    public boolean hasCheckout() {
        return checkout != null;
    }

    /**
     * Set the checkout. This method is called :
     * 1. after you create a checkout
     * 2. after fetching an existing checkout
     * 3. after you update property of that checkout
     *
     * @param checkout the new checkout to set
     */
    public void setCheckout(Checkout checkout) {

        // during checkout updates, we need to do some manual updates, e.g. we have
        // to deal with the stripe token, cardDigits and consent checkbox by ourself..
        if (this.checkout != null) {
            // The incoming object comes from the server, so values the client keeps for itself
            // would be lost when it replaces the old one; they are copied before filtering so the
            // filter checks the merged object.
            checkout.setConsentChecked(this.checkout.isConsentChecked());
            checkout.setCardDigits(this.checkout.getCardDigits());
            checkout.setStripeToken(this.checkout.getStripeToken());
        }

        // filter out all the invalid payment methods
        filterOutInvalidMethod(checkout);

        this.checkout = checkout;
    }

    /**
     * Clears paymentMethodId when it is not in SUPPORTED_METHODS, or when it is "stripe" and
     * hasCardToken() is false; for example, "stripe" with no card token becomes null, so a payment
     * method must be chosen again. A null id is left as it is.
     */
    private void filterOutInvalidMethod(Checkout checkout) {
        if (checkout.getPaymentMethodId() != null &&

                // if there is an unsupported payment method id
                (!Arrays.asList(CartPaymentMethod.SUPPORTED_METHODS).contains(checkout.getPaymentMethodId())

                        // or if the payment method is stripe, but there is no card token
                        || (checkout.getPaymentMethodId().equals("stripe")
                        && !checkout.hasCardToken()))) {
            checkout.setPaymentMethodId(null);
        }
    }

    /* Checkout API methods */

    public void createCheckout(Context context) {
        CheckoutApiHelper.createCheckout(context, cart, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout, Response response) {
                setCheckout(checkout);
                // The event is tagged with this manager's cart token, since the cart is what the
                // checkout was created from.
                BusProvider.getInstance().post(new CheckoutEvent(cart.getToken(), checkout));
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.logErrorToFabric(error);
                // A failed create is logged to Fabric and posted as an error CheckoutEvent; the
                // stored checkout stays unchanged.
                BusProvider.getInstance().post(new CheckoutEvent(error));
            }
        });
    }

    public void fetchCheckout(Context context) {

        // When offline, a NoConnectionEvent is posted and no request is made; updateCheckout,
        // submitCheckout and completeCheckout follow the same rule.
        if (!ApiUtil.hasInternetConnection(context)) {
            BusProvider.getInstance().post(new NoConnectionEvent());
            return;
        }

        // The stored checkout tells the helper which checkout to reload.
        CheckoutApiHelper.getCheckout(context, checkout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout, Response response) {
                setCheckout(checkout);
                // The token comes from the cart inside the returned checkout, not from the cart
                // field.
                BusProvider.getInstance().post(new CheckoutEvent(checkout.getCart().getToken(), checkout));
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.logErrorToFabric(error);
                BusProvider.getInstance().post(new CheckoutEvent(error));
            }
        });
    }

    private void updateCheckout(Context context, JsonObject jsonBody) {

        if (!ApiUtil.hasInternetConnection(context)) {
            BusProvider.getInstance().post(new NoConnectionEvent());
            return;
        }

        // Resolved from the context before the async call, as a fallback message for when the
        // error body gives none.
        final String defaultError = context.getResources().getString(R.string.error_checkout_update);
        CheckoutApiHelper.updateCheckout(context, checkout, jsonBody, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout, Response response) {
                setCheckout(checkout);
                BusProvider.getInstance().post(new CheckoutUpdatedEvent(checkout));
            }

            @Override
            public void failure(RetrofitError error) {
                // Both a null parsed body and a parse exception fall back to defaultError, so
                // every failure event carries a CartError.
                try {
                    CartError cartError = (CartError) error.getBodyAs(CartError.class);
                    checkoutUpdatedEvent = new CheckoutUpdatedEvent(
                            cartError != null ? cartError : new CartError(defaultError));
                } catch (Exception e) {
                    checkoutUpdatedEvent = new CheckoutUpdatedEvent(new CartError(defaultError));
                }

                // The update failure is logged after the event is built; logCheckoutException
                // skips network-kind errors.
                logCheckoutException(error, checkout, "update");
                BusProvider.getInstance().post(checkoutUpdatedEvent);
            }
        });
    }

    public void updateCheckoutAddress(Context context, UserAddress userAddress) {
        JsonObject jsonBody = new JsonObject();
        // A null address sends an explicit JSON null for shipping_address rather than leaving the
        // key out, so the address is cleared on the server.
        if (userAddress == null) {
            jsonBody.add("shipping_address", JsonNull.INSTANCE);
        } else {
            jsonBody.add("shipping_address", new CartAddress(userAddress).getJsonElement());
        }
        updateCheckout(context, jsonBody);
    }

    public void updateCheckoutEmail(Context context, String email) {
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("email", email);
        updateCheckout(context, jsonBody);
    }

    public void updateCheckoutShipping(Context context, CartShippingMethod shippingMethod) {
        JsonObject jsonBody = new JsonObject();
        // Each update method sends only the one field it changes, and updateCheckout applies the
        // whole returned checkout.
        jsonBody.addProperty("shipping_method_id", shippingMethod.getId());
        updateCheckout(context, jsonBody);
    }

    public void updateCheckoutPayment(Context context, CartPaymentMethod paymentAlternative) {
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("payment_method_id", paymentAlternative.getId());
        updateCheckout(context, jsonBody);
    }

    public void updateCheckoutPayment(Context context, CartPaymentMethod paymentAlternative,
                                      String stripeToken, String cardDigits) {
        // Stored on the current checkout before the request, so setCheckout copies them onto the
        // response object when it arrives.
        checkout.setCardDigits(cardDigits);
        checkout.setStripeToken(stripeToken);

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("payment_method_id", paymentAlternative.getId());

        // data.card_token is sent only when a token exists; with an empty token the body holds
        // just payment_method_id.
        if (!TextUtils.isEmpty(stripeToken)) {
            JsonObject data = new JsonObject();
            data.addProperty("card_token", stripeToken);
            jsonBody.add("data", data);
        }

        updateCheckout(context, jsonBody);
    }

    public void updateCheckoutPromo(Context context, String promoCode) {
        JsonObject jsonBody = new JsonObject();
        // Gson's addProperty writes a null promoCode as a JSON null.
        jsonBody.addProperty("promo_code", promoCode);
        updateCheckout(context, jsonBody);
    }

    public void updateCheckoutNote(Context context, String note) {
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("note", note);
        updateCheckout(context, jsonBody);
    }

    public void submitCheckout(Context context) {

        if (!ApiUtil.hasInternetConnection(context)) {
            BusProvider.getInstance().post(new NoConnectionEvent());
            return;
        }

        // With no checkout there is nothing to submit, so a failure event with no checkout id or
        // error is posted at once.
        if (checkout == null) {
            submitCheckoutFailedEvent = new SubmitCheckoutFailedEvent();
            BusProvider.getInstance().post(submitCheckoutFailedEvent);
            return;
        }

        // The application context lives as long as the app, so the callbacks use it for Mixpanel
        // and cart deletion instead of holding the caller's context.
        final Context applicationContext = context.getApplicationContext();

        CheckoutApiHelper.submitCheckout(context, checkout, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                JsonElement redirectUrl = jsonObject.get("redirect_url");
                JsonElement order = jsonObject.get("order");

                // if 'redirect_url' is present in the response, that means the user
                // has selected PayPal and needs to be redirected
                if (redirectUrl != null && !redirectUrl.isJsonNull()) {
                    PayPalRequestedEvent event = new PayPalRequestedEvent(checkout.getCheckoutId(),
                            redirectUrl.getAsString());
                    BusProvider.getInstance().post(event);

                } else if (order != null && !order.isJsonNull()) {
                    // if 'order' is present in the response, that means the checkout went thru
                    String orderId = order.getAsJsonObject().get("id").getAsString();
                    orderCompletedEvent = new OrderCompletedEvent(checkout.getCheckoutId(), orderId);

                    // increment the purchase count in Mixpanel
                    MixpanelHelper.incrementCountByOne(applicationContext, "Purchase Count");
                    // The local copy of the cart is deleted once the server reports an order for
                    // it.
                    CartManager.getInstance().deleteLocalCart(applicationContext, checkout.getCart().getToken());

                    // broadcast the event
                    BusProvider.getInstance().post(orderCompletedEvent);
                } else {
                    // A response with neither key posts a failure that has the checkout id but no
                    // error.
                    BusProvider.getInstance().post(new SubmitCheckoutFailedEvent(checkout.getCheckoutId()));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logCheckoutException(error, checkout, "submit");
                // A failed request also carries the RetrofitError, unlike the empty-response
                // failure above.
                submitCheckoutFailedEvent = new SubmitCheckoutFailedEvent(checkout.getCheckoutId(), error);
                BusProvider.getInstance().post(submitCheckoutFailedEvent);
            }
        });
    }

    public void completeCheckout(Context context, final String transaction, final String token, final String payerId) {

        if (!ApiUtil.hasInternetConnection(context)) {
            BusProvider.getInstance().post(new NoConnectionEvent());
            return;
        }

        if (checkout == null) {
            submitCheckoutFailedEvent = new SubmitCheckoutFailedEvent();
            BusProvider.getInstance().post(submitCheckoutFailedEvent);
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        // Finishes a PayPal-redirected checkout using the transaction, token and payer id passed
        // in, and reports the same order and failure events as submitCheckout.
        CheckoutApiHelper.completeCheckout(context, checkout, transaction, token, payerId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {

                // increment the purchase count in Mixpanel
                MixpanelHelper.incrementCountByOne(applicationContext, "Purchase Count");

                JsonElement order = jsonObject.get("order");
                if (order == null || order.isJsonNull()) {
                    BusProvider.getInstance().post(new SubmitCheckoutFailedEvent(checkout.getCheckoutId()));
                    return;
                }

                String orderId = order.getAsJsonObject().get("id").getAsString();
                orderCompletedEvent = new OrderCompletedEvent(checkout.getCheckoutId(), orderId);
                // As in submitCheckout, the local cart is removed before the completion event is
                // posted.
                CartManager.getInstance().deleteLocalCart(applicationContext, checkout.getCart().getToken());

                // broadcast the event
                BusProvider.getInstance().post(orderCompletedEvent);
            }

            @Override
            public void failure(RetrofitError error) {
                logCheckoutException(error, checkout, "complete");
                submitCheckoutFailedEvent = new SubmitCheckoutFailedEvent(checkout.getCheckoutId(), error);
                BusProvider.getInstance().post(submitCheckoutFailedEvent);
            }
        });
    }

    public void cancelCheckout(Context context, String transaction) {
        // No callback is given, so no event is posted and no stored state changes.
        CheckoutApiHelper.cancelCheckout(context, checkout, transaction);
    }

    private void logCheckoutException(RetrofitError error, Checkout checkout, String method) {
        // Network-kind errors are not reported, and nothing is sent unless Fabric has been
        // initialized; other errors are wrapped with the step name and the server's error body.
        if (error.getKind() != RetrofitError.Kind.NETWORK && Fabric.isInitialized()) {
            String errorResponse = ApiUtil.getErrorResponseAsString(error);
            CheckoutException ce = new CheckoutException(method, checkout, errorResponse);
            Crashlytics.getInstance().core.logException(ce);
        }
    }

    public boolean isCompleted() {
        // Checks only the stored completion event, which clear() does not reset.
        return orderCompletedEvent != null;
    }

    public OrderCompletedEvent getOrderCompletedEvent() {
        return orderCompletedEvent;
    }

    public SubmitCheckoutFailedEvent getSubmitCheckoutFailedEvent() {
        return submitCheckoutFailedEvent;
    }

    public CheckoutUpdatedEvent getCheckoutUpdatedEvent() {
        return checkoutUpdatedEvent;
    }

    public boolean hasCheckoutUpdatedEvent() {
        return checkoutUpdatedEvent != null;
    }

    public boolean hasSubmitCheckoutFailedEvent() {
        return submitCheckoutFailedEvent != null;
    }

    /**
     * Resets only the update and submit-failure events; the checkout and orderCompletedEvent are
     * kept.
     */
    public void clear() {
        checkoutUpdatedEvent = null;
        submitCheckoutFailedEvent = null;
    }
}
