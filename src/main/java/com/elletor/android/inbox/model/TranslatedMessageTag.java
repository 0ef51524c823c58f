package com.elletor.android.inbox.model;

import com.elletor.android.translate.model.Translate;

/**
 * View tag of a message's translate link: either an offer to translate a message whose language
 * was detected, or an existing translation that can be removed.
 */
public class TranslatedMessageTag {

  private Message message;
  private Translate translate;
  private boolean detectedLanguage;

  /**
   * Tag for an existing translation; detectedLanguage stays false.
   */
  public TranslatedMessageTag(Message message, Translate translate) {
    this.message = message;
    this.translate = translate;
  }

  /**
   * Tag for an offer to translate; translate stays null, so hasTranslate() is false.
   */
  public TranslatedMessageTag(Message message, boolean detectedLanguage) {
    this.message = message;
    this.detectedLanguage = detectedLanguage;
  }

  public Message getMessage() {
    return message;
  }

  public boolean hasDetectedLanguage() {
    return detectedLanguage;
  }

  public boolean hasTranslate() {
    return translate != null;
  }
}
