/*
 * Completion callback for a remote config fetch started by the video player screen: the fetched
 * values become active and the activity copies them into its saved settings.
 */
package com.belvotro.OptoCharts;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * After a successful fetch, activates the fetched remote settings and saves them over the defaults.
 */
public final class RemoteConfigListener implements OnCompleteListener<Void> {
    public final VideoPlayerActivity activity;

    public RemoteConfigListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public void onComplete(Task<Void> task) {
        // A failed or cancelled fetch changes nothing, so the settings saved earlier stay in
        // force.
        if (task.isSuccessful()) {
            activity.remoteConfig.activate();
            activity.saveRemoteSettings();
        }
    }
}
