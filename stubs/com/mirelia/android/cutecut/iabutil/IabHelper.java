// Stand-in for the Google Play In-app Billing v3 helper: billing is never available, so a purchase
// always ends unpaid and a restore finds nothing. Only a test may make it answer paid (setTestPurchase).
package com.mirelia.android.cutecut.iabutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static Purchase testPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    /**
     * The key is ignored in this stub. The real helper uses it to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook only: with a purchase set, purchases and restores answer with it; null resets. */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                // Setup always reports success in this stub. The real helper reports failure when
                // the billing service cannot be reached.
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful (stand-in)"));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        final Purchase purchase = testPurchase;
        post(new Runnable() {
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(
                            new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing is not available (stand-in)"), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success (test purchase)"), purchase);
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inventory = new Inventory();
        if (testPurchase != null) {
            inventory.addPurchase(testPurchase);
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful (stand-in)"), inventory);
            }
        });
    }

    /** No purchase screen is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        disposed = true;
    }

    // Results come back later on the main thread, as the billing service's would; none after dispose.
    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}
