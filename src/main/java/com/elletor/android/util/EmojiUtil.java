/*
 * Holds emoji as percent-encoded UTF-8 strings, turns such strings into displayable text, and
 * checks whether a string is an emoji through EmojiManager.
 */
package com.elletor.android.util;

import android.text.Html;
import android.text.TextUtils;

import com.vdurmont.emoji.EmojiManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EmojiUtil {

    /** Emojis */
    public static final String BANK_NOTE_DOLLAR = "%F0%9F%92%B5";
    public static final String CLOCK_FACE_THREE_OCLOCK = "%F0%9F%95%92";
    public static final String DELIVERY_TRUCK = "%F0%9F%9A%9A";
    public static final String CREDIT_CARD = "%F0%9F%92%B3";
    public static final String PACKAGE = "%F0%9F%93%A6";
    public static final String MEMO = "%F0%9F%93%9D";
    public static final String CAMERA = "%F0%9F%93%B7";
    public static final String T_SHIRT = "%F0%9F%91%95";
    public static final String WRAPPED_PRESENT = "%F0%9F%8E%81";
    public static final String HEAVY_CHECK_MARK = "%E2%9C%94";
    public static final String NO_ENTRY = "%E2%9B%94";
    public static final String WARNING_SIGN = "%E2%9A%A0";
    public static final String RECYCLING_SYMBOL = "%E2%99%BB";
    public static final String PARTY_POPPER = "%F0%9F%8E%89";

    /**
     * URL-decodes the text as UTF-8, so a '+' becomes a space, then runs it through Html.fromHtml
     * to resolve entities. The catch would return "", but every Java runtime must support UTF-8.
     */
    public static String getEmoji(String s) {
        String decoded = "";
        try {
            decoded = decoded + Html.fromHtml(URLDecoder.decode(s, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decoded;
    }

    /**
     * Null or empty strings are rejected before EmojiManager is asked.
     */
    public static boolean isEmoji(String string) {
        return !TextUtils.isEmpty(string) && EmojiManager.isEmoji(string);
    }

}
