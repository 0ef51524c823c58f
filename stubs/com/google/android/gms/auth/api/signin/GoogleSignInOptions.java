// Stand-in for Google Play services' sign-in options (not served here).
package com.google.android.gms.auth.api.signin;

/**
 * Immutable options; the Builder copies the given options, sets the email request and the id-token
 * client id, and builds new options.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    private final boolean email;
    private final String idTokenClientId;

    private GoogleSignInOptions(boolean email, String idTokenClientId) {
        this.email = email;
        this.idTokenClientId = idTokenClientId;
    }

    public static class Builder {

        private boolean email;
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            idTokenClientId = options.idTokenClientId;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, idTokenClientId);
        }
    }
}
