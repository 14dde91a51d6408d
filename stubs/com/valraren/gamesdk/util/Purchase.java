// Stand-in for the billing helper's Purchase (Google Play billing is not here): a paid in-app product.
package com.valraren.gamesdk.util;

public class Purchase {

    private final String sku;
    private final String packageName;
    private final String orderId;
    private final String token;

    Purchase(String sku, String packageName, String orderId, String token) {
        this.sku = sku;
        this.packageName = packageName;
        this.orderId = orderId;
        this.token = token;
    }

    public String getItemType() {
        return "inapp";
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        return 0;
    }

    /**
     * Always empty; the real Purchase returns the extraData given to launchPurchaseFlow.
     */
    public String getDeveloperPayload() {
        return "";
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase " + sku + " " + orderId;
    }
}
