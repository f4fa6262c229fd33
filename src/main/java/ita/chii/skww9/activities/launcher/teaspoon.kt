/*
 * Runs a splash screen that reveals five indicator blocks one at a time, then opens the bobsleigh
 * page and closes itself. onResume starts a coroutine timer and onPause cancels it. Because
 * visibleBlocks lives on the activity, a resumed timer continues from the block it reached rather
 * than starting over.
 */
package ita.chii.skww9.activities.launcher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ita.chii.skww9.R
import ita.chii.skww9.activities.mainpages.bobsleigh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class teaspoon : AppCompatActivity() {

    /**
     * Counts the blocks already handled, from 0 to 5. It is a plain field, so it survives pause
     * and resume but resets to 0 when a new activity instance is created.
     */
    var visibleBlocks = 0

    /** The running timer; onPause stops it, so each onResume runs only one. */
    private var timer: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launchersplash)
    }

    override fun onResume() {
        super.onResume()
        startTimer()
    }

    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }

    private fun startTimer() {
        timer = lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                // Reveal one block every 900 ms, then open the main page
                while(visibleBlocks < 5){
                    // The block is shown before the delay, so block 0 appears at once and the page
                    // opens after about 4.5 s. If the activity is paused during a delay, the
                    // counter has not yet moved. On resume that block is shown again and gets a
                    // full 900 ms.
                    updateVisibleBlocks(visibleBlocks)
                    delay(900)
                    visibleBlocks++
                }
                // finish() removes the splash from the back stack, so Back does not return to it.
                startActivity(Intent(this@teaspoon, bobsleigh::class.java))
                finish()
            }
        }
    }

    fun View.setVisible(b: Boolean) {
        visibility = if (b) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Values outside 0..4 match no branch and change nothing.
     */
    internal fun updateVisibleBlocks(block: Int){
        when(block){
            0 -> findViewById<LinearLayout>(R.id.tabind1).setVisible(true)
            1 -> findViewById<LinearLayout>(R.id.tabind2).setVisible(true)
            2 -> findViewById<LinearLayout>(R.id.tabind3).setVisible(true)
            3 -> findViewById<LinearLayout>(R.id.tabind4).setVisible(true)
            4 -> findViewById<LinearLayout>(R.id.tabind5).setVisible(true)
        }
    }
}
