/*
 * Key listener that accepts only ASCII letters and digits, while the keyboard type it reports is
 * whatever input type the constructor received, so the allowed characters and the keyboard shown
 * are set independently.
 */
package com.elletor.android.util.filter;

import android.text.method.NumberKeyListener;

public class AlphaNumericFilter extends NumberKeyListener {

    static final char[] ACCEPTED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private final int inputType;

    public AlphaNumericFilter(int inputType) {
        this.inputType = inputType;
    }

    @Override protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override public int getInputType() {
        return inputType;
    }
}
