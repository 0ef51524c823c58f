// Stand-in for Google Play services' "repairable" error (not served here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
