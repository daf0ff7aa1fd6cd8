/*
 * Holds one shared BillingProcessor and relays its purchase and billing-error callbacks to
 * listeners registered here. getInstance builds the instance on its first call, and listener
 * registration and the fan-out callbacks all take the same ReentrantLock around the two listener
 * lists. The purchase-history-restored and billing-initialized callbacks do nothing.
 */
package net.zennedor.app.scarlettmusician;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class LicenseManager implements BillingProcessor.IBillingHandler {

    public interface LicenseListener {
        void onLicenseResult(String message, TransactionDetails reason);
    }

    public interface ErrorListener {
        void onError(int code, Throwable throwable);
    }

    private static LicenseManager instance;
    private BillingProcessor checker;
    private ReentrantLock lock = new ReentrantLock();

    private ArrayList<LicenseListener> licenseListeners = new ArrayList<>();
    private ArrayList<ErrorListener> errorListeners = new ArrayList<>();

    private LicenseManager(Context context) {
        // The key comes from a string resource, and passing this as handler routes every billing
        // callback back into this class.
        checker = new BillingProcessor(
                context,
                context.getString(R.string.public_licence_key),
                this);
    }

    /**
     * Only the first call's context builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static LicenseManager getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new LicenseManager(applicationContext);
        }

        return instance;
    }

    public BillingProcessor getChecker() {
        return checker;
    }

    /**
     * ArrayList keeps duplicates, so a listener added twice is called twice per event, and one
     * remove drops only one of those entries.
     */
    public void addLicenseListener(LicenseListener listener) {
        lock.lock();
        licenseListeners.add(listener);
        lock.unlock();
    }

    public void removeLicenseListener(LicenseListener listener) {
        lock.lock();
        licenseListeners.remove(listener);
        lock.unlock();
    }

    public void addErrorListener(ErrorListener listener) {
        lock.lock();
        errorListeners.add(listener);
        lock.unlock();
    }

    public void removeErrorListener(ErrorListener listener) {
        lock.lock();
        errorListeners.remove(listener);
        lock.unlock();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onProductPurchased(String s, TransactionDetails i) {
        lock.lock();
        // Listeners are called in registration order while the lock is held, on whatever thread
        // delivers the billing callback.
        for (LicenseListener listener :
                licenseListeners) {
            listener.onLicenseResult(s, i);
        }
        lock.unlock();
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        lock.lock();
        for (ErrorListener listener :
                errorListeners) {
            listener.onError(i, throwable);
        }
        lock.unlock();
    }

    @Override
    public void onBillingInitialized() {

    }
}
