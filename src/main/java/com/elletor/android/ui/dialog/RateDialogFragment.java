/*
 * Decides when to prompt for an app rating and runs the prompt as a three-step question flow.
 * Per-event counters, a "don't ask" flag and the last dismissal time live in default
 * SharedPreferences. The static show reads these keys to either count the event and skip, or add
 * the fragment. onCreateDialog routes "like" to a rate question and "dislike" to a feedback
 * question. Every dismissal resets the event counter and records the time, which starts the
 * waiting period checked by show. clearEvents removes all of these keys.
 */
package com.elletor.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.ui.widget.ElletorAlertDialog;

import java.util.concurrent.TimeUnit;

public class RateDialogFragment extends DialogFragment {

    /**
     * Preference key; once true, show does nothing at all, not even calling the listener.
     */
    private static final String DONT_ASK = "RATE_DONT_ASK";

    /**
     * Preference key holding the time of the last dismissal in milliseconds; 0 means the prompt
     * has never been dismissed.
     */
    private static final String DELAY = "RATE_DELAY";

    private static final String RATE = "RATE_TAG";

    /**
     * Bundle key used to keep the event across fragment recreation.
     */
    private static final String EVENT = "RATE_EVENT";

    /**
     * Event names double as preference keys, so each event keeps its own counter.
     */
    public static final String RATE_EVENT_FOLLOW_STORE = "RATE_EVENT_FOLLOW_STORE_EVENT";

    public static final String RATE_EVENT_CHECKOUT = "RATE_EVENT_CHECKOUT";

    public static final String RATE_EVENT_ORDER_INBOX = "RATE_EVENT_ORDER_INBOX";

    public static final String RATE_EVENT_ORDER_SHIP = "RATE_EVENT_ORDER_SHIP";

    private SharedPreferences sharedPreferences;

    private String event;

    /**
     * A non-first-time event is only prompted when its counter equals exactly this value.
     */
    private static final int NUMBER_BEFORE_ASK = 3;

    /**
     * Not saved in the instance state, so it is null in a fragment recreated by the system.
     */
    private DialogInterface.OnDismissListener listener;

    public static void show(final Activity activity, String event, boolean firstTime, final DialogInterface.OnDismissListener listener) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // User didn't accept before.
        if (!sharedPreferences.getBoolean(DONT_ASK, false)) {
            long delay = sharedPreferences.getLong(DELAY, 0L);

            int counter = sharedPreferences.getInt(event, 0);

            // The prompt is skipped when a dismissal happened less than 30 days ago, or when
            // firstTime is false and the counter is not 3. Example with no prior dismissal and
            // firstTime false: calls with counters 0, 1 and 2 are skipped and raise the counter to
            // 3, so the fourth call shows the prompt. firstTime true skips only the counter check,
            // not the 30-day wait.
            boolean has7daysPast = System.currentTimeMillis() - delay > TimeUnit.MILLISECONDS.convert(30L, TimeUnit.DAYS);

            // Only display if delay is already past.
            if (((!has7daysPast && (delay != 0)) || (!firstTime && (counter != NUMBER_BEFORE_ASK)))) {
                // The listener gets null because no dialog exists when the prompt is skipped.
                if (listener != null) {
                    listener.onDismiss(null);
                }
                // The counter only moves on skipped calls; showing the prompt leaves it, and
                // dismissal later resets it to 0.
                sharedPreferences.edit().putInt(event, counter + 1).apply();
            } else {
                FragmentManager fragmentManager = activity.getFragmentManager();

                // Check if no view has already been added with the same tag
                if (!activity.isFinishing() && fragmentManager.findFragmentByTag(RATE) == null) {
                    // DialogFragment.show throws IllegalStateException after the activity's state
                    // is saved; here that just means the prompt is not shown.
                    try {
                        RateDialogFragment dialog = new RateDialogFragment();
                        dialog.setListener(listener);
                        dialog.setEvent(event);
                        dialog.show(fragmentManager, RATE);
                    } catch (IllegalStateException e) {
                    }
                }
            }
        }
    }

    public static void show(final Activity activity, String event, boolean firstTime) {
        show(activity, event, firstTime, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        // A dialog recreated by the system takes back its event.
        if (savedInstanceState != null) {
            // Restores the event so analytics and the counter reset in addDelay use the same key
            // after recreation.
            event = savedInstanceState.getString(EVENT);
        }

        View view = View.inflate(context, R.layout.dialog_rate, null);

        // Stored in the field because onDismiss needs it for addDelay.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final LinearLayout layoutFirstQuestion = (LinearLayout) view.findViewById(R.id.layoutFirstQuestion);
        final LinearLayout layoutSecondQuestion = (LinearLayout) view.findViewById(R.id.layoutSecondQuestion);
        final LinearLayout layoutThirdQuestion = (LinearLayout) view.findViewById(R.id.layoutThirdQuestion);

        View q1Positive = view.findViewById(R.id.q1Positive);
        View q1Negative = view.findViewById(R.id.q1Negative);

        View q2Positive = view.findViewById(R.id.q2Positive);
        View q2Negative = view.findViewById(R.id.q2Negative);

        View q3Positive = view.findViewById(R.id.q3Positive);
        View q3Negative = view.findViewById(R.id.q3Negative);

        // Answering the first question hides it and shows the rate question for "like", or the
        // feedback question for "dislike".
        q1Positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(getActivity(), "Rate Prompt: Like", MixpanelHelper.createRateJson(true, event));

                layoutFirstQuestion.setVisibility(View.GONE);
                layoutSecondQuestion.setVisibility(View.VISIBLE);
            }
        });

        q1Negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(getActivity(), "Rate Prompt: Like", MixpanelHelper.createRateJson(false, event));

                layoutFirstQuestion.setVisibility(View.GONE);
                layoutThirdQuestion.setVisibility(View.VISIBLE);
            }
        });

        q2Positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(getActivity(), "Rate Prompt: Accept", MixpanelHelper.createJson("Event", event));

                launchPlayStore();
                // Only accepting the rate question sets the flag that stops all future prompts;
                // every other exit just restarts the waiting period through onDismiss.
                sharedPreferences.edit().putBoolean(DONT_ASK, true).apply();
                dismiss();
            }
        });

        q2Negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(getActivity(), "Rate Prompt: Decline", MixpanelHelper.createJson("Event", event));

                dismiss();
            }
        });

        q3Positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(getActivity(), "Rate Prompt: Feedback", MixpanelHelper.createRateJson(true, event));

                launchFeedback();
                dismiss();
            }
        });

        q3Negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(getActivity(), "Rate Prompt: Feedback", MixpanelHelper.createRateJson(false, event));

                dismiss();
            }
        });

        return new ElletorAlertDialog.Builder(context).setView(view).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every way out, including back-press or outside taps, so the counter reset and
        // the timestamp do not depend on which answer was chosen.
        addDelay(sharedPreferences);

        if (listener != null) {
            listener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the start of onCreateDialog.
        outState.putString(EVENT, event);
    }

    /**
     * Resets this event's counter to 0 and records now as the last dismissal, so show waits 30
     * days and, for non-first-time events, three more skipped calls.
     */
    private void addDelay(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putInt(event, 0).apply();
        sharedPreferences.edit().putLong(DELAY, System.currentTimeMillis()).apply();
    }

    private void launchFeedback() {
        // Opens a chooser for apps that handle ACTION_SEND with a prefilled recipient, subject and
        // device details as the body.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/html");
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"android-feedback@app.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Elletor Android app");
        email.putExtra(Intent.EXTRA_TEXT, createBaseFeedback());
        startActivity(Intent.createChooser(email, getActivity().getString(R.string.label_chooser_send_email)));
    }

    /**
     * Body is a block between two "----" lines listing the app version, the device brand and
     * model, and the SDK level, each ending with the system line separator.
     */
    private String createBaseFeedback() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("----").append(System.getProperty("line.separator"));
        stringBuilder.append("App version 2.12 (173)")
                .append(System.getProperty("line.separator"));
        stringBuilder.append("Device ").append(Build.BRAND).append(" ").append(Build.MODEL).append(System.getProperty("line.separator"));
        stringBuilder.append("SDK ").append(Build.VERSION.SDK_INT).append(System.getProperty("line.separator"));
        stringBuilder.append("----");

        return stringBuilder.toString();
    }

    private void launchPlayStore() {
        try {
            // Tries the store app URI first; if no activity can handle it,
            // ActivityNotFoundException leads to the web listing URL instead.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elletor.android"));
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Intent html = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.elletor.android"));
            startActivity(html);
        }
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * Removes every per-event counter plus the flag and the timestamp, then applies the edit
     * itself, so the caller only supplies an editor.
     */
    public static void clearEvents(SharedPreferences.Editor editor) {
        editor.remove(RATE_EVENT_FOLLOW_STORE).remove(RATE_EVENT_CHECKOUT).remove(RATE_EVENT_ORDER_INBOX).remove(RATE_EVENT_ORDER_SHIP).remove(DONT_ASK).remove(DELAY).apply();
    }

    public void setListener(DialogInterface.OnDismissListener listener) {
        this.listener = listener;
    }
}
