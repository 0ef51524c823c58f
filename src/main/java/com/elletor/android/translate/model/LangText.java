/*
 * Plain holder pairing a language code with a text, used for both sides of a Translate.
 */
package com.elletor.android.translate.model;

public class LangText {
    public String lang;
    public String text;

    public String getLang() {
        return lang;
    }

    public String getText() {
        return text;
    }
}
