/*
 * Collects and submits a refund for one order: the order comes in as an intent extra, the merchant
 * chooses a full or partial refund, a reason and whether to restock, and the refund button shows
 * the amount that would be refunded. Tapping the button runs getError, and only when it returns
 * nothing does refundOrder show a progress dialog and pass the request to OrderManager. The
 * outcome arrives asynchronously as an OrderRefundEvent on the Otto bus, which this activity stays
 * registered to from onCreate to onDestroy. On success the updated order is returned to the caller
 * as the activity result.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.merchant.api.event.OrderRefundEvent;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorCheckbox;
import com.elletor.android.ui.widget.ElletorPriceEditText;
import com.elletor.android.ui.widget.ElletorRadioButton;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.TypefaceSpan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

public class RefundOrderActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Key used both for the order passed in by createIntent and for the refunded order put back
     * into the result intent.
     */
    public static final String ORDER = "ORDER";
    private static final String STORE_ID = "STORE_ID";
    /**
     * The popup lists these in array order, so a clicked position indexes straight back into this
     * array; each id is what is sent to OrderManager and each resource is the label shown.
     */
    private static final RefundReason[] REASONS = new RefundReason[]{
            new RefundReason("item_out_of_stock", R.string.order_refund_reason_item_out_of_stock),
            new RefundReason("item_not_as_described", R.string.order_refund_reason_item_not_as_described),
            new RefundReason("item_damage_during_delivery", R.string.order_refund_reason_item_damage_during_delivery),
            new RefundReason("item_not_delivered_or_delayed", R.string.order_refund_reason_item_not_delivered_or_delayed),
            new RefundReason("shipping_cost", R.string.order_refund_reason_shipping_cost),
            new RefundReason("agreement", R.string.order_refund_reason_agreement),
            new RefundReason("item_returned", R.string.order_refund_reason_item_returned)
    };

    private Order order;
    private String storeId;

    /**
     * Latest amount string reported by the price field; null means no usable partial amount, which
     * getError reports as too low.
     */
    private String partialAmount = null;
    private ElletorProgressDialog progressDialog;

    // ui widgets
    private RadioGroup radioGroup;
    private ElletorRadioButton radioBtnFull;
    private ElletorRadioButton radioBtnPartial;
    private ElletorPriceEditText priceEditText;
    private Button spinnerReason;
    private TextView disclaimer;
    private ElletorCheckbox checkboxRestock;
    private Button btnRefund;
    /**
     * Stays null until a reason is picked from the popup; getError blocks submission while it is
     * null.
     */
    private RefundReason currentReason;

    /**
     * Built lazily on first use and then reused, so its adapter and anchor are set only once.
     */
    private ListPopupWindow popupMenu = null;

    public static Intent createIntent(Context context, String storeId, Order order) {
        Intent intent = new Intent(context, RefundOrderActivity.class);
        intent.putExtra(ORDER, order);
        intent.putExtra(STORE_ID, storeId);
        return intent;
    }

    /**
     * The bus is registered from onCreate until the activity is destroyed, so a refund event
     * posted while it is paused is still received.
     */
    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refund_order);

        order = getIntent().getParcelableExtra(ORDER);
        storeId = getIntent().getStringExtra(STORE_ID);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_refund, order.getNumber()));

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioBtnFull = (ElletorRadioButton) findViewById(R.id.radioFullRefund);
        radioBtnPartial = (ElletorRadioButton) findViewById(R.id.radioPartialRefund);
        priceEditText = (ElletorPriceEditText) findViewById(R.id.priceEditText);
        spinnerReason = (Button) findViewById(R.id.spinnerReason);
        disclaimer = (TextView) findViewById(R.id.disclaimer);
        checkboxRestock = (ElletorCheckbox) findViewById(R.id.checkboxRestock);
        btnRefund = (Button) findViewById(R.id.btnRefund);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        // The platform line separator marks where the bold title ends and the grey subtitle begins
        // in the radio button texts built below.
        final String lineBreak = System.getProperty("line.separator");

        // set Refund text
        SpannableStringBuilder radioBtnFullStringBuilder = new SpannableStringBuilder();
        radioBtnFullStringBuilder.append(getString(R.string.order_refund_full));
        radioBtnFullStringBuilder.append(lineBreak);
        radioBtnFullStringBuilder.append(getString(R.string.order_refund_full_label,
                PriceFormatHelper.getPriceWithCurrency(this, order.getCurrency(), order.getRefundableTotal(), order.getCurrency(), false)));


        // The title span runs from 0 to the first separator and the grey span runs from that
        // separator to the end, so the title and the amount line get different styles.
        radioBtnFullStringBuilder.setSpan(new TextAppearanceSpan(this, R.style.black_large),
                0, radioBtnFullStringBuilder.toString().indexOf(lineBreak), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        radioBtnFullStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_medium)),
                radioBtnFullStringBuilder.toString().indexOf(lineBreak), radioBtnFullStringBuilder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        radioBtnFull.setText(radioBtnFullStringBuilder);

        SpannableStringBuilder radioBtnPartialStringBuilder = new SpannableStringBuilder();
        radioBtnPartialStringBuilder.append(getString(R.string.order_refund_partial));
        radioBtnPartialStringBuilder.append(lineBreak);
        radioBtnPartialStringBuilder.append(getString(R.string.order_refund_partial_label));


        radioBtnPartialStringBuilder.setSpan(new TextAppearanceSpan(this, R.style.black_large),
                0, radioBtnPartialStringBuilder.toString().indexOf(lineBreak), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        radioBtnPartialStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_medium)),
                radioBtnPartialStringBuilder.toString().indexOf(lineBreak), radioBtnPartialStringBuilder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        radioBtnPartial.setText(radioBtnPartialStringBuilder);

        // setup radio buttons
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioFullRefund:
                        priceEditText.setEnabled(false);
                        btnRefund.setText(getButtonLabel(order.getRefundableTotal()));
                        break;
                    case R.id.radioPartialRefund:
                        priceEditText.setEnabled(true);
                        KeyboardUtil.showKeyboard(RefundOrderActivity.this, priceEditText);
                        btnRefund.setText(getButtonLabel(partialAmount));
                        break;
                }
            }
        });
        // The listener is attached first so this initial check runs it and leaves the amount field
        // disabled.
        radioGroup.check(R.id.radioFullRefund);

        // Setup editText price
        priceEditText.setMarginTop(false);
        priceEditText.setHint(getString(R.string.hint_order_refund_partial));
        priceEditText.setCurrency(order.getCurrency());
        priceEditText.setPrice(null);
        priceEditText.setListener(new ElletorPriceEditText.Listener() {
            @Override
            public void onPriceChanged(String price) {
                // Each change updates both the amount used for validation and submission and the
                // button label.
                partialAmount = price;
                btnRefund.setText(getButtonLabel(partialAmount));

            }

            @Override
            public void onEmptyInput(boolean shouldOverrideValue) {
                // Only clears the amount; getError then rejects a partial refund as too low.
                partialAmount = null;
            }
        });

        // Setup reason
        spinnerReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReasonPopUpMenu(v);
            }
        });

        // Setup disclaimer
        final SpannableStringBuilder disclaimerStringBuilder = new SpannableStringBuilder();
        disclaimerStringBuilder.append(getString(R.string.order_refund_disclaimer_important));
        // The span is applied before anything else is appended, and with exclusive bounds it does
        // not grow, so it covers only the first string.
        disclaimerStringBuilder.setSpan(new TypefaceSpan(this, 3), 0,
                disclaimerStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimerStringBuilder.append(" ");
        disclaimerStringBuilder.append(getString(R.string.order_refund_disclaimer_ligne_1));
        disclaimerStringBuilder.append(lineBreak);
        disclaimerStringBuilder.append(lineBreak);
        disclaimerStringBuilder.append(getString(R.string.order_refund_disclaimer_ligne_2));
        disclaimer.setText(disclaimerStringBuilder);

        // Restock
        checkboxRestock.setText(getResources().getQuantityString(R.plurals.order_refund_restock, order.getNumberOfItems(), order.getNumberOfItems()));
        btnRefund.setText(getButtonLabel(order.getRefundableTotal()));
        btnRefund.setOnClickListener(this);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on any touch in the scroll view; returning false leaves the
                // event for the scroll view to handle.
                KeyboardUtil.hideKeyboard(RefundOrderActivity.this);
                return false;
            }
        });

        // Registered last, after every field the event handler reads has been set.
        BusProvider.getInstance().register(this);
    }

    private String getButtonLabel(String amount) {
        return getString(R.string.order_refund_btn_refund, PriceFormatHelper.getPriceWithCurrency(this, order.getCurrency(), amount, order.getCurrency(), false));
    }

    /**
     * The first call builds the popup from REASONS in order and anchors it to the given view;
     * later calls only show the existing popup.
     */
    private void showReasonPopUpMenu(View anchor) {
        if (popupMenu == null) {
            popupMenu = new ListPopupWindow(this);
            popupMenu.setAnchorView(anchor);
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            for (RefundReason reason : REASONS) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", getString(reason.getResId()));
                fillMaps.add(map);
            }
            SimpleAdapter simpleAdapter = new SimpleAdapter(
                    this,
                    fillMaps,
                    R.layout.item_spinner,
                    new String[]{"name"},
                    new int[]{R.id.text}
            );
            popupMenu.setAdapter(simpleAdapter);
            popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter rows are built from REASONS in the same order, so the position
                    // maps directly to the reason.
                    currentReason = REASONS[position];
                    updateReason(currentReason);
                    popupMenu.dismiss();
                }
            });
        }
        popupMenu.show();

    }

    private void updateReason(RefundReason currentReason) {
        spinnerReason.setText(getString(currentReason.getResId()));
    }

    @Override
    public void onClick(View v) {
        // Validation errors are shown in a snackbar; the request is only sent when getError
        // returns null.
        String error = getError();
        if (TextUtils.isEmpty(error)) {
            refundOrder();
        } else {
            Snackbar.make(v, error, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    private void refundOrder() {
        // The dialog stays up until onOrderRefunded receives the event for this order.
        progressDialog = ElletorProgressDialog.showLoading(this, "");

        final boolean isTotal = radioGroup.getCheckedRadioButtonId() == R.id.radioFullRefund;
        final boolean restock = checkboxRestock.isChecked();

        // currentReason is non-null here because getError rejects a missing reason; a null amount
        // marks a full refund and a partial refund sends the entered string.
        OrderManager.getInstance().refundOrder(this, order, currentReason.getId(), restock, isTotal ? null : partialAmount);
    }

    @Subscribe
    public void onOrderRefunded(OrderRefundEvent event) {
        // Refund events for other orders on the shared bus are ignored.
        if (event.getOrder().getId().equals(order.getId())) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);

            if (event.isSuccess()) {
                // The launching intent is reused with its ORDER extra replaced, so the caller
                // reads the refunded order under the same key it sent.
                Intent intent = getIntent();
                intent.putExtra(ORDER, event.getOrder());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Snackbar.make(btnRefund, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Returns the first problem found, checking the partial amount before the reason, or null when
     * the refund can be sent.
     */
    private String getError() {
        if (radioGroup.getCheckedRadioButtonId() == R.id.radioPartialRefund) {
            if (partialAmount == null) {
                return getString(R.string.error_refund_amount_too_low);
            } else {
                // Both values are parsed as integers and scaled by the currency's default fraction
                // digits, so with two digits "2500" becomes 25.00. Because both use the same
                // scale, comparing them matches comparing the raw integers.
                Currency currency = Currency.getInstance(order.getCurrency());
                BigDecimal bigDecimalRefundableTotal = new BigDecimal(new BigInteger(order.getRefundableTotal()), currency.getDefaultFractionDigits());
                BigDecimal bigDecimalAmount = new BigDecimal(new BigInteger(partialAmount), currency.getDefaultFractionDigits());

                // check > 0 and <= total
                if (bigDecimalRefundableTotal.compareTo(bigDecimalAmount) == -1) {
                    return getString(R.string.error_refund_amount_too_high);
                } else if (bigDecimalAmount.compareTo(BigDecimal.ZERO) < 1) {
                    return getString(R.string.error_refund_amount_too_low);
                }
            }
        }

        if (currentReason == null) {
            return getString(R.string.error_refund_no_reason);
        }


        return null;
    }

    /**
     * Pairs the reason id sent with the refund request with the string resource shown to the
     * merchant.
     */
    public static class RefundReason {
        private String id;
        private int resId;

        public RefundReason(String id, int resId) {
            super();
            this.id = id;
            this.resId = resId;
        }

        public String getId() {
            return id;
        }

        public int getResId() {
            return resId;
        }

    }
}
