// Stand-in for the anjlab billing API's SkuDetails, with BillingProcessor's stand-in for Play in-app billing.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String title;
    public final String description;
    public final String priceText;

    public SkuDetails(String title, String description, String priceText) {
        this.title = title;
        this.description = description;
        this.priceText = priceText;
    }
}
