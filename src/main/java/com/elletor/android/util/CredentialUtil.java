package com.elletor.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rules for the e-mail, password and username fields of sign-in, sign-up and profile forms.
 * Username length (4 to 32) is checked by the forms themselves.
 */
public class CredentialUtil {

    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Whole-string match of ASCII letters, digits and '_', at least one. This must allow the same
     * characters as isUsernameChar.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

    public static boolean isEmailValid(String email) {
        // Android's e-mail pattern. Null is invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    public static boolean isUsernameValid(String username) {
        return username != null && USERNAME_PATTERN.matcher(username).matches();
    }

    private static boolean isUsernameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * The e-mail addresses among the accounts on the device, each once, as suggestions.
     */
    public static ArrayList<String> getEmails(Context context) {
        // Drops an address found on several accounts, keeping the order of the first appearance.
        Set<String> emails = new LinkedHashSet<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (isEmailValid(account.name)) {
                emails.add(account.name);
            }
        }
        return new ArrayList<>(emails);
    }

    /**
     * Drops every typed or pasted character a username cannot hold.
     */
    public static class UsernameFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // When the filter drops characters, the returned text is plain and loses the source's
            // spans.
            StringBuilder filtered = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isUsernameChar(c)) {
                    filtered.append(c);
                }
            }
            // null keeps the source unchanged, with its spans.
            return filtered.length() == end - start ? null : filtered;
        }
    }
}
