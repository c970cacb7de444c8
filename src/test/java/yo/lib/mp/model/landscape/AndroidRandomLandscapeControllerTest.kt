/*
 * Checks that a host start with debug off leaves exactly one WorkManager entry under the random
 * landscape download's unique work name.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import app.flags.AppBuildInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.activity.loadHost

@RunWith(RobolectricTestRunner::class)
class AndroidRandomLandscapeControllerTest {
    @Test
    fun theStartQueuesTheNextRandomLandscapesDownloadWithDebugOff() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Set before loadHost, because the start is what runs with this flag.
        AppBuildInfo.debugEnabled = false
        // The start finds no next random landscape and schedules its download.
        loadHost()
        // Unique work keeps at most one chain per name, so a count of 1 shows the start queued it.
        val downloads = WorkManager.getInstance(context).getWorkInfosForUniqueWork("random_landscape_download").get()
        assertEquals(1, downloads.size)
    }
}
