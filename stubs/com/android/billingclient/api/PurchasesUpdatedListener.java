// Stand-in for the billing client library (3.x API): the billing service is not rebuilt. See README.md.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
