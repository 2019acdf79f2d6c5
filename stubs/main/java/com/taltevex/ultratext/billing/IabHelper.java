// Stand-in for the store's in-app billing service (not rebuilt). It answers unpaid: setup succeeds,
// the inventory owns nothing and has no product details, and a purchase ends as cancelled by the
// user. Only a test's own calls (the *ForTest methods) may own a product, give details or let the
// next purchase go through. Answers are posted to the main thread, as the store's service answers.
package com.taltevex.ultratext.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // What the store knows: set only by a test's own calls.
    private static final Set<String> _owned = new HashSet<>();
    private static final Map<String, SkuDetails> _details = new HashMap<>();
    private static int _nextPurchaseResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _debugLogging;
    private boolean _setupDone;
    private boolean _disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored here, while the sample helper checks each purchase's signature against
     * it.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void resetForTest() {
        _owned.clear();
        _details.clear();
        _nextPurchaseResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;
    }

    public static void setOwnedForTest(String sku) {
        _owned.add(sku);
    }

    public static void setSkuDetailsForTest(String sku, String title, String price) {
        _details.put(sku, new SkuDetails(sku, title, price));
    }

    /** The store's answer to the next purchase: OK grants it, ITEM_ALREADY_OWNED refuses it as owned. */
    public static void setNextPurchaseResponseForTest(int response) {
        _nextPurchaseResponse = response;
    }

    public void enableDebugLogging(boolean enable) {
        _debugLogging = enable;
    }

    private void answer(Runnable runnable) {
        _handler.post(() -> {
            if (!_disposed)
                runnable.run();
        });
    }

    private void checkSetupDone(String operation) {
        if (!_setupDone || _disposed)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * A second setup is not refused here, unlike the sample helper, which throws
     * IllegalStateException.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        answer(() -> {
            _setupDone = true;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    /**
     * Overlapping async calls are not refused here, while the sample helper throws
     * IllegalStateException when one is in progress.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        answer(() -> {
            Inventory inventory = new Inventory();
            for (String sku : _owned)
                inventory.addPurchase(new Purchase(sku));
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    if (_details.containsKey(sku))
                        inventory.addSkuDetails(_details.get(sku));
                }
            }
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        if (_debugLogging)
            Log.d(TAG, "Purchase flow for " + sku + ", request code " + requestCode);
        final int response = _nextPurchaseResponse;
        _nextPurchaseResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;
        answer(() -> {
            if (response == BILLING_RESPONSE_RESULT_OK) {
                _owned.add(sku);
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(sku));
            } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                listener.onIabPurchaseFinished(new IabResult(response, "Item already owned"), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(response, "User cancelled."), null);
            }
        });
    }

    /** The stand-in's purchase flow starts no activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        answer(() -> {
            _owned.remove(purchase.getSku());
            if (listener != null)
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        });
    }

    public void dispose() {
        _disposed = true;
    }
}
