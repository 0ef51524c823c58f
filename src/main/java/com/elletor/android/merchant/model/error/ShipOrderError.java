/*
 * Reads an error reply for shipping an order, made of an id and a map of string parameters, and
 * tells callers whether it is a validation error that flags the tracking number as invalid.
 */
package com.elletor.android.merchant.model.error;

import android.text.TextUtils;

import java.util.HashMap;

public class ShipOrderError {

    private static final String ID_VALIDATION_ERROR = "validation_error";

    private static final String PARAM_KEY_TRACKING_NUMBER = "tracking_number";
    private static final String PARAM_VALUE_INVALID = "invalid";

    private String id;
    private HashMap<String, String> params;

    public boolean hasValidationError() {
        return TextUtils.equals(id, ID_VALIDATION_ERROR);
    }

    public boolean hasInvalidTrackingNumber() {
        // The tracking number check only counts when the id also marks a validation error.
        return hasValidationError() && hasParamWithValue(PARAM_KEY_TRACKING_NUMBER, PARAM_VALUE_INVALID);
    }

    private boolean hasParamWithValue(String key, String expectedValue) {
        // A null map, a missing key or any other value all give false.
        return (params != null) && params.containsKey(key) && TextUtils.equals(params.get(key), expectedValue);
    }

}
