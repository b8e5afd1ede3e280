// Stand-in for the Google Play in-app billing helper (the IabHelper sample classes), which can't be
// had here: no store, no network. It ANSWERS UNPAID: setup succeeds, the inventory owns nothing and
// every purchase ends unpaid. Results are posted on the main thread, as the real helper delivers
// them.
// Test seam: testPaidSkus is empty and the app never adds to it; only tests may add SKUs to it (and
// clear it afterwards). A SKU in it counts as paid: the inventory lists it and a purchase of it
// succeeds.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final Set<String> testPaidSkus = Collections.synchronizedSet(new HashSet<String>());

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    public IabHelper(Context ctx, String base64PublicKey) {}

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(() -> { if (listener != null) listener.onIabSetupFinished(new IabResult(true, "Setup successful.")); });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, final String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final boolean paid = testPaidSkus.contains(sku);
        post(() -> {
            if (listener == null) return;
            if (paid) listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase(sku));
            else listener.onIabPurchaseFinished(new IabResult(false, "Purchase not paid."), null);
        });
    }

    // No purchase screen is ever started, so no activity result is the helper's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(new HashSet<String>(testPaidSkus));
        post(() -> { if (listener != null) listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory); });
    }

    public void dispose() { mDisposed = true; }

    // Like the real helper, a disposed helper calls no listener any more.
    private void post(final Runnable r) {
        mHandler.post(() -> { if (!mDisposed) r.run(); });
    }
}
