/*
 * Failure callback that ignores the exception, so a failed task has no visible effect.
 */
package kc;

import com.google.android.gms.tasks.OnFailureListener;

public final class NoOpFailureListener implements OnFailureListener {
    @Override
    public final void onFailure(Exception e) {
    }
}
