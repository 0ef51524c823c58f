/*
 * Shows the checkout for one cart passed in as an argument and lets the user change its address,
 * delivery and payment method, email, promo code, note and item quantities, then place the order.
 * Each change goes through a CheckoutManager or the shared CartManager, and the answer comes back
 * as an event on the shared bus. The fragment only receives those events while it is resumed,
 * because it registers in onResume and unregisters in onPause. Sub-screens are started with
 * request codes, and onActivityResult turns their results into further checkout updates. The
 * disabled SwipeRefreshLayout serves only as a busy spinner: it is switched on before each request
 * and off in the event handlers.
 */
package com.elletor.android.consumer.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.EditDescriptionActivity;
import com.elletor.android.EditShippingAddressActivity;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.CartDeletedEvent;
import com.elletor.android.api.event.CartUpdatedEvent;
import com.elletor.android.api.event.CheckoutEvent;
import com.elletor.android.api.event.CheckoutUpdatedEvent;
import com.elletor.android.api.event.NoConnectionEvent;
import com.elletor.android.api.event.OrderCompletedEvent;
import com.elletor.android.api.event.PayPalRequestedEvent;
import com.elletor.android.api.event.SubmitCheckoutFailedEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.manager.CheckoutManager;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.model.CartError;
import com.elletor.android.consumer.model.CartItem;
import com.elletor.android.consumer.model.CartPaymentMethod;
import com.elletor.android.consumer.model.CartShippingMethod;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.CheckoutReceiptActivity;
import com.elletor.android.consumer.ui.CreditCardActivity;
import com.elletor.android.consumer.ui.PayPalActivity;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;
import com.elletor.android.consumer.ui.adapter.ShippingMethodAdapter;
import com.elletor.android.consumer.ui.holder.cart.CartItemViewHolder;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.UserAddress;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.dialog.ElletorEditTextDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;

import org.json.JSONObject;

/**
 * Implements both row listener interfaces so the list rows call straight back into it, which is
 * why the same instance is passed twice to the CheckoutRecyclerAdapter constructor.
 */
public class CheckoutCartFragment extends Fragment
    implements CheckoutRecyclerAdapter.Listener, CartItemViewHolder.Listener {

  /**
   * Key under which newInstance stores the cart in the arguments bundle; onAttach reads it back
   * under the same key.
   */
  private static final String ARGUMENT_CART = "ARGUMENT_CART";
  /**
   * Each request code tells apart the result that arrives in onActivityResult; REQUEST_PAYPAL is
   * the only one visible outside this class.
   */
  private static final int REQUEST_NOTE = 1251;

  private static final int ADD_ADDRESS= 5478;
  private static final int EDIT_ADDRESS = 8456;
  public static final int REQUEST_PAYPAL = 1247;
  private static final int REQUEST_CREDIT_CARD = 1248;
  private static final int REQUEST_STORE = 1249;
  private static final int REQUEST_PRODUCT = 1250;
  /**
   * Character limit handed to the note editor in displayNoteDialog.
   */
  private static final int MAX_LENGTH_NOTE = 250;

  /**
   * Saving the checkout under this key lets a recreated fragment reuse it instead of asking the
   * API to create a new one.
   */
  private static final String SAVE_CHECKOUT = "SAVE_CHECKOUT";

  /**
   * Host activity, set only when it implements Listener and cleared on detach, so every use checks
   * for null first.
   */
  private Listener listener;

  private Cart cart;
  /**
   * Decides between adding and editing in onUpdateAddressClicked; it starts as the address held by
   * UserManager and is replaced by the address editor's result.
   */
  private UserAddress userAddress;
  private CheckoutManager checkoutManager;

  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeRefreshLayout;
  private CheckoutRecyclerAdapter adapter;

  /**
   * Built lazily on first use and then reused; its adapter is refilled before every show.
   */
  private AlertDialog deliveryMethodDialog;
  private ShippingMethodAdapter deliveryAdapter;

  public static final String TAG_NOTE = "dialog_note";

  /**
   * Use this factory rather than the constructor, since onAttach reads the cart from the arguments
   * it sets.
   */
  public static CheckoutCartFragment newInstance(Cart cart) {
    Bundle arguments = new Bundle();
    arguments.putParcelable(ARGUMENT_CART, cart);

    CheckoutCartFragment fragment = new CheckoutCartFragment();
    fragment.setArguments(arguments);

    return fragment;
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // onAttach runs before onCreateView, so the cart, the manager and the delivery adapter all
    // exist by the time the view is built.
    cart = getArguments().getParcelable(ARGUMENT_CART);

    // The manager is tied to this cart; it holds the current checkout and issues every checkout
    // request.
    checkoutManager = new CheckoutManager(cart);
    userAddress = UserManager.getInstance().getUserAddress();
    // The delivery adapter formats prices in the store's currency.
    deliveryAdapter = new ShippingMethodAdapter(cart.getStore().getCurrency());

    if (activity instanceof Listener) {
      this.listener = (Listener) activity;
    }
  }

  /**
   * Drops the host and detaches the adapter so neither is kept past the fragment's attachment.
   */
  @Override public void onDetach() {
    super.onDetach();
    listener = null;
    if(adapter != null) {
      adapter.onDetach();
      adapter = null;
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_cart_details, container, false);

    // Needed for onCreateOptionsMenu to be called with the delete and open-store actions.
    setHasOptionsMenu(true);

    // This fetches the user address from the API and stores it in UserManager. This happens silently in the background
    UserManager.getInstance().fetchAddressOnFile(getActivity());

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
    // Pull-to-refresh is switched off; the code alone calls setRefreshing to show work in
    // progress.
    swipeRefreshLayout.setEnabled(false);
    swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    adapter = new CheckoutRecyclerAdapter(this, this);

    // After recreation the saved checkout is shown at once; otherwise a new checkout is requested
    // and the spinner stays on until onCheckoutReceived runs.
    if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_CHECKOUT)) {
      checkoutManager.setCheckout((Checkout) savedInstanceState.getParcelable(SAVE_CHECKOUT));

      adapter.setCheckout(checkoutManager.getCheckout());
    } else {
      swipeRefreshLayout.setRefreshing(true);

      // This creates the checkout for the given cart
      checkoutManager.createCheckout(getActivity());
    }

    recyclerView.setAdapter(adapter);

    return rootView;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Nothing is saved until a checkout exists, so a fragment recreated before creation finished
    // asks for a new checkout again.
    if (checkoutManager != null) {
      if (checkoutManager.getCheckout() != null) {
        outState.putParcelable(SAVE_CHECKOUT, checkoutManager.getCheckout());
      }
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Backing out leaves the address as it is; a deletion returns no address, which updates the
    // checkout with no address.
    if ((requestCode == EDIT_ADDRESS || requestCode == ADD_ADDRESS) && resultCode == Activity.RESULT_OK) {
      if(data != null) {
        userAddress = data.getParcelableExtra("RESULT_ADDRESS");
        setAddress(userAddress);
      } else {
        setAddress(null);
      }
    } else if (requestCode == REQUEST_PAYPAL
        && (resultCode == 7543 || resultCode == 7542)) {
      String checkoutId = data.getStringExtra("RESULT_TRANSACTION");
      switch (resultCode) {
        case 7543:
          MixpanelHelper.track(getActivity(), "Checkout: Cancel", MixpanelHelper.createCartJson(cart));

          // This informs the API that the paypal transaction has been cancelled
          checkoutManager.cancelCheckout(getActivity(), checkoutId);
          break;
        case 7542:
          String paymentId = data.getStringExtra("RESULT_TOKEN");
          String payerId = data.getStringExtra("RESULT_PAYER_ID");

          // Completion shows the host's loading state rather than the spinner;
          // onSubmitCheckoutFailed clears it, and onPurchaseCompleted closes the screen.
          showLoading();

          // This completes the paypal payment with the API
          checkoutManager.completeCheckout(getActivity(), checkoutId, paymentId, payerId);
          break;
      }
    } else if (requestCode == REQUEST_CREDIT_CARD && resultCode == 1475) {
      MixpanelHelper.track(getActivity(), "Checkout: Add Credit Card", MixpanelHelper.createCartJson(cart));
      String stripeToken = data.getStringExtra("RESULT_TOKEN");
      CartPaymentMethod paymentMethod = data.getParcelableExtra("EXTRA_METHOD");

      // Two analytics events are sent here: one for adding the card and one for the change of
      // payment method.
      MixpanelHelper.track(getActivity(), "Checkout: Change Payment Method", MixpanelHelper.getCheckoutPaymentParams(checkoutManager.getCheckout(), paymentMethod));

      swipeRefreshLayout.setRefreshing(true);

      // This is activated as a result of adding a new credit card. This adds the payment method, stripe token and card info to our checkout and posts it to the API
      checkoutManager.updateCheckoutPayment(getActivity(), paymentMethod, stripeToken, data.getStringExtra("RESULT_CARD"));
    } else if (requestCode == REQUEST_PRODUCT || requestCode == REQUEST_STORE) {

      // Refresh the checkout after returning from a product or the store
      swipeRefreshLayout.setRefreshing(true);
      checkoutManager.fetchCheckout(getActivity());
    } else if (requestCode == REQUEST_NOTE && resultCode == Activity.RESULT_OK && data != null) {
      String result = data.getStringExtra("description");
      // replace every line break with a space
      String description = result.replaceAll(System.getProperty("line.separator"), " ");
      onNoteChanged(description);
    }
  }

  /**
   * Does nothing when the host does not implement Listener.
   */
  private void showLoading() {
    if (listener != null) {
      listener.onLoadingChanged(true);
    }
  }

  @Override public void onResume() {
    super.onResume();

    // Registering here and unregistering in onPause means bus events are delivered only while this
    // fragment is in the foreground.
    BusProvider.getInstance().register(this);

    // When a checkout already exists, the list is rebound and at most one outcome the manager
    // holds is replayed through the normal handler: completion first, then an update, then a
    // submit failure.
    if (checkoutManager.hasCheckout()) {
      adapter.setCheckout(checkoutManager.getCheckout());
      swipeRefreshLayout.setRefreshing(false);

      if(checkoutManager.isCompleted()) {
        onPurchaseCompleted(checkoutManager.getOrderCompletedEvent());
      } else if(checkoutManager.hasCheckoutUpdatedEvent()) {
        onCheckoutUpdated(checkoutManager.getCheckoutUpdatedEvent());
      } else if(checkoutManager.hasSubmitCheckoutFailedEvent()) {
        onSubmitCheckoutFailed(checkoutManager.getSubmitCheckoutFailedEvent());
      }
    }
  }

  @Override public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  @Override public void onProductClicked(CartItem cartItem) {
    loadProduct(cartItem);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is cleared first so only this fragment's checkout actions are shown.
    menu.clear();
    inflater.inflate(R.menu.menu_checkout_cart, menu);
  }

  /**
   * The super result is returned even when an item was handled here.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_delete) {
      deleteCart();
    } else if (item.getItemId() == R.id.action_open_store) {
      loadStore();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Opens an editor prefilled with the current email and posts the new value once it passes the
   * email pattern check.
   */
  @Override public void onEmailClicked() {
    String email = checkoutManager.getCheckout().getEmail();

    new ElletorEditTextDialog.Builder()
        .setDefaultValue(email)
        .setTitle(getString(R.string.hint_address_email))
        .setPositiveButtonTitle(getString(R.string.action_ok))
        .setNegativeButtonTitle(getString(R.string.action_cancel))
        .setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        .setListener(new ElletorEditTextDialog.Listener() {
          @Override public boolean onPositiveClick(ElletorEditTextDialog dialog, String value) {
            // This posts the new email to the API
            checkoutManager.updateCheckoutEmail(getActivity(), value);
            // Returning false from the dialog callbacks is consistent across all of them; its
            // effect is defined by ElletorEditTextDialog.
            return false;
          }

          @Override public boolean onNegativeClick(String value) {
            return false;
          }

          // The OK action is offered only for non-empty input that matches the platform's email
          // pattern.
          @Override public boolean isValid(String input) {
            return !TextUtils.isEmpty(input) && Patterns.EMAIL_ADDRESS.matcher(input).matches();
          }
        }).show(getActivity());
  }

  /**
   * Without a known address the user adds one; otherwise the current address opens for editing,
   * and both results are handled the same way in onActivityResult.
   */
  @Override public void onUpdateAddressClicked() {
    if (userAddress == null) {
      addAddress();
    }
    else {
      MixpanelHelper.track(getActivity(), "Checkout: Edit Shipping Address", MixpanelHelper.createCartJson(cart));
      editUserAddress(userAddress);
    }
  }

  @Override public void onUpdateShippingMethodClicked() {
    // The dialog starts with the first row checked and has no click listener, so the choice is
    // read from deliveryAdapter when OK is pressed.
    if(deliveryMethodDialog == null) {
      deliveryMethodDialog = new AlertDialog.Builder(getActivity(), R.style.Dialog).setTitle(R.string.error_empty_delivery)
          .setSingleChoiceItems(deliveryAdapter, 0, null)
          .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              CartShippingMethod newChoice = deliveryAdapter.getSelectedMethod();

              // A request is sent only when something was chosen and it differs from the current
              // method or there is none yet; choosing the same id just closes the dialog.
              if (newChoice != null && (!checkoutManager.getCheckout().hasShippingMethod() || !checkoutManager.getCheckout().getShippingMethodId().equals(newChoice.getId()))) {
                MixpanelHelper.track(getActivity(), "Checkout: Change Shipping Method", MixpanelHelper.createCartJson(cart));

                swipeRefreshLayout.setRefreshing(true);
                checkoutManager.updateCheckoutShipping(getActivity(), newChoice);
              }

              deliveryMethodDialog.dismiss();
            }
          }).create();
    }

    // Refilled on every open so the reused dialog shows the latest methods and the current
    // selection.
    deliveryAdapter.setShippingMethods(checkoutManager.getCheckout().getShippingMethods());
    deliveryAdapter.setSelectedMethod(checkoutManager.getCheckout().getShippingMethod());
    deliveryMethodDialog.show();
  }

  /**
   * Branches on the method id: the two PayPal ids are posted directly, "stripe" needs a card
   * token, and any other id does nothing.
   */
  @Override public void onUpdatePaymentMethodClicked(final CartPaymentMethod newChoice) {
    if (newChoice.getId().equals("paypal") || newChoice.getId().equals("paypal_credit_card")) {
      // A PayPal choice that already matches the checkout's method sends no request.
      if (!checkoutManager.getCheckout().hasPaymentMethod() || !checkoutManager.getCheckout().getPaymentMethodId().equals(newChoice.getId())) {
        MixpanelHelper.track(getActivity(), "Checkout: Change Payment Method", MixpanelHelper.getCheckoutPaymentParams(checkoutManager.getCheckout(), newChoice));

        // This posts the updated paypal entity to the API
        swipeRefreshLayout.setRefreshing(true);
        checkoutManager.updateCheckoutPayment(getActivity(), newChoice);
      }
    } else if (newChoice.getId().equals("stripe")) {

      // If we already have a payment method of stripe, do this. Else just take us to add a credit card
      if(checkoutManager.getCheckout().hasPaymentMethod() && checkoutManager.getCheckout().getPaymentMethodId().equals("stripe")) {
        // A card is already on the checkout, so the user must confirm before the card screen opens
        // to replace it.
        new ElletorAlertDialog.Builder(getActivity()).setMessage(R.string.alert_card_already_added)
            .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(CreditCardActivity.getIntent(getActivity(), newChoice), REQUEST_CREDIT_CARD);
              }
            }).setNegativeButton(R.string.action_cancel, null).create().show();
      } else {

        // A token kept from an earlier card lets the checkout switch back to card payment with the
        // saved token and digits, without reopening the card screen.
        if(!TextUtils.isEmpty(checkoutManager.getCheckout().getStripeToken())) {
          MixpanelHelper.track(getActivity(), "Checkout: Change Payment Method", MixpanelHelper.getCheckoutPaymentParams(checkoutManager.getCheckout(), newChoice));

          // This posts the checkout json to the API with the new stripe token
          swipeRefreshLayout.setRefreshing(true);
          checkoutManager.updateCheckoutPayment(getActivity(), newChoice, checkoutManager.getCheckout().getStripeToken(), checkoutManager.getCheckout().getCardDigits());
        } else {
          startActivityForResult(CreditCardActivity.getIntent(getActivity(), newChoice), REQUEST_CREDIT_CARD);
        }
      }
    }
  }

  @Override public void onPromoCodeClicked() {
    displayPromoCodeDialog();
  }

  @Override public void onNoteClicked() {
    displayNoteDialog();
  }

  /**
   * Orders are placed only when the checkout reports it can be; otherwise its error message is
   * shown, and nothing appears if that message is empty.
   */
  @Override public void onPlaceOrder() {
    if (checkoutManager.getCheckout().canCheckout()) {
      attemptPlaceOrder();
    } else {
      String error = checkoutManager.getCheckout().getErrorMessage(getActivity());
      if(!TextUtils.isEmpty(error)) {
        Snackbar.make(recyclerView, error, Snackbar.LENGTH_LONG).show();
      }
    }
  }

  @Override public void onTermsAndConditionsClicked() {
    MixpanelHelper.track(getActivity(), "Checkout: Show Terms and Conditions");
    startActivity(WebViewActivity.createInstance(
        getActivity(),
        checkoutManager.getCheckout().getStore().getTermsAndConditionUrl(),
        getString(R.string.label_terms)));
  }

  @Override public void onPrivacyPolicyClicked() {
    MixpanelHelper.track(getActivity(), "Checkout: Show Privacy Policy");
    startActivity(WebViewActivity.createInstance(
        getActivity(),
        "https://shop.example/privacy-policy",
        getString(R.string.settings_general_privacy)));
  }

  /**
   * Stores the consent state on the checkout and returns whether the order can now be placed.
   */
  @Override public boolean onCheckedConsentChanged(boolean isChecked) {
    checkoutManager.getCheckout().setConsentChecked(isChecked);

    return checkoutManager.getCheckout().canCheckout();
  }

  /**
   * Undoes the busy state set by any pending request: re-enables the order button and stops the
   * spinner.
   */
  @Subscribe public void onNoConnectionReveived(NoConnectionEvent event) {
    adapter.enablePlaceOrderButton();

    swipeRefreshLayout.setRefreshing(false);
    Snackbar.make(recyclerView, R.string.error_checkout_no_connection, Snackbar.LENGTH_LONG).show();
  }

  /**
   * On failure, or without a checkout, a dialog that cannot be cancelled closes the activity once
   * the user confirms.
   */
  @Subscribe public void onCheckoutReceived(CheckoutEvent event) {
    if (!event.isSuccess() || checkoutManager == null || checkoutManager.getCheckout() == null) {
      swipeRefreshLayout.setRefreshing(false);

      // Loading the checkout failed, so the screen is closed once the user confirms
      new ElletorAlertDialog.Builder(getActivity()).setCancelable(false)
          .setMessage(getString(R.string.error_cart))
          .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              getActivity().finish();
            }
          }).create().show();
      return;
    }

    // Events for other carts are ignored; for this one the list is shown and the saved address is
    // applied straight away.
    if (event.getCartToken().equals(cart.getToken())) {
      adapter.setCheckout(checkoutManager.getCheckout());
      setDefaultAddress();
    }
  }

  /**
   * With a saved address the spinner stays on until the resulting update event arrives; without
   * one it stops here.
   */
  private void setDefaultAddress() {
    UserAddress address = UserManager.getInstance().getUserAddress();

    // This posts the local user address found in UserManager to the API. This was already fetched when the checkout activity/fragment was opened
    if (address != null) {
      checkoutManager.updateCheckoutAddress(getActivity(), address);
    } else {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * A null address is passed through as well, which updates the checkout with no address after the
   * address is deleted.
   */
  private void setAddress(UserAddress address) {
    swipeRefreshLayout.setRefreshing(true);

    // This posts the given address to the API
    checkoutManager.updateCheckoutAddress(getActivity(), address);
  }

  /**
   * The manager is cleared on every update before any branch, as it is in onSubmitCheckoutFailed.
   */
  @Subscribe public void onCheckoutUpdated(CheckoutUpdatedEvent event) {
    checkoutManager.clear();

    if (!event.isSuccess()) {
      swipeRefreshLayout.setRefreshing(false);
      Snackbar.make(recyclerView, event.getCartError().getUpdateErrorMessage(getActivity()), Snackbar.LENGTH_LONG).show();
    } else {
      if(event.getCheckout() == null) { // check here just in case some other errors occur
        Snackbar.make(recyclerView, getString(R.string.error_something_went_wrong), Snackbar.LENGTH_LONG).show();
        return;
      }

      // A successful update without a shipping address tries the saved address again; in every
      // other case the spinner simply stops.
      if (!event.getCheckout().hasShippingAddress()) {
        setDefaultAddress();
      }
      else if (!event.getCheckout().hasShippingMethod()) {
        swipeRefreshLayout.setRefreshing(false);
      }
      else {
        swipeRefreshLayout.setRefreshing(false);
      }
      adapter.setCheckout(checkoutManager.getCheckout());
    }
  }

  /**
   * Re-enables the order button and opens PayPal only when the event's checkout id matches the
   * current checkout.
   */
  @Subscribe public void onPaypalRequested(PayPalRequestedEvent event) {
    adapter.enablePlaceOrderButton();
    swipeRefreshLayout.setRefreshing(false);

    if(checkoutManager == null || checkoutManager.getCheckout() == null) {
      Snackbar.make(recyclerView, getString(R.string.error_checkout_generic), Snackbar.LENGTH_LONG).show();
      return;
    }

    if(event.getCheckoutId().equals(checkoutManager.getCheckout().getCheckoutId())) {
      Intent paypalIntent = PayPalActivity.getIntent(getActivity(), checkoutManager.getCheckout().getCheckoutId(), event.getRedirectUrl());
      startActivityForResult(paypalIntent, REQUEST_PAYPAL);
    }
  }

  /**
   * Resets all busy states, then either resumes payment at the PayPal redirect the event carries
   * or shows the event's error.
   */
  @Subscribe public void onSubmitCheckoutFailed(SubmitCheckoutFailedEvent event) {
    adapter.enablePlaceOrderButton();

    checkoutManager.clear();
    swipeRefreshLayout.setRefreshing(false);
    if(listener != null) {
      listener.onLoadingChanged(false);
    }

    if (event.isPayPalRedirect()) {
      String paypalRedirect = event.getPayPalRedirect();
      Intent paypalIntent = PayPalActivity.getIntent(getActivity(), checkoutManager.getCheckout().getCheckoutId(), paypalRedirect);
      startActivityForResult(paypalIntent, REQUEST_PAYPAL);
    } else {
      Snackbar.make(recyclerView, event.getErrorMessage(getActivity()), Snackbar.LENGTH_LONG).show();
    }
  }

  /**
   * Order has successfully been placed. This completes the checkout and shows the receipt
   * @param event contains the id of the order
   */
  @Subscribe public void onPurchaseCompleted(OrderCompletedEvent event) {
    // Also called from onResume when completion happened while the fragment was paused; it opens
    // the receipt and closes the checkout screen.
    MixpanelHelper.track(getActivity(), "Checkout: Complete", MixpanelHelper.getCheckoutCompleteParam(checkoutManager.getCheckout(), event.getOrderId()));

    Intent receiptIntent = CheckoutReceiptActivity.getIntent(getActivity(), checkoutManager.getCheckout());
    startActivity(receiptIntent);

    getActivity().finish();
  }

  private void attemptPlaceOrder() {
    // The button is enabled again by the no-connection, PayPal-requested and submit-failed
    // handlers.
    adapter.disablePlaceOrderButton(); //so that user cant click on place order again and again

    MixpanelHelper.track(getActivity(), "Checkout: Submit", MixpanelHelper.getCheckoutSubmitParam(checkoutManager.getCheckout()));

    // This posts the completed checkout json to the API
    swipeRefreshLayout.setRefreshing(true);
    checkoutManager.submitCheckout(getActivity());
  }

  private void addAddress() {
    // A null address opens the editor empty; EDIT_ADDRESS is used instead when an address is
    // passed.
    Intent intent = EditShippingAddressActivity.createIntent(getActivity(), null);
    startActivityForResult(intent, ADD_ADDRESS);
  }

  public void editUserAddress(UserAddress userAddress) {
    Intent intent = EditShippingAddressActivity.createIntent(getActivity(), userAddress);
    startActivityForResult(intent, EDIT_ADDRESS);
  }

  /**
   * Opens the cart item's product in its store; the list is refetched on return because
   * REQUEST_PRODUCT is handled in onActivityResult.
   */
  private void loadProduct(CartItem cartItem) {
    JSONObject props = MixpanelHelper.createCartJson(cart);
    MixpanelHelper.addParam(props, "Product ID", cartItem.getProduct().getId());
    MixpanelHelper.track(getActivity(), "Cart: Open Product", props);

    Intent intent = ProductsExplorerActivity.createInstance(getActivity(), cart.getStore().getId(), cartItem.getProduct().getId());
    startActivityForResult(intent, REQUEST_PRODUCT);
  }

  /**
   * Opens the cart's store, also refetching on return through REQUEST_STORE.
   */
  private void loadStore() {
    MixpanelHelper.track(getActivity(), "Cart: Open Store", MixpanelHelper.createCartJson(cart));

    Intent intent = StorefrontActivity.createInstance(getActivity(), cart.getStore());
    startActivityForResult(intent, REQUEST_STORE);
  }

  /**
   * The promo code is only required to be non-empty; the API decides whether it applies.
   */
  private void displayPromoCodeDialog() {
    new ElletorEditTextDialog.Builder().setTitle(getString(R.string.label_enter_promo_code))
        .setPositiveButtonTitle(getString(R.string.action_apply))
        .setNegativeButtonTitle(getString(R.string.action_cancel))
        .setListener(new ElletorEditTextDialog.Listener() {
          @Override public boolean onPositiveClick(ElletorEditTextDialog dialog, String value) {
            MixpanelHelper.track(getActivity(), "Checkout: Add Promo Code", MixpanelHelper.getPromoCodeParam(value, cart));

            // This posts the promo code to the API
            swipeRefreshLayout.setRefreshing(true);
            checkoutManager.updateCheckoutPromo(getActivity(), value);
            return false;
          }

          @Override public boolean onNegativeClick(String value) {
            return false;
          }

          @Override public boolean isValid(String input) {
            return !TextUtils.isEmpty(input);
          }
        }).show(getActivity());
  }

  /**
   * Opens the description editor with the current note and the MAX_LENGTH_NOTE limit; the result
   * comes back under REQUEST_NOTE.
   */
  public void displayNoteDialog() {
    String title = getString(R.string.checkout_action_note);
    String hint = getString(R.string.checkout_hint_leave_note);
    String text = checkoutManager.getCheckout().getNote();

    Intent intent = EditDescriptionActivity.createInstance(getActivity(), text, hint, "", title, MAX_LENGTH_NOTE);
    startActivityForResult(intent, REQUEST_NOTE);
  }

  /**
   * Unlike the other updates, this one does not switch the spinner on.
   */
  public void onNoteChanged(String note) {
    checkoutManager.updateCheckoutNote(getActivity(), note);
  }


  /**
   * Removing the only item deletes the whole cart; a list of one item leads to deleteCart, while
   * longer lists delete just that item.
   */
  @Override public void deleteItemFromCart(CartItem item) {
    if (cart.getItems().size() == 1) {
      deleteCart();
    } else {
      JSONObject props = MixpanelHelper.createCartJson(cart);
      MixpanelHelper.addParam(props, "Cart Item ID", item.getId());
      MixpanelHelper.track(getActivity(), "Cart: Delete Item", props);

      swipeRefreshLayout.setRefreshing(true);
      CartManager.getInstance().deleteCartItem(getActivity(), cart.getToken(), item);
    }
  }

  private void deleteCart() {
    MixpanelHelper.track(getActivity(), "Cart: Delete Cart", MixpanelHelper.createCartJson(cart));
    CartManager.getInstance().deleteCart(getActivity(), cart);
  }

  /**
   * Tokens are compared ignoring case; on success the screen goes back, and the null checks skip
   * the UI when the view or activity is gone.
   */
  @Subscribe public void onCartDeleted(CartDeletedEvent event) {
    if (event.getCartToken().equalsIgnoreCase(cart.getToken())) {
      if (event.isSuccess()) {
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
      } else {
        if (recyclerView != null && recyclerView.getContext() != null) {
          Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Sends the new quantity through the shared CartManager; the result arrives in onCartUpdated.
   */
  @Override public void updateItemQuantity(CartItem item, int quantity) {
    JSONObject props = MixpanelHelper.createCartJson(cart);
    MixpanelHelper.addParam(props, "Cart Item ID", item.getId());
    MixpanelHelper.addParam(props, "Quantity", quantity);
    MixpanelHelper.track(getActivity(), "Cart: Change Quantity", props);

    swipeRefreshLayout.setRefreshing(true);
    CartManager.getInstance().updateCartItem(getActivity(), cart.getToken(), item, quantity);
  }

  /**
   * On success the checkout is refetched so totals match the cart; on failure the error becomes a
   * CheckoutUpdatedEvent, so onCheckoutUpdated shows it and stops the spinner.
   */
  @Subscribe public void onCartUpdated(CartUpdatedEvent event) {
    if (event.getCartToken().equalsIgnoreCase(cart.getToken())) {
      if (event.isSuccess()) {
        // Update the cart at the checkout level
        checkoutManager.fetchCheckout(getActivity());
      } else {
        CheckoutUpdatedEvent e;
        try {
          // If the error body cannot be read as a CartError, or reads as null, a generic update
          // message is used.
          CartError error = (CartError) event.getError().getBodyAs(CartError.class);
          e = new CheckoutUpdatedEvent(error != null ? error
              : new CartError(getResources().getString(R.string.error_checkout_update)));
        } catch (Exception ex) {
          String errorMessage = getResources().getString(R.string.error_checkout_update);
          e = new CheckoutUpdatedEvent(new CartError(errorMessage));
        }

        BusProvider.getInstance().post(e);
      }
    }
  }


  /**
   * Implemented by the host activity to show or hide a loading state while a payment completes.
   */
  public interface Listener {
    void onLoadingChanged(boolean isLoading);
  }
}
