/*
 * Shows and edits a store's tax settings as a preference screen. When attached, it loads the store
 * named by the id in its arguments and copies the store's VAT data into a working StoreVat, which
 * every row reads and writes. On each resume it joins the event bus and rebuilds the rows from
 * that copy. Rows that open an edit dialog get their results back as bus events in onSetTaxEvent.
 * The region picker and the switches write to the copy directly. Save or Home passes the store and
 * the edited copy to the host activity's Listener.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.StoreVat;
import com.elletor.android.model.CLDRRegion;
import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;
import com.elletor.android.ui.fragment.ElletorPreferenceFragment;
import com.elletor.android.ui.preference.ElletorPreference;
import com.elletor.android.ui.preference.ElletorSwitchPreference;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.DataNotLoadedException;
import com.elletor.android.util.filter.I18nDigitsKeyListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TaxFragment extends ElletorPreferenceFragment implements Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {

  /**
   * Preference keys shared by the XML screen, the rows created at runtime and the dialog ids; the
   * click, change and event handlers dispatch on these values.
   */
  private static final String KEY_TAX                         = "store_settings_tax";
  private static final String KEY_TAX_REGION                  = "store_settings_tax_region";
  private static final String KEY_TAX_SHIPPING                = "store_settings_tax_applied_to_shipping";
  private static final String KEY_TAX_PRICES                  = "store_settings_tax_included_in_prices";
  private static final String KEY_VAT_NUMBER                  = "store_settings_vat_number";
  private static final String KEY_SETTINGS_AUTOMATIC_TAX      = "store_settings_automatic_tax_calculation";

  /**
   * Argument key written by newInstance and read back in onAttach.
   */
  private static final String STORE_ID = "STORE_ID";
  private static final String STORE_VAT = "STORE_VAT";

  /**
   * The store is looked up again on every attach; storeVat is the working copy edited here and
   * handed to the listener, and nothing in this class writes it back into the store.
   */
  private PrivateStore privateStore;
  private StoreVat storeVat;

  /**
   * Implemented by the host activity; onAttach only keeps it if the activity implements it, and
   * otherwise save and cancel do nothing.
   */
  public interface Listener {
    public void onSave(PrivateStore store, StoreVat storeVat);
    public void onCancel(PrivateStore store, StoreVat storeVat);
  }

  private Listener listener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps storeVat across configuration changes, and the null check in
    // onAttach then stops it being replaced, so unsaved edits survive.
    setRetainInstance(true);
    addPreferencesFromResource(R.xml.pref_store_tax);
    setHasOptionsMenu(true); // for save button
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so dialog results reach this fragment only while it
    // is resumed.
    BusProvider.getInstance().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    BusProvider.getInstance().register(this);
    // Rebuilding here re-reads storeVat, so values edited while paused are shown again.
    setupPreferences();
  }

  /**
   * Set up all the preferences. Makes sure any changes done elsewhere are shown.
   */
  private void setupPreferences() {
    // Each step reads privateStore and storeVat afresh, which lets onPreferenceChange call this
    // again after the automatic-calculation switch flips to hide or restore rows.
    setupTax();
    setupVatNumber();
    setupTaxRegion();
    setupShipping();
    setupPricesIncluded();
    setupAutomaticTaxCalculationPreference();
  }

  private void setupAutomaticTaxCalculationPreference() {
    ElletorSwitchPreference automaticCalculationPreference = (ElletorSwitchPreference) findPreference(KEY_SETTINGS_AUTOMATIC_TAX);
    // Only US stores keep this switch; for any other store it is removed from the screen.
    if (privateStore.isInUS()) {
      automaticCalculationPreference.setChecked(storeVat.hasAutomaticCalculation());
      automaticCalculationPreference.setSummary(R.string.store_settings_automatic_tax_description);
      automaticCalculationPreference.setOnPreferenceChangeListener(this);
    } else if (automaticCalculationPreference != null) {
      getPreferenceScreen().removePreference(automaticCalculationPreference);
    }
  }

  /**
   * Tax rate. For US stores with automatic calculation it shows 'Automatic' and is disabled,
   * otherwise US stores get it enabled.
   */
  private void setupTax() {
    Preference taxPreference = findPreference(KEY_TAX);
    if (taxPreference == null) {
      taxPreference = createPreference(KEY_TAX, 1);
      taxPreference.setTitle(R.string.label_tax);
    }
    // The rate percentage is the default summary; a US store with automatic calculation overrides
    // it below.
    taxPreference.setSummary(StoreVat.getRatePercentageString(storeVat));
    taxPreference.setOnPreferenceClickListener(this);

    // For stores outside the US the enabled state is left as it is.
    if (privateStore.isInUS()) {
      if (storeVat.hasAutomaticCalculation()) {
        taxPreference.setSummary(R.string.label_automatic);
        taxPreference.setEnabled(false);
      } else {
        taxPreference.setEnabled(true);
      }
    }
  }

  /**
   * VAT number.
   * VAT number is hidden depending on location of store.
   */
  private void setupVatNumber() {
    // createPreference adds the row if it is absent, so outside the EU it is added and then
    // removed again on every setup.
    Preference vatNumber = createPreference(KEY_VAT_NUMBER, 2);
    if (vatNumber != null) {
      if (privateStore.isInEU(vatNumber.getContext())) {
        // getVatNumber substitutes the placeholder text when no number is set.
        vatNumber.setSummary(getVatNumber());
        vatNumber.setOnPreferenceClickListener(this);
      } else {
        getPreferenceScreen().removePreference(vatNumber);
      }
    }
  }

  /**
   * Tax Region.
   */
  private void setupTaxRegion() {
    Preference taxRegionPreference = findPreference(KEY_TAX_REGION);
    // A row removed in an earlier setup is no longer found, so it is recreated here with its order
    // and title. This is how it reappears after automatic calculation is switched off.
    if (taxRegionPreference == null) {
      taxRegionPreference = createPreference(KEY_TAX_REGION, 3);
      taxRegionPreference.setTitle(R.string.store_settings_tax_region);
    }
    // The raw region code is shown first and then replaced by the region's name when region data
    // is loaded and the code matches. If the data is not loaded yet, the code stays.
    taxRegionPreference.setSummary(storeVat.getRegion());
    taxRegionPreference.setOnPreferenceClickListener(this);
    try {
      CLDRRegion cldrRegion = LocaleManager.getInstance().getCLDRRegionForCode(taxRegionPreference.getContext(), storeVat.getRegion());
      if (cldrRegion != null) {
        taxRegionPreference.setSummary(cldrRegion.getName());
      }
    } catch (DataNotLoadedException e) {
      // ignore
    }

    if (privateStore.isInUS() && storeVat.hasAutomaticCalculation()) {
      getPreferenceScreen().removePreference(taxRegionPreference);
    }
  }

  /**
   * Tax applied to shipping.
   */
  private void setupShipping() {
    SwitchPreference shippingPreference = (SwitchPreference) findPreference(KEY_TAX_SHIPPING);
    if (shippingPreference == null) {
      shippingPreference = createSwitchPreference(KEY_TAX_SHIPPING, 4);
      shippingPreference.setTitle(R.string.store_settings_tax_applied_to_shipping);
    }
    shippingPreference.setChecked(storeVat.isAppliedToShipping());
    shippingPreference.setOnPreferenceChangeListener(this);

    if (privateStore.isInUS() && storeVat.hasAutomaticCalculation()) {
      getPreferenceScreen().removePreference(shippingPreference);
    }
  }

  /**
   * Tax included in prices.
   */
  private void setupPricesIncluded() {
    SwitchPreference pricesPreference = (SwitchPreference) findPreference(KEY_TAX_PRICES);
    if (pricesPreference == null) {
      pricesPreference = createSwitchPreference(KEY_TAX_PRICES, 5);
      pricesPreference.setTitle(R.string.store_settings_tax_included_in_prices);
    }
    pricesPreference.setChecked(storeVat.isIncludedInPrices());
    pricesPreference.setOnPreferenceChangeListener(this);

    if (privateStore.isInUS() && storeVat.hasAutomaticCalculation()) {
      getPreferenceScreen().removePreference(pricesPreference);
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if (preference.getKey().equals(KEY_TAX_REGION)) {
      showTaxRegionsDialog(preference);
    } else if (preference.getKey().equals(KEY_TAX)) {
      showTaxDialog(preference);
    } else if (preference.getKey().equals(KEY_VAT_NUMBER)) {
      showVatDialog(preference);
    }

    // cancel always
    return false;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object o) {
    // Only switch rows register this listener, so the new value is always a Boolean.
    Boolean newValue = (Boolean) o;
    boolean updatedVat = true;

    if (preference.getKey().equals(KEY_TAX_PRICES)) {
      storeVat.setIncludedInPrices(newValue);
    } else if (preference.getKey().equals(KEY_TAX_SHIPPING)) {
      storeVat.setAppliedToShipping(newValue);
    } else if (KEY_SETTINGS_AUTOMATIC_TAX.equals(preference.getKey())) {
      // Turning the switch on for a store that is not eligible shows a dialog and returns false,
      // so the switch stays off; turning it off is always accepted.
      if (!privateStore.isEligibleForAutomatedTaxCalculation() && newValue) {
        showNonEligibleDialog();
        updatedVat = false;
      } else {
        storeVat.setAutomaticCalculation(newValue);
        // Rebuilding removes or restores the tax, region, shipping and price rows to match the new
        // mode.
        setupPreferences();
      }
    } else {
      // not a VAT related event
      updatedVat = false;
    }

    // Returning true lets the switch keep its new checked state; false rejects the change.
    return updatedVat;
  }

  @SuppressWarnings("unused")
  @Subscribe
  public void onSetTaxEvent(final ElletorEditTextDialogFragment.Event event) {
    // The event id is the preference key given to the dialog; events that carry no new value are
    // ignored.
    if (event.isNewValue()) {
      switch (event.getId()) {
        case KEY_TAX:
          // Example: the user enters 7.5, which is valid and becomes 0.075, stored as "0.075". An
          // invalid value is dropped without changing storeVat or the summary.
          double value = I18nDigitsKeyListener.parseStringAsDouble(event.getValue());
          if (StoreVat.isValidTaxValue(value)) {
            // the UI shows the value as a percentage, the rate is stored as a decimal number
            value = value / 100;
            // Locale.US makes the decimal separator '.' whatever the device locale is. Example:
            // 12.3456789 percent gives 0.123456789, stored as "0.123457".
            NumberFormat formatNoGrouping = NumberFormat.getInstance(Locale.US);
            // keep at most 6 fraction digits
            formatNoGrouping.setMaximumFractionDigits(6);
            storeVat.setRate(formatNoGrouping.format(value));
            Preference pref = findPreference(event.getId());
            pref.setSummary(StoreVat.getRatePercentageString(storeVat));
          }
          break;
        // Any value the dialog returns is stored, and the summary falls back to the placeholder
        // when it is empty.
        case KEY_VAT_NUMBER:
          storeVat.setVatNumber(event.getValue());
          setPreferenceSummary(event.getId(), getVatNumber());
          break;
      }
    }
  }

  private String getVatNumber() {
    String vatNumber = storeVat.getVatNumber();
    // Returns the placeholder when the VAT number is null or empty.
    return TextUtils.isEmpty(vatNumber) ? getString(R.string.store_settings_vat_placeholder) : storeVat.getVatNumber();
  }
  /**
   * Set the summary of the preference with id.
   * @param id preference id
   * @param summary string to show
   */
  private void setPreferenceSummary(String id, String summary) {
    Preference preference = findPreference(id);
    preference.setSummary(summary);
  }

  /**
   * Show the dialog to set the tax rate.
   */
  private void showTaxDialog(Preference preference) {
    // Prefills the dialog with the current percentage; the entered value comes back through
    // onSetTaxEvent with the KEY_TAX id.
    String taxRate = StoreVat.getRatePercentageString(storeVat);
    ElletorEditTextDialogFragment dialogFragment = TaxRateDialogFragment.createInstance(preference.getKey(),
            getString(R.string.label_tax), taxRate);
    dialogFragment.show(getFragmentManager(), "ElletorEmailDialogFragment");
  }

  /**
   * Show the dialog to input vat number.
   */
  private void showVatDialog(Preference preference) {
    // Starts with an empty field when the store has no VAT number.
    String vatNumber = "";
    if (storeVat.hasVatNumber()) {
      vatNumber = storeVat.getVatNumber();
    }
    ElletorEditTextDialogFragment dialogFragment = ElletorEditTextDialogFragment.createInstance(preference.getKey(),
            getString(R.string.store_settings_vat_number), vatNumber,
            getString(R.string.store_settings_vat_dialog_description),
            InputType.TYPE_NULL);
    dialogFragment.show(getFragmentManager(), "ElletorEmailDialogFragment");
  }

  /**
   * Show the states to select when a tax region is selected.
   */
  private void showTaxRegionsDialog(final Preference preference) {
    Context c = preference.getContext();
    // use the state when set, otherwise the country
    String regionOrCountry = privateStore.getCountry();
    if (!TextUtils.isEmpty(privateStore.getState())) {
      regionOrCountry = privateStore.getState();
    }
    // If no regions are found for the code, no dialog is shown.
    final ArrayList<CLDRRegion> regions = LocaleManager.getInstance().getCLDRRegionsForCode(c, regionOrCountry);
    if (regions != null) {
      CharSequence[] regionNames = new CharSequence[regions.size()];
      // -1 means no item is selected, and the first region whose code matches wins.
      int checkedItem = -1;
      for (int i = 0; i < regions.size(); i++) {
        CLDRRegion region = regions.get(i);
        regionNames[i] = region.getName();
        // A store with no region set leaves nothing selected.
        if (checkedItem == -1 && TextUtils.equals(storeVat.getRegion(), region.getCode())) {
          checkedItem = i;
        }
      }
      new ElletorAlertDialog.Builder(c)
              .setTitle(getString(R.string.store_settings_tax_region))
              .setSingleChoiceItems(regionNames, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // A choice is written to storeVat and shown at once, without going through the
                  // bus.
                  CLDRRegion region = regions.get(which);
                  storeVat.setRegion(region.getCode());
                  preference.setSummary(region.getName());
                  dialog.dismiss();
                }
              }).show();
    }
  }

  private void showNonEligibleDialog() {
    new ElletorAlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.store_settings_automatic_tax_dialog_description))
            .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Settings hands control to the listener's onCancel, along with the current edits;
                // the other button only closes the dialog.
                cancelEdit();
              }
            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // closed, nothing to do
              }
            }).show();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The fragment must be built through newInstance, because this reads the store id from the
    // arguments.
    String storeId = getArguments().getString(STORE_ID);
    privateStore = UserManager.getInstance().getPrivateStore(storeId);
    // This only happens on the first attach; a retained instance keeps its edited copy.
    if (storeVat == null) {
      storeVat = new StoreVat(privateStore.getVat());
    }

    if (activity instanceof Listener) {
      listener = (Listener) activity;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  public static TaxFragment newInstance(String storeId) {
    TaxFragment f = new TaxFragment();
    Bundle args = new Bundle();
    args.putString(STORE_ID, storeId);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.save, menu);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isValidAction = true;
    // Save only notifies the listener with the store and the edited copy; this fragment stores
    // nothing itself.
    if (item.getItemId() == R.id.action_save) {
      if (listener != null) {
        listener.onSave(privateStore, storeVat);
      }
    } else if (item.getItemId() == android.R.id.home) {
      // The Home button is handled as a cancel.
      cancelEdit();
    } else {
      isValidAction = super.onOptionsItemSelected(item);
    }
    return isValidAction;
  }

  /**
   * Public, so the host can also trigger the cancel callback; the listener receives the edits made
   * so far.
   */
  public void cancelEdit() {
    if (listener != null) {
      listener.onCancel(privateStore, storeVat);
    }
  }

  /**
   * Returns the existing row for the key, or creates one at the given position on the screen and
   * adds it. The callers set the title when they create a row.
   */
  private Preference createPreference(String key, int order) {
    Preference preference = findPreference(key);
    if (preference == null) {
      preference = new ElletorPreference(getActivity());
      preference.setKey(key);
      preference.setOrder(order);
      getPreferenceScreen().addPreference(preference);
    }
    return preference;
  }

  /**
   * Works like createPreference, but for switch rows.
   */
  private SwitchPreference createSwitchPreference(String key, int order) {
    SwitchPreference preference = (SwitchPreference)findPreference(key);
    if (preference == null) {
      preference = new ElletorSwitchPreference(getActivity());
      preference.setKey(key);
      preference.setOrder(order);
      getPreferenceScreen().addPreference(preference);
    }
    return preference;
  }
}
