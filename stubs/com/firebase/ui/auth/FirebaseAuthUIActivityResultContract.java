// Stand-in for FirebaseUI Auth's FirebaseAuthUIActivityResultContract (see AuthUI): starts the sign-in
// screen's intent and reads its result.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;

public class FirebaseAuthUIActivityResultContract extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {
    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        // Keeps only the code; the library also reads the IdpResponse out of the intent.
        return new FirebaseAuthUIAuthenticationResult(resultCode);
    }
}
