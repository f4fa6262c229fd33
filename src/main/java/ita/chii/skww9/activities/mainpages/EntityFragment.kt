/*
 * Shows one entity's image and saved state and offers two exports of its PNG asset. The first
 * copies the asset into the MediaStore image collection. The second builds a .mcpack zip from
 * skins.json, manifest.json and the PNG, then hands it through FileProvider to
 * ShoobaDooba.gamePackage. Both buttons check WRITE_EXTERNAL_STORAGE; when it is missing they
 * store their action in delayedFunction, which onRequestPermissionsResult runs on a grant.
 * exportFile depends on skinPack and exportIntent, so it becomes reachable only after
 * buildSkinPack finishes and swaps button2's listener.
 */
package ita.chii.skww9.activities.mainpages

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide

import ita.chii.skww9.R
import ita.chii.skww9.combo.EntityName
import ita.chii.skww9.storm.ShoobaDooba

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EntityFragment : Fragment(R.layout.entity_layout) {
    companion object  {
        /**
         * Instances must come from this factory. en is read from the arguments set only here, which
         * the system keeps when it recreates the fragment.
         */
        fun createWithEntity(entity: EntityName): EntityFragment {
            val f = EntityFragment()
            f.arguments = Bundle().apply { putSerializable("en", entity) }
            return f
        }

        /**
         * Both buttons use this one request code. delayedFunction is the only thing that tells
         * their results apart.
         */
        val permissionsRequestCode  = 4184
    }
    /**
     * Assigned only when a permission request is made, so the action of the last button clicked
     * before the result arrives is the one that runs.
     */
    private lateinit var delayedFunction: () -> Unit
    /**
     * Written on the IO thread in buildSkinPack before the Main switch that makes exportFile
     * reachable.
     */
    private lateinit var skinPack: File
    private lateinit var exportIntent: Intent
    /**
     * Read once from the arguments, then kept for this instance; the checkbox mutates its
     * isItemWasSaved in place.
     */
    private val en by lazy { requireArguments().getSerializable("en") as EntityName }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionsRequestCode) {
            // The action runs unless some permission was denied, or the request was cancelled and
            // grantResults is empty.
            if (grantResults.isNotEmpty() && !grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                delayedFunction()
            } else
                requireContext().showSmallToast(
                    getString(R.string.permissions_message)
                )

        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showEntityImage()
        setEntityButtons()
    }

    private fun setEntityButtons() {
        setEntityCheckbox()
        setNavigateBackButton()
        setButton1()
        setButton2()
    }

    private fun setButton1() {
        requireView().findViewById<Button>(R.id.button1).setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                putImageToGallery()
            } else {
                // The result arrives later through onRequestPermissionsResult, so delayedFunction
                // is still set before it is read.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionsRequestCode)
                delayedFunction = { putImageToGallery() }
            }
        }
    }

    internal fun putImageToGallery() {
        val context = requireContext()
        // The resolver creates the row from getContentValues; the asset bytes are then streamed
        // into the output stream it opens for that row.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getContentValues())
        context.contentResolver.openOutputStream(uri!!).use { streamOut ->
            context.assets.open(ShoobaDooba.secondImagesPath + en.secondImage).use { streamIn ->
                streamIn.copyTo(streamOut!!)
            }
        }
        context.showSmallToast(getString(R.string.fexportsucess))
    }

    private fun getContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // The name is a 36-character UUID followed directly by secondImage, so "a.png" gives
        // "<uuid>a.png" with no separator, and repeated exports never share a name.
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, UUID.randomUUID().toString() + en.secondImage)
        return contentValues
    }

    private fun setButton2() {
        requireView().findViewById<Button>(R.id.button2).setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                buildSkinPack()
            } else {
                requestPermissions( arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionsRequestCode)
                delayedFunction = { buildSkinPack() }
            }
        }
    }

    internal suspend fun getZip(): File {
        // The pack always has this fixed name; createNewFile does nothing if it exists, and
        // prepareZip's FileOutputStream truncates it, so each build replaces the previous pack.
        val skinzip = File(requireContext().getExternalFilesDir(null), "oops.mcpack")
        skinzip.createNewFile()

        val newDir = File(requireContext().getExternalFilesDir(null), "zip")

        // Clearing the folder removes files with older random names, leaving only the three
        // written below.
        if (newDir.exists())
            newDir.deleteRecursively()
        newDir.mkdir()
        // textureName is also written into skins.json and manifest.json, so the pack refers to the PNG
        // by this exact name.
        val textureName = UUID.randomUUID().toString() + ".png"

        val skinPng = File(newDir, textureName)
        skinPng.createNewFile()

        FileOutputStream(skinPng).use { streamOut ->
            requireContext().assets.open(ShoobaDooba.secondImagesPath + en.secondImage).use { streamIn ->
                streamIn.copyTo(streamOut)
            }
        }

        // List order is entry order in the zip: skins.json, manifest.json, then the PNG.
        val list = listOf(skinsJson(textureName, newDir), manifest(textureName, newDir), skinPng)
        prepareZip(skinzip, list)
        return skinzip
    }

    /**
     * Each file becomes one root-level entry; putNextEntry closes the previous entry, and closing
     * zipOut through use writes the archive's end.
     */
    private fun prepareZip(skinzip: File, lst: List<File>) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(skinzip))).use { zipOut ->
            for (mFile in lst) {
                BufferedInputStream(FileInputStream(mFile)).use { bis ->
                    zipOut.putNextEntry(newZipEntry(mFile))
                    bis.copyTo(zipOut, ShoobaDooba.bufferSize)
                }
            }
        }
    }

    /**
     * Keeps the text after the last '/', e.g. ".../files/zip/manifest.json" gives "manifest.json";
     * with no '/', lastIndexOf is -1 and substring(0) keeps the whole path.
     */
    private fun newZipEntry(mFile: File): ZipEntry {
        return mFile.absolutePath.lastIndexOf("/")
            .let { mFile.absolutePath.substring(it + 1) }  // pure zip entry
            .let { ZipEntry(it) }
    }

    private fun manifest(textureName: String, newDir: File): File {
        // Header and module each get a fresh UUID on every build. textureName is inserted
        // unescaped, which works because it holds only hex digits, hyphens and ".png".
        val manif =
            "{ \"format_version\": 1, \"header\": { \"name\": \"" + textureName + "\"," + "\"uuid\": \"" + UUID.randomUUID()
                .toString() + "\", " + "\"version\": [1, 0, 0] }," + "\"modules\": [ {" + "\"type\": \"skin_pack\"," +
                    " \"uuid\": " + "\"" + UUID.randomUUID().toString() + "\"," + "\"version\": [1, " + "0, 0 ] } ]}"

        val man = File(newDir, "manifest.json")
        man.createNewFile()

        man.bufferedWriter().use {
            it.write(manif)
        }
        return man
    }

    private fun skinsJson(textureName: String, newDir: File): File {
        val localizationName = "\"localization_name\": \"" + textureName + "\""

        // This declares a single free skin whose texture, serialize_name and localization_name are
        // all textureName.
        val pack =
            "{ \"geometry\": \"" + "skinpacks/skins.json" + "\", \"skins\": " + "[{" + "\"localization_name\": \"current\"" + "," + "\"geometry\":\"geometry.humanoid.custom\", \"texture\": " + "\"" + textureName + "\"," + " \"type\": " + "\"free\" }]," + "\"serialize_name\": " + "\"" + textureName + "\"," + localizationName + "}"
        val json = File(newDir, "skins.json")
        json.createNewFile()
        json.writeText(pack)
        return json
    }

    /**
     * exportIntent is set before the coroutine starts. Button2 is made unclickable so a second
     * click cannot start a parallel build while the zip is written.
     */
    internal fun buildSkinPack() {
        exportIntent = createExportIntent()
        requireView().findViewById<Button>(R.id.button2).text = getString(R.string.btn2dlding)
        requireView().findViewById<Button>(R.id.button2).isClickable = false
        // lifecycleScope cancels this work when the fragment's lifecycle is destroyed, so
        // requireView below is not reached after that point.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                skinPack = getZip()
                // Holds the button in its loading label for a further 2100 ms after the zip is
                // ready.
                delay(2100)
                withContext(Dispatchers.Main) {
                    requireView().findViewById<Button>(R.id.button2).apply {
                        isClickable = true
                        text = getString(R.string.button2iling)
                        // Replacing the listener makes later clicks export the built pack instead
                        // of rebuilding it or rechecking the permission.
                        setOnClickListener { exportFile() }
                    }
                }
            }
        }
    }

    fun setNavigateBackButton() {
        requireView().findViewById<ImageButton>(R.id.backtofuture).setOnClickListener {
            // When fragmentManager is null the safe call skips the pop, so the click does nothing.
            fragmentManager?.popBackStack()
        }
    }

    private fun showEntityImage() {
        // The Glide source is a plain concatenation of prefix, folder and file name.
        val link = ShoobaDooba.glideImagePrefix + ShoobaDooba.firstImagesPath + en.firstImage
        Glide.with(requireContext()).load(link).into(requireView().findViewById<ImageView>(R.id.detailimageview))
    }

    /**
     * The checkbox and the blue rounded background both mirror en.isItemWasSaved, at start and
     * after every click.
     */
    private fun setEntityCheckbox() {
        requireView().findViewById<CheckBox>(R.id.deatilstatecheckbox).isChecked = en.isItemWasSaved
        requireView().findViewById<RelativeLayout>(R.id.detailimagebackground).background = if (en.isItemWasSaved) {
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.rounded_blue_square
            )
        } else
            null

        requireView().findViewById<CheckBox>(R.id.deatilstatecheckbox).setOnClickListener {
            (activity as bobsleigh).updateItemInfo(en.copy())
            en.isItemWasSaved = !en.isItemWasSaved
            requireView().findViewById<CheckBox>(R.id.deatilstatecheckbox).isChecked = en.isItemWasSaved
            requireView().findViewById<RelativeLayout>(R.id.detailimagebackground).background =
                if (en.isItemWasSaved) ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.rounded_blue_square
                ) else null
        }
    }

    private fun createExportIntent(): Intent {
        // The intent is restricted to the game package; FLAG_GRANT_READ_URI_PERMISSION lets that
        // app read the content uri set in exportFile.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setPackage(ShoobaDooba.gamePackage)
        return intent
    }

    internal fun exportFile() {
        requireContext().also { context ->
            val authority: String = context.packageName + ShoobaDooba.fileProviderName
            // getUriForFile needs a FileProvider registered under this authority whose paths cover
            // the external files dir holding skinPack.
            exportIntent.data = FileProvider.getUriForFile(context, authority, skinPack)
            // Any failure to start the game's activity, such as ActivityNotFoundException when it
            // is not installed, sends the user to the store link.
            try {
                startActivity(exportIntent)
            } catch (exception: Exception) {
                navigateToPlayMarket(getString(R.string.playmarket_link))
            }
        }
    }

    /**
     * Opens the link with any app that handles ACTION_VIEW; a failure here is not caught.
     */
    private fun navigateToPlayMarket(linkStr: String) {
        Intent(Intent.ACTION_VIEW, Uri.parse(linkStr)).also {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(it)
        }
    }

    /**
     * Despite the name, the toast uses Toast.LENGTH_LONG.
     */
    private fun Context.showSmallToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

}
