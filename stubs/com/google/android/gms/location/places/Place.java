// Stand-in for Google Play services' place (not served here).
package com.google.android.gms.location.places;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();
}
