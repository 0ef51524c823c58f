/*
 * Shows a full-screen-style loading dialog with a title and a spinner, and dismisses dialogs
 * without throwing. showLoading creates the dialog, sets its content and cancel behavior, and
 * shows it before returning it. Callers keep the returned dialog and later pass it to
 * safeDismissDialog.
 */
package com.elletor.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.ui.widget.ElletorTextView;

public class ElletorProgressDialog extends Dialog {

    public ElletorProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static ElletorProgressDialog showLoading(Context context, String title) {
        // The short form makes the dialog non-cancelable, with no cancel listener.
        return showLoading(context, title, false, null);
    }

    public static ElletorProgressDialog showLoading(Context context, String title, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ElletorProgressDialog dialog = new ElletorProgressDialog(context, R.style.ElletorProgressDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null, false);
        ((ElletorTextView) view.findViewById(R.id.txtTitle)).setText(title);
        ((ElletorSpinner) view.findViewById(R.id.spinner)).setColor(Color.YELLOW);
        dialog.setContentView(view);

        dialog.setCancelable(cancelable);
        // The cancel listener is only attached when the dialog can be cancelled, since it would
        // otherwise never fire.
        if (cancelable && cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        dialog.show();

        return dialog;
    }

    /**
     * A null dialog or one that is not showing is a no-op. Any exception thrown by dismiss is
     * caught and ignored, so callers can call this at any point in a screen's lifecycle.
     */
    public static void safeDismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
