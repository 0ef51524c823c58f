// Stand-in for Google Play services' place picker (not served here): Play services are absent,
// so the picker cannot be built and no place is ever returned.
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

    public static Place getPlace(Context context, Intent intent) {
        return null;
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(ConnectionResult.SERVICE_MISSING);
    }

    public static class IntentBuilder {

        public IntentBuilder(int mode) {
        }

        public IntentBuilder zzeZ(String initialQuery) {
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
    }
}
