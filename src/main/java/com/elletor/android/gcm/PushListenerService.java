package com.elletor.android.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.elletor.android.util.NotificationUtil;

/**
 * Receives the messages of Google's push service that GcmHelper registered for and shows them as
 * notifications.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Every message, whatever its sender, goes to NotificationUtil to build the notification.
        NotificationUtil.handlePushIntentExtras(this, data);
    }
}
