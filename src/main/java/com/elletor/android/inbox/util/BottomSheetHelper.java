/*
 * Builds and shows the action sheet for an inbox message. The public showBottomSheet gets the
 * message-specific actions from getItems. The private overload then picks a title, and
 * createMenuItems adds the caller's extra items, an optional show-store or show-profile entry and
 * a final details entry before they go into the sheet. A tapped entry is reported through Callback
 * by its title text, not an id.
 */
package com.elletor.android.inbox.util;

import android.content.Context;
import android.view.MenuItem;

import com.cocosw.bottomsheet.BottomSheet;
import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class BottomSheetHelper {

    /**
     * Receives the label as displayed, so implementations must compare it against the same
     * localized strings that built the sheet.
     */
    public static interface Callback {
        void onBottomSheetAction(Message message, CharSequence item);
    }


    public static void showBottomSheet(Context context, Message message, CharSequence[] extraItems, Callback callback) {
        CharSequence[] items = getItems(context, message);
        showBottomSheet(context, message, items, extraItems, callback);
    }


    /**
     * The first matching case wins, in this order: error, text, product, discount with a code,
     * list with items. A failed text message gets retry, delete and copy, not copy alone. A list
     * recurses over its children and joins their actions, so two text children give two copy
     * entries. If nothing matches, the result is an empty array, not null.
     */
    public static CharSequence[] getItems(Context context, BaseMessage message) {
        CharSequence[] items;
        // Only the Message subtype carries an error flag; list children are BaseMessage and skip
        // this case.
        if (message instanceof Message && ((Message) message).hasError()) {
            items = ResourceUtil.getItems(
                context,
                R.string.action_retry,
                R.string.action_delete,
                R.string.inbox_message_copy);
        }
        else if (message.isTypeText()) {
            items = ResourceUtil.getItems(
                context,
                R.string.inbox_message_copy);
        }
        else if (message.hasProduct()) {
            items = new CharSequence[] { context.getString(R.string.label_chooser_share_object, message.getData().getProduct().getTitle()) };
        }
        else if (message.hasDiscount() && message.getData().getDiscount().hasCode()) {
            items = new CharSequence[] { context.getString(R.string.inbox_discount_copy, message.getData().getDiscount().getCode()) };
        }
        else if (message.isListMessage() && message.getData().hasListItems()) {
            ArrayList<CharSequence> list = new ArrayList<>();
            for (BaseMessage listMessage : message.getData().getList().getItems()) {
                CharSequence[] listMessageItems = getItems(context, listMessage);
                list.addAll(Arrays.asList(listMessageItems));
            }

            items = new CharSequence[list.size()];
            for (int i = 0; i < list.size(); i++) {
                items[i] = list.get(i);
            }
        }
        else {
            items = new CharSequence[] {};
        }
        return items;
    }


    /**
     * Order is fixed: message actions, then extras, then the sender entry, with details always
     * last. Null arrays are skipped, so the result always has at least one entry.
     */
    public static ArrayList<CharSequence> createMenuItems(Context context, Message message, CharSequence[] items, CharSequence[] extraItems) {
        ArrayList<CharSequence> allItems = new ArrayList<>();

        if (items != null) {
            allItems.addAll(Arrays.asList(items));
        }

        if (extraItems != null) {
            allItems.addAll(Arrays.asList(extraItems));
        }

        CharSequence showSenderMenuItem = getShowSenderMenuItem(context, message);
        if (showSenderMenuItem != null) {
            allItems.add(showSenderMenuItem);
        }

        allItems.add(context.getString(R.string.inbox_message_details));
        return allItems;
    }


    private static BottomSheet showBottomSheet(Context context, final Message message, CharSequence[] items, CharSequence[] extraItems, final Callback callback) {
        // The title defaults to the raw text. Messages with their own text form use that instead.
        // Otherwise linkify strips the <> markers, and toString drops its spans. If there are no
        // markers, linkify returns null and the raw text stays.
        String title = message.getData().getText();

        if (InboxUtil.hasSpecificTextRepresentation(message)) {
            title = InboxUtil.getSpecificTextRepresentation(context, message);
        }
        else {
            CharSequence linkifiedText = InboxLinkify.linkify(title, 0);
            if (linkifiedText != null) {
                title = linkifiedText.toString();
            }
        }

        ArrayList<CharSequence> allItems = createMenuItems(context, message, items, extraItems);

        BottomSheet bottomSheet = new BottomSheet.Builder(context, R.style.BottomSheet_Inbox)
            .title(title)
            .listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    callback.onBottomSheetAction(message, item.getTitle());
                    return true;
                }
            })
            .build();

        // Each entry's id and order equal its index, so the sheet keeps list order; the listener
        // still reports the title.
        for (int i = 0; i < allItems.size(); i++) {
            bottomSheet.getMenu().add(0, i, i, allItems.get(i));
        }

        bottomSheet.show();
        return bottomSheet;
    }


    /**
     * Returns null for a missing sender or for any type other than "store" or "user", and then no
     * entry is added.
     */
    private static CharSequence getShowSenderMenuItem(Context context, Message message) {
        CharSequence menuItem = null;

        String senderType = null;
        if (message.getSender() != null) {
            senderType = message.getSender().getType();
        }

        if ("store".equals(senderType)) {
            menuItem = context.getString(R.string.inbox_show_store);
        }
        else if ("user".equals(senderType)) {
            menuItem = context.getString(R.string.inbox_show_profile);
        }

        return menuItem;
    }
}
