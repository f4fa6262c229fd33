/*
 * Checks the subscription gate on launch. The paywall shows, with a subscribe button and no grid,
 * unless stub billing holds a matching purchase. A subscribe click opens the catalogue once a
 * purchase is held.
 */
package ita.chii.skww9

import android.app.Activity
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateTest {

    /**
     * heldPurchases is a static list that outlives a test, so it is cleared after each one.
     */
    @After
    fun forgetPurchases() = BillingClient.heldPurchases.clear()

    private fun assertPaywall(activity: Activity) {
        assertNotNull(activity.findViewById<View>(R.id.subscribe))
        assertNull(activity.findViewById<View>(R.id.waflist))
    }

    @Test
    fun withoutSubscriptionThePaywallShows() = assertPaywall(Host.launch())

    @Test
    fun anActiveSubscriptionOpensTheCatalogue() {
        BillingClient.heldPurchases.add(Host.subscription())
        assertNotNull(Host.launch().findViewById<View>(R.id.waflist))
    }

    @Test
    fun onlyAnAutoRenewingPurchaseOfThisSubscriptionForThisAppOpensTheCatalogue() {
        val paid = Host.subscription()
        // Each purchase fails exactly one condition (another sku, another package, or not
        // auto-renewing), and none of them may open the catalogue.
        BillingClient.heldPurchases += listOf(
            Purchase(paid.packageName, "another_subscription", BillingClient.SkuType.SUBS, true, paid.purchaseState, "a"),
            Purchase("another.app", paid.sku, BillingClient.SkuType.SUBS, true, paid.purchaseState, "b"),
            Purchase(paid.packageName, paid.sku, BillingClient.SkuType.SUBS, false, paid.purchaseState, "c"))
        assertPaywall(Host.launch())
    }

    @Test
    fun subscribingOpensTheCatalogueOnceThePurchaseIsAcknowledged() {
        val activity = Host.launch()
        // With nothing held, the stub's billing flow reports USER_CANCELED, so the paywall stays.
        activity.findViewById<View>(R.id.subscribe).performClick()
        assertPaywall(activity)

        // With the purchase held, the next click finds it, the stub acknowledges at once, and the
        // grid replaces the paywall on the same activity.
        BillingClient.heldPurchases.add(Host.subscription())
        activity.findViewById<View>(R.id.subscribe).performClick()
        assertNotNull(activity.findViewById<View>(R.id.waflist))
    }
}
