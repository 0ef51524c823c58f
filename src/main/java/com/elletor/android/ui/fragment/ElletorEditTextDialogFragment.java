/*
 * Shows an editable text dialog and reports the saved text on the app event bus. The static
 * factories store id, title, starting value, subtitle and length limit in the fragment's
 * arguments, onAttach reads them back into fields, and onCreateDialog hands them to the
 * ElletorEditTextDialog builder. The fragment itself is the dialog's listener. On save it posts an
 * Event carrying the id, the entered text and whether that text differs from the starting value.
 * Subclasses change button titles, input filters, keyboard type and validation by overriding the
 * matching methods.
 */
package com.elletor.android.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.ui.dialog.ElletorEditTextDialog;

public class ElletorEditTextDialogFragment extends DialogFragment implements ElletorEditTextDialog.Listener {

    public static final String TAG = "ElletorEmailDialogFragment";
    /**
     * Argument keys. createArgs writes and onAttach reads with these same constants, so both sides
     * must use the same names.
     */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String VALUE = "value";
    private static final String SUBTITLE = "subtitle";
    private static final String LIMIT = "LIMIT";

    /**
     * Filled from the arguments in onAttach, which runs before onCreateDialog, so the builder sees
     * these values.
     */
    private String id;
    private String title;
    private String value;
    private String subtitle;
    /**
     * Stays 0 when a shorter factory overload was used, because those pass 0.
     */
    private int limit;

    /**
     * Posted on the bus when the user saves. It is a non-static inner class, so each instance also
     * holds a reference to the fragment that created it.
     */
    public class Event {
        private String id;
        private String value;
        private boolean newValue;

        public Event(String id, String value, boolean newValue) {
            this.id = id;
            this.value = value;
            this.newValue = newValue;
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public boolean isNewValue() {
            return newValue;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from the superclass is not used; the builder's dialog is returned to the
        // framework instead.
        super.onCreateDialog(savedInstanceState);
        final Context context = getActivity();

        return new ElletorEditTextDialog.Builder()
                .setTitle(title)
                .setDefaultValue(value)
                .setSubtitle(subtitle)
                .setPositiveButtonTitle(getPositiveButtonTitle(context))
                .setNegativeButtonTitle(getNegativeButtonTitle(context))
                .setFilter(getFilters())
                .setRawInputType(getRawInputType())
                .setListener(this)
                .setMaxLimit(limit)
                .show(context);
    }

    public String getPositiveButtonTitle(Context context) {
        return context.getString(R.string.action_save);
    }

    public String getNegativeButtonTitle(Context context) {
        return context.getString(R.string.action_cancel);
    }

    /**
     * Null means no filters are passed to the builder; subclasses return filters to restrict what
     * can be typed.
     */
    public InputFilter[] getFilters() {
        return null;
    }

    /**
     * Plain text keyboard; the email subclass adds the email variation to this.
     */
    public int getRawInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    @Override
    public boolean onPositiveClick(ElletorEditTextDialog dialog, String value) {
        // newValue compares against the starting value. With a starting value of "Bob", saving
        // "Bob" gives false and saving "Bobby" gives true; with no starting value, equals(null) is
        // false, so it is always true.
        BusProvider.getInstance().post(new Event(id, value, !value.equals(this.value)));
        return false;
    }

    @Override
    public boolean onNegativeClick(String value) {
        return false;
    }

    @Override
    public boolean isValid(String currentInput) {
        // Accepts any input; subclasses override it to reject entries.
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needs arguments set through createArgs or createInstance; without them getArguments() is
        // null and these reads throw.
        id = getArguments().getString(ID);
        title = getArguments().getString(TITLE);
        value = getArguments().getString(VALUE);
        subtitle = getArguments().getString(SUBTITLE);
        // Bundle.getInt gives 0 when the key is absent.
        limit = getArguments().getInt(LIMIT);
    }

    /**
     * Shorter overloads delegate to the five-argument form with a null subtitle and a limit of 0.
     */
    public static Bundle createArgs(String id, String title, String value) {
        return createArgs(id, title, value, null, 0);
    }

    public static Bundle createArgs(String id, String title, String value, String subtitle) {
        return createArgs(id, title, value, subtitle, 0);
    }

    public static Bundle createArgs(String id, String title, String value, String subtitle, int limit) {
        final Bundle args = new Bundle();
        args.putString(ElletorEditTextDialogFragment.ID, id);
        args.putString(ElletorEditTextDialogFragment.TITLE, title);
        args.putString(ElletorEditTextDialogFragment.VALUE, value);
        args.putString(ElletorEditTextDialogFragment.SUBTITLE, subtitle);
        args.putInt(ElletorEditTextDialogFragment.LIMIT, limit);
        return args;
    }

    public static ElletorEditTextDialogFragment createInstance(String id, String title, String value) {
        return createInstance(id, title, value, null, 0);
    }

    public static ElletorEditTextDialogFragment createInstance(String id, String title, String value, int limit) {
        return createInstance(id, title, value, null, limit);
    }

    /**
     * The arguments Bundle is kept by the framework when it re-creates the fragment, so onAttach
     * can read the same values again.
     */
    public static ElletorEditTextDialogFragment createInstance(String id, String title, String value, String subtitle, int limit) {
        final ElletorEditTextDialogFragment fragment = new ElletorEditTextDialogFragment();
        fragment.setArguments(createArgs(id, title, value, subtitle, limit));
        return fragment;
    }
}
