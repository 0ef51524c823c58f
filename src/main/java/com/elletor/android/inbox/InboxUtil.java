/*
 * Static helpers for an inbox that parse and format the UTC timestamps carried by messages, build
 * and split channel ids and Pusher channel names by their prefixes and dash-separated fields, and
 * turn messages, participants, themes and connection states into display strings. Several helpers
 * read shared singletons: UserManager for the signed-in user and their stores, and InboxManager
 * for per-participant last-read timestamps. Their results therefore depend on that state at call
 * time. shouldNotify combines these pieces: it checks push settings and the channel prefix, drops
 * messages sent by the user or one of their stores, then compares the message date with the
 * relevant participant's last-read time. Both date formatters are built once when the class loads
 * and are shared by every call.
 */
package com.elletor.android.inbox;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;

import com.pusher.client.connection.ConnectionState;
import com.elletor.android.R;
import com.elletor.android.gcm.GcmHelper;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.Colors;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.model.ParticipantPreferences;
import com.elletor.android.inbox.model.Recipient;
import com.elletor.android.inbox.model.Segment;
import com.elletor.android.inbox.model.Sender;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Me;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.util.EmojiUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class InboxUtil {

    /**
     * A string in this pattern is 22 characters long: 19 for date and time, one for the dot and
     * two fraction digits. getDate therefore cuts input to 22 characters, dropping longer
     * fractions and any trailing zone text before parsing.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SS";
    /**
     * Shared UTC parser and formatter used by getDate and getDateString, so text written by one
     * can be read back by the other.
     */
    private static final SimpleDateFormat simpleDateFormat = create();
    /**
     * Medium date with short time in the device's default zone, used only by
     * getExactDateTimeString.
     */
    private static final DateFormat dateFormatter = createDateFormatter();

    /**
     * Channel ids are split on "-", so the fields after the prefix sit at indexes 1 and 2; for
     * example "cs-u1-s9" splits to ["cs", "u1", "s9"], giving user id "u1" and store id "s9".
     */
    private static final String CONSUMER_STORE_CHANNEL_ID_PREFIX = "cs-";               // cs-${ userId }-${ storeId }
    private static final String STORE_SEGMENT_CHANNEL_ID_PREFIX = "sseg-";              // sseg-${ storeId }-${ segmentId }
    private static final String STORE_BOT_CHANNEL_ID_PREFIX = "sb-";                    // sb-${ storeId }-...
    private static final String CONSUMER_BOT_CHANNEL_ID_PREFIX = "cb-";

    /**
     * The store and user private channel prefixes both extend this one and differ only in the
     * segment that follows it.
     */
    private static final String PUSHER_PRIVATE_CHANNEL_PREFIX = "private-me-";
    private static final String PUSHER_PRIVATE_STORE_CHANNEL_PREFIX = PUSHER_PRIVATE_CHANNEL_PREFIX + "store-";
    private static final String PUSHER_PRIVATE_USER_CHANNEL_PREFIX = PUSHER_PRIVATE_CHANNEL_PREFIX + "user-";
    private static final String PUSHER_PRESENCE_CHANNEL_PREFIX = "presence-";

    /**
     * Prefixes accepted by hasValidChannelPrefix. None of them is a prefix of another, so the
     * order of checks cannot change the result.
     */
    private static final String[] CHANNEL_TYPES = new String[]{
            CONSUMER_STORE_CHANNEL_ID_PREFIX,
            STORE_SEGMENT_CHANNEL_ID_PREFIX,
            STORE_BOT_CHANNEL_ID_PREFIX,
            CONSUMER_BOT_CHANNEL_ID_PREFIX
    };

    private static SimpleDateFormat create() {
        // The locale comes from LocaleManager, so month names and digits follow the app's
        // supported locale while the zone stays fixed to UTC.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, LocaleManager.getSupportedLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    private static DateFormat createDateFormatter() {
        // Unlike the parser above, this formatter uses the device time zone, so displayed times
        // are local.
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, LocaleManager.getSupportedLocale());
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter;
    }

    /**
     * Returns null when parsing fails, and also when dateString is null, because the exception
     * from calling length() is caught as well. Callers such as isMessageRead rely on this null
     * instead of an exception.
     */
    public static Date getDate(String dateString) {
        Date date = null;
        try {
            // Math.min keeps substring in range, so strings shorter than 22 characters are passed
            // whole to the parser.
            String simplifiedDateString = dateString.substring(0, Math.min(dateString.length(), 22));
            date = simpleDateFormat.parse(simplifiedDateString);
        } catch (Exception ignore) {
        }
        return date;
    }

    /**
     * Takes epoch milliseconds and writes them in UTC with the same pattern, so getDate can parse
     * the result back.
     */
    public static String getDateString(long time) {
        Date currentDate = new Date(time);
        return simpleDateFormat.format(currentDate);
    }

    public static boolean isSame(Participant participant, String senderType, String senderId) {
        // Uses equals on the participant's own fields, so the participant's type and id must not
        // be null; the sender arguments may be.
        return participant.getType().equals(senderType) && participant.getId().equals(senderId);
    }

    public static boolean isSenderOfMessage(String senderType, String senderId, Message message) {
        // Null-tolerant: a message without a sender is never a match, and TextUtils.equals treats
        // two nulls as equal.
        return message.getSender() != null && TextUtils.equals(senderType, message.getSender().getType()) &&
                TextUtils.equals(senderId, message.getSender().getId());
    }

    /**
     * Joins with ", " the names of every participant except the given sender, using the handle
     * when the name is empty and skipping anyone who has neither. For example, "Ann" plus a
     * nameless participant with handle "bo" builds ", Ann, bo" and returns "Ann, bo". Returns ""
     * when there is no participant list or nobody qualifies.
     */
    public static String getChannelDisplayString(Channel channel, String senderType, String senderId) {
        String display = "";
        if (channel.getParticipants() != null) {
            for (Participant participant : channel.getParticipants()) {
                if (!isSame(participant, senderType, senderId)) {
                    String displayName = participant.getName();
                    if (TextUtils.isEmpty(displayName))
                        displayName = participant.getHandle();
                    if (!TextUtils.isEmpty(displayName))
                        display += ", " + displayName;
                }
            }
            // Drops the leading ", " added before the first name. The length check skips this when
            // nothing was appended.
            if (display.length() >= 2)
                display = display.substring(2);
        }
        return display;
    }

    /**
     * -------------------------
     * Pusher Channel Name Helpers
     * -------------------------
     */

    public static String getPusherStoreChannelName(String storeId) {
        // Private channel names are the store or user prefix followed directly by the id, for
        // example "private-me-store-" plus the store id.
        return PUSHER_PRIVATE_STORE_CHANNEL_PREFIX + storeId;
    }

    public static String getPusherUserChannelName(String userId) {
        return PUSHER_PRIVATE_USER_CHANNEL_PREFIX + userId;
    }

    public static String getPusherPresenceChannelName(String channelId) {
        return PUSHER_PRESENCE_CHANNEL_PREFIX + channelId;
    }

    public static String getChannelIdFromPusherPresenceChannelName(String channelName) {
        // replaceAll treats the prefix as a regular expression. It holds only letters and hyphens,
        // so it matches literally. Every occurrence is removed, not just the leading one.
        return channelName.replaceAll(PUSHER_PRESENCE_CHANNEL_PREFIX, "");
    }

    public static boolean isPusherStoreChannel(String channelName) {
        // Store and user channels share "private-me-", so these startsWith checks tell them apart
        // by the full prefix.
        return channelName.startsWith(PUSHER_PRIVATE_STORE_CHANNEL_PREFIX);
    }

    public static boolean isPusherUserChannel(String channelName) {
        return channelName.startsWith(PUSHER_PRIVATE_USER_CHANNEL_PREFIX);
    }

    public static String getStoreIdFromPusherChannelName(String channelId) {
        // Same literal replaceAll removal as above, applied to the private store prefix.
        return channelId.replaceAll(PUSHER_PRIVATE_STORE_CHANNEL_PREFIX, "");
    }

    public static String getUserIdFromPusherChannelName(String channelId) {
        return channelId.replaceAll(PUSHER_PRIVATE_USER_CHANNEL_PREFIX, "");
    }

    /**
     * -------------------------
     * Channel ID Helpers
     * -------------------------
     */

    public static boolean isConsumerStoreChannel(String channelId) {
        // All four type checks go through isChannelOfType, so a null id yields false instead of
        // throwing.
        return isChannelOfType(channelId, CONSUMER_STORE_CHANNEL_ID_PREFIX);
    }

    public static boolean isStoreSegmentChannel(String channelId) {
        return isChannelOfType(channelId, STORE_SEGMENT_CHANNEL_ID_PREFIX);
    }

    public static boolean isStoreBotChannel(String channelId) {
        return isChannelOfType(channelId, STORE_BOT_CHANNEL_ID_PREFIX);
    }

    public static boolean isConsumerBotChannel(String channelId) {
        return isChannelOfType(channelId, CONSUMER_BOT_CHANNEL_ID_PREFIX);
    }

    private static boolean isChannelOfType(String channelId, String channelIdType) {
        // Matches on prefix only. An id such as "cs-" with no fields still counts as a
        // consumer-store channel.
        return channelId != null && channelId.startsWith(channelIdType);
    }

    public static String getStoreIdFromStoreSegmentChannelId(String channelId) {
        // Field positions follow the layouts noted on the prefix constants: the store id is field
        // 1 in segment and bot ids, while consumer-store ids carry the user at 1 and the store at
        // 2.
        return getParticipantIdInFromChannelIdAtIndex(channelId, 1);
    }

    public static String getStoreIdFromStoreBotChannelId(String channelId) {
        return getParticipantIdInFromChannelIdAtIndex(channelId, 1);
    }

    public static String getSegmentIdFromStoreSegmentChannelId(String channelId) {
        return getParticipantIdInFromChannelIdAtIndex(channelId, 2);
    }

    public static String getStoreIdFromConsumerStoreChannelId(String channelId) {
        return getParticipantIdInFromChannelIdAtIndex(channelId, 2);
    }

    public static String getUserIdFromConsumerStoreChannelId(String channelId) {
        return getParticipantIdInFromChannelIdAtIndex(channelId, 1);
    }

    public static String getStoreIdFromChannelId(String channelId) {
        // Consumer-bot ids and unknown prefixes have no store field here and yield null.
        return isConsumerStoreChannel(channelId) ? getStoreIdFromConsumerStoreChannelId(channelId) :
                isStoreSegmentChannel(channelId) ? getStoreIdFromStoreSegmentChannelId(channelId) :
                        isStoreBotChannel(channelId) ? getStoreIdFromStoreBotChannelId(channelId) : null;
    }

    /**
     * Precondition: channelId is non-null and has a field at index i; otherwise split or the array
     * access throws. For example, "sseg-s9-g3" gives "s9" at 1 and "g3" at 2. An id that itself
     * contains "-" shifts every later field.
     */
    private static String getParticipantIdInFromChannelIdAtIndex(String channelId, int i) {
        String[] parsed = channelId.split("-");
        return parsed[i];
    }

    public static CharSequence getRelativeTimeSpanString(Context context, Date date) {
        if (date == null)
            return "";

        long nowTime = System.currentTimeMillis();
        // A timestamp equal to now counts as future, so it also falls to the "just now" text.
        boolean isFuture = date.getTime() >= nowTime;
        long diffMs = Math.abs(date.getTime() - nowTime);
        long thresholdMs = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
        // Only past times at least 60 seconds old get a relative phrase at minute resolution; 30
        // seconds ago or any future time shows the inbox_just_now string instead. For example, a
        // date 5 minutes ago is 300000 ms, which is over the 60000 ms threshold, so DateUtils
        // builds the relative phrase.
        CharSequence timeString = !isFuture && diffMs >= thresholdMs ? DateUtils.getRelativeTimeSpanString(date.getTime(), nowTime, DateUtils.MINUTE_IN_MILLIS) : null;
        return timeString != null ? timeString : context.getString(R.string.inbox_just_now);
    }

    /**
     * Same rules as getRelativeTimeSpanString, but DateUtils is asked for the abbreviated relative
     * form with an abbreviated month and the year shown.
     */
    public static CharSequence getRelativeTimeSpanStringShort(Context context, Date date) {
        if (date == null)
            return "";

        long nowTime = System.currentTimeMillis();
        boolean isFuture = date.getTime() >= nowTime;
        long diffMs = Math.abs(date.getTime() - nowTime);
        long thresholdMs = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
        CharSequence timeString = !isFuture && diffMs >= thresholdMs ? DateUtils.getRelativeTimeSpanString(date.getTime(), nowTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR) : null;
        return timeString != null ? timeString : context.getString(R.string.inbox_just_now);
    }

    public static CharSequence getExactDateTimeString(Date date) {
        if (date == null)
            return "";
        // Formatted in the device zone by the shared medium/short formatter.
        return dateFormatter.format(date);
    }

    public static CharSequence getRelativeDateTimeString(Context context, Date date) {
        if (date == null)
            return "";
        // Day resolution with a one-week transition: DateUtils gives a relative day plus time for
        // recent dates and an absolute date beyond a week, all abbreviated.
        return DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Checks read state against the message's own sender, so the message must have a non-null
     * sender.
     */
    public static CharSequence getMessageDeliveryStatusDisplayString(Context context, Message message) {
        String senderType = message.getSender().getType();
        String senderId = message.getSender().getId();
        return getMessageDeliveryStatusDisplayString(context, message, senderType, senderId);
    }

    /**
     * Precedence is error, then sending, then read, then sent; only the error text is a
     * SpannableString, colored red over its whole length.
     */
    public static CharSequence getMessageDeliveryStatusDisplayString(Context context, Message message, String senderType, String senderId) {
        CharSequence status;
        if (message.hasError()) {
            status = new SpannableString(context.getString(R.string.inbox_send_status_error));
            ((SpannableString) status).setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.btn_red)), 0, status.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (message.isSending()) {
            status = context.getString(R.string.inbox_send_status_sending);
        } else if (isMessageRead(message, senderType, senderId)) {
            status = context.getString(R.string.inbox_send_status_read);
        } else {
            status = context.getString(R.string.inbox_send_status_sent);
        }
        return status;
    }

    public static boolean isMessageRead(Message message, String senderType, String senderId) {
        // Asks InboxManager for the given participant's last-read timestamp in the message's
        // channel as an ISO string.
        String isoLastReadAt = InboxManager.getInstance().getChannelParticipantLastReadAt(message.getChannelId(), senderType, senderId);
        // getDate absorbs a null string and returns null; the isoLastReadAt null check below keeps
        // that case unread.
        Date date = getDate(isoLastReadAt);
        // Read means the message date is not after last-read, so a message stamped exactly at
        // last-read counts as read.
        return isoLastReadAt != null && !Message.compareDateIsAfter(message.getDate(), date);
    }

    public static String getListMessageStatusString(Context context, Message message) {
        // Same order as the delivery status but with no read state, so a delivered message always
        // shows "sent" here.
        return message.hasError() ? context.getString(R.string.inbox_send_status_error) : message.isSending() ? context.getString(R.string.inbox_send_status_sending) : context.getString(R.string.inbox_send_status_sent);
    }

    /**
     * Resolves a recipient that belongs to the signed-in account. Any "user" recipient gets the
     * signed-in user's name without an id check, while a "store" recipient is matched by id among
     * the user's stores. Anything else returns "".
     */
    public static String getName(Context context, Recipient recipient) {
        Me.UserPreview self = UserManager.getInstance().getMe().getUser();
        if (self != null) {
            if (TextUtils.equals("user", recipient.getType())) {
                return self.getNameOrUsername();
            } else if (UserManager.getInstance().hasStores() && TextUtils.equals("store", recipient.getType())) {
                for (Me.StorePreview preview : UserManager.getInstance().getMe().getStores()) {
                    if (TextUtils.equals(recipient.getId(), preview.getId())) {
                        return preview.getName();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Maps the main attribution key to a "sent via" string; an unknown or null attribution maps to
     * "" because equals is called on the literal.
     */
    public static String getMessageAttributionDisplayString(Context context, Message message) {
        int resId = -1;
        if ("tt_android".equals(message.getMainAttribution())) {
            resId = R.string.inbox_sent_via_android;
        } else if ("tt_ios".equals(message.getMainAttribution())) {
            resId = R.string.inbox_sent_via_ios;
        } else if ("tt_web".equals(message.getMainAttribution())) {
            resId = R.string.inbox_sent_via_web;
        } else if ("email".equals(message.getMainAttribution())) {
            resId = R.string.inbox_sent_via_email;
        }
        return resId != -1 ? context.getString(resId) : "";
    }

    public static boolean hasSpecificTextRepresentation(Message message) {
        // True for known non-text types, which the text helpers render with an emoji prefix
        // instead of raw text.
        return !message.isTypeText() && message.hasKnownType();
    }

    /**
     * Builds notification text. The order of branches sets precedence: a message with both an
     * image and a product reads as a photo. Tracking text needs the sender's name, so that branch
     * only applies to Message instances. Any other message falls through to the list or
     * specific-text branches.
     */
    public static String getPushMessageString(Context context, BaseMessage message) {
        String text;
        if (message.hasImage()) {
            text = getEmojiPrefixString(context, "%F0%9F%93%B7", R.string.push_sent_photo);
        } else if (message.hasProduct()) {
            text = getEmojiPrefixString(context, "%F0%9F%91%95", R.string.push_sent_product);
        } else if (message.hasDiscount()) {
            text = getEmojiPrefixString(context, "%F0%9F%8E%81", R.string.push_sent_discount);
        } else if ("order:fulfillment".equals(message.getType())) {
            text = getEmojiPrefixString(context, "%F0%9F%93%A6", R.string.push_order_shipped);
        } else if ("order:placement".equals(message.getType())) {
            text = getEmojiPrefixString(context, "%F0%9F%92%B3", R.string.push_order_placed);
        } else if ("order:refund".equals(message.getType())) {
            text = getEmojiPrefixString(context, "%E2%99%BB", R.string.push_order_refunded);
        } else if (message.isTypeTracking() && message instanceof Message) {
            // Default emoji payload used when a tracking-type message carries no tracking data;
            // the status text then stays empty.
            String emoji = "%F0%9F%93%A6";
            CharSequence statusDisplayString = "";
            String sendername = ((Message) message).getSender() != null ? ((Message) message).getSender().getName() : "";
            if (((Message) message).hasTracking()) {
                emoji = ((Message) message).getData().getTracking().getEmoji();
                statusDisplayString = ((Message) message).getData().getTracking().getPushMessageString(context, sendername);
            }
            text = getEmojiPrefixString(emoji, statusDisplayString);
        } else if (message.hasListMessages()) {
            // use first item as substitute for list preview
            text = getPushMessageString(context, message.getData().getList().getItems().get(0));
        } else {
            // try to resolve specific text first
            text = getSpecificTextRepresentation(context, message);
            // fallback to raw text or default text
            if (text == null) {
                // Last fallback when no specific representation exists: the raw text, or "" when
                // the message has none.
                text = message.hasText() ? message.getData().getText() : "";
            }
        }
        return text;
    }


    // Inbox text instead of push text
    public static String getSpecificTextRepresentation(Context context, BaseMessage message) {
        String text = null;
        if (message.hasImage()) {
            text = getEmojiPrefixString(context, "%F0%9F%93%B7", R.string.inbox_image);
        } else if (message.hasProduct()) {
            String productTitle = !TextUtils.isEmpty(message.getData().getProduct().getTitle()) ? message.getData().getProduct().getTitle() : context.getString(R.string.inbox_product);
            text = getEmojiPrefixString("%F0%9F%91%95", productTitle);
        } else if ("order:fulfillment".equals(message.getType())) {
            text = getEmojiPrefixString(context, "%F0%9F%93%A6", R.string.inbox_order_type_fulfillment);
        } else if ("order:placement".equals(message.getType())) {
            text = getEmojiPrefixString(context, "%F0%9F%92%B3", R.string.inbox_order_type_placement);
        } else if ("order:refund".equals(message.getType())) {
            text = getEmojiPrefixString(context, "%E2%99%BB", R.string.inbox_order_type_refund);
        } else if (message.isTypeTracking()) {
            String emoji = "%F0%9F%93%A6";
            CharSequence statusDisplayString = "";
            if (message.hasTracking()) {
                emoji = message.getData().getTracking().getEmoji();
                statusDisplayString = message.getData().getTracking().getStatusDisplayString(context);
            }
            text = getEmojiPrefixString(emoji, statusDisplayString);
        } else if ("discount".equals(message.getType())) {
            // Shows the discount code when one exists, otherwise the generic inbox_discount label.
            String discountCode = message.hasDiscount() && message.getData().getDiscount().hasCode() ? message.getData().getDiscount().getCode() : context.getString(R.string.inbox_discount);
            text = getEmojiPrefixString("%F0%9F%8E%81", discountCode);
        } else if (message.hasListMessages()) {
            // try resolve subitem text
            text = getSpecificTextRepresentation(context, message.getData().getList().getItems().get(0));
        }
        return text;
    }

    private static String getEmojiPrefixString(Context context, String emojiPayload, int stringRes) {
        // Resolves the string resource, then delegates to the CharSequence overload.
        return getEmojiPrefixString(emojiPayload, context.getString(stringRes));
    }

    private static String getEmojiPrefixString(String emojiPayload, CharSequence raw) {
        // EmojiUtil turns the encoded payload into the emoji, which is joined to the text with a
        // single space.
        return EmojiUtil.getEmoji(emojiPayload) + " " + raw;
    }


    /**
     * Inbox connectivity helpers
     */

    public static String getConnectionDisplayString(Context context, ConnectionState state) {
        String str;
        // Only DISCONNECTED and CONNECTING produce text; every other connection state yields "".
        switch (state) {
            case DISCONNECTED:
                str = context.getString(R.string.alert_no_connection);
                break;
            case CONNECTING:
                str = context.getString(R.string.inbox_connecting);
                break;
            default:
                str = "";
                break;
        }
        return str;
    }

    /**
     * Inbox channel helpers
     */

    public static String getChannelId(String userId, String storeId) {
        // Inverse of the consumer-store field getters: ("u1", "s9") gives "cs-u1-s9".
        return CONSUMER_STORE_CHANNEL_ID_PREFIX + userId + "-" + storeId;
    }

    public static String getChannelId(String storeId, Segment segment) {
        return getChannelIdForSegment(storeId, segment.getId());
    }

    public static String getChannelIdForSegment(String storeId, String segmentId) {
        // Inverse of the store-segment field getters: ("s9", "g3") gives "sseg-s9-g3".
        return STORE_SEGMENT_CHANNEL_ID_PREFIX + storeId + "-" + segmentId;
    }

    /**
     * Theme helpers
     */

    public static int getCardDefaultTextColor(Context context, Colors theme) {
        // Theme colors are used only when a theme exists and its refined color is non-null;
        // otherwise the fixed participant text color resource applies.
        return (theme != null && theme.getRefinedColor() != null) ? theme.getParsedRefinedColor() :
                context.getResources().getColor(R.color.inbox_message_participant_text);
    }

    public static int getCardDefaultBodyTextColor(Context context, Colors theme) {
        // Same gate as getCardDefaultTextColor: no refined color means the resource color is used.
        return (theme != null && theme.getRefinedColor() != null) ? theme.getDefaultBodyTextColor() :
                context.getResources().getColor(R.color.inbox_message_participant_text);
    }

    public static int getCardDefaultBackgroundColor(Context context, Colors theme) {
        // Same gate, falling back to the participant background color resource.
        return (theme != null && theme.getRefinedColor() != null) ? theme.getDefaultBackgroundColor() :
                context.getResources().getColor(R.color.inbox_message_participant_background);
    }

    public static CharSequence getStatusString(Context context, Message message) {
        String statusString;
        // Messages that failed or are still sending get no attribution, so only the date and a
        // trailing space remain.
        if (message.hasError() || message.isSending()) {
            statusString = "";
        } else {
            statusString = getMessageAttributionDisplayString(context, message);
        }
        CharSequence datePortion = getExactDateTimeString(message.getDate());
        SpannableString spannedText = new SpannableString(datePortion + " " + statusString);
        // The grey span starts at the end of the date, so it covers the separating space and the
        // attribution while the date keeps its default color.
        spannedText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.grey_light)), datePortion.length(), spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannedText;
    }

    public static String getAvatarUrl(Message message) {
        // Each overload returns null as soon as the sender, avatar or URL is missing, so callers
        // must handle null.
        return message.getSender() == null ? null : getAvatarUrl(message.getSender());
    }

    public static String getAvatarUrl(Sender sender) {
        return sender.getAvatar() == null ? null : getAvatarUrl(sender.getAvatar());
    }

    public static String getAvatarUrl(Participant participant) {
        return participant.getAvatar() == null ? null : getAvatarUrl(participant.getAvatar());
    }

    public static String getAvatarUrl(ElletorImage avatar) {
        // Asks the image for its URL at size 142.
        return !avatar.hasUrl() ? null : avatar.getUrl(142);
    }

    /**
     * Used by shouldNotify. A null parse result from getDate is handed on to
     * Message.compareDateIsAfter.
     */
    private static boolean messageIsAfter(Message message, String isoDate) {
        Date localLastReadAt = getDate(isoDate);
        return Message.compareDateIsAfter(message.getDate(), localLastReadAt);
    }

    public static boolean isMutedChannel(Channel channel, String senderType, String senderId) {
        Participant localParticipant = getParticipant(channel, senderType, senderId);
        // False when the participant or its preferences are absent, so an unknown participant is
        // treated as unmuted.
        return localParticipant != null && localParticipant.getPreferences() != null && localParticipant.getPreferences().isMuted();
    }

    /**
     * Returns the new muted state, or null when the participant or its preferences are missing. It
     * flips the preferences object held by the channel's participant, so the change is visible to
     * anyone holding that channel.
     */
    public static Boolean toggleMute(Channel channel, String senderType, String senderId) {
        Participant localParticipant = getParticipant(channel, senderType, senderId);
        if (localParticipant != null && localParticipant.getPreferences() != null) {
            ParticipantPreferences preferences = localParticipant.getPreferences();
            preferences.toggleMuted();
            return preferences.isMuted();
        }
        return null;
    }

    public static boolean hasParticipant(Channel channel, String senderType, String senderId) {
        return getParticipant(channel, senderType, senderId) != null;
    }

    /**
     * Returns the first participant that matches both type and id. A non-null channel must have a
     * non-null participant list here, since the list is not checked before iterating.
     */
    public static Participant getParticipant(Channel channel, String senderType, String senderId) {
        if (channel != null) {
            for (Participant participant : channel.getParticipants()) {
                if (TextUtils.equals(senderType, participant.getType()) && TextUtils.equals(senderId, participant.getId()))
                    return participant;
            }
        }
        return null;
    }

    /**
     * Returns the first participant of the given type, ignoring id; null when the channel or its
     * list is missing.
     */
    public static Participant getParticipant(Channel channel, String senderType) {
        if (channel != null && channel.getParticipants() != null) {
            for (Participant participant : channel.getParticipants()) {
                if (TextUtils.equals(senderType, participant.getType()))
                    return participant;
            }
        }
        return null;
    }

    /**
     * Compares ids only, not types. Returns null when the channel or its list is missing, but an
     * empty list when every participant matches the local id.
     */
    public static ArrayList<Participant> getOtherParticipants(Channel channel, String localParticipantId) {
        ArrayList<Participant> participants = new ArrayList<Participant>();
        if (channel != null && channel.getParticipants() != null) {
            for (Participant participant : channel.getParticipants()) {
                if (!TextUtils.equals(localParticipantId, participant.getId()))
                    participants.add(participant);
            }
        } else {
            participants = null;
        }

        return participants;
    }

    /**
     * Returns null rather than "" when there are no other participants. Otherwise names are joined
     * with ", ".
     */
    public static String getOtherParticipantsNamesDisplayString(Channel channel, String localParticipantId) {
        ArrayList<Participant> participants = getOtherParticipants(channel, localParticipantId);
        String participantNames = null;
        if (participants != null && !participants.isEmpty()) {
            participantNames = "";
            for (Participant participant : participants) {
                participantNames += ", " + participant.getName();
            }
            participantNames = participantNames.substring(2); // drop leading separator
        }
        return participantNames;
    }

    public static boolean signedInUserIsSender(Context context, Message message) {
        // The message must have a sender; its type and id decide the result.
        Sender sender = message.getSender();
        return isSignedInUser(context, sender.getType(), sender.getId());
    }

    /**
     * Only "user" and "store" types can match, and only while a user is signed in. The store loop
     * runs whenever the user-id test fails, so an id equal to one of the user's store ids matches
     * for either type.
     */
    public static boolean isSignedInUser(Context context, String type, String id) {
        boolean is = false;
        boolean user = "user".equals(type);
        boolean store = "store".equals(type);
        if (user || store) {
            Me.UserPreview self = UserManager.getInstance().getMe().getUser();
            if (self != null) {
                if (user && TextUtils.equals(id, self.getId()))
                    is = true;
                else {
                    // check stores
                    if (UserManager.getInstance().hasStores()) {
                        for (Me.StorePreview store2 : UserManager.getInstance().getMe().getStores()) {
                            if (TextUtils.equals(id, store2.getId())) {
                                is = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return is;
    }

    /**
     * Decides whether an incoming message should raise a notification. Push must be enabled, the
     * channel prefix known, a user signed in, and the channel not a store-segment channel.
     * Messages sent by the user or any of their stores are skipped. Otherwise the message notifies
     * when the relevant participant has no last-read time or the message is newer.
     */
    public static boolean shouldNotify(Context context, Message message) {

        if (!GcmHelper.isPushEnable(context)) {
            return false;
        }

        if (!hasValidChannelPrefix(message.getChannelId())) {
            return false;
        }

        if (UserManager.getInstance().hasUser()) {

            Me.UserPreview self = UserManager.getInstance().getMe().getUser();

            if (self == null) {
                return false;
            }

            // Channel filtering
            String channelId = message.getChannelId();

            // Store-segment channels never notify; control goes straight to the final false.
            if (!isStoreSegmentChannel(channelId)) {

                if (!isSenderOfMessage("user", self.getId(), message)) {

                    if (UserManager.getInstance().hasStores()) {
                        for (Me.StorePreview store2 : UserManager.getInstance().getMe().getStores()) {
                            if (isSenderOfMessage("store", store2.getId(), message))
                                return false; // was sent from store, skip
                        }
                    }

                    // check if we should skip based on lastReadAt
                    String participantRole = null;
                    String participantId = null;

                    // In a consumer-store channel the recipient's read state matters: a store-sent
                    // message in "cs-u1-s9" checks user "u1", and a user-sent one checks store
                    // "s9".
                    if (isConsumerStoreChannel(channelId)) {
                        boolean isStore = TextUtils.equals("store", message.getSender().getType());
                        participantRole = isStore ? "user" : "store";
                        participantId = isStore ? getUserIdFromConsumerStoreChannelId(channelId) : getStoreIdFromConsumerStoreChannelId(channelId);
                    } else if (isStoreBotChannel(channelId)) {
                        participantRole = "store";
                        participantId = getStoreIdFromStoreBotChannelId(channelId);
                    } else if (isConsumerBotChannel(channelId)) {
                        participantRole = "user";
                        participantId = self.getId();
                    }

                    if (participantRole != null && participantId != null) {
                        // check if message date is after lastReadAt
                        String isoLastReadAt = InboxManager.getInstance().getChannelLastReadAt(message.getChannelId(), participantRole, participantId);
                        // A missing last-read time means nothing has been read yet, so the message
                        // notifies.
                        boolean should = (isoLastReadAt == null) || messageIsAfter(message, isoLastReadAt);
                        return should;
                    }

                }

            }

        }

        // Reached when no user is signed in, the user sent the message, the channel is a segment
        // channel, or no role could be resolved.
        return false;
    }

    /**
     * Null-safe check that the id starts with one of the known channel prefixes.
     */
    public static boolean hasValidChannelPrefix(String channelId) {

        if (channelId != null) {
            for (String prefix : CHANNEL_TYPES) {
                if (channelId.startsWith(prefix))
                    return true;
            }
        }

        return false;
    }

    public static Date getAdjustedDate() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset takes the current instant into account, so daylight saving at this moment is
        // included.
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        Date adjustedDate = new Date(now.getTime() + offsetFromUtc);
        return adjustedDate;
    }

    // Uses the original size when known, otherwise falls back to 640.
    public static String getOriginalOrLargeImageUrl(Image image) {
        int max = image.getMaxOriginalSizeDimension();
        // The check also catches zero and negative sizes, so any size below 1 falls back to 640.
        if (max < 1)
            max = 640;
        String url = image.getUrl(max);
        return url;
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the text is trimmed first and then
     * every angle bracket is removed, so " a<b> " becomes "a<b>" and then "ab".
     */
    public static String removeIllegalMessageTextChars(String m) {
        if (!TextUtils.isEmpty(m)) {
            m = m.trim();
            m = m.replaceAll("<", "");
            m = m.replaceAll(">", "");
        }
        return m;
    }

}
