/*
 * Reconciles the user's address between storage on the phone and the API in a background service.
 * launch starts a one-time upgrade, which is skipped once the UPGRADED preference is set, and
 * updateAddress pushes a given address. onHandleIntent either sends that new address or fetches
 * the addresses on file and branches: with none on file it uploads any deprecated phone address,
 * and with one on file it compares it with the phone copy and either saves it or opens a prompt
 * activity. A static running flag keeps a second start from being requested while one is in
 * progress. It is cleared when a path finishes, fails or hands off to the prompt, and upgradeDone
 * also records the UPGRADED preference.
 */
package com.elletor.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.elletor.android.api.UserApiHelper;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Address;
import com.elletor.android.model.UserAddress;
import com.elletor.android.profile.UpgradeUserAddressActivity;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A background service that upgrades the deprecated user address stored on the phone to an
 * address in the API, or pushes an updated address to the API.
 */
public class UserAddressUpgradeIntentService extends IntentService {

    /**
     * Serves both as the worker thread name passed to IntentService and as the log tag.
     */
    private static final String TAG = "UserAddressUpgradeIntentService";
    /**
     * Preference key; once it is true, launch no longer starts the service, though updateAddress
     * still can.
     */
    private static final String UPGRADED = "UPGRADED";
    private static final String NEW_ADDRESS = "NEW_ADDRESS";

    /**
     * Static so that one guard covers both the static launch methods and the running service
     * instance; it is set before startService and reset by upgradeDone, by API failures and by
     * promptOverride.
     */
    private static boolean running;

    public UserAddressUpgradeIntentService() {
        super(TAG);
    }

    public static void launch(Context context) {
        LogHelper.logMessage(TAG, "Launch");

        // All three conditions must hold: no run in progress, a signed-in user, and no recorded
        // upgrade. A call while a run is in progress is dropped rather than queued.
        if (!running
                && UserManager.getInstance().hasUser()
                && !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(UPGRADED, false)) {
            running = true;

            Intent i = new Intent(context, UserAddressUpgradeIntentService.class);
            context.startService(i);
        }
    }

    public static void updateAddress(Context context, UserAddress address) {
        // Ignores the UPGRADED preference; a call made while a run is in progress is ignored, so
        // its address is not sent.
        if (!running && UserManager.getInstance().hasUser()) {
            running = true;

            Intent i = new Intent(context, UserAddressUpgradeIntentService.class);
            i.putExtra(NEW_ADDRESS, address);
            context.startService(i);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogHelper.logMessage(TAG, "Start");

        if (intent != null) {
            // The NEW_ADDRESS extra selects the push path, and its absence selects the upgrade
            // path.
            if (intent.hasExtra(NEW_ADDRESS)) {
                updateAddress((UserAddress) intent.getParcelableExtra(NEW_ADDRESS));
            } else {
                // The Retrofit callback runs the rest of the upgrade, so onHandleIntent returns
                // before the address check completes.
                UserApiHelper.getAddresses(getApplicationContext(),
                        new Callback<ArrayList<UserAddress>>() {
                            @Override
                            public void success(ArrayList<UserAddress> addresses,
                                                Response response) {
                                // Only the first address on file is considered, and a null first
                                // element is treated as no address on file.
                                if (addresses != null && !addresses.isEmpty() &&
                                        addresses.get(0) != null) {
                                    continueWithAddressOnFile(addresses.get(0));
                                } else {
                                    continueNoAddressOnFile();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                running = false;
                                LogHelper.logExceptionToFabric(error);
                            }
                        });
            }
        }
    }

    private void continueNoAddressOnFile() {
        Address deprecatedAddressOnPhone =
                UserManager.getInstance().getDeprecatedAddress(getApplicationContext());
        // Uploads the deprecated phone address so it becomes the address on file; with none on the
        // phone, the upgrade is marked done straight away.
        if (deprecatedAddressOnPhone != null) {
            addAddress(deprecatedAddressOnPhone);
        } else {
            // Nothing to upgrade, we are done
            upgradeDone(getApplicationContext());
        }
    }

    private void continueWithAddressOnFile(UserAddress addressOnFile) {
        Address addressOnPhone =
                UserManager.getInstance().getDeprecatedAddress(getApplicationContext());
        if (addressOnPhone != null) {
            // isSame decides the branch: differing addresses are left for the user to choose
            // between in the prompt activity.
            if (!addressOnPhone.isSame(addressOnFile)) {
                // Difference in address
                promptOverride(addressOnFile, addressOnPhone);
            } else {
                // No difference in address, clear local address and continue with address on file
                UserManager.getInstance().clearDeprecatedAddresses(getApplicationContext());
                // The local deprecated copy is cleared first, so the address on file becomes the
                // only one kept.
                UserManager.getInstance().saveUserAddress(addressOnFile);
                upgradeDone(getApplicationContext());
            }
        } else {
            // No address on phone, just use address on file
            UserManager.getInstance().saveUserAddress(addressOnFile);
            upgradeDone(getApplicationContext());
        }
    }

    private void addAddress(final Address deprecatedAddressOnPhone) {
        String userId = UserManager.getInstance().getMe().getUser().getId();
        // Wraps the phone address together with the user's id into a new UserAddress for the API.
        UserApiHelper.addAddress(getApplicationContext(),
                new UserAddress(userId, deprecatedAddressOnPhone),
                new Callback<UserAddress>() {
                    @Override
                    public void success(UserAddress userAddress, Response response) {
                        // On success the deprecated copy is cleared and the address returned by
                        // the API is saved, so a later run finds it on file.
                        UserManager.getInstance()
                                .clearDeprecatedAddresses(getApplicationContext());
                        UserManager.getInstance().saveUserAddress(userAddress);
                        upgradeDone(getApplicationContext());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        running = false;
                        LogHelper.logExceptionToFabric(error);
                    }
                }
        );
    }

    private void promptOverride(UserAddress addressOnFile, Address deprecatedAddressOnPhone) {
        Intent i = UpgradeUserAddressActivity.getIntent(getApplicationContext(), addressOnFile,
                deprecatedAddressOnPhone);
        startActivity(i);

        // running is cleared here but UPGRADED stays false, so a later launch repeats the check
        // unless upgradeDone is called.
        running = false;
    }

    /**
     * Public and static so it can mark the upgrade finished without a service instance; it clears
     * running and stores UPGRADED as true with an asynchronous apply.
     */
    public static void upgradeDone(Context context) {
        LogHelper.logMessage(TAG, "Done");

        running = false;

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(UPGRADED, true)
                .apply();
    }

    private void updateAddress(UserAddress address) {
        if (address != null) {
            // On success it runs the same cleanup as the upload path: clear the deprecated copy,
            // save the returned address and mark the upgrade done.
            UserApiHelper.updateAddress(this, address, new Callback<UserAddress>() {
                @Override
                public void success(UserAddress userAddress, Response response) {
                    UserManager.getInstance()
                            .clearDeprecatedAddresses(getApplicationContext());
                    UserManager.getInstance().saveUserAddress(userAddress);
                    upgradeDone(getApplicationContext());
                }

                @Override
                public void failure(RetrofitError error) {
                    running = false;
                    LogHelper.logExceptionToFabric(error);
                }
            });
        }
    }
}
