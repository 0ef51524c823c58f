/*
 * Shape of an error response from a tax settings update, where field-level errors are nested under
 * params.tax. It exposes the VAT number error code and whether that code is "invalid".
 */
package com.elletor.android.merchant.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class TaxSettingsUpdateError {

    public class Params {
        Tax tax;
    }

    public class Tax {
        @SerializedName("vat_number")
        private String vatNumber;
    }

    private String id;
    private String message;
    private Params params;
    private int status;
    @SerializedName("support_email")
    private String supportEmail;

    public String getVatErrorMessage() {
        // Returns "" rather than null when params or params.tax is absent. A present tax object
        // with no vat_number still yields null.
        return params != null && params.tax != null ? params.tax.vatNumber : "";
    }

    public boolean hasInvalidVatNumber() {
        final String vatNumber = getVatErrorMessage();
        // True only when the VAT number error code is exactly "invalid". Null and "" both give
        // false.
        return !TextUtils.isEmpty(vatNumber) && TextUtils.equals(vatNumber, "invalid");
    }
}
