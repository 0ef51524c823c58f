// Stand-in for Google Play services' sign-in API (not served here): the sign-in screen it names
// returns the chosen account as the extras of its result intent; a result without one reports
// failure.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The extras of the sign-in screen's result: the chosen account. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GIVEN_NAME = "given_name";
    public static final String EXTRA_FAMILY_NAME = "family_name";

    /**
     * The client is ignored; Play services builds the intent from its sign-in options.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_GIVEN_NAME), data.getStringExtra(EXTRA_FAMILY_NAME)));
    }
}
