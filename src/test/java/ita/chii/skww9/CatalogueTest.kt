/*
 * Checks the catalogue that Host.catalogue reaches with a held subscription: the rows seeded on
 * first run, the two-column grid of previews, saving through an item's checkbox, the all and saved
 * tabs, and the order the DAO returns. Each test reads the grid through its EntityAdapter's
 * currentList. Each waits with Host.settle, because Room and image loading finish on other
 * threads.
 */
package ita.chii.skww9

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import ita.chii.skww9.activities.mainpages.adapter.EntityAdapter
import ita.chii.skww9.combo.EntityName
import ita.chii.skww9.storm.ShoobaDooba
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    private val app get() = RuntimeEnvironment.getApplication() as ShoobaDooba

    /**
     * heldPurchases is a static list that outlives a test, so without clearing it the next test
     * would start already subscribed.
     */
    @After
    fun forgetPurchases() = BillingClient.heldPurchases.clear()

    private fun grid(activity: Activity) = activity.findViewById<RecyclerView>(R.id.waflist)

    private fun shownIds(activity: Activity) = (grid(activity).adapter as EntityAdapter).currentList.map { it.id }

    /**
     * Null while the holder at that position is not yet bound and laid out, so callers test it
     * inside settle.
     */
    private fun item(activity: Activity, position: Int) = grid(activity).findViewHolderForAdapterPosition(position)?.itemView

    @Test
    fun firstRunSeedsSkinsWithTheirPreviewsByIndexAndLaterRunsDoNotSeedAgain() {
        val first = Host.catalogue()
        // Seeded ids run 0 to 2, with names numbered from id plus one: id 0 gets preview1.png and
        // skin1.png, and every row starts unsaved.
        val seeded = (1..3).map { EntityName(it - 1, "preview$it.png", "skin$it.png", false) }
        assertEquals(seeded, (grid(first).adapter as EntityAdapter).currentList)

        // Saving id 2 and launching again must leave three rows, so a later run does not seed
        // again, and id 2 must move to the top.
        app.getProvidedDao().changeFaveItem(seeded[2].copy(isItemWasSaved = true))
        val again = Host.catalogue()
        assertEquals(3, app.getProvidedDao().countEntities())
        Host.settle { shownIds(again) == listOf(2, 0, 1) }
    }

    @Test
    fun gridShowsThePreviewsInTwoColumns() {
        val activity = Host.catalogue()
        assertEquals(2, (grid(activity).layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf(0, 1, 2), shownIds(activity))
        // Previews load off the main thread, so their drawables are waited for rather than
        // asserted at once.
        Host.settle { (0..2).all { item(activity, it)?.findViewById<ImageView>(R.id.entityinlistimage)?.drawable != null } }
    }

    @Test
    fun gridCheckBoxSavesAndUnsavesTheItemAndTheGridFollows() {
        val activity = Host.catalogue()
        // Clicking position 2 saves id 2, so the order becomes 2, 0, 1. The saved row, now at
        // position 0, gets a background and the unsaved one at 1 has none.
        item(activity, 2)!!.findViewById<CheckBox>(R.id.entetyinilistcheckbos).performClick()
        Host.settle { shownIds(activity) == listOf(2, 0, 1) }
        Host.settle { item(activity, 0)?.background != null }
        assertTrue(item(activity, 0)!!.findViewById<CheckBox>(R.id.entetyinilistcheckbos).isChecked)
        assertNull(item(activity, 1)!!.background)

        // Clicking the box again at position 0 unsaves id 2, which goes back to the end without
        // its background.
        item(activity, 0)!!.findViewById<CheckBox>(R.id.entetyinilistcheckbos).performClick()
        Host.settle { shownIds(activity) == listOf(0, 1, 2) && item(activity, 2)?.let { it.background == null } == true }
    }

    @Test
    fun tabsShowAllOrOnlyTheSavedItemsAndHighlightTheChosenOne() {
        val activity = Host.catalogue()
        // The save goes straight through the DAO, not the screen, so the grid must follow the
        // database itself.
        app.getProvidedDao().changeFaveItem(EntityName(1, "preview2.png", "skin2.png", true))
        Host.settle { shownIds(activity) == listOf(1, 0, 2) }
        val all = activity.findViewById<View>(R.id.skinst)
        val saved = activity.findViewById<View>(R.id.favet)

        // The saved tab lists only id 1, and only the chosen tab has a background.
        saved.performClick()
        Host.settle { shownIds(activity) == listOf(1) }
        assertNotNull(saved.background)
        assertNull(all.background)

        all.performClick()
        Host.settle { shownIds(activity) == listOf(1, 0, 2) }
        assertNotNull(all.background)
        assertNull(saved.background)
    }

    @Test
    fun daoListsSavedRowsFirstWithZeroAndTwoTogetherAndTiesByAscendingId() {
        val dao = app.getProvidedDao()
        // Nothing is seeded before the catalogue opens, so the table starts empty here.
        assertEquals(0, dao.countEntities())
        // Rows go in by raw SQL on the himm34.ddb file so isItemWasSaved can hold 2, which the
        // Boolean field of EntityName cannot carry.
        SQLiteDatabase.openDatabase(app.getDatabasePath("himm34.ddb").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            for ((id, saved) in listOf(4 to 0, 1 to 2, 3 to 1, 2 to 0, 5 to 1)) {
                db.execSQL("INSERT INTO MyEntity (id, firstImage, secondImage, isItemWasSaved) VALUES (?, ?, ?, ?)",
                    arrayOf<Any>(id, "p", "s", saved))
            }
        }
        val rows = dao.getEntities()
        // Room's LiveData runs its query only while observed, so an empty observer is attached
        // before waiting.
        rows.observeForever { }
        Host.settle { rows.value != null }
        // Rows with saved = 1 come first by id (3, 5), then 0 and 2 mixed by id: 1 (2), 2 (0), 4
        // (0).
        assertEquals(listOf(3, 5, 1, 2, 4), rows.value!!.map { it.id })
    }
}
