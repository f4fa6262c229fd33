/*
 * Drives the details screen that a click on the first grid item opens: showing and saving the
 * skin, surviving recreation, writing the skin to the gallery, the storage permission round trip,
 * and building and handing over the .mcpack pack. Each test starts from Host.catalogue and reaches
 * the EntityFragment through details(). It reads outcomes from Robolectric shadows: the resolver's
 * inserts and registered streams, toasts, started activities, and the pack file in the external
 * files dir.
 */
package ita.chii.skww9

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import ita.chii.skww9.activities.mainpages.EntityFragment
import ita.chii.skww9.activities.mainpages.adapter.EntityAdapter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read afresh at each use; the first item is id 0, which is seeded with skin1.png, so the
     * saved image and the pack entry must equal these bytes.
     */
    private val skin get() = app.assets.open("nuclear/skin1.png").use { it.readBytes() }

    /**
     * heldPurchases is a static list that outlives a test, so it is cleared to keep the
     * subscription from leaking into the next one.
     */
    @After
    fun forgetPurchases() = BillingClient.heldPurchases.clear()

    /** Opens the first item of the catalogue with a click, as a user does. */
    private fun details(): EntityFragment {
        val activity = Host.catalogue() as AppCompatActivity
        // Host.catalogue has already waited for position 0 to be bound, so the holder is there.
        activity.findViewById<RecyclerView>(R.id.waflist).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The fragment transaction runs on the main looper, so the container is polled until it
        // holds a fragment.
        Host.settle { activity.supportFragmentManager.findFragmentById(R.id.herewillbefragment) != null }
        return activity.supportFragmentManager.findFragmentById(R.id.herewillbefragment) as EntityFragment
    }

    /** Answers the latest permission request as the system does, which also ends that request. */
    private fun Activity.answerPermissionRequest(result: Int) {
        // The shadow only records the request; nothing answers it unless this helper does.
        val request = shadowOf(this).lastRequestedPermission
        // The names and results go under the extras that the platform's result delivery reads,
        // with one result for the one permission asked.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        // dispatchRequestPermissionsResult is hidden, so it is called by reflection; the answer
        // then goes through the activity as the system's reply would.
        ReflectionHelpers.callInstanceMethod<Unit>(this, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer))
    }

    private fun EntityFragment.button(id: Int) = requireView().findViewById<Button>(id)

    /** Builds the pack with the permission granted and returns the button, turned into the import button. */
    private fun builtPack(): Button {
        // With the grant given up front, the click builds the pack at once, with no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val button = details().button(R.id.button2)
        button.performClick()
        // While it builds, the button shows btn2dlding and is not clickable; when the build ends
        // it shows button2iling and is clickable again.
        assertEquals(app.getString(R.string.btn2dlding), button.text)
        assertFalse(button.isClickable)
        Host.settle { button.text == app.getString(R.string.button2iling) }
        assertTrue(button.isClickable)
        return button
    }

    @Test
    fun detailsCoverTheGridShowThePreviewSaveTheFavouriteAndGoBack() {
        val fragment = details()
        val activity = fragment.requireActivity() as AppCompatActivity
        val view = fragment.requireView()
        // The preview loads off the main thread, so its drawable is waited for.
        Host.settle { view.findViewById<ImageView>(R.id.detailimageview).drawable != null }

        // Checking the box in details marks the skin saved and gives the image a background, and
        // the grid behind must show id 0 as saved too.
        view.findViewById<CheckBox>(R.id.deatilstatecheckbox).performClick()
        assertTrue(view.findViewById<CheckBox>(R.id.deatilstatecheckbox).isChecked)
        assertNotNull(view.findViewById<View>(R.id.detailimagebackground).background)
        val grid = activity.findViewById<RecyclerView>(R.id.waflist).adapter as EntityAdapter
        Host.settle { grid.currentList.first { it.id == 0 }.isItemWasSaved }

        // The back control removes the fragment, which shows as an empty container.
        view.findViewById<View>(R.id.backtofuture).performClick()
        Host.settle { activity.supportFragmentManager.findFragmentById(R.id.herewillbefragment) == null }
    }

    @Test
    fun detailsKeepTheirSkinWhenTheActivityIsRecreated() {
        val fragment = details()
        fragment.requireView().findViewById<CheckBox>(R.id.deatilstatecheckbox).performClick()
        // recreate destroys and rebuilds the activity that Host.launch left in Host.shown, as a
        // configuration change does; the restored fragment must still show the checked state.
        val activity = Host.shown.recreate().get() as AppCompatActivity
        val restored = activity.supportFragmentManager.findFragmentById(R.id.herewillbefragment) as EntityFragment
        assertTrue(restored.requireView().findViewById<CheckBox>(R.id.deatilstatecheckbox).isChecked)
    }

    @Test
    fun saveWritesTheSkinIntoTheGalleryAndSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fragment = details()
        val written = ByteArrayOutputStream()
        // The test expects the first gallery insert to get the URI ending in /1, and registers a
        // stream there to catch the bytes the app writes.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)

        fragment.button(R.id.button1).performClick()
        assertArrayEquals(skin, written.toByteArray())
        // single() also asserts that exactly one row was inserted.
        val row = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Only the end of the display name is checked, so a prefix before skin1.png is allowed.
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("skin1.png"))
        assertEquals(app.getString(R.string.fexportsucess), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutThePermissionTheButtonAsksAndADenialIsToldWhileAGrantRunsTheAction() {
        val fragment = details()
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        val activity = fragment.requireActivity()
        fragment.button(R.id.button1).performClick()
        // Without the grant, the click asks for write storage and nothing else.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.permissions_message), ShadowToast.getTextOfLatestToast())
        // A denial gives the permissions_message toast and inserts nothing.
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())

        fragment.button(R.id.button1).performClick()
        // The second click asks again, and granting runs the save that the click wanted, with no
        // further click.
        activity.answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        assertArrayEquals(skin, written.toByteArray())
        assertEquals(app.getString(R.string.fexportsucess), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun packHoldsSkinsJsonManifestAndTheSkinAtItsRootNamingTheSkin() {
        builtPack()
        ZipFile(File(app.getExternalFilesDir(null), "oops.mcpack")).use { zip ->
            val entries = zip.entries().toList()
            // Entry order is fixed: skins.json, then manifest.json, then exactly one png at the
            // zip root.
            assertEquals(listOf("skins.json", "manifest.json"), entries.take(2).map { it.name })
            val png = entries.drop(2).single().name
            assertTrue(png.endsWith(".png") && !png.contains('/'))
            assertArrayEquals(skin, zip.getInputStream(entries[2]).readBytes())
            // Each JSON entry must hold the png's name as a quoted string, for example "x.png".
            for (json in entries.take(2)) assertTrue(zip.getInputStream(json).reader().readText().contains("\"$png\""))
        }
    }

    @Test
    fun importButtonHandsThePackThroughTheFileProviderToTheGameOrElseOpensTheStorePage() {
        val button = builtPack()
        // The import click sends the pack to com.mojang.minecraftpe through a content URI whose
        // authority is the package name plus .loopa. It grants read access, and the bytes read
        // through that URI must equal the file.
        button.performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.mojang.minecraftpe", sent.`package`)
        assertEquals(app.packageName + ".loopa", sent.data!!.authority)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val pack = File(app.getExternalFilesDir(null), "oops.mcpack").readBytes()
        assertArrayEquals(pack, app.contentResolver.openInputStream(sent.data!!)!!.use { it.readBytes() })

        // Now nothing takes the game's intent, as where the game is missing.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.playmarket_link)))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        // Once checkActivities is on, starting an intent that nothing resolves throws. Only the
        // store intent resolves, so the app must fall back to playmarket_link.
        shadowOf(app).checkActivities(true)
        button.performClick()
        assertEquals(store.data, shadowOf(app).nextStartedActivity.data)
    }
}
