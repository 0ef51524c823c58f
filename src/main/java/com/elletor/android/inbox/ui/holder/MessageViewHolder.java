/*
 * Renders one chat message row. bindMessage first checks whether the reader sent the message, then
 * fills the content bubble, avatar, status line, subtitle and translation label, and passes
 * leftToRight true only for the other party's messages. The static helpers take the views as
 * arguments and hold the show/hide rules for subtitles and avatars. Each bind resets the
 * visibility, tags and listeners of the views it toggles, because RecyclerView hands the same
 * holder to different messages.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.TranslatedMessageTag;
import com.elletor.android.inbox.ui.view.MessageAvatarView;
import com.elletor.android.inbox.ui.view.MessageContentView;
import com.elletor.android.inbox.ui.view.MessageSubtitleView;
import com.elletor.android.translate.model.Translate;
import com.elletor.android.ui.widget.ElletorTextView;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    public final static int VIEW_TYPE = 1;

    MessageContentView content;
    ElletorTextView txtStatus;
    MessageSubtitleView subtitleView;
    MessageAvatarView avatar;
    View bottomMargin;
    MessageSubtitleView translateView;

    public MessageViewHolder(View itemView) {
        super(itemView);
        content = (MessageContentView) itemView.findViewById(R.id.content);
        txtStatus = (ElletorTextView) itemView.findViewById(R.id.textMeStatus);
        subtitleView = (MessageSubtitleView) itemView.findViewById(R.id.viewSubtitle);
        avatar = (MessageAvatarView) itemView.findViewById(R.id.viewAvatar);
        bottomMargin = itemView.findViewById(R.id.viewBottomMargin);
        translateView = (MessageSubtitleView) itemView.findViewById(R.id.viewTranslate);
    }

    public void bindMessage(String readerEntityType, String readerEntityId, Message message, boolean showSubtitle,
                            boolean showAvatar, CharSequence statusString, Translate translate, boolean showOfferTranslation,
                            MessageContentView.Listener contentListener, View.OnClickListener subtitleListener) {
        // True when the reader given by type and id is the sender; own messages then hide the
        // avatar and pass leftToRight false to both subtitles.
        final boolean meAre = message.hasSender(readerEntityType, readerEntityId);

        // Bottom spacing follows showAvatar: a row with an avatar gets the extra margin, and other
        // rows collapse it.
        bottomMargin.setVisibility(showAvatar ? View.VISIBLE : View.GONE);

        // Hidden first and shown again only for a non-null statusString, so a recycled row drops
        // an old status.
        txtStatus.setVisibility(View.GONE);

        content.setup(readerEntityId, message, !meAre, showAvatar, contentListener);

        // INVISIBLE rather than GONE keeps the avatar's space in the layout.
        if (meAre) {
            avatar.setVisibility(View.INVISIBLE);
        } else {
            setupAvatar(avatar, message, showAvatar, subtitleListener);
        }

        if (statusString != null) {
            txtStatus.setText(statusString);
            txtStatus.setVisibility(View.VISIBLE);
        }

        setupSubtitle(subtitleView, message, showSubtitle, !meAre);

        // Translated text reaches the content view only when a finished translation exists.
        final boolean hasTranslation = translate != null && translate.hasTranslation();
        final CharSequence translatedText = hasTranslation ? translate.getTranslation().getText() : null;
        if (translatedText != null) {
            content.setupTranslation(translatedText);
        }

        // The label has four states, checked in order. A finished translation shows
        // inbox_translate_service and a tag that carries the translation. Translating shows
        // progress. Any other non-null translate shows an error. A null translate with
        // showOfferTranslation shows the offer, tagged with true. For example, a null translate
        // with showOfferTranslation false leaves translateText null, and the label is GONE. The
        // tag is cleared first, so in the progress and error states the shared listener sees a
        // null tag.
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
        setupSubtitleView(translateView, translateText, translateText != null, !meAre);
    }

    /**
     * Builds the status text from the message through InboxUtil, then hands showing or hiding to
     * setupSubtitleView.
     */
    public static void setupSubtitle(MessageSubtitleView messageSubtitleView, Message message, boolean show, boolean leftToRight) {
        final CharSequence statusString = InboxUtil.getStatusString(messageSubtitleView.getContext(), message);
        setupSubtitleView(messageSubtitleView, statusString, show, leftToRight);

    }

    /**
     * Text is set only when shown; a hidden view is GONE and keeps whatever text it had.
     */
    public static void setupSubtitleView(MessageSubtitleView messageSubtitleView, CharSequence text, boolean show, boolean leftToRight) {
        if (show) {
            messageSubtitleView.setup(text, leftToRight);
            messageSubtitleView.setVisibility(View.VISIBLE);
        } else {
            messageSubtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * The sender is stored as the tag, so one listener shared by all rows can find who was tapped.
     * Hiding clears the tag and listener, so a recycled avatar cannot report an earlier sender.
     */
    public static void setupAvatar(MessageAvatarView avatarView, Message message, boolean show, View.OnClickListener subtitleListener) {
        if (show) {
            avatarView.setup(message);
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setTag(message.getSender());
            avatarView.setOnClickListener(subtitleListener);
        } else {
            avatarView.setVisibility(View.INVISIBLE);
            avatarView.setTag(null);
            avatarView.setOnClickListener(null);
        }
    }
}
