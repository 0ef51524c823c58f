/*
 * Relays the Retry and Delete actions from the upload error notifications to the service as
 * EventRetry or EventCancel bus events carrying the event id.
 */
package com.elletor.android.merchant.api.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elletor.android.api.BusProvider;
import com.elletor.android.merchant.api.media.event.EventCancel;
import com.elletor.android.merchant.api.media.event.EventRetry;

public class ProductImageServiceReceiver extends BroadcastReceiver {

    public ProductImageServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra(ProductImageService.EVENT)) {
            // A missing id reads as -1 and is ignored, as are actions other than retry and cancel.
            int eventId = intent.getIntExtra(ProductImageService.EVENT, -1);

            if (eventId != -1) {
                if (ProductImageService.NOTIFICATION_ACTION_RETRY.equals(intent.getAction())) {
                    BusProvider.getInstance().post(new EventRetry(eventId));
                } else if (ProductImageService.NOTIFICATION_ACTION_CANCEL.equals(intent.getAction())) {
                    BusProvider.getInstance().post(new EventCancel(eventId));
                }
            }
        }
    }

}
