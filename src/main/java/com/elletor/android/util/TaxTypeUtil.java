package com.elletor.android.util;

import android.content.Context;

import com.elletor.android.R;

public class TaxTypeUtil {
	private static final String VAT = "vat"; //value added tax
	private static final String GST = "gst"; //goods and services tax
	private static final String GST_HST = "gst/hst"; //combined goods and services tax and harmonized sales tax
	private static final String TAX = "tax"; //general tax

	/**
	 * Matching ignores case. A null or unknown type falls back to the VAT label. The plain "tax"
	 * label is lowercased to fit inside a sentence.
	 */
	public static String getTaxTypeDisplayString(Context context, String taxType) {
		if (taxType != null) {
			switch (taxType.toLowerCase()) {
				case GST:
					return context.getString(R.string.label_tax_gst);
				case GST_HST:
					return context.getString(R.string.label_tax_gst_hst);
				case TAX:
					return context.getString(R.string.label_tax).toLowerCase();
			}
		}
		return context.getString(R.string.label_tax_vat);
	}
}
