/*
 * Shows and hides the soft keyboard through the input method service. Showing focuses the view
 * first, so the keyboard opens for it; hiding works by window token, and the activity form falls
 * back to the decor view when nothing has focus, so some view of the window always supplies the
 * token.
 */
package com.elletor.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /**
     * Focuses the view and shows the soft keyboard for it.
     */
    public static void showKeyboard(View view) {
        showKeyboard(view.getContext(), view);
    }

    public static void showKeyboard(Context context, View view) {
        // The view takes focus first, so the input method has a target when asked to show for it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the activity's window, whichever view has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view belongs to the same window, so its token still closes the keyboard
            // when no view holds focus.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
