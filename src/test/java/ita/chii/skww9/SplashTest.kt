/*
 * Times the splash screen on the main looper's virtual clock: its five blocks appear one per 900
 * ms, and the main page starts after the last one. The database file exists by then while its
 * table stays empty. A second test pauses and resumes mid-way to check that the main page starts
 * just once.
 */
package ita.chii.skww9

import android.os.Looper
import android.view.View
import ita.chii.skww9.activities.launcher.teaspoon
import ita.chii.skww9.activities.mainpages.bobsleigh
import ita.chii.skww9.storm.ShoobaDooba
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun splashShowsABlockEvery900msThenOpensTheMainPageOverTheAppsDatabase() {
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(teaspoon::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get()
        val blocks = listOf(R.id.tabind1, R.id.tabind2, R.id.tabind3, R.id.tabind4, R.id.tabind5).map { splash.findViewById<View>(it) }
        val looper = shadowOf(Looper.getMainLooper())

        // idle() runs only what is due now, so only the first block shows at time zero.
        looper.idle()
        assertEquals(listOf(true, false, false, false, false), blocks.map { it.visibility == View.VISIBLE })
        looper.idleFor(Duration.ofMillis(900))
        assertEquals(listOf(true, true, false, false, false), blocks.map { it.visibility == View.VISIBLE })
        assertNull(shadowOf(app).nextStartedActivity)

        // At 4300 ms all five blocks show (the fifth is due at 4 × 900 = 3600), yet nothing has
        // started.
        looper.idleFor(Duration.ofMillis(3400))
        assertTrue(blocks.all { it.visibility == View.VISIBLE })
        assertNull(shadowOf(app).nextStartedActivity)
        // By 4700 ms the main page has started and the splash is finishing.
        looper.idleFor(Duration.ofMillis(400))
        assertEquals(bobsleigh::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        // The database file exists but holds no rows; seeding waits for the catalogue.
        assertEquals(0, (app as ShoobaDooba).getProvidedDao().countEntities())
        assertTrue(app.getDatabasePath("himm34.ddb").exists())
    }

    @Test
    fun returningToTheSplashBeforeItEndsOpensTheMainPageOnce() {
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(teaspoon::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(900))
        // Pausing and resuming at 900 ms must not schedule a second start, so a second
        // nextStartedActivity is null.
        splash.pause().resume()
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(bobsleigh::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
