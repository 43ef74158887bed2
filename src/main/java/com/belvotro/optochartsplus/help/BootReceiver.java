/*
 * Receives broadcasts but only records the delivering context, and offers a static helper that
 * writes an intent to the debug log.
 */
package com.belvotro.optochartsplus.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
  private static final String TAG = "BootReceiver";

  private boolean started = false;
  private Context lastContext;

  /**
   * Calls toString directly, so a null intent throws.
   */
  public static void logReceivedIntent(Context context, Intent intent)
  {
    Log.d(TAG, "Received intent");
    Log.d(TAG, intent.toString());
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    lastContext = context;
  }

}
