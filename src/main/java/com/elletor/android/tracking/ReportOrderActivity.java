/*
 * Shows a form where the user picks a dispute reason from a popup and types a message about one
 * order, then submits it through TrackingManager. The Order comes in through the intent built by
 * createInstance, and the chosen DisputeReason survives recreation through the saved-instance
 * Bundle. After submitting, a progress dialog stays up until a ReportOrderEvent for the same order
 * id arrives on the Otto bus. The bus is registered only between onResume and onPause. On success
 * the activity finishes with RESULT_OK and adds the order's store name under STORE_NAME.
 */
package com.elletor.android.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.tracking.api.event.ReportOrderEvent;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.ToolbarUtil;

public class ReportOrderActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int ORDER_NOT_RECEIVED = 65;
    private static final int ITEM_NOT_AS_DESCRIBED = 66;
    private static final String EXTRA_ORDER = "EXTRA_ORDER";
    private static final String SAVE_REASON = "SAVE_REASON";

    /**
     * Package-visible so a caller can read the store name from the result intent returned on
     * success.
     */
    static final String STORE_NAME = "STORE_NAME";

    private Order order;
    private TextView txtOrderDetails;
    private Button spinnerReason, btnReport;
    private EditText editMessage;
    private Toolbar toolbar;

    private ListPopupWindow popupMenu;
    /**
     * Stays null until the user picks a reason; reportOrder refuses to submit while it is null.
     */
    private DisputeReason selectedReason = null;
    private ElletorProgressDialog progressDialog;
    private TextView titleReason;

    /**
     * The Order is put as a parcelable extra; onCreate reads it back with the same key and relies
     * on it being present, because setupToolbar and the details line both dereference it.
     */
    public static Intent createInstance(Context context, Order order) {
        Intent intent = new Intent(context, ReportOrderActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_order);

        order = getIntent().getParcelableExtra(EXTRA_ORDER);

        txtOrderDetails = (TextView) findViewById(R.id.txtOrderDetails);
        spinnerReason = (Button) findViewById(R.id.spinnerReason);
        titleReason = (TextView) findViewById(R.id.titleReason);
        editMessage = (EditText) findViewById(R.id.editMessage);
        btnReport = (Button) findViewById(R.id.btnReport);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setupToolbar();

        // The details line is the store name, a dash symbol and the order's creation date
        // formatted by DateUtil.
        txtOrderDetails.setText(order.getStoreName() + " " + getString(R.string.symbol_n_dash) + " " + DateUtil.getDisplayDateString(order.getCreatedAt()));

        // onSaveInstanceState writes the reason only when one was chosen, so a restored state
        // without it leaves selectedReason null and the placeholder label shows.
        if (savedInstanceState != null) {
            selectedReason = savedInstanceState.getParcelable(SAVE_REASON);
        }

        // Runs on every creation, so the button shows either the placeholder or the restored
        // reason's label.
        setupSpinnerLabel(selectedReason);

        spinnerReason.setOnClickListener(this);
        btnReport.setOnClickListener(this);

        ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview);
        // Any touch on the scroll area hides the soft keyboard; returning false leaves the event
        // unconsumed, so scrolling still works.
        scrollview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                KeyboardUtil.hideKeyboard(ReportOrderActivity.this);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed only while resumed, so a ReportOrderEvent posted while paused does not reach
        // this activity and the loading dialog stays until it is dismissed another way.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedReason != null) {
            outState.putParcelable(SAVE_REASON, selectedReason);
        }
    }

    private void setupToolbar() {
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_report_order, order.getNumber()));
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.spinnerReason:
                showReasonMenu();
                break;

            case R.id.btnReport:
                reportOrder();
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in a fixed order: a missing reason is reported before an empty message. A message
     * of only spaces is not empty to TextUtils.isEmpty and is sent as is.
     */
    private void reportOrder() {
        if (selectedReason == null) {
            Snackbar.make(btnReport, R.string.report_order_empty_reason, Snackbar.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(editMessage.getText().toString())) {
            Snackbar.make(btnReport, R.string.report_order_empty_message, Snackbar.LENGTH_LONG).show();
        } else {
            showLoading();
            // Sends the reason's code string, not its id or label. The answer comes back later as
            // a ReportOrderEvent handled by onReportOrderReceived.
            TrackingManager.getInstance().reportOrder(ReportOrderActivity.this, order.getId(), selectedReason.getCode(), editMessage.getText().toString());
        }
    }

    @Subscribe
    public void onReportOrderReceived(ReportOrderEvent event) {
        // The bus is shared, so events for other orders are ignored and leave the loading dialog
        // open.
        if (event.getOrderId().equals(order.getId())) {
            hideLoading();
            if (event.isSuccess()) {
                // The activity's own launch intent is reused as the result, so the caller gets
                // back its original extras plus STORE_NAME.
                Intent intent = getIntent();
                intent.putExtra(STORE_NAME, order.getStoreName());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Snackbar.make(btnReport, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void showLoading() {
        // Dismissing any earlier dialog first keeps at most one progress dialog referenced and
        // showing.
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, "");
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }

        // Cleared even when it was already null, so later calls never dismiss the same dialog
        // twice.
        progressDialog = null;
    }

    /**
     * Builds a new popup and adapter on each click, anchored to the reason title, with the same
     * two fixed reasons.
     */
    private void showReasonMenu() {
        popupMenu = new ListPopupWindow(this);
        popupMenu.setAnchorView(titleReason);

        // The ArrayAdapter fills the R.id.text view with each item's toString, which DisputeReason
        // returns as its label.
        ArrayAdapter<DisputeReason> popupMenuAdapter = new ArrayAdapter<>(this, R.layout.item_spinner, R.id.text);

        popupMenuAdapter.add(new DisputeReason(ORDER_NOT_RECEIVED, getReasonLabel(ORDER_NOT_RECEIVED), "order_not_received"));
        popupMenuAdapter.add(new DisputeReason(ITEM_NOT_AS_DESCRIBED, getReasonLabel(ITEM_NOT_AS_DESCRIBED), "item_not_as_described"));

        popupMenu.setAdapter(popupMenuAdapter);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                DisputeReason reason = (DisputeReason) adapterView.getAdapter().getItem(position);

                selectedReason = reason;

                setupSpinnerLabel(reason);

                // The popup is dismissed only after the selection is stored and the button label
                // is updated.
                popupMenu.dismiss();
            }
        });
        popupMenu.show();
    }

    private void setupSpinnerLabel(DisputeReason reason) {
        if (reason == null) {
            spinnerReason.setTextColor(getResources().getColor(R.color.txt_grey));
            spinnerReason.setText(getString(R.string.string_report_order_select_reason));
        } else {
            spinnerReason.setTextColor(getResources().getColor(R.color.black));
            spinnerReason.setText(reason.getLabel());
        }
    }

    /**
     * Maps a reason id to its localized label; any id other than the two constants gives an empty
     * string.
     */
    private String getReasonLabel(int reason) {
        switch (reason) {
            case ORDER_NOT_RECEIVED:
                return getString(R.string.report_order_reason_order_not_received);
            case ITEM_NOT_AS_DESCRIBED:
                return getString(R.string.report_order_reason_item_not_as_described);
            default:
                return "";
        }
    }

    /**
     * Holds a reason's numeric id, its display label and the code sent to the server. Parcelable
     * so it can be kept in the saved-instance Bundle.
     */
    public static class DisputeReason implements Parcelable {
        int id;
        String label;
        String code;

        public DisputeReason(int id, String label, String code) {
            this.id = id;
            this.label = label;
            this.code = code;
        }

        /**
         * Must read the fields in the same order writeToParcel writes them: id, then label, then
         * code.
         */
        protected DisputeReason(Parcel in) {
            id = in.readInt();
            label = in.readString();
            code = in.readString();
        }

        public static final Creator<DisputeReason> CREATOR = new Creator<DisputeReason>() {
            @Override
            public DisputeReason createFromParcel(Parcel in) {
                return new DisputeReason(in);
            }

            @Override
            public DisputeReason[] newArray(int size) {
                return new DisputeReason[size];
            }
        };

        @Override
        public String toString() {
            return label;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getCode() {
            return code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(label);
            dest.writeString(code);
        }
    }

}
