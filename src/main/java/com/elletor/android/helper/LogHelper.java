/*
 * Static helpers that report problems in two ways: to the user, through a dialog or a long
 * snackbar, and to Crashlytics, as non-fatal exceptions. Bundles and maps can also be turned into
 * text. Retrofit API failures become a RuntimeException whose message holds the URL, status and
 * body, and this goes through the same Fabric check as any other throwable.
 */
package com.elletor.android.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorAlertDialog;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class LogHelper {

    public static void logMessage(String title, String message) {
    }

    public static void logBundle(String tag, Bundle bundle) {
    }

    public static void logError(String title, String message) {
    }

    /**
     * Shows a dialog with one continue button, which only dismisses it. No callback reaches the
     * caller.
     */
    public static void notifyUser(Context context, String title, String message) {
        new ElletorAlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
    }

    public static void logNoConnectionSnackbar(View view) {
        Snackbar snackbar = Snackbar.make(view, R.string.alert_no_connection, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Writes one "key : value" line per entry, using the system line separator. The text is kept
     * only if the whole loop finishes. A null bundle or a null value makes toString throw, the
     * exception is swallowed, and an empty string is returned instead of a partial dump.
     */
    public static String printBundle(Bundle bundle) {
        String data = "";
        try {
            StringBuilder strBuilder = new StringBuilder();
            for (String key : bundle.keySet()) {
                strBuilder.append(key).append(" : ").append(bundle.get(key).toString()).append(System.getProperty("line.separator"));
            }
            data = strBuilder.toString();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Uses the same format and the same empty-string fallback as printBundle. Line order follows
     * HashMap iteration, which is unspecified.
     */
    public static String printMap(HashMap<String, Object> map) {
        String data = "";
        try {
            StringBuilder strBuilder = new StringBuilder();
            for (String key : map.keySet()) {
                strBuilder.append(key).append(" : ").append(map.get(key).toString()).append(System.getProperty("line.separator"));
            }
            data = strBuilder.toString();
        } catch (Exception e) {

        }
        return data;
    }

    public static void logErrorToFabric(RetrofitError retrofitError) {
        logExceptionToFabric(retrofitError);
    }

    public static void logExceptionToFabric(Throwable t) {
        // Reports are dropped when Fabric is not initialized, so callers need no check of their
        // own.
        if (Fabric.isInitialized()) {
            Crashlytics.getInstance().core.logException(t);
        }
    }

    public static void logApiExceptionToFabric(RetrofitError retrofitError, String logMessage) {
        // exclude any RetrofitErrors with Kind.NETWORK
        if (retrofitError.getKind() != RetrofitError.Kind.NETWORK && retrofitError.getResponse() != null) {
            // The message lines are the caller's text, the URL, the status and reason (for example
            // "404 Not Found"), then the body.
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(logMessage).append("\n");
            messageBuilder.append(retrofitError.getResponse().getUrl()).append("\n");
            messageBuilder.append(String.valueOf(retrofitError.getResponse().getStatus())).append(" ").append(retrofitError.getResponse().getReason()).append("\n");
            // The raw body is appended only when it is a TypedByteArray.
            if (retrofitError.getResponse().getBody() instanceof TypedByteArray) {
                // The bytes are decoded with the platform default charset.
                messageBuilder.append(new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes()));
            }

            // The wrapper is created here, so its stack trace starts in this method, not at the
            // Retrofit call.
            logExceptionToFabric(new RuntimeException(messageBuilder.toString()));
        }
    }
}
