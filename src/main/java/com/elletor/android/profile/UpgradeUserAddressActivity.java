/*
 * Asks the user to choose between two addresses from the launch intent: an Address from the phone
 * and a UserAddress on file, shown as two radio buttons. getIntent builds the launch intent,
 * onCreate reads both extras back and builds the buttons, and onClick acts on the choice and
 * closes the screen. Choosing the phone address copies it into the on-file object and hands that
 * to UserAddressUpgradeIntentService. Keeping the on-file address clears deprecated addresses,
 * saves it through UserManager and tells the service the upgrade is done.
 */
package com.elletor.android.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.elletor.android.R;
import com.elletor.android.UserAddressUpgradeIntentService;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Address;
import com.elletor.android.model.UserAddress;
import com.elletor.android.ui.widget.ElletorRadioButton;

public class UpgradeUserAddressActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Extra keys shared by getIntent and onCreate. Both extras must be present, because onCreate
     * dereferences them without null checks.
     */
    public static final String PHONE_ADDRESS  = "PHONE_ADDRESS";
    public static final String ADDRESS_ON_FILE = "ADDRESS_ON_FILE";

    private UserAddress addressOnFile;
    private Address phoneAddress;
    private RadioGroup radioAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature can't be requested once content
        // is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrade_user_address);

        radioAddress = (RadioGroup) findViewById(R.id.radioAddress);
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        phoneAddress = getIntent().getParcelableExtra(PHONE_ADDRESS);
        addressOnFile = getIntent().getParcelableExtra(ADDRESS_ON_FILE);

        // Each button gets a fixed resource id so onClick can tell which one is checked. The phone
        // address is added first.
        radioAddress.addView(createRadioButton(radioAddress, R.id.id_address_on_phone, phoneAddress.getFullAddress(this)));
        radioAddress.addView(createRadioButton(radioAddress, R.id.id_address_on_file, addressOnFile.getDisplayString(this)));
    }

    /**
     * Builds one full-width, wrap-height radio button whose top and bottom margins both use the
     * default padding, with its text aligned to the top.
     */
    private View createRadioButton(View parent, int id, String address) {
        ElletorRadioButton radioButton = new ElletorRadioButton(parent.getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_default);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = padding;
        layoutParams.bottomMargin = padding;
        radioButton.setLayoutParams(layoutParams);
        radioButton.setGravity(Gravity.TOP);
        radioButton.setText(address);
        radioButton.setId(id);
        return radioButton;
    }


    public static Intent getIntent(Context context, UserAddress addressOnFile, Address addressOnPhone) {
        Intent intent = new Intent(context, UpgradeUserAddressActivity.class);
        intent.putExtra(PHONE_ADDRESS, addressOnPhone);
        intent.putExtra(ADDRESS_ON_FILE, addressOnFile);
        // FLAG_ACTIVITY_NEW_TASK lets this intent be started from a Context that is not an
        // activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onClick(View v) {
        // getCheckedRadioButtonId returns -1 when no button is selected. In that case a Snackbar
        // prompts the user and the screen stays open.
        int checkedId = radioAddress.getCheckedRadioButtonId();
        if (checkedId == -1) {
            Snackbar.make(radioAddress, R.string.error_select_option_address, Snackbar.LENGTH_LONG).show();
        } else if (checkedId == R.id.id_address_on_phone) {
            // The on-file object is updated in place with the phone address before it is sent, so
            // the service receives the on-file object carrying the phone's data.
            addressOnFile.update(phoneAddress);
            UserAddressUpgradeIntentService.updateAddress(this, addressOnFile);
            finish();
        } else {
            // Any checked id other than the phone button means the on-file address was kept.
            UserManager.getInstance().clearDeprecatedAddresses(this);
            UserManager.getInstance().saveUserAddress(addressOnFile);
            UserAddressUpgradeIntentService.upgradeDone(this);
            finish();
        }
    }
}
