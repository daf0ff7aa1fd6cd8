// Stand-in for the anjlab billing API's TransactionDetails, with BillingProcessor's stand-in for Play in-app billing.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}
