// Stand-in for the anjlab billing library's PurchaseData (not served).
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public PurchaseState purchaseState;
}
