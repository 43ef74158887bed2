// Stand-in for FirebaseUI Auth's sign-in screen (see AuthUI): signs nobody in and ends at once, cancelled.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
