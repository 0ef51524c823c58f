// Stand-in for Google Play services' signed-in account (not served here).
package com.google.android.gms.auth.api.signin;

/**
 * Holds the id, id token, email and names it is built with, and returns them unchanged.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String email;
    private final String givenName;
    private final String familyName;

    public GoogleSignInAccount(String id, String idToken, String email, String givenName, String familyName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
