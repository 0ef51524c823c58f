package com.elletor.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elletor.android.HomeActivity;
import com.elletor.android.inbox.InboxChannelActivity;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.util.NotificationUtil;

import java.util.List;

/**
 * Answers the broadcasts of NotificationUtil's notifications. Click opens the notification's link
 * through HomeActivity; reply opens the conversation of an inbox link
 * ("elletor://inbox/{type}/{id}/channel/{channel_id}"); mute mutes that conversation. Each of
 * them, and delete (the notification swiped away), clears the group's notification and stored
 * messages, so the next push starts a new one.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String link = intent.getStringExtra(NotificationUtil.URI_KEY);
        if (NotificationUtil.NOTIFICATION_CLICK_ACTION.equals(intent.getAction())) {
            // A receiver has no task of its own, so starting an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            Intent home = new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(link)) {
                home.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
            }
            context.startActivity(home);
        } else if (NotificationUtil.NOTIFICATION_REPLY_ACTION.equals(intent.getAction())) {
            List<String> segments = Uri.parse(link).getPathSegments();
            context.startActivity(InboxChannelActivity.createInstance(context, segments.get(3), segments.get(0),
                    segments.get(1)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (NotificationUtil.NOTIFICATION_MUTE_ACTION.equals(intent.getAction())) {
            List<String> segments = Uri.parse(link).getPathSegments();
            InboxManager.getInstance().mute(context.getApplicationContext(), segments.get(3), segments.get(0),
                    segments.get(1), intent.getStringExtra(NotificationUtil.SENDER_NAME));
        }
        // Runs after every action, delete included, so the group's notification and stored
        // messages are always cleared.
        NotificationUtil.cancelNotification(context, intent.getStringExtra(NotificationUtil.GROUP_ID));
    }
}
