/*
 * Round-trips LandscapeManifest through serializeToString and deserialize to check which fields
 * survive. It also checks that a zip picked through a content URI fails its disk load when its
 * manifest is a JSON array.
 */
package yo.lib.mp.model.landscape

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.idleUntil
import yo.activity.setUpMainThread
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LandscapeManifestTest {
    @Before
    fun setUp() {
        // Runs before every test, ahead of any manifest code.
        setUpMainThread()
    }

    /** A manifest saved as the editor saves it (serializeToString), then read back as a load reads it. */
    private fun saveAndLoad(manifest: LandscapeManifest): LandscapeManifest {
        val loaded = LandscapeManifest()
        // A fresh manifest is filled only from the string, so any field missing from serialization
        // comes back at its default.
        loaded.deserialize(manifest.serializeToString())
        return loaded
    }

    @Test
    fun formatVersionSurvivesSaveAndLoad() {
        val loaded = saveAndLoad(LandscapeManifest())
        assertEquals(LandscapeManifest.CURRENT_FORMAT_VERSION, loaded.formatVersion)
    }

    @Test
    fun maskBlurRadiusSurvivesSaveAndLoad() {
        val manifest = LandscapeManifest()
        // 0.5 is not the default, so the round trip has to carry it.
        manifest.defaultView.maskBlurRadius = 0.5f
        assertEquals(0.5f, saveAndLoad(manifest).defaultView.maskBlurRadius, 0.0001f)
    }

    @Test
    fun copyKeepsTheCopyrightBarFlag() {
        val manifest = LandscapeManifest()
        // The JSON key is overlayCopyrightBar, while the property read back is
        // toOverlayCopyrightBar.
        manifest.deserialize("""{"type":"picture","overlayCopyrightBar":true}""")
        // Goes through copy() first, so the flag has to pass both the copy and the round trip.
        assertEquals(true, saveAndLoad(manifest.copy()).toOverlayCopyrightBar)
    }

    @Test
    fun viewsBeyondTheDefaultSurviveSaveAndLoad() {
        val manifest = LandscapeManifest()
        manifest.deserialize("""{"type":"picture","views":[{"id":"night","description":"dark"}]}""")
        val loaded = saveAndLoad(manifest)
        // Two views: the default one at index 0, plus "night" from the JSON at index 1.
        assertEquals(2, loaded.views.size)
        assertEquals("night", loaded.views[1].id)
        assertEquals("dark", loaded.views[1].description)
    }

    /** A landscape zip opened from a content URI whose manifest is JSON but not an object fails its load. */
    @Test
    fun aManifestThatIsNotAnObjectInAZipFromAContentUriFailsTheLoad() {
        val url = "content://landscape.test/tree/picked.zip"
        val zip = ByteArrayOutputStream()
        // A zip whose only entry is the manifest, with "[]" as its body: valid JSON, but not an
        // object.
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry(LandscapeInfo.MANIFEST_FILE_NAME))
            it.write("[]".toByteArray())
        }
        // Robolectric's content resolver serves these bytes when the task opens the URI.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(Uri.parse(url), ByteArrayInputStream(zip.toByteArray()))
        val task = LandscapeManifestDiskLoadTask(url)
        task.start()
        // The load finishes asynchronously, so the main looper is pumped until it does.
        idleUntil { task.isFinished }
        // The failure is reported through the task's error, not thrown.
        assertNotNull(task.error)
    }
}
