// Stand-in for the anjlab billing API's PurchaseInfo, with BillingProcessor's stand-in for Play in-app billing.
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final PurchaseData purchaseData;

    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
