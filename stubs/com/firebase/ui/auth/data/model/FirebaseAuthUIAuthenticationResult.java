// Stand-in for FirebaseUI Auth's FirebaseAuthUIAuthenticationResult (see com.firebase.ui.auth.AuthUI).
package com.firebase.ui.auth.data.model;

/**
 * Lacks the library's getIdpResponse(); only the result code is kept.
 */
public class FirebaseAuthUIAuthenticationResult {
    private final int resultCode;

    public FirebaseAuthUIAuthenticationResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
