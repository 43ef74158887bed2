package com.belvotro.OptoCharts;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Performs any global initialization for the App
 */
public class MyApplication extends Application {

  @Override
  public final void onCreate() {
    super.onCreate();
    // Enables local persistence; this has to happen before any other use of the instance
    FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    // Logging starts only after analytics is configured.
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
  }

  @Override
  public final void onTerminate() {
    super.onTerminate();
  }
}
