package ita.chii.skww9

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host: `mvn -q test -Dtest=StartApp`. It launches the app as Android does, lets
 * the splash run, and prints the screen then on show. Billing gets nothing, as for a user without a
 * subscription.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Host.launch()
        println("On screen: " + activity.javaClass.name)
        words(activity.window.decorView).forEach { println("  " + it) }
    }

    /** The words that the visible views show, in layout order. */
    private fun words(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.toString())
    }
}
