package com.elletor.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.UserAddressEvent;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Country;
import com.elletor.android.model.State;
import com.elletor.android.model.UserAddress;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.picker.ElletorPickerActivity;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.DataNotLoadedException;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

/**
 * Adds or edits the user's shipping address on file. A save returns RESULT_OK with the stored
 * address under "RESULT_ADDRESS"; a deletion returns RESULT_OK without it.
 */
public class EditShippingAddressActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String ADDRESS = "ADDRESS";
    private static final String RESULT_ADDRESS = "RESULT_ADDRESS";
    private static final int REQUEST_COUNTRY = 1;
    private static final int REQUEST_STATE = 2;

    private UserAddress address;
    private boolean isNew;

    private Toolbar toolbar;
    private EditText editName;
    private EditText editLine1;
    private EditText editLine2;
    private EditText editZip;
    private EditText editCity;
    private EditText editPhone;
    private TextView txtState;
    private TextView txtCountry;
    private ElletorProgressDialog progressDialog;

    /**
     * A null address opens the screen to add a new one.
     */
    public static Intent createIntent(Context context, UserAddress address) {
        Intent intent = new Intent(context, EditShippingAddressActivity.class);
        intent.putExtra(ADDRESS, address);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_edit_shipping_address);

        isNew = getIntent().getParcelableExtra(ADDRESS) == null;
        if (savedInstanceState != null) {
            address = savedInstanceState.getParcelable(ADDRESS);
        } else if (isNew) {
            address = new UserAddress();
        } else {
            address = getIntent().getParcelableExtra(ADDRESS);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.shipping_address_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        editName = (EditText) findViewById(R.id.editName);
        editLine1 = (EditText) findViewById(R.id.editLine1);
        editLine2 = (EditText) findViewById(R.id.editLine2);
        editZip = (EditText) findViewById(R.id.editZip);
        editCity = (EditText) findViewById(R.id.editCity);
        editPhone = (EditText) findViewById(R.id.editPhone);
        txtState = (TextView) findViewById(R.id.txtState);
        txtCountry = (TextView) findViewById(R.id.txtCountry);
        txtState.setOnClickListener(this);
        txtCountry.setOnClickListener(this);

        // The restored view state already holds the text being edited.
        if (savedInstanceState == null) {
            editName.setText(address.getName());
            editLine1.setText(address.getLine1());
            editLine2.setText(address.getLine2());
            editZip.setText(address.getZip());
            editCity.setText(address.getCity());
            editPhone.setText(address.getPhone());
        }
        showRegions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ADDRESS, address);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Until the region names are loaded, the codes are shown.
     */
    private void showRegions() {
        String country = address.getCountry();
        String state = address.getState();
        try {
            if (!TextUtils.isEmpty(country)) {
                country = LocaleManager.getInstance().getCountry(this, country).getDisplayName();
            }
            if (!TextUtils.isEmpty(state)) {
                state = LocaleManager.getInstance().getStateName(this, state);
            }
        } catch (DataNotLoadedException e) {
            // Codes stay as they are.
        }
        txtCountry.setText(country);
        txtState.setText(state);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == txtCountry) {
                ArrayList<Country> countries = LocaleManager.getInstance().getCountriesList(this);
                CharSequence[] items = new CharSequence[countries.size()];
                int selectedIndex = -1;
                for (int i = 0; i < items.length; i++) {
                    items[i] = countries.get(i).getDisplayName();
                    if (countries.get(i).getCode().equals(address.getCountry())) {
                        selectedIndex = i;
                    }
                }
                startActivityForResult(ElletorPickerActivity.createIntent(this,
                        getString(R.string.address_country), items, selectedIndex), REQUEST_COUNTRY);
            } else if (v == txtState) {
                ArrayList<State> states = LocaleManager.getInstance().getStatesForCountry(this, address.getCountry());
                CharSequence[] items = new CharSequence[states.size()];
                int selectedIndex = -1;
                for (int i = 0; i < items.length; i++) {
                    items[i] = states.get(i).getDisplayName(this);
                    if (states.get(i).getCode().equals(address.getState())) {
                        selectedIndex = i;
                    }
                }
                startActivityForResult(ElletorPickerActivity.createIntent(this,
                        getString(R.string.address_state), items, selectedIndex), REQUEST_STATE);
            }
        } catch (DataNotLoadedException e) {
            Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The picked index points into the same sorted list the picker was built from. A new country
     * clears the state, which belonged to the old one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        int index = data.getIntExtra(ElletorPickerActivity.SELECTED_INDEX, -1);
        try {
            if (requestCode == REQUEST_COUNTRY && index != -1) {
                String country = LocaleManager.getInstance().getCountriesList(this).get(index).getCode();
                if (!country.equals(address.getCountry())) {
                    address.setCountry(country);
                    address.setState(null);
                }
                txtCountry.setError(null);
            } else if (requestCode == REQUEST_STATE && index != -1) {
                address.setState(LocaleManager.getInstance().getStatesForCountry(this, address.getCountry()).get(index).getCode());
            }
        } catch (DataNotLoadedException e) {
            Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
        showRegions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        if (!isNew) {
            getMenuInflater().inflate(R.menu.delete, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_save) {
            save();
        } else if (item.getItemId() == R.id.action_delete) {
            confirmDelete();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void save() {
        address.setName(editName.getText().toString().trim());
        address.setLine1(editLine1.getText().toString().trim());
        address.setLine2(editLine2.getText().toString().trim());
        address.setZip(editZip.getText().toString().trim());
        address.setCity(editCity.getText().toString().trim());
        address.setPhone(editPhone.getText().toString().trim());

        boolean valid = checkRequired(editName, address.getName());
        valid &= checkRequired(editLine1, address.getLine1());
        valid &= checkRequired(editCity, address.getCity());
        valid &= checkRequired(txtCountry, address.getCountry());
        if (!valid) {
            return;
        }

        if (!UserManager.getInstance().hasUser()) {
            // A guest has no address on file: the address goes back as it is.
            onUserAddressEvent(new UserAddressEvent(address));
            return;
        }
        showLoading();
        if (isNew) {
            UserManager.getInstance().addUserAddress(this, address);
        } else {
            UserManager.getInstance().updateUserAddress(this, address);
        }
    }

    private boolean checkRequired(TextView view, String value) {
        boolean valid = !TextUtils.isEmpty(value);
        view.setError(valid ? null : getString(R.string.error_required));
        return valid;
    }

    private void confirmDelete() {
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.address_delete_confirm)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading();
                        UserManager.getInstance().deleteAddressOnFile(EditShippingAddressActivity.this, address);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    @Subscribe
    public void onUserAddressEvent(UserAddressEvent event) {
        hideLoading();
        if (!event.isSuccess()) {
            Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        if (!event.isDelete()) {
            data.putExtra(RESULT_ADDRESS, event.getAddress());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void showLoading() {
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, null);
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        progressDialog = null;
    }
}
