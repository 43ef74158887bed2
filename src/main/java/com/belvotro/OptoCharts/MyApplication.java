package com.belvotro.OptoCharts;

import android.app.Application;

import analytics.AnalyticsClient;
import analytics.AnalyticsException;
import logging.AppLogger;

/**
 * Performs any global initialization for the App
 */
public class MyApplication extends Application {

  @Override
  public final void onCreate() {
    super.onCreate();
    // Enables local persistence; this has to happen before any other use of the instance
    AnalyticsClient client = AnalyticsClient.getInstance();
    // The check and the enabling happen under the client's lock. An existing connection means it
    // is already too late.
    synchronized (client) {
      if (client.connection != null) {
        throw new AnalyticsException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
      }
      client.config.enablePersistence();
    }
    // Logging starts only after analytics is configured.
    AppLogger.getInstance().init();
  }

  @Override
  public final void onTerminate() {
    super.onTerminate();
  }
}
