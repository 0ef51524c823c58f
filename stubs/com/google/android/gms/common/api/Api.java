// Stand-in for Google Play services' API key type (not served here).
package com.google.android.gms.common.api;

public class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
