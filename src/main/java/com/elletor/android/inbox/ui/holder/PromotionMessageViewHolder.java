/*
 * Renders a promotion message row. bindMessage shows the merchant title and logo, then the message
 * text (or its translation) with the first promotion item as a product, discount or image. It also
 * sets a centred status subtitle and a translation label. The holder is itself the click and
 * long-click listener on the text and attachment, and forwards taps to the Listener saved by the
 * last bind. The handlers read the Message from the item view's tag, which bindMessage does not
 * set, so the row must be tagged elsewhere or taps do nothing.
 */
package com.elletor.android.inbox.ui.holder;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.TranslatedMessageTag;
import com.elletor.android.inbox.ui.view.MessageSubtitleView;
import com.elletor.android.inbox.ui.view.PromotionMessageView;
import com.elletor.android.translate.model.Translate;

public class PromotionMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Text taps report the message, attachment taps report the message plus its first item, and
     * long presses report the message.
     */
    public interface Listener {
        public void onPromotionMessageClicked(Message promotionMessage);

        public void onPromotionMessageLongClicked(Message promotionMessage);

        public void onPromotionMessageItemClicked(Message promotionMessage, BaseMessage promotionItem);
    }

    public final static int VIEW_TYPE = 5;

    private PromotionMessageView messageView;
    private MessageSubtitleView subtitleView;
    private MessageSubtitleView translateView;
    /**
     * Replaced on every bind, so taps go to the listener from the row's latest bind.
     */
    private Listener listener;

    public PromotionMessageViewHolder(View itemView) {
        super(itemView);
        messageView = (PromotionMessageView) itemView.findViewById(R.id.messageView);
        translateView = (MessageSubtitleView) itemView.findViewById(R.id.viewTranslate);
        subtitleView = (MessageSubtitleView) itemView.findViewById(R.id.viewSubtitle);
    }

    public void bindMessage(Message message, boolean showSubtitle, String merchantName, String logotypeUrl, Translate translate,
                            boolean showOfferTranslation, Listener listener, View.OnClickListener subtitleListener) {
        this.listener = listener;
        CharSequence messageText = message.getData().getText();
        // The translation is parsed as HTML before it replaces the original text, so its markup is
        // rendered, not shown raw.
        final boolean hasTranslation = translate != null && translate.hasTranslation();
        CharSequence translatedText = hasTranslation ? Html.fromHtml(translate.getTranslation().getText()) : null;
        if (translatedText != null) {
            messageText = translatedText;
        }

        messageView.setEditMode(false);
        messageView.setTitleAndLogotype(merchantName, logotypeUrl);
        // Only the first list item picks the attachment, and the list must hold at least one item.
        // A product wins over a discount, a discount over an image, and an item with none of these
        // sets no promotion.
        BaseMessage firstPromotionMessage = message.getData().getList().getItems().get(0);
        if (firstPromotionMessage.hasProduct()) {
            messageView.setPromotion(messageText, firstPromotionMessage.getData().getProduct());
        } else if (firstPromotionMessage.hasDiscount()) {
            messageView.setPromotion(messageText, firstPromotionMessage.getData().getDiscount());
        } else if (firstPromotionMessage.hasImage()) {
            String url = firstPromotionMessage.getImages().get(0).getUrl(584);
            Uri uri = Uri.parse(url);
            messageView.setPromotion(messageText, uri);
        }
        // The holder listens on both text and attachment; onClick tells them apart by whether the
        // tapped view is a TextView.
        messageView.setTextViewListeners(this, this);
        messageView.setAttachmentListeners(this, this);


        // The subtitle is centred with no text direction, and GONE when not requested.
        if (showSubtitle) {
            final CharSequence statusString = InboxUtil.getStatusString(subtitleView.getContext(), message);
            subtitleView.setupCentered(statusString);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // Same four-state label as a chat message: finished translation, translating, failed, or
        // offer. With none of these, translateText stays null and the label is GONE.
        CharSequence translateText = null;
        translateView.setTag(null);
        translateView.setOnClickListener(subtitleListener);
        if (hasTranslation) {
            translateText = itemView.getContext().getString(R.string.inbox_translate_service);
            translateView.setTag(new TranslatedMessageTag(message, translate));
        } else if (translate != null && translate.isTranslating()) {
            translateText = itemView.getContext().getString(R.string.inbox_translate_translating);
        } else if (translate != null) {
            translateText = itemView.getContext().getString(R.string.error_something_went_wrong);
        } else if (showOfferTranslation) {
            translateText = itemView.getContext().getString(R.string.inbox_translate);
            translateView.setTag(new TranslatedMessageTag(message, true));
        }
        if (translateText != null) {
            translateView.setupCentered(translateText);
            translateView.setVisibility(View.VISIBLE);
        } else {
            translateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both a listener and a tagged Message must exist, or the tap does nothing. A tap on a
        // non-TextView reports only when the message has list messages, and passes the first item.
        Message promotionMessage = (Message) itemView.getTag();
        if (listener != null && promotionMessage != null) {
            if (v instanceof TextView) {
                listener.onPromotionMessageClicked(promotionMessage);
            } else if (promotionMessage.hasListMessages()) {
                BaseMessage promotionItem = promotionMessage.getData().getList().getItems().get(0);
                listener.onPromotionMessageItemClicked(promotionMessage, promotionItem);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only when a listener was told, so an unconsumed long press lets the view's
        // normal handling go on.
        Message promotionMessage = (Message) itemView.getTag();
        boolean isConsumed = false;
        if (listener != null && promotionMessage != null) {
            listener.onPromotionMessageLongClicked(promotionMessage);
            isConsumed = true;
        }
        return isConsumed;
    }
}
