/*
 * Lets a merchant mark an order as shipped, optionally with a tracking number, a carrier and an
 * email message to the customer. The order and store id come from the launching intent. The store
 * comes from the UserManager cache or from an API request whose reply arrives on the Otto bus. Its
 * shipping message template is then fetched and filled in, while a carrier list requested through
 * OrderManager also comes back over the bus. The bus is only registered between onResume and
 * onPause, so replies posted while the screen is paused are not received. Pressing ship sends the
 * form through OrderManager.shipOrder and returns the updated order as RESULT_OK, or shows an
 * error and stays open.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.CarriersEvent;
import com.elletor.android.merchant.api.event.StoreErrorEvent;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.merchant.model.Carrier;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.ShippingMessage;
import com.elletor.android.merchant.model.error.ShipOrderError;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorEditText;
import com.elletor.android.ui.widget.ElletorTextInputLayout;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.SpanUtil;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShipOrderActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code callers can use when starting this screen for a result.
     */
    public static final int REQUEST_SHIP = 333;
    /**
     * Key for both the incoming order extra and the updated order placed in the result intent by
     * orderShipSuccess.
     */
    public static final String ORDER = "ORDER";
    private static final String STORE_ID = "STORE_ID";

    private Order order;
    private String storeId;
    /**
     * Null until the first updateCarriers call. After that it holds at least the "other" entry,
     * and after a successful CarriersEvent it holds the fetched carriers with "other" appended
     * last.
     */
    private ArrayList<Carrier> carriers;
    /**
     * Carrier shown in txtCarrier. When it is the "other" entry, the shipping company field is
     * visible and its text is sent as the company.
     */
    private Carrier selectedCarrier;

    private View scrollView;
    private View viewEmptyContainer;
    private Button shipButton;
    private TextView txtCarrier;
    private CheckBox checkBox;
    private View editShipMessageContainer;
    private TextInputLayout inputShipMessage;
    private ElletorEditText editShipMessage;
    private ElletorEditText editShippingCompany;
    private ElletorEditText editTrackingNumber;
    private ElletorTextInputLayout inputTrackingNumber;

    /**
     * onCreate reads both extras back and calls order.getShippingLabel() without a null check, so
     * a non-null order must be passed.
     */
    public static Intent newInstance(Context context, String storeId, Order order) {
        Intent intent = new Intent(context, ShipOrderActivity.class);

        intent.putExtra(ORDER, order);
        intent.putExtra(STORE_ID, storeId);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ship_order);
        // Canceled is the default so leaving by back reports nothing shipped; only
        // orderShipSuccess replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        order = getIntent().getParcelableExtra(ORDER);
        storeId = getIntent().getStringExtra(STORE_ID);

        View progressSpinner = findViewById(R.id.spinner);
        progressSpinner.setVisibility(View.VISIBLE);
        viewEmptyContainer = findViewById(R.id.viewEmptyContainer);
        scrollView = findViewById(R.id.scrollView);
        // The form stays hidden until the shipping message request finishes, whether it succeeds
        // or fails.
        scrollView.setVisibility(View.GONE);
        ElletorTextView txtEmpty = (ElletorTextView) findViewById(R.id.txtEmpty);
        txtEmpty.setVisibility(View.GONE);

        editShipMessageContainer = findViewById(R.id.editShipMessageContainer);
        editShipMessage = (ElletorEditText) editShipMessageContainer
                .findViewById(R.id.editShipMessage);
        inputShipMessage = (TextInputLayout) findViewById(R.id.inputShipMessage);
        editShippingCompany = (ElletorEditText) findViewById(R.id.editShippingCompany);
        // The order's shipping label prefills the company field and is later matched by name
        // against fetched carriers.
        editShippingCompany.setText(order.getShippingLabel());
        editTrackingNumber = (ElletorEditText) findViewById(R.id.editTrackingNumber);
        // Clears a tracking-number error set by orderShipFailure as soon as the user edits the
        // field. inputTrackingNumber is assigned a few lines below, before any edit can fire this
        // watcher.
        editTrackingNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(inputTrackingNumber.getError())) {
                    inputTrackingNumber.setError(null, true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
        });
        inputTrackingNumber = (ElletorTextInputLayout) findViewById(R.id.inputTrackingNumber);
        shipButton = (Button) findViewById(R.id.btnShip);
        txtCarrier = (TextView) findViewById(R.id.txtCarrier);
        checkBox = (CheckBox) findViewById(R.id.checkBox);

        shipButton.setOnClickListener(this);
        txtCarrier.setOnClickListener(this);

        TextView txtTrackingInfo = (TextView) findViewById(R.id.txtTrackingInfo);
        // The HTML string's links become clickable through LinkMovementMethod, then SpanUtil
        // post-processes the URL spans.
        txtTrackingInfo.setText(Html.fromHtml(
                getString(R.string.order_ship_tracking_info)));
        txtTrackingInfo.setMovementMethod(LinkMovementMethod.getInstance());
        SpanUtil.makeURLSpanInternal(txtTrackingInfo);

        // A cached store skips straight to the shipping message. Otherwise the store request is
        // answered by onStoreLoaded or onStoreLoadError once onResume has registered the bus.
        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        if (store == null) {
            MerchantApiHelper.getStore(this, storeId);
        } else {
            loadShippingMessage(store);
        }

        setupToolbar();

        // Only warns; the store and message loads above still proceed.
        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(scrollView);
        }
    }

    @Subscribe
    public void onStoreLoaded(PrivateStore store) {
        // A null store is reported like a lost connection, and since loadShippingMessage is not
        // called, the form is not revealed on this path.
        if (store != null) {
            loadShippingMessage(store);
        } else {
            LogHelper.logNoConnectionSnackbar(scrollView);
        }
    }

    @Subscribe
    public void onStoreLoadError(StoreErrorEvent event) {
        LogHelper.logNoConnectionSnackbar(scrollView);
    }

    /**
     * Runs on every resume. Only the first call seeds the list with the "other" entry, selects it
     * and requests the real carriers; later calls just refresh the dropdown arrow.
     */
    private void updateCarriers() {
        if (carriers == null) {
            carriers = new ArrayList<>();
            carriers.add(Carrier.createOther(this));
            setSelectedCarrier(carriers.get(0));

            OrderManager.getInstance().getCarriers(this, storeId);
        }
        updateCarrierApperance();
    }

    private void setSelectedCarrier(Carrier carrier) {
        selectedCarrier = carrier;
        txtCarrier.setText(selectedCarrier.getName());
        // The parent of the company field, its input wrapper, is toggled so label and field hide
        // together when a known carrier is chosen.
        int visibility = selectedCarrier.isOther() ? View.VISIBLE : View.GONE;
        ((View) editShippingCompany.getParent()).setVisibility(visibility);
    }

    /**
     * One entry means only the seeded "other" exists, so there is nothing to choose: no arrow and
     * no dialog.
     */
    private boolean hasCarrierOptions() {
        return carriers != null && carriers.size() > 1;
    }

    private void updateCarrierApperance() {
        if (hasCarrierOptions()) {
            txtCarrier.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
        } else {
            txtCarrier.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Subscribe
    public void onCarriersEvent(CarriersEvent event) {
        // Events for other stores are ignored. On failure the list keeps just the seeded "other"
        // entry.
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            if (event.isSuccess()) {
                 carriers = event.getCarriers();
                // Auto-selection only happens while the user is still on "other", so a manual
                // choice is never overridden. For example, with label "UPS" and fetched [USPS,
                // UPS], UPS is selected and the list becomes [USPS, UPS, Other].
                if (selectedCarrier != null && selectedCarrier.isOther()) {
                    for (Carrier carrier : carriers) {
                        if (TextUtils.equals(order.getShippingLabel(), carrier.getName())) {
                            setSelectedCarrier(carrier);
                            break;
                        }
                    }
                }
                // A fresh "other" is appended so it is always the last option, which
                // showCarriersDialog uses as its fallback.
                carriers.add(Carrier.createOther(this));
            }
            updateCarrierApperance();
        }
    }

    /**
     * Both callbacks reveal the form; only success fills in the message, so a failed request
     * leaves the checkbox unchecked and the ship button sending no email.
     */
    private void loadShippingMessage(final PrivateStore store) {
        MerchantApiHelper.getStoresShippingMessage(this,
                storeId,
                new Callback<ShippingMessage>() {
                    @Override
                    public void success(final ShippingMessage shippingMessage, Response response) {
                        scrollView.setVisibility(View.VISIBLE);
                        viewEmptyContainer.setVisibility(View.GONE);
                        shippingMessageLoaded(store, shippingMessage);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        viewEmptyContainer.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void shippingMessageLoaded(PrivateStore store, ShippingMessage shippingMessage) {
        // The listener is attached before setChecked below, so checking the box there runs
        // updateAppearance and shows the message container.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAppearance(isChecked);
            }
        });

        // Without a template the box is unchecked, and shipOrder then sends a null email.
        if (shippingMessage == null || shippingMessage.getText() == null) {
            checkBox.setChecked(false);
            editShipMessage.setVisibility(View.GONE);
        } else {
            String text = shippingMessage.getText();
            // Each placeholder is replaced only when its value is known; unknown ones stay as
            // literal text. For example, "Hi {customer_name}" with name "Sam" becomes "Hi Sam".
            if (order != null && order.getName() != null) {
                text = text.replace("{customer_name}", order.getName());
            }
            if (store != null) {
                if (store.getName() != null) {
                    text = text.replace("{store_name}", store.getName());
                }
                if (store.getStoreUrl() != null) {
                    text = text.replace("{store_url}", store.getStoreUrl());
                }
                if (store.getContactEmail() != null) {
                    text = text.replace("{store_email}", store.getContactEmail());
                }
            }
            checkBox.setChecked(true);
            // Hint animation is switched off around setText so the floating hint moves up at once
            // instead of animating for programmatic text.
            inputShipMessage.setHintAnimationEnabled(false);
            editShipMessage.setText(text);
            inputShipMessage.setHintAnimationEnabled(true);
            editShipMessage.setVisibility(View.VISIBLE);
        }
    }

    private void updateAppearance(boolean checked) {
        // The checkbox drives both whether the message editor is shown and whether the button
        // reads as a ship-with-email action.
        editShipMessageContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
        shipButton.setText(checked
                ? R.string.order_ship_submit_email
                : R.string.order_ship_submit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The toolbar's up arrow goes through onBackPressed, so it also clears the button text and
        // keeps the canceled result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // The checkbox state may have been restored, so appearance is reapplied. updateCarriers
        // runs after register so the CarriersEvent reply can be delivered here.
        updateAppearance(checkBox.isChecked());
        updateCarriers();
    }

    @Override
    public void onBackPressed() {
        // Clear the button text before leaving the screen
        shipButton.setText(null);
        super.onBackPressed();
    }

    private void shipOrder() {
        // Disabled to block a second submission. Only orderShipFailure re-enables it, because
        // success finishes the activity.
        shipButton.setEnabled(false);

        String email = editShipMessage.getText().toString();
        String code = editTrackingNumber.getText().toString();
        String company = editShippingCompany.getText().toString();
        String carrierId = null;

        // A real carrier overrides any typed company with its own name and supplies its id;
        // "other" sends the typed text with a null id.
        if (selectedCarrier != null && !selectedCarrier.isOther()) {
            carrierId = selectedCarrier.getId();
            company = selectedCarrier.getName();
        }

        // The message text is sent as the email only when the box is checked and the text is
        // non-empty.
        if (email.length() < 1 || !checkBox.isChecked()) {
            email = null;
        }

        // Empty tracking number and company are sent as null rather than empty strings.
        if (code.length() < 1) {
            code = null;
        }

        if (company.length() < 1) {
            company = null;
        }

        final ElletorProgressDialog progressDialog = ElletorProgressDialog.showLoading(this,
                getString(R.string.order_shipping));

        // The analytics event is recorded when the request starts, before its outcome is known.
        MixpanelHelper.track(this, "Order: Ship",
                MixpanelHelper.createOrderIdAndStoreIdParams(order.getId(), storeId));

        OrderManager.getInstance().shipOrder(this,
                storeId,
                order.getId(),
                email,
                code,
                company,
                carrierId,
                new Callback<Void>() {

                    @Override
                    public void success(Void unused, Response response) {
                        ElletorProgressDialog.safeDismissDialog(progressDialog);
                        orderShipSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ElletorProgressDialog.safeDismissDialog(progressDialog);
                        orderShipFailure(error);
                    }
                });
    }

    private void orderShipFailure(RetrofitError error) {
        shipButton.setEnabled(true);
        scrollView.setVisibility(View.VISIBLE);
        boolean handled = false;
        // Only a response body can carry a ShipOrderError. Any parse problem, including a null
        // body object, is swallowed and falls through to the generic snackbar.
        if (error != null && error.getResponse() != null) {
            try {
                ShipOrderError shipError = (ShipOrderError) error.getBodyAs(ShipOrderError.class);
                if (shipError.hasInvalidTrackingNumber()) {
                    // This error stays on the field until the tracking number watcher clears it on
                    // the next edit.
                    inputTrackingNumber.setError(getString(R.string.order_ship_tracking_mismatch));
                    handled = true;
                }
            } catch (Exception ex) {
                // Do nothing
            }
        }

        if (!handled) {
            Snackbar.make(scrollView, R.string.error_something_went_wrong,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    private void orderShipSuccess() {
        Intent intent = new Intent();
        // Only the local copy is marked shipped and returned, so the caller can update its own
        // display without reloading.
        order.setDisplayStatus("shipped");
        intent.putExtra(ORDER, order);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Without an order number the layout's default title is kept.
        if (order != null && order.getNumber() != null) {
            ToolbarUtil.setToolbarTitle(toolbar, getString(
                    R.string.merchant_order_ship_activity_title, order.getNumber()));
        }

        setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View view) {
        if (view == shipButton) {
            shipOrder();
        } else if (view == txtCarrier) {
            showCarriersDialog();
        }
    }

    private void showCarriersDialog() {
        if (hasCarrierOptions()) {
            // checkedIdx becomes the first entry equal to the current selection.
            int checkedIdx = -1;
            CharSequence carrierNames[] = new CharSequence[carriers.size()];
            for (int i = 0; i < carriers.size(); i++) {
                Carrier carrier = carriers.get(i);
                carrierNames[i] = carrier.getName();
                if (checkedIdx == -1 && carrier.equals(selectedCarrier)) {
                    checkedIdx = i;
                }
            }
            // No match happens, for example, when the selection is the seeded "other" object and
            // Carrier.equals does not match it to the appended one. Three entries with no match
            // give index 2, the "other" entry.
            if (checkedIdx == -1) {
                // Default to last
                checkedIdx = carrierNames.length - 1;
            }
            new AlertDialog.Builder(this, R.style.Dialog)
                    .setSingleChoiceItems(carrierNames, checkedIdx,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking an item applies it and closes the dialog, so a single tap
                            // confirms the choice.
                            setSelectedCarrier(carriers.get(which));
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
}
