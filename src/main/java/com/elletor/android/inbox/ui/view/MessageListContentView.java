/*
 * Shows a list message as up to two stacked MessageContentView bubbles plus an optional status
 * line. setup binds the first two list items, relabels them with fixed internal ids, and registers
 * this view as their listener. Clicks from either bubble are translated into the outer message id,
 * stored as this view's tag, and the item's index before they reach the Listener.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.ListMessage;
import com.elletor.android.inbox.model.Message;

public class MessageListContentView extends LinearLayout implements MessageContentView.Listener {

    public interface Listener {

        public void onListMessageClicked(View view, String messageId, int itemIndex);

        public void onListMessageLongClicked(View view, String messageId, int itemIndex);

    }

    /**
     * Fixed ids written onto the list items, so an internal id in a callback maps back to index 0
     * or 1.
     */
    private static final String ID_TOP = "ID_TOP";

    private static final String ID_BOTTOM = "ID_BOTTOM";

    private MessageContentView contentViewTop;

    private MessageContentView contentViewBottom;

    private TextView txtStatus;

    private Listener listener;

    public MessageListContentView(Context context) {
        super(context);

        init();
    }

    public MessageListContentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init();
    }

    public MessageListContentView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_inbox_message_list, this, true);

        contentViewTop = (MessageContentView) findViewById(R.id.contentViewTop);
        contentViewBottom = (MessageContentView) findViewById(R.id.contentViewBottom);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
    }

    /**
     * Both children are hidden first, so a reused view does not keep bubbles from a previous list.
     * Only items 0 and 1 are shown. The top bubble gets a tail only when it is the only item; with
     * two items, only the bottom bubble receives displayTail.
     */
    public void setup(String creatorId,
            Message msg,
            boolean ltr,
            boolean selected,
            boolean displayTail,
            boolean displayStatus,
            boolean displayFullStatus,
            Listener listener) {
        this.listener = listener;
        setTag(msg.getId());

        ListMessage listMessage = msg.getData().getList();
        contentViewTop.setVisibility(View.GONE);
        contentViewBottom.setVisibility(View.GONE);

        if (listMessage.getItems().size() > 0) {
            contentViewTop.setVisibility(View.VISIBLE);

            BaseMessage topMsg = listMessage.getItems().get(0);
            // setId overwrites the item's own id on the model object with the internal id.
            topMsg.setId(ID_TOP);

            boolean isTopTailVisible = listMessage.getItems().size() > 1;
            contentViewTop.setup(creatorId, topMsg, ltr, !isTopTailVisible && displayTail, this);

            if (listMessage.getItems().size() > 1) {
                contentViewBottom.setVisibility(View.VISIBLE);

                BaseMessage bottomMsg = listMessage.getItems().get(1);
                bottomMsg.setId(ID_BOTTOM);

                contentViewBottom.setup(creatorId, bottomMsg, ltr, displayTail, this);
            }
        }

        // Either flag shows the status line, and displayFullStatus picks the full list status
        // string over the delivery status.
        if (displayStatus || displayFullStatus) {
            txtStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(getStatusString(msg, ltr, displayFullStatus));
        } else {
            txtStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Left-side messages get an empty string, so the status line is visible but blank.
     */
    private CharSequence getStatusString(Message msg, boolean ltr, boolean displayFullStatus) {
        if (ltr) {
            return "";
        } else if (displayFullStatus) {
            return InboxUtil.getListMessageStatusString(getContext(), msg);
        } else {
            return InboxUtil.getMessageDeliveryStatusDisplayString(getContext(), msg);
        }
    }

    /**
     * The tag is the outer message id set in setup, so callbacks are valid only after setup.
     */
    private String getMessageId() {
        return getTag().toString();
    }

    /**
     * Returns -1 for any other id; setup assigns only the two fixed ids.
     */
    private int getListItemIndex(String internalMessageId) {
        if (TextUtils.equals(ID_TOP, internalMessageId)) {
            return 0;
        } else if (TextUtils.equals(ID_BOTTOM, internalMessageId)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Image and bubble events share the two listener methods, so the Listener cannot tell which
     * part was touched except through the View argument.
     */
    @Override
    public void onImageViewClicked(ImageView imageView, String internalMessageId) {
        if (listener != null) {
            listener
                    .onListMessageClicked(imageView, getMessageId(), getListItemIndex(internalMessageId));
        }
    }

    @Override
    public void onImageViewLongClicked(ImageView imageView, String internalMessageId) {
        if (listener != null) {
            listener.onListMessageLongClicked(imageView, getMessageId(),
                    getListItemIndex(internalMessageId));
        }
    }

    @Override
    public void onBubbleClicked(View bubble, String internalMessageId) {
        if (listener != null) {
            listener.onListMessageClicked(bubble, getMessageId(), getListItemIndex(internalMessageId));
        }
    }

    @Override
    public void onBubbleLongClicked(View bubble, String internalMessageId) {
        if (listener != null) {
            listener
                    .onListMessageLongClicked(bubble, getMessageId(), getListItemIndex(internalMessageId));
        }
    }
}
