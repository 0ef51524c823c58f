// Stand-in for Google Play services' place picker (not served here): build gives the intent of
// the picker's screen (which Play services would show) with the typed query under EXTRA_QUERY;
// the picker answers with the picked place's name and address under EXTRA_NAME and EXTRA_ADDRESS,
// which getPlace reads back (null when the result holds no place). An error's status is always
// SERVICE_MISSING.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = 2;

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ADDRESS = "address";

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_NAME) || !intent.hasExtra(EXTRA_ADDRESS)) {
            return null;
        }
        final CharSequence name = intent.getCharSequenceExtra(EXTRA_NAME);
        final CharSequence address = intent.getCharSequenceExtra(EXTRA_ADDRESS);
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(ConnectionResult.SERVICE_MISSING);
    }

    public static class IntentBuilder {

        private String initialQuery;

        /**
         * The mode is ignored here; Play services uses it to pick fullscreen or overlay.
         */
        public IntentBuilder(int mode) {
        }

        public IntentBuilder zzeZ(String initialQuery) {
            this.initialQuery = initialQuery;
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws here, unlike Play services when it is missing.
            return new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_QUERY, initialQuery);
        }
    }
}
