/*
 * Turns store settings model objects into the short strings shown in the settings cells. Payment
 * methods are found by scanning the alternatives list for a fixed id. Country, state and tax
 * region names come from the LocaleManager and fall back to the raw code when the locale data has
 * not loaded or has no match. Currency labels come from the CurrencyUtil map. Every method is
 * static and keeps no state between calls.
 */
package com.elletor.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.elletor.android.R;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.merchant.model.PaymentAlternative;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.StoreVat;
import com.elletor.android.merchant.model.terms.TermsOptions;
import com.elletor.android.model.CLDRRegion;
import com.elletor.android.model.ShippingAlternative;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This is a helper class to handle string to display for various cells in Store Settings
 */
public class StoreSettingsHelper {

	/**
	 * Id strings matched against PaymentAlternative.getId(); the comparison is case-sensitive.
	 */
	public static final String KEY_PAYPAL = "paypal";
	private static final String KEY_STRIPE = "stripe";

	/**
	 * Starts from the "not connected" text, which is returned when the list is null, empty or has
	 * no PayPal entry. The loop does not stop at a match, so when several entries carry the PayPal
	 * id the last one decides. A match without extras returns null rather than the fallback text.
	 */
	public static String getPayPalEmail(Context context, ArrayList<PaymentAlternative> paymentAlternatives) {
		String email = context.getResources().getString(R.string.store_settings_payment_not_connected);
		if(paymentAlternatives != null && !paymentAlternatives.isEmpty()) {
			for (PaymentAlternative paymentAlternative : paymentAlternatives) {
				if (KEY_PAYPAL.equals(paymentAlternative.getId())) {
					if (paymentAlternative.getExtras() != null) {
						email = paymentAlternative.getExtras().getEmail();
					} else {
						email = null;
					}

				}
			}
		}

		return email;
	}

	/**
	 * Has three outcomes. No Stripe entry gives the "not connected" text, an entry with a
	 * non-empty email gives that email, and an entry without extras or email gives the "connected"
	 * text. As with PayPal, the last matching entry wins.
	 */
	public static String getStripeInfo(Context context, ArrayList<PaymentAlternative> paymentAlternatives) {
		String status = context.getResources().getString(R.string.store_settings_payment_not_connected);
		if(paymentAlternatives != null && !paymentAlternatives.isEmpty()) {
			for (PaymentAlternative paymentAlternative : paymentAlternatives) {
				if (KEY_STRIPE.equals(paymentAlternative.getId())) {
					if (paymentAlternative.getExtras() != null && !TextUtils.isEmpty(paymentAlternative.getExtras().getEmail())) {
						status = paymentAlternative.getExtras().getEmail();
					} else {
						status = context.getResources().getString(R.string.store_settings_payment_stripe_connected);
					}
				}
			}
		}

		return status;
	}

	/**
	 * A null list gives "" and exactly one alternative shows its own title. Any other size, zero
	 * included, goes through the plurals resource with the count, so three alternatives format the
	 * count 3.
	 */
	public static String getShippingAlternativesLabel(Context context, ArrayList<ShippingAlternative> shippingAlternatives) {
		String label = "";
		if (shippingAlternatives != null && shippingAlternatives.size() == 1) {
			label = shippingAlternatives.get(0).getTitle();
		} else if (shippingAlternatives != null) {
			label = context.getResources().getQuantityString(R.plurals.label_alternatives_count, shippingAlternatives.size(), shippingAlternatives.size());
		}
		return label;
	}

	public static String getCountryName(Context context, String countryCode) {
		String name;
		try {
			// Falls back to the code itself both when the lookup returns null and when the locale
			// data has not loaded yet.
			CLDRRegion region = LocaleManager.getInstance().getCLDRRegionForCode(context, countryCode);
			name = region != null ? region.getName() : countryCode;
		} catch (DataNotLoadedException e) {
			name = countryCode;
		}
		return name;
	}

	public static String getStateName(Context context, PrivateStore store) {
		String stateName;
		try {
			// When locale data is not loaded, the raw state value stored on the store is shown
			// instead.
			stateName = LocaleManager.getInstance().getStateName(context, store.getState());
		} catch (DataNotLoadedException e) {
			stateName = store.getState();
		}
		return stateName;
	}

	public static String getCurrencyLabel(Context context, String currencyCode) {
		Hashtable<String, String> entriesMap = CurrencyUtil.getCurrencyEntryMap(context);
		// Returns null when the code has no entry in the map.
		return entriesMap.get(currencyCode);
	}

	public static String getTaxLabel(Context context, PrivateStore store) {
		String taxLabel;
		// Only a US store with automatic calculation shows the automatic label; stores in any
		// other country ignore the automatic flag and show the rate.
		boolean isUSAutomaticTax = Locale.US.getCountry().equals(store.getCountry()) && store.getVat().hasAutomaticCalculation();
		if(isUSAutomaticTax) {
			taxLabel = context.getString(R.string.label_automatic);
		} else {
			String regionCode = store.getVat().getRegion();
			// The region code stays as the display name if the lookup returns null, and the
			// swallowed DataNotLoadedException leads to the same fallback.
			String regionName = regionCode;

			try {
				CLDRRegion region = LocaleManager.getInstance().getCLDRRegionForCode(context, store.getVat().getRegion());
				if (region != null) {
					regionName = region.getName();
				}
			} catch (DataNotLoadedException ignore) {}

			taxLabel = StoreVat.getRatePercentageString(store.getVat()) + " " + regionName;
		}
		return taxLabel;
	}

	public static String getTncLabel(TermsOptions tncOptions) {
		// Null when there are no options or nothing is selected.
		return tncOptions != null && tncOptions.getSelected() != null ? tncOptions.getSelected().getTitle() : null;
	}
}
