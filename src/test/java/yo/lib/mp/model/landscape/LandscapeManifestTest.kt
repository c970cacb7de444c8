package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LandscapeManifestTest {
    @Before
    fun setUp() {
        setUpMainThread()
    }

    /** A manifest saved as the editor saves it (serializeToString), then read back as a load reads it. */
    private fun saveAndLoad(manifest: LandscapeManifest): LandscapeManifest {
        val loaded = LandscapeManifest()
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
        manifest.defaultView.maskBlurRadius = 0.5f
        assertEquals(0.5f, saveAndLoad(manifest).defaultView.maskBlurRadius, 0.0001f)
    }

    @Test
    fun copyKeepsTheCopyrightBarFlag() {
        val manifest = LandscapeManifest()
        manifest.deserialize("""{"type":"picture","overlayCopyrightBar":true}""")
        assertEquals(true, saveAndLoad(manifest.copy()).toOverlayCopyrightBar)
    }
}
