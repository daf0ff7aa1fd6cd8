// Stand-in for the anjlab billing API's PurchaseState, with BillingProcessor's stand-in for Play in-app billing.
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    PurchasedSuccessfully, Canceled, Refunded, SubscriptionExpired
}
