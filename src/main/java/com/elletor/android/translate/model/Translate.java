/*
 * Result of one translation, holding the original and translated texts plus a flag for a request
 * still in progress.
 */
package com.elletor.android.translate.model;

public class Translate {
    public boolean isTranslating;
    public LangText original;
    public LangText translation;

    public Translate() {
        isTranslating = false;
    }

    public Translate(boolean translating) {
        isTranslating = translating;
    }

    public boolean hasTranslation() {
        return translation != null && translation.text != null;
    }

    public boolean isTranslating() {
        return isTranslating;
    }

    /**
     * Example: new Translate() with no translation gives hasError true, while new Translate(true)
     * gives false until a translation text arrives.
     */
    public boolean hasError() {
        // is not translating but has no translation -> error
        return !hasTranslation() && !isTranslating;
    }

    public LangText getTranslation() {
        return translation;
    }

    public LangText getOriginal() {
        return original;
    }
}
