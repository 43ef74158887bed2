// Stand-in for Google Play Billing's Purchase (see BillingClient): the stand-in never has one.
package com.android.billingclient.api;

/**
 * No getters and no public constructor, unlike the library's Purchase.
 */
public class Purchase {
    private Purchase() {
    }
}
