/*
 * On start, makes a single library call with false; on termination, releases the nearby controller
 * when that field is non-null, then ends normally.
 */
package com.belvotro.optochartsplus;

import android.app.Application;

import com.google.firebase.a.f_2;
import com.belvotro.optochartsplus.tools.NearbyController;

public class MyApplication extends Application {



    private NearbyController nearbyController;

    @Override
    public void onCreate() {
        super.onCreate();
        f_2.a().a(false);
    }

    @Override
    public void onTerminate() {
        if(nearbyController!=null)
            nearbyController.releaseNearby();

        super.onTerminate();

    }
}
