/*
 * Turns push payloads and inbox messages into grouped system notifications. Each group's pending
 * message text is kept in SharedPreferences, so a later push to the same group is merged into one
 * notification instead of replacing it. handlePushIntentExtras dispatches on the event key. Orders
 * and plain pushes go straight to sendNotification. Inbox payloads are handed to InboxManager and
 * come back through sendNewInboxMessageNotification, which may first load the sender's avatar on
 * the main thread. sendNotification reads the stored entries, merges the new message, chooses
 * inbox or big-text style, saves the list back and posts under the group tag. The static timestamp
 * is shared by all groups and mutes sounds for posts that follow each other closely.
 */
package com.elletor.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elletor.android.R;
import com.elletor.android.gcm.GcmHelper;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.InboxPushData;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Recipient;
import com.elletor.android.inbox.model.Sender;
import com.elletor.android.inbox.util.InboxLinkify;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.model.Me;
import com.elletor.android.ui.transform.CircleTransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NotificationUtil {

    private static final String EVENT_STORE_ORDER_NEW = "store.order.new";
    private static final String EVENT_INBOX_NEW_MESSAGE = "inbox.new_message";

    private static final String KEY_EVENT = "event";
    private static final String KEY_DATA = "data";
    private static final String KEY_MESSAGE = "message";
    public static final String URI_KEY = "uri";
    private static final String KEY_STORE_ID = "store_id";

    /**
     * Used three ways: as the group of basic pushes, as the prefix of store order groups (GROUP_ID
     * + storeId), and as the extra key that carries the group in broadcast intents.
     */
    public static final String GROUP_ID = "Elletor";
    private static final String CURRENT_SENDERS = "CURRENT_SENDERS";
    public static final String CURRENT_MESSAGES = "CURRENT_MESSAGES";
    public static final String SENDER_NAME = "SENDER_NAME";

    /**
     * Stored format: each entry is senderId</sender>senderName</sender>text. Several texts from
     * one sender are joined by </message>, and entries are joined by <separator>. For example,
     * "7</sender>Ann</sender>hi</message>yo<separator>plain" holds two entries and three lines.
     */
    private static final String MESSAGE_SEPARATOR = "</message>";
    private static final String SENDER_SEPARATOR = "</sender>";
    private static final String SEPARATOR = "<separator>";
    public static final String GROUP_NOTIFICATION_COUNT = "GROUP_NOTIFICATION_COUNT";

    public static final String NOTIFICATION_REPLY_ACTION = "com.elletor.android.gcm.REPLY";
    public static final String NOTIFICATION_MUTE_ACTION = "com.elletor.android.gcm.MUTE";
    public static final String NOTIFICATION_CLICK_ACTION = "com.elletor.android.gcm.CLICK";
    private static final String NOTIFICATION_DELETED_ACTION = "com.elletor.android.gcm.DELETE";
    /**
     * A post within this many milliseconds of the previous post gets no default sound; see
     * getNotificationDefaults.
     */
    private static final long DEFAULT_SOUNDS_SNOOZE_LIMIT = 5000L;

    /**
     * Every notification uses this id and is told apart by its tag, the group. Posting again in a
     * group therefore replaces that group's notification.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Time of the last post from sendNotification. It starts at 0 in a new process, so the first
     * post always plays the sound.
     */
    private static long timestamp;

    /**
     * Avatar targets whose load is in flight, held here until a callback fires.
     */
    private static final Set<Target> avatarTargets = new HashSet<>();

    /**
     * Preference key for a group's stored entries. For example, group "user:42" gives
     * "CURRENT_MESSAGESuser:42".
     */
    private static String getSavingKey(String group) {
        return CURRENT_MESSAGES + group;
    }

    /**
     * The inbox branch posts nothing itself; it hands the parsed JSON to InboxManager. Any other
     * event, including a missing one, becomes a basic notification built from the message and uri
     * extras.
     */
    public static void handlePushIntentExtras(Context context, Bundle extras) {
        if (EVENT_STORE_ORDER_NEW.equals(extras.get(KEY_EVENT))) {
            sendNewOrderNotification(context, extras);
        } else if (EVENT_INBOX_NEW_MESSAGE.equals(extras.get(KEY_EVENT))) {
            String dataString = extras.getString(KEY_DATA);
            String uri = extras.getString(URI_KEY);
            InboxPushData data = new Gson().fromJson(dataString, InboxPushData.class);
            InboxManager.getInstance().handlePushData(context, uri, data);
        } else {
            sendBasicNotification(context, extras.getString(KEY_MESSAGE), extras.getString(URI_KEY));
        }
    }

    /**
     * requestCode keeps the PendingIntents of different groups apart. Intents that differ only in
     * extras would match, and FLAG_UPDATE_CURRENT would then overwrite the other group's extras.
     * actionList may be null.
     */
    private static void sendNotification(Context context, String message, String deepLink,
                                         String contentTitle, String group, int notificationIconResId,
                                         Bitmap notificationIcon, String subtitle, int requestCode,
                                         int priority, ArrayList<NotificationCompat.Action> actionList) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Defaults are computed before timestamp is updated below, so the comparison is against
        // the previous post. Lights blink yellow, 500 ms on and 500 ms off.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setDefaults(getNotificationDefaults())
                        .setLights(0xFFFF00, 500, 500)
                        .setSmallIcon(notificationIconResId)
                        .setLargeIcon(notificationIcon)
                        .setColor(context.getResources().getColor(R.color.elletor_yellow))
                        .setContentTitle(contentTitle)
                        .setGroup(group)
                        .setContentText(subtitle)
                        .setPriority(priority);

        // The new message may be merged into a stored entry from the same sender, so the size
        // counts entries, not lines.
        ArrayList<ElletorNotification> notifications = getNotifications(context, group, message);
        if (notifications.size() > 1) {
            createInboxStyle(context, contentTitle, subtitle, notificationBuilder, notifications);
            saveNotifications(context, group, notifications);
            // The stored count is written from the inbox badge value in setNotificationCount. It
            // falls back to the entry count when it is 0 or was never set, which is the case for
            // order and basic groups.
            int count = getNotificationCount(context, group);
            if (count == 0) {
                count = notifications.size();
            }
            notificationBuilder.setNumber(count);
        } else {
            // A single entry is shown as big text with its separators turned into line breaks, so
            // "hi</message>yo" shows two lines. The sender name is not shown here.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(notifications.get(0).message.replace(MESSAGE_SEPARATOR, System.getProperty("line.separator"))).setSummaryText(subtitle);
            notificationBuilder.setStyle(bigTextStyle);
            // Saved in both branches, so the next push in the group sees this message.
            saveNotifications(context, group, notifications);
        }

        if (actionList != null && !actionList.isEmpty()) {
            for (NotificationCompat.Action action : actionList) {
                notificationBuilder.addAction(action);
            }
        }

        // Click and delete broadcasts both carry the saving key and the group, so their receiver
        // can clear this group's stored state.
        String savingKey = getSavingKey(group);
        Intent bcActivityEvent = new Intent(NOTIFICATION_CLICK_ACTION);
        bcActivityEvent.putExtra(URI_KEY, deepLink);
        bcActivityEvent.putExtra(CURRENT_MESSAGES, savingKey);
        bcActivityEvent.putExtra(GROUP_ID, group);
        PendingIntent contentIntent =
                PendingIntent.getBroadcast(context, requestCode, bcActivityEvent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        Intent deleteEvent = new Intent(NOTIFICATION_DELETED_ACTION);
        deleteEvent.putExtra(CURRENT_MESSAGES, savingKey);
        deleteEvent.putExtra(GROUP_ID, group);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, requestCode, deleteEvent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setDeleteIntent(deleteIntent);

        mNotificationManager.notify(group, NOTIFICATION_ID, notificationBuilder.build());
        // Set after posting, so a post in any group within the next 5000 ms is silent.
        timestamp = System.currentTimeMillis();
    }

    /**
     * Each sub-message counts as one line. Only the first five lines are added, and a final line
     * reports the rest. For example, entries with 2, 3 and 1 sub-messages give six lines: five are
     * shown, then inbox_more with 1.
     */
    private static void createInboxStyle(Context context, String contentTitle, String subtitle, NotificationCompat.Builder notificationBuilder, ArrayList<ElletorNotification> notifications) {
        NotificationCompat.InboxStyle inboxStyle;
        inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(contentTitle);
        inboxStyle.setSummaryText(subtitle);

        int messageCount = 0;
        for (ElletorNotification elletorNotification : notifications) {
            String[] formattedSubMessages = elletorNotification.message.split(MESSAGE_SEPARATOR);
            for (String subMessage : formattedSubMessages) {
                if (messageCount < 5) {
                    inboxStyle.addLine(getFormattedMessage(elletorNotification, subMessage));
                }
                messageCount++;
            }
        }
        if (messageCount > 5) {
            inboxStyle.addLine(context.getString(R.string.inbox_more, messageCount - 5));
        }
        notificationBuilder.setStyle(inboxStyle);
    }

    /**
     * Entries with a sender id become "name text", with the name in the highlight color and the
     * rest in grey. For "Ann hi", the name span covers 0 to 3 and the grey span covers 4 to 6,
     * skipping the space. Entries without a sender id return their whole stored message.
     */
    private static CharSequence getFormattedMessage(ElletorNotification elletorNotification, String subMessage) {
        CharSequence message;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!elletorNotification.needFormatting()) {
            message = elletorNotification.message;
        } else {
            builder.append(elletorNotification.senderName);
            builder.append(" ");
            builder.append(subMessage);
            int length = elletorNotification.senderName.length();
            builder.setSpan(new ForegroundColorSpan(getHightlightColor()),
                    0, length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.GRAY),
                    length + 1, builder.toString().length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            message = builder;
        }
        return message;
    }

    /**
     * The group is GROUP_ID plus the store id. When entries are already stored, the deep link
     * switches to the store's order list, and count becomes the stored line count plus one, which
     * feeds the plural title and summary.
     */
    private static void sendNewOrderNotification(Context context, Bundle extras) {
        String storeId = extras.getString(KEY_STORE_ID);
        String message = extras.getString(KEY_MESSAGE);
        String deeplinkUri = extras.getString(URI_KEY);
        String group = GROUP_ID + storeId;
        int count = 1;

        if (hasPreviousMessage(context, group)) {
            deeplinkUri = "elletor://store/" + storeId + "/orders";
            count = getPreviousMessagesCount(context, group) + 1;
        }
        String contentTitle = context.getResources().getQuantityString(R.plurals.order_notification_title, count, count);

        // 100 plus the 0-based index of the store among the user's stores, so the third store gets
        // 102. It stays 100 when no store matches.
        int requestCode = 100;
        if (UserManager.getInstance().hasStores()) {
            for (int index = 0; index < UserManager.getInstance().getMe().getStores().size(); index++) {
                if (UserManager.getInstance().getMe().getStores().get(index).getId().equals(storeId)) {
                    requestCode += index;
                    break;
                }
            }
        }

        sendNotification(context, message, deeplinkUri, contentTitle, group, getOrderIcon(), null,
                context.getResources().getQuantityString(R.plurals.order_notification_summary, count, count),
                requestCode, NotificationCompat.PRIORITY_MAX, null);

        // Runs after posting, to refresh the store's order count.
        OrderManager.getInstance().loadStoreOrdersCount(context, storeId);
    }

    public static void sendNewInboxMessageNotification(Context context, Message message, String channelName) {
        String inboxDeepLink = "elletor://inbox/";
        Recipient recipient = new Recipient();
        if (InboxUtil.isPusherStoreChannel(channelName)) {
            String storeId = InboxUtil.getStoreIdFromPusherChannelName(channelName);
            inboxDeepLink += "store/" + storeId;
            recipient.setId(InboxUtil.getStoreIdFromPusherChannelName(channelName));
            recipient.setType("store");
            if (message.hasOrder()) {
                OrderManager.getInstance().loadStoreOrdersCount(context, storeId);
            }
        } else if (InboxUtil.isPusherUserChannel(channelName)) {
            inboxDeepLink += "user/" + InboxUtil.getUserIdFromPusherChannelName(channelName);
            recipient.setId(InboxUtil.getUserIdFromPusherChannelName(channelName));
            recipient.setType("user");
        }
        inboxDeepLink += "/channel/" + message.getChannelId();
        String pushMsg = InboxUtil.getPushMessageString(context, message);

        sendNewInboxMessageNotification(context, recipient, message.getSender(), pushMsg, inboxDeepLink);
    }

    private static String getChannelsUri(String recipientType, String recipientId) {
        String channelsUri = "elletor://inbox/";
        if (TextUtils.equals("store", recipientType)) {
            channelsUri += "store/" + recipientId;
        } else if (TextUtils.equals("user", recipientType)) {
            channelsUri += "user/" + recipientId;
        }
        return channelsUri;
    }

    private static String getChannelsUri(String recipientType, String recipientId, String channelId) {
        return getChannelsUri(recipientType, recipientId) + "/channel/" + channelId;
    }

    /**
     * The Picasso load is posted to the main looper. Either callback posts the notification, with
     * the bitmap or with none, so a failed load still notifies. Without an avatar URL, the
     * notification is posted at once on the calling thread.
     */
    public static void sendNewInboxMessageNotification(final Context context, final Recipient recipient, final Sender sender, final String message, final String deepLinkUri) {

        final String senderAvatarUrl = InboxUtil.getAvatarUrl(sender);
        if (senderAvatarUrl != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PicassoInstance.with(context)
                            .load(senderAvatarUrl)
                            .resizeDimen(R.dimen.notification_large_icon_width, R.dimen.notification_large_icon_height)
                            .transform(new CircleTransform())
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    avatarTargets.remove(this);
                                    sendNewInboxMessageNotificationWithAvatar(context, recipient, sender, message, deepLinkUri, bitmap);
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    avatarTargets.remove(this);
                                    sendNewInboxMessageNotificationWithAvatar(context, recipient, sender, message, deepLinkUri, null);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    avatarTargets.add(this);
                                }
                            });
                }
            });
        } else {
            sendNewInboxMessageNotificationWithAvatar(context, recipient, sender, message, deepLinkUri, null);
        }
    }


    /**
     * Posts nothing unless a user is present.
     */
    private static void sendNewInboxMessageNotificationWithAvatar(Context context, Recipient recipient, Sender sender, String message, String deepLinkUri, Bitmap bitmap) {
        if (UserManager.getInstance().hasUser()) {
            // Store recipients get 200 plus their 1-based position among the user's stores. If the
            // recipient matches no store, the value ends at 200 plus the store count. Other
            // recipients use 200.
            int requestCode = 200;
            if ("store".equals(recipient.getType()) && UserManager.getInstance().hasStores()) {
                for (Me.StorePreview store : UserManager.getInstance().getMe().getStores()) {
                    requestCode++;
                    if (TextUtils.equals(recipient.getId(), store.getId())) {
                        break;
                    }
                }
            }
            String subtitle;
            String contentTitle = sender.getName();
            // The sender is added before the set is read, so the set always contains the current
            // sender. count is the stored line count plus one.
            String group = getGroup(recipient);
            addSenderToGroup(context, group, sender.getId());
            Set<String> senders = getSendersInGroup(context, group);
            String target = InboxUtil.getName(context, recipient);
            int count = getPreviousMessagesCount(context, group) + 1;

            String newMessagesLabel;
            String number;
            // User recipients get a plain count label and the user menu badge. Everyone else gets
            // a label naming the target and the store badge.
            if ("user".equals(recipient.getType())) {
                newMessagesLabel = context.getResources().getQuantityString(R.plurals.inbox_notification_summary, count, count);
                number = InboxManager.getInstance().getUserMenuBadgeValue(context, recipient.getId());
            } else {
                newMessagesLabel = context.getResources().getQuantityString(R.plurals.inbox_notification_has_new_messages, count, target, count);
                number = InboxManager.getInstance().getStoreMenuBadgeValue(context, recipient.getId());
            }
            ArrayList<NotificationCompat.Action> actionList = null;

            // Because the current sender was just stored, this is true only when a different
            // sender id is also stored for the group.
            if (hasPreviousMessageFromOtherSenders(sender, senders)) {
                // Several senders in the group: show a summary without avatar, linking to the channel list
                bitmap = null;
                deepLinkUri = getChannelsUri(recipient.getType(), recipient.getId());
                contentTitle = newMessagesLabel;
                subtitle = target;
                // The badge string is parsed and stored. sendNotification shows it as the number
                // only when the group holds several entries.
                if (!TextUtils.isEmpty(number)) {
                    setNotificationCount(context, group, Integer.parseInt(number));
                }
            } else {
                // A single-sender group gets reply and mute actions. They share requestCode with
                // the click and delete intents, but their actions differ, so the PendingIntents do
                // not collide.
                if (!TextUtils.isEmpty(number)) {
                    setNotificationCount(context, group, Integer.parseInt(number));
                }
                subtitle = target;
                String savingKey = getSavingKey(group);

                actionList = new ArrayList<>();
                Intent replyIntent = new Intent(NOTIFICATION_REPLY_ACTION);
                replyIntent.putExtra(URI_KEY, deepLinkUri);
                replyIntent.putExtra(CURRENT_MESSAGES, savingKey);
                replyIntent.putExtra(GROUP_ID, group);

                actionList.add(new NotificationCompat.Action(getReplyIcon(),
                        context.getString(R.string.inbox_reply),
                        PendingIntent.getBroadcast(context, requestCode, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT)));

                Intent muteIntent = new Intent(NOTIFICATION_MUTE_ACTION);
                muteIntent.putExtra(URI_KEY, deepLinkUri);
                muteIntent.putExtra(SENDER_NAME, sender.getName());
                muteIntent.putExtra(CURRENT_MESSAGES, savingKey);
                muteIntent.putExtra(GROUP_ID, group);
                actionList.add(new NotificationCompat.Action(getMuteIcon(),
                        context.getString(R.string.inbox_mute),
                        PendingIntent.getBroadcast(context, requestCode, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT)));
            }

            // The linkified text is turned back into a plain string, so only the text is stored.
            // The raw message is used when linkify returns null. It is serialized with the sender
            // so later pushes can merge by sender id.
            CharSequence urlizeMessage = InboxLinkify.linkify(message, 0);
            String pushMsg = urlizeMessage != null ? urlizeMessage.toString() : message;
            sendNotification(context, new ElletorNotification(sender.getId(), sender.getName(), pushMsg).
                    toString(), deepLinkUri, contentTitle, group, getChatIcon(), bitmap, subtitle, requestCode, NotificationCompat.PRIORITY_DEFAULT, actionList);
        }
    }

    /**
     * True when any stored id differs from the sender's id. A null or empty set gives false.
     */
    private static boolean hasPreviousMessageFromOtherSenders(Sender sender, Set<String> senders) {
        boolean result = false;
        if (senders != null && !senders.isEmpty()) {
            for (String id : senders) {
                if (!TextUtils.equals(sender.getId(), id)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * For example, a store with id 5 gives "store:5". sendMuteFailedNotification adds ":channelId"
     * to the same shape.
     */
    public static String getGroup(Recipient recipient) {
        return recipient.getType() + ":" + recipient.getId();
    }

    /**
     * All basic pushes share the group GROUP_ID and request code 0, so they stack into one
     * notification.
     */
    private static void sendBasicNotification(Context context, String message, String deepLink) {
        sendNotification(context, message, deepLink, context.getString(R.string.app_name), GROUP_ID, getElletorIcon(),
                null, context.getString(R.string.label_push_summary), 0, NotificationCompat.PRIORITY_DEFAULT, null);
    }

    public static void cancelNotification(Context context, String GROUP_ID) {
        cancelNotification(context, GROUP_ID, NOTIFICATION_ID);
    }

    /**
     * Removes the notification and clears the stored senders and entries. The stored count key is
     * left as it is.
     */
    private static void cancelNotification(Context context, String GROUP_ID, int NOTIFICATION_ID) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(GROUP_ID, NOTIFICATION_ID);
        clearSendersInGroup(context, GROUP_ID);
        clearMessagesForGroup(context, GROUP_ID);
    }

    private static void clearMessagesForGroup(Context context, String GROUP_ID) {
        getPreferences(context).edit().remove(getSavingKey(GROUP_ID)).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The preferences file is named after GcmHelper's simple class name.
        return context.getSharedPreferences(GcmHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * True only when the key exists and holds a non-empty string.
     */
    private static boolean hasPreviousMessage(Context context, String group) {
        return getPreferences(context).contains(getSavingKey(group)) &&
                !TextUtils.isEmpty(getPreferences(context).getString(getSavingKey(group), ""));
    }

    /**
     * Counts lines across all entries. For example, "a</message>b<separator>c" gives 3.
     */
    private static int getPreviousMessagesCount(Context context, String group) {
        int total = 0;
        if (!hasPreviousMessage(context, group)) {
            total = 0;
        } else {
            String[] messages = getPreviousMessages(context, group);
            for (String message : messages) {
                String[] subMessages = message.split(MESSAGE_SEPARATOR);
                total += subMessages.length;
            }
        }
        return total;
    }

    private static String[] getPreviousMessages(Context context, String group) {
        if (!hasPreviousMessage(context, group)) {
            return new String[0];
        } else {
            return getPreferences(context).getString(getSavingKey(group), "").split(SEPARATOR);
        }
    }

    /**
     * Walks the stored entries in order. A new message that has a sender is appended to the first
     * stored entry with the same sender id and then set to null, so it is added only once.
     * Otherwise it is added at the end. Messages without a sender always become their own entry.
     * For example, stored "7…hi" plus new "7…yo" gives one entry, "hi</message>yo".
     */
    private static ArrayList<ElletorNotification> getNotifications(Context context, String group,
                                                                   String message) {
        ArrayList<ElletorNotification> notifications = new ArrayList<>();
        ElletorNotification thisElletorNotification = new ElletorNotification(message);
        if (hasPreviousMessage(context, group)) {
            String[] messages = getPreviousMessages(context, group);
            for (String previousMessage : messages) {
                final ElletorNotification previousElletorNotification = new ElletorNotification(previousMessage);
                if (thisElletorNotification != null && thisElletorNotification.needFormatting()
                        && thisElletorNotification.senderId.equals(previousElletorNotification.senderId)) {
                    previousElletorNotification.message += MESSAGE_SEPARATOR + thisElletorNotification.message;
                    thisElletorNotification = null;
                }
                notifications.add(previousElletorNotification);
            }
        }

        if (thisElletorNotification != null) {
            notifications.add(thisElletorNotification);
        }
        return notifications;
    }

    /**
     * Writes the entries joined by SEPARATOR. apply writes asynchronously, unlike the commit calls
     * elsewhere.
     */
    private static void saveNotifications(Context context, String group, ArrayList<ElletorNotification> notifications) {
        StringBuilder builder = new StringBuilder();
        for (ElletorNotification notification : notifications) {

            if (!builder.toString().isEmpty()) {
                builder.append(SEPARATOR);
            }
            builder.append(notification.toString());

        }
        getPreferences(context).edit().putString(getSavingKey(group), builder.toString()).apply();
    }

    private static Set<String> getSendersInGroup(Context context, String group) {
        String sendersForGroup = CURRENT_SENDERS + group;
        return getPreferences(context).getStringSet(sendersForGroup, null);
    }

    private static void addSenderToGroup(Context context, String group, String senderId) {
        String sendersForGroup = CURRENT_SENDERS + group;
        Set<String> senders = getSendersInGroup(context, group);
        // Copies the set, because a set returned by getStringSet must not be modified in place.
        senders = (senders == null) ? new HashSet<String>() : new HashSet<>(senders);
        senders.add(senderId);
        getPreferences(context).edit().putStringSet(sendersForGroup, senders).commit();
    }

    private static int getNotificationCount(Context context, String group) {
        String notificationCount = GROUP_NOTIFICATION_COUNT + group;
        return getPreferences(context).getInt(notificationCount, 0);
    }


    private static void setNotificationCount(Context context, String group, int number) {
        String notificationCount = GROUP_NOTIFICATION_COUNT + group;
        getPreferences(context).edit().putInt(notificationCount, number).commit();
    }

    private static void clearSendersInGroup(Context context, String group) {
        String sendersForGroup = CURRENT_SENDERS + group;
        getPreferences(context).edit().remove(sendersForGroup).commit();
    }

    /**
     * Returns 0 within 5000 ms of the last post and DEFAULT_SOUND otherwise. A post at t + 3000 is
     * silent, and one at t + 6000 sounds.
     */
    private static int getNotificationDefaults() {
        return (System.currentTimeMillis() - timestamp <
                DEFAULT_SOUNDS_SNOOZE_LIMIT) ? 0 : NotificationCompat.DEFAULT_SOUND;
    }

    private static int getMuteIcon() {
        return R.drawable.ic_volume_off_white_24dp;
    }

    private static int getReplyIcon() {
        return R.drawable.ic_reply_white_24dp;
    }

    private static int getOrderIcon() {
        return R.drawable.ic_inbox_white_24dp;
    }

    private static int getChatIcon() {
        return R.drawable.ic_chat_white_24dp;
    }

    private static int getElletorIcon() {
        return R.drawable.ic_status_white;
    }

    private static int getErrorIcon() {
        return R.drawable.ic_error_white_24dp;
    }

    private static int getHightlightColor() {
        // White before API 21 and black from API 21 on.
        return (Build.VERSION.SDK_INT < 21) ? Color.WHITE : Color.BLACK;
    }


    /**
     * One stored entry, parsed from and written back to the format described at MESSAGE_SEPARATOR.
     */
    private static class ElletorNotification {
        private String senderId;
        private String senderName;
        private String message;

        public ElletorNotification(String message) {
            // "7</sender>Ann</sender>hi" gives id 7, name Ann and text hi. Fewer than three tokens
            // keep the whole string as the text, with no sender. Tokens past the third are
            // ignored.
            String[] tokens = message.split(SENDER_SEPARATOR);
            if (tokens.length < 3) {
                this.message = message;
            } else {
                senderId = tokens[0];
                senderName = tokens[1];
                this.message = tokens[2];
            }
        }

        public ElletorNotification(String senderId, String senderName, String message) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.message = message;
        }

        @Override
        public String toString() {
            // The inverse of the parsing constructor. Without a sender id, only the text is
            // written.
            return TextUtils.isEmpty(senderId) ? message : senderId + SENDER_SEPARATOR + senderName + SENDER_SEPARATOR + message;
        }

        public boolean needFormatting() {
            return !TextUtils.isEmpty(senderId);
        }
    }

    /**
     * Uses its own group, "type:id:channelId", so it does not replace the inbox notification.
     * Retry re-sends the mute broadcast for the channel. The Delete action and swipe-dismiss share
     * one one-shot PendingIntent. Both intents use request code 0 but have different actions.
     */
    public static void sendMuteFailedNotification(Context context, String channelId, String recipientType, final String recipientId, final String senderName){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(context.getString(R.string.error_label));
        notificationBuilder.setSmallIcon(getErrorIcon());

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.error_inbox_mute, senderName));

        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);

        String group = recipientType + ":" + recipientId + ":" + channelId;
        Intent muteIntent = new Intent(NOTIFICATION_MUTE_ACTION);
        muteIntent.putExtra(URI_KEY, getChannelsUri(recipientType, recipientId, channelId));
        muteIntent.putExtra(GROUP_ID, group);

        Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
        deleteIntent.putExtra(GROUP_ID, group);

        notificationBuilder.addAction(Menu.NONE, context.getString(R.string.action_retry), PendingIntent.getBroadcast(context, 0, muteIntent, PendingIntent.FLAG_ONE_SHOT));
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.addAction(Menu.NONE, context.getString(R.string.action_delete), intent);
        notificationBuilder.setDeleteIntent(intent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(group, NOTIFICATION_ID, notificationBuilder.build());
    }
}
