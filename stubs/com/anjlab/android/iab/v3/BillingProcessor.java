// Stand-in for Play in-app billing, called through the anjlab BillingProcessor API (com.anjlab.android.iab.v3): answers unpaid.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Without Google Play nothing is owned, product details are placeholders and every purchase fails with
 * a billing error. Only a test's own call to setOwnedForTest marks a product owned; no app code calls it.
 */
public class BillingProcessor {
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** Billing unavailable, as Play reports it. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final List<String> ownedForTest = new ArrayList<>();

    private final IBillingHandler handler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        initialize();
    }

    /** For tests only: marks a product owned (true) or not (false). */
    public static void setOwnedForTest(String productId, boolean owned) {
        ownedForTest.remove(productId);
        if (owned) {
            ownedForTest.add(productId);
        }
    }

    public void initialize() {
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isOneTimePurchaseSupported() {
        return true;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(ownedForTest);
    }

    public boolean isPurchased(String productId) {
        return ownedForTest.contains(productId);
    }

    /** Listing details as Play gives them (title with the app name in brackets); prices are placeholders. */
    public SkuDetails getPurchaseListingDetails(String productId) {
        String name = productId.substring(productId.lastIndexOf('.') + 1).replace('_', ' ');
        return new SkuDetails(name + " (Scarlett Musician)", "Listing of " + name + " from the billing stand-in.", "0.99 (stand-in)");
    }

    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
