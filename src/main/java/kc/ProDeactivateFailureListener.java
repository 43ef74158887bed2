/*
 * Failure callback for the pro deactivation write that ignores the exception, so this listener
 * leaves the local pro state as it was.
 */
package kc;

import com.google.android.gms.tasks.OnFailureListener;

public final class ProDeactivateFailureListener implements OnFailureListener {
    @Override
    public final void onFailure(Exception e) {
    }
}
