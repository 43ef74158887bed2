// Stand-in for FirebaseUI Auth's IdpResponse (see AuthUI): the sign-in screen never returns one.
package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Has no getters such as getError(), unlike the library's IdpResponse.
 */
public class IdpResponse {
    private IdpResponse() {
    }

    /** The response a sign-in screen put in its result; null, since the stand-in's screen puts none. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return null;
    }
}
