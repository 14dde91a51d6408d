// Stand-in for the Google Play billing helper (IabHelper), which needs Google Play: it plays the
// store. It sells the skus of `prices` and answers unpaid: a purchase flow starts Play's purchase
// screen, whose result is a cancel, nothing bought, owned or consumed, unless a test calls pay() for
// the buyer paying there first. A paid product is owned until it is consumed. Answers come on the
// main thread, as Play's do.
package com.valraren.gamesdk.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper {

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

    /** The products on sale: sku to the price as Play shows it. */
    public static final Map<String, String> prices = new ConcurrentHashMap<String, String>();
    /** The purchases paid and not consumed yet, by sku. */
    public static final Map<String, Purchase> owned = new ConcurrentHashMap<String, Purchase>();
    /** The helper whose purchase flow is open. */
    private static IabHelper purchasing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private String sku;
    private int requestCode;
    private Purchase paid;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * publicKey is ignored; the real helper verifies each purchase's signature with it.
     */
    public IabHelper(Activity activity, String publicKey) {
        packageName = activity.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Always succeeds without binding Play's billing service, which the real helper can fail to
     * do.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    /**
     * querySkuDetails is ignored and null skus throw; the real helper accepts null and returns
     * every owned purchase, not just the listed skus.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                inventory.skuDetails.put(sku, new SkuDetails(prices.get(sku)));
            }
            if (owned.containsKey(sku)) {
                inventory.purchases.put(sku, owned.get(sku));
            }
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory));
    }

    /** Opens Play's purchase screen for the sku, for a result with requestCode; the buyer has not paid yet. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        this.sku = sku;
        this.requestCode = requestCode;
        paid = null;
        purchaseListener = listener;
        purchasing = this;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    public boolean isAsyncInProgress() {
        return purchasing == this;
    }

    /** The buyer pays in the open purchase screen (a test's call); its result tells the helper. */
    public static void pay() {
        purchasing.paid = new Purchase(purchasing.sku, purchasing.packageName, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString());
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean consumed = owned.remove(purchase.getSku(), purchase);
        handler.post(() -> listener.onConsumeFinished(purchase, consumed ? new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(IabResult.ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku())));
    }

    /** The purchase screen's result: the paid product is owned; unpaid, the buyer cancelled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data go unread: the outcome hangs only on pay(), where the real helper
        // reads Play's result and checks its signature.
        if (purchasing != this || requestCode != this.requestCode) {
            return false;
        }
        purchasing = null;
        if (paid == null) {
            purchaseListener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        } else {
            owned.put(sku, paid);
            purchaseListener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), paid);
        }
        return true;
    }

    public void dispose() {
        if (purchasing == this) {
            purchasing = null;
        }
    }
}
