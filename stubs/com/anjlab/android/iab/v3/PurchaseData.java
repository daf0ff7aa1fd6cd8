// Stand-in for the anjlab billing API's PurchaseData, with BillingProcessor's stand-in for Play in-app billing.
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public PurchaseState purchaseState;
}
