/*
 * Writes a .yla zip into a folder that FolderDocumentsProvider serves, registers an activity for
 * the open-document intent, opens the organizer with the TV screen's extras, and then runs Add...
 * → Browse... twice. The first browse finds no storage folder, so the storage wizard's positive
 * button asks for a folder tree, which the test answers with the provider's "storage" tree and
 * persistable read and write grants. The second browse must copy the file into
 * storage/YoWindow/imported byte for byte. Each picker answer goes back through receiveResult, so
 * the activity's own result handling runs.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.android.IntentFactory
import app.pritavan.PritaVanViewModel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.idleUntil
import yo.activity.loadHost
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class PritaVanImportTest : WithLocalServer() {
    @Test
    fun aYlaFileBrowsedInTheOrganizerIsImportedIntoTheStorageFolder() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The device's document storage, with a .yla landscape in its downloads, and a document picker.
        FolderDocumentsProvider.dir = File(context.cacheDir, "documents").apply { File(this, "storage/Download").mkdirs() }
        // Its path relative to dir, "storage/Download/p1.yla", is the document id used below.
        val yla = File(FolderDocumentsProvider.dir, "storage/Download/p1.yla")
        // use closes the zip, so its central directory is written before the file is read; a .yla
        // here holds the landscape's JSON and its photo.
        ZipOutputStream(yla.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"type":"picture","name":"Pier","version":1,"horizonLevel":20}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            // compress writes straight into the open photo.jpg entry: a 40×30 blue bitmap at
            // quality 90.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, zip)
        }
        // Registers the provider under its authority, so document URIs with that authority resolve
        // to it in this test.
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        // Makes IntentFactory's open-document intent resolve to an activity; Robolectric only
        // records started intents, so the named package and class are never run.
        shadowOf(context.packageManager).addResolveInfoForIntent(IntentFactory.openDocumentIntent(), ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "test.documentsui"; name = "Picker" }
        })
        loadHost()
        // The extras TvFragment.openPritaVanActivity puts.
        val intent = Intent(context, PritaVanActivity::class.java).putExtra("openEnabled", false)
            .putExtra("selectedLandscapeId", null as String?).putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
        val activity = Robolectric.buildActivity(PritaVanActivity::class.java, intent).setup().get()
        // first() throws if setup did not attach a PritaVanFragment.
        val organizer = activity.supportFragmentManager.fragments.filterIsInstance<PritaVanFragment>().first()
        // With the fragment as store owner, ViewModelProvider returns the model already stored for
        // it under this class, so onAddClick below acts on the shown screen.
        val model = ViewModelProvider(organizer, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)

        // Add... → Browse..., and the document picker answers with the .yla file.
        fun browse() {
            // onAddClick shows the dialog that is then found by its tag once the looper idles.
            model.onAddClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = (organizer.childFragmentManager.findFragmentByTag("create_landscape_dialog") as DialogFragment).dialog as AlertDialog
            val list = dialog.listView
            // Builds each row's view from the adapter to read its text; first throws if no item
            // starts with "Browse".
            val browse = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).findViewById<TextView>(yo.app.R.id.text).text.startsWith("Browse") }
            // Fires the list's item-click listener as a tap on that row would.
            list.performItemClick(list.adapter.getView(browse, null, list), browse, browse.toLong())
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivityForResult removes the request from Robolectric's queue, so each
            // browse reads its own.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // The document id names the file's path under dir.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().setData(DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "storage/Download/p1.yla")))
            shadowOf(Looper.getMainLooper()).idle()
        }
        browse()
        // No storage folder yet: the storage wizard asks for one, and the user picks the storage's root.
        val wizard = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Storage", shadowOf(wizard).title.toString())
        // The positive button is expected to start ACTION_OPEN_DOCUMENT_TREE, checked below.
        wizard.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tree = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.action)
        // The tree URI names the "storage" directory; the flags are the grants a tree picker
        // returns, persistable included.
        shadowOf(activity).receiveResult(tree.intent, Activity.RESULT_OK, Intent()
            .setData(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "storage"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        shadowOf(Looper.getMainLooper()).idle()

        // Browsed again, the .yla file is copied into the storage folder's imported landscapes.
        browse()
        // Where the import should land: YoWindow/imported under the chosen tree.
        val imported = File(FolderDocumentsProvider.dir, "storage/YoWindow/imported")
        // Polls until a file as long as the .yla appears, as the copy may finish after the looper
        // idles; listFiles gives null while the folder does not exist yet.
        idleUntil { imported.listFiles()?.any { it.length() == yla.length() } == true }
        // single() fails if the import left more than one file.
        val copy = imported.listFiles()!!.single()
        assertTrue(copy.name, copy.name.endsWith(".yla"))
        assertArrayEquals(yla.readBytes(), copy.readBytes())
    }
}
