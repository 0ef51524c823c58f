// Stand-in for Google Play services' "not available" error (not served here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
