/*
 * Checks that a ZipDownloadTask whose manual flag is set after construction reports its download
 * to DownloadRateLimiter as manual.
 */
package rs.lib.mp.file

import app.download.DownloadRateLimiter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.ObjectEventListener
import yo.activity.idleUntil
import yo.activity.loadHost

@RunWith(RobolectricTestRunner::class)
class ZipDownloadTaskTest {
    /** A pack download marked manual after it is made, as SpriteTreeDownloadTask marks its landscape files, goes out as manual. */
    @Test
    fun aDownloadMarkedManualAfterItIsMadeGoesOutAsManual() {
        loadHost()
        val manual = ArrayList<Boolean>()
        DownloadRateLimiter.downloadEvent.addListener(ObjectEventListener<Any?> {
            val record = it as DownloadRateLimiter.DownloadRecord
            // Only the record for this pack's URL is kept. The URL is made from the base URL, the
            // name and the version given below.
            if (record.url == "http://server.test/res/trees_1.zip") manual.add(record.manual)
        })
        val task = ZipDownloadTask("trees", 1, "http://server.test/res", "zip_download_test")
        // Set after construction and before start, which is the order under test.
        task.manual = true
        task.start()
        // Waits only until the limiter reports the record; the download's outcome is not checked.
        idleUntil { manual.isNotEmpty() }
        assertEquals(listOf(true), manual)
    }
}
