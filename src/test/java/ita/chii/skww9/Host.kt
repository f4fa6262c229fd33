package ita.chii.skww9

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host's part, as Android plays it under Robolectric: shared by StartApp and the tests. */
object Host {

    /** What a bought subscription looks like to billing; only tests hand it to the billing stand-in. */
    fun subscription(): Purchase =
        Purchase(RuntimeEnvironment.getApplication().packageName, "better_than_way_out", BillingClient.SkuType.SUBS,
            true, Purchase.PurchaseState.PURCHASED, "token")

    /** The controller of the activity that [launch] left on screen, as the system holds it. */
    lateinit var shown: ActivityController<Activity>

    /** Starts the app from its launcher entry, lets each screen run its course and returns the one left on screen. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            shown = Robolectric.buildActivity(type, intent).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            intent = shadowOf(app).nextStartedActivity
        }
        return shown.get()
    }

    /** Runs the main looper until [done] holds, while Room, Glide and the IO dispatcher work on their threads. */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "the screen did not settle" }
            Thread.sleep(20)
        }
    }

    /** Starts the app with a subscription that the test gives to the billing stand-in, and waits for the seeded grid. */
    fun catalogue(): Activity {
        BillingClient.heldPurchases.add(subscription())
        val activity = launch()
        settle { activity.findViewById<RecyclerView>(R.id.waflist)?.findViewHolderForAdapterPosition(0) != null }
        return activity
    }
}
