// Stand-in for the billing client library (3.x API): the billing service is not rebuilt. See README.md.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String packageName;
    private final String sku;
    private final String skuType;
    private final boolean autoRenewing;
    private final int purchaseState;
    private final String purchaseToken;

    /**
     * The library builds a Purchase from the purchase JSON and its signature; this stub takes the
     * fields directly.
     */
    public Purchase(String packageName, String sku, String skuType, boolean autoRenewing, int purchaseState, String purchaseToken) {
        this.packageName = packageName;
        this.sku = sku;
        this.skuType = skuType;
        this.autoRenewing = autoRenewing;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    String getSkuType() {
        return skuType;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
