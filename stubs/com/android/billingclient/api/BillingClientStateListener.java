// Stand-in for the billing client library (3.x API): the billing service is not rebuilt. See README.md.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
