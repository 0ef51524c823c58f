/*
 * Settings screen built from the pref_general XML. onCreate sets up the fixed items: the version
 * summary, the rate and legal links, the licenses page and the currency picker. onResume registers
 * on the Otto bus and rebuilds the sign-in/sign-out item and the push switch from the current user
 * state; onPause unregisters. Choosing a currency opens a picker activity. The result comes back
 * through onActivityResult, which saves the chosen code in the default shared preferences and
 * refreshes the summary. String events on the bus refresh the currency summary once currencies are
 * loaded, and turn the push switch back after a failed push registration or unregistration.
 */
package com.elletor.android.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.Snackbar;

import com.squareup.otto.Subscribe;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.gcm.GcmHelper;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.ui.picker.ElletorPickerActivity;
import com.elletor.android.util.CurrencyUtil;

import java.util.Currency;
import java.util.Hashtable;

public class SettingsFragment extends ElletorPreferenceFragment {

    /**
     * Request code used to pick out the currency picker's result in onActivityResult.
     */
    private static final int REQUEST_CURRENCY = 10;

    /**
     * These keys must match the keys in the preference XML; findPreference returns null for a
     * missing key, and the calls chained on it would then throw.
     */
    public static final String APP_CURRENCY = "app_currency";
    public static final String APP_VERSION = "app_version";
    public static final String RATE_APP = "rate_app";
    public static final String TERMS_OF_SERVICE = "terms_of_service";
    public static final String PRIVACY_POLICY = "privacy_policy";
    public static final String LICENSES = "licenses";
    public static final String CONNECTION = "connection";
    public static final String PUSH = "push_notification";
    public static final String CATEGORY_USER_KEY = "category_user";
    public static final String URL_FILE_LICENSES_HTML = "file:///android_asset/licenses.html";

    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        // A reference kept in a field because setupNotificationsPreferences can remove this switch
        // from the hierarchy. After removal findPreference no longer finds it, and this field is
        // what gets added back.
        pushPreference = (SwitchPreference) findPreference(PUSH);

        setupPreferencesScreen();
    }

    @Override public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so bus events reach the
        // handlers only while the screen is resumed.
        BusProvider.getInstance().register(this);

        // Rebuilt on every resume, because the user can sign in or out in another activity, such
        // as the login screen opened from here.
        setupConnectionPreference();
        setupNotificationsPreferences();
    }

    @Override public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void setupPreferencesScreen() {
        // Stays null if the package lookup fails, which leaves the version summary empty.
        String versionName = null;
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Preference version = findPreference(APP_VERSION);
        version.setSummary(versionName);

        findPreference(RATE_APP).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                final String appPackageName = getActivity().getPackageName();
                try {
                    // Tries the store app's URI first. If no app handles it, startActivity throws
                    // ActivityNotFoundException and the store's web page is opened instead.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }
                // Returning false lets the default click handling continue; the currency item
                // returns true because it handles the click itself.
                return false;
            }
        });

        findPreference(TERMS_OF_SERVICE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                // Opens the page inside the app's WebViewActivity, titled with the localized
                // string.
                startActivity(WebViewActivity.createInstance(getActivity(), "https://company.example/terms-of-service", getString(R.string.settings_general_terms)));
                return false;
            }
        });

        findPreference(PRIVACY_POLICY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                startActivity(WebViewActivity.createInstance(getActivity(), "https://company.example/privacy-policy", getString(R.string.settings_general_privacy)));
                return false;
            }
        });

        findPreference(LICENSES).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                // Loads the licenses HTML bundled in the app's assets.
                startActivity(WebViewActivity.createInstance(getActivity(), URL_FILE_LICENSES_HTML, getString(R.string.settings_licenses)));
                return false;
            }
        });

        final Preference appCurrency = findPreference(APP_CURRENCY);
        appCurrency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                showCurrencyPicker(preference);
                return true;
            }
        });
        // Set at creation. If the map has no entry for the current code, Hashtable.get gives null
        // and the summary is empty until the currencies-loaded event refreshes it.
        updateCurrencyPreferenceSummary(appCurrency);
    }

    private void showCurrencyPicker(Preference preference) {
        CurrencyUtil.CurrencyEntries entries = CurrencyUtil.getCurrencyEntries(preference.getContext());
        // With no entries, an error snackbar is shown instead of an empty picker.
        if (!entries.hasValues()) {
            Snackbar.make(listView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        } else {
            String current = getCurrencyValue();
            Hashtable<String, String> currencyMap = CurrencyUtil.getCurrencyEntryMap(preference.getContext());
            // Display names are built in the same order as the entry values, so the index the
            // picker returns maps back to a currency code in onActivityResult.
            CharSequence[] items = new CharSequence[entries.getEntryValues().length];
            // Stays -1 when the current code is not among the entry values, and is passed to the
            // picker as -1.
            int selectedIndex = -1;
            for (int i = 0; i < entries.getEntryValues().length; i++) {
                // Only the first matching position is kept.
                if (selectedIndex == -1 && current.equals(entries.getEntryValues()[i].toString())) {
                    selectedIndex = i;
                }
                items[i] = currencyMap.get(entries.getEntryValues()[i].toString());
            }
            final Intent intent = ElletorPickerActivity.createIntent(preference.getContext(), preference.getTitle().toString(), items, selectedIndex);
            startActivityForResult(intent, REQUEST_CURRENCY);
        }
    }

    /**
     * Otto delivers every posted String to this handler and to onGcmFailed; each one checks for
     * its own value and ignores the rest.
     */
    @Subscribe public void onStringEvent(String e) {
        if ("CURRENCIES_LOADED_EVENT".equals(e)) {
            final Preference appCurrency = findPreference(APP_CURRENCY);
            if (appCurrency != null) {
                updateCurrencyPreferenceSummary(appCurrency);
            }
        }
    }

    private String getCurrencyValue() {
        // The default is the currency of the user's locale. If the lookup throws, for example for
        // a locale with no country, it stays USD.
        String defaultCurrency = "USD";
        try {
            defaultCurrency = Currency.getInstance(LocaleManager.getUserLocale()).getCurrencyCode();
        } catch (Exception e) {
            // fallback to USD
        }

        // A stored value takes priority. With nothing stored and a locale of en_GB, this returns
        // "GBP".
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(APP_CURRENCY, defaultCurrency);
    }

    private void updateCurrencyPreferenceSummary(Preference appCurrency) {
        String value = getCurrencyValue();
        final String summary = CurrencyUtil.getCurrencyEntryMap(appCurrency.getContext()).get(value);
        appCurrency.setSummary(summary);
    }

    private void setupConnectionPreference() {
        final Preference connection = findPreference(CONNECTION);
        // Whether a user is stored decides the item's title, its summary and what a click does.
        if (UserManager.getInstance().hasUser()) {
            connection.setTitle(R.string.settings_sign_out);
            connection.setSummary(UserManager.getInstance().getMe().getUser().getEmail());
            connection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UserManager.signout(getActivity());
                    return false;
                }
            });
        } else {
            connection.setTitle(R.string.settings_sign_in);
            connection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_SETTINGS);
                    getActivity().startActivity(intent);
                    // Above Jelly Bean the screen behind scales down; on older versions it does
                    // not animate.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
                    } else {
                        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.no_animation);
                    }
                    return false;
                }
            });
        }
    }

    private SwitchPreference pushPreference;
    private void setupNotificationsPreferences() {
        if (UserManager.getInstance().hasUser()) {

            // Null means the switch was removed on an earlier resume while signed out, so the
            // saved instance is added back.
            if (findPreference(PUSH) == null) { // avoid adding the preference more than once
                PreferenceCategory userCategory = (PreferenceCategory) findPreference(CATEGORY_USER_KEY);
                userCategory.addPreference(pushPreference);
            }

            // The listener is set again on each resume; the new one replaces the earlier one.
            pushPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean enabled = (Boolean) newValue;

                    //Track the event
                    MixpanelHelper.track(getActivity(), "App Settings: Set Notifications",
                            MixpanelHelper.createJson("Notifications Enabled", Boolean.toString(enabled))
                    );

                    boolean hasConnection = ApiUtil.hasInternetConnection(getActivity());
                    if (!hasConnection) {
                        // Show no connection available snackbar
                        LogHelper.logNoConnectionSnackbar(listView);
                    } else {
                        // Registration runs in the background. Its failure arrives later as a
                        // GCM_REG_FAIL string, and onGcmFailed then turns the switch back.
                        if (enabled) GcmHelper.registerInBackground(getActivity());
                        else GcmHelper.erasePushToken(getActivity());
                    }

                    // Returning false rejects the change, so while offline the switch keeps its
                    // old state.
                    return hasConnection;
                }
            });
        } else {
            // Signed out: the switch is removed from the user category, while pushPreference still
            // holds it so it can be added back later.
            PreferenceCategory userCategory = (PreferenceCategory) findPreference(CATEGORY_USER_KEY);
            userCategory.removePreference(pushPreference);
        }
    }

    @Subscribe
    public void onGcmFailed(String action) {
        // The comparison ignores case. A failed registration turns the switch back off, and a
        // failed unregistration turns it back on, so it matches the actual push state.
        if (action.equalsIgnoreCase("GCM_REG_FAIL")) {
            pushPreference.setChecked(false);
            Snackbar.make(listView, R.string.error_gcm, Snackbar.LENGTH_LONG).show();
        } else if (action.equalsIgnoreCase("GCM_UNREG_FAIL")) {
            pushPreference.setChecked(true);
            Snackbar.make(listView, R.string.error_gcm, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system details screen for this app's package.
     */
    private void openAppSettings() {
        final Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for an unknown value, which clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true accepts the new value.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference, String defaultValue) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), defaultValue));
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CURRENCY && resultCode == Activity.RESULT_OK) {
            // The picker's chosen position; it is -1 when the extra is missing, and nothing is
            // saved then.
            int index = data.getIntExtra("index", -1);
            if (index > -1) {
                final Preference appCurrency = findPreference(APP_CURRENCY);

                CurrencyUtil.CurrencyEntries entries = CurrencyUtil.getCurrencyEntries(appCurrency.getContext());
                // commit() writes synchronously, so the summary refresh on the next line reads the
                // new value. The index is valid only while the entries are in the same order as
                // when the picker was built.
                PreferenceManager.getDefaultSharedPreferences(appCurrency.getContext()).edit().putString(appCurrency.getKey(), entries.getEntryValues()[index].toString()).commit();
                updateCurrencyPreferenceSummary(appCurrency);
            }
        }
    }
}
