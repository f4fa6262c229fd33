package ita.chii.skww9.activities.mainpages

import android.app.Activity
import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import ita.chii.skww9.R

/**
 * The paywall: puts its layout on the activity, and its button starts the billing flow for the
 * details that bobsleigh.mutableSkuDetails holds. The purchase comes back to bobsleigh.onPurchasesUpdated.
 */
class BodyBill(private val activity: Activity, private val billingClient: BillingClient) {

    init {
        activity.setContentView(R.layout.bodybill)
        activity.findViewById<Button>(R.id.subscribe).setOnClickListener {
            // Without details there is nothing to buy yet, so the click does nothing.
            bobsleigh.mutableSkuDetails.value?.let { details ->
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
            }
        }
    }
}
