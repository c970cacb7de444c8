package app.water

import app.core.ActivityProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.file.DownloadParams
import yo.lib.mp.model.appdata.AppdataServer

@RunWith(RobolectricTestRunner::class)
class OceanSoundPackTest {

    /**
     * The ocean sound pack is fetched as "<server>/water/ocean_sound_pack_0.zip" into
     * files/appdata/water, the same name and version that the part marks as used.
     */
    @Test
    fun oceanSoundPackDownloadsTheVersionedZipIntoWaterDir() {
        val app = RuntimeEnvironment.getApplication()
        ActivityProvider.application = app
        val task = OceanSoundPart.createPackDescriptor().createDownloadTask()
        val download = task.pool.filterIsInstance<DownloadParams>().single()
        assertEquals(AppdataServer.SERVER_URL + "/water/ocean_sound_pack_0.zip", download.url)
        assertEquals(app.filesDir.absolutePath + "/appdata/water", download.dir.getPath())
    }
}
