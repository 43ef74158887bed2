/*
 * The activity connects a BillingClient as soon as it is created and, once setup finishes, asks
 * for this device's in-app purchases. The status text shows either the purchase count or an
 * unavailable message. The connection closes when the activity is destroyed, and the same object
 * serves as the setup, query and purchase update listener.
 */
package com.belvotro.OptoCharts;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * The purchase screen started from the main menu, the settings and the chart (extra "order", result 10
 * = upgraded). The upgrade is not sold through this version: the screen shows what the billing client
 * answers about this device's purchases and always ends with RESULT_CANCELED.
 */
public class UpgradeActivity extends AppCompatActivity
    implements BillingClientStateListener, PurchasesResponseListener, PurchasesUpdatedListener {
  public BillingClient billingClient;
  public TextView statusText;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upgrade);
    // Set before anything else, so the close button, the back key and every other way out all
    // return RESULT_CANCELED.
    setResult(RESULT_CANCELED);
    statusText = findViewById(R.id.upgrade_status);
    // Finishing here keeps the cancelled result set above.
    findViewById(R.id.upgrade_close).setOnClickListener(v -> finish());

    // The listener passed to setListener is the one that receives onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
    // Asynchronous: onBillingSetupFinished or onBillingServiceDisconnected is called back later.
    billingClient.startConnection(this);
  }

  @Override
  public final void onBillingSetupFinished(BillingResult billingResult) {
    // Runs whatever the setup result was, so an error can only show up through the response code
    // of the query.
    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
  }

  @Override
  public final void onBillingServiceDisconnected() {
    // The status only changes here; no reconnection is attempted.
    statusText.setText(R.string.upgrade_billing_unavailable);
  }

  @Override
  public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // Only in-app product purchases are counted, and the count goes into the formatted string,
      // for example 0 on a device with none.
      statusText.setText(getString(R.string.upgrade_purchases, purchases.size()));
    } else {
      statusText.setText(R.string.upgrade_billing_unavailable);
    }
  }

  @Override
  public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // No purchase flow is started here.
  }

  @Override
  protected final void onDestroy() {
    // Ends the connection before the activity is torn down, so no callback reaches it afterwards.
    billingClient.endConnection();
    super.onDestroy();
  }
}
