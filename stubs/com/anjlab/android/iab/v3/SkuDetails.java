// Stand-in for the anjlab billing library's SkuDetails (not served).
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
