/*
 * Extends the auth callback for requests made on behalf of one store. When a 403 says the user is
 * no longer authorized for that store, the store's inbox, merchant and user caches are cleared and
 * the app restarts at the home screen. The base class's handling and the wrapped callback then run
 * as usual.
 */
package com.elletor.android.api.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elletor.android.HomeActivity;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;

import retrofit.RetrofitError;

public class MerchantAuthCallback<T> extends AuthCallback<T> {

    private final String storeId;

    public MerchantAuthCallback(Context applicationContext, String storeId, retrofit.Callback<T> callback) {
        super(applicationContext, callback);
        this.storeId = storeId;
    }

    @Override
    public void failure(RetrofitError error) {
        if (error != null && error.getResponse() != null) {
            if (error.getResponse().getStatus() == 403) {
                try {
                    StandardError standardError = (StandardError) error.getBodyAs(StandardError.class);

                    if (!TextUtils.isEmpty(standardError.getId())
                            && standardError.getId().equals(StandardError.UNAUTHORIZE_FOR_STORE)) {
                        InboxManager.getInstance().clearCacheForStore(storeId);
                        MerchantStoreManager.clearCacheForStore(storeId);
                        UserManager.getInstance().eraseStoreInfo(storeId);

                        Intent intent = new Intent(applicationContext, HomeActivity.class);
                        // NEW_TASK is required when an activity is started from a non-activity
                        // context such as the application context, and CLEAR_TASK drops the
                        // existing back stack, so no screen for the lost store remains.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        applicationContext.startActivity(intent);
                    }
                } catch (Exception ignored) {
                    // issue reading body, don't handle
                }
            }
        }

        // Runs after the cleanup, so the base 403 handling and the wrapped callback see the store
        // data already cleared. An unreadable body skips the cleanup but still reaches this line.
        super.failure(error);
    }
}
