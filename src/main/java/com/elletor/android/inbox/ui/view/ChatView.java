/*
 * A horizontal row, built in code, of a multi-line text field and a send button. A click hands the
 * trimmed text to the listener. Drafts are read from and written to InboxManager under a product
 * id, and only when the caller asks.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elletor.android.R;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.ui.widget.ElletorButton;
import com.elletor.android.ui.widget.ElletorEditText;

/**
 * A message field with a send button, e.g. to start a conversation with a store from a product.
 * An unsent message can be kept as the product's draft.
 */
public class ChatView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the trimmed, non-blank text. Nothing is cleared automatically; the caller decides
     * when to call clearMessage.
     */
    public interface Listener {
        void onSendButtonClicked(ChatView view, String text);
    }

    private ElletorEditText editText;
    private Listener listener;

    public ChatView(Context context) {
        super(context);
        init();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new ElletorEditText(getContext());
        editText.setHint(R.string.inbox_write_message);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Zero width with weight 1 gives the field all space the button leaves over.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ElletorButton sendButton = new ElletorButton(getContext());
        sendButton.setText(R.string.inbox_send);
        sendButton.setOnClickListener(this);
        addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Setting null text empties the field.
     */
    public void clearMessage() {
        editText.setText(null);
    }

    /**
     * Replaces whatever is typed with the draft stored for this product id.
     */
    public void loadDraftMessage(String productId) {
        editText.setText(InboxManager.getInstance().getDraftProductMessage(productId));
    }

    /**
     * Stores the current text as typed, untrimmed and even when empty, under the product id.
     */
    public void saveDraftMessage(String productId) {
        InboxManager.getInstance().setDraftProductMessage(productId, editText.getText().toString());
    }

    /**
     * A blank message is not sent.
     */
    @Override
    public void onClick(View v) {
        // Trimmed first, so "  hi " is sent as "hi" and "   " counts as blank.
        String text = editText.getText().toString().trim();
        // Without a listener a click does nothing.
        if (listener != null && !TextUtils.isEmpty(text)) {
            listener.onSendButtonClicked(this, text);
        }
    }
}
