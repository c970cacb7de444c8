package rs.lib.mp.file

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task2
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class FilePurgeManagerTest {
    /** A download or purge that runs until [done] is called. */
    private class Work : Task2() {
        override fun doStart() {}
    }

    /**
     * The day's purge, asked for while a download runs, starts when the download ends; a second
     * download ending while the purge still runs leaves the purge alone, and it completes.
     */
    @Test
    fun aPurgeWaitsForDownloadsAndLaterDownloadsLeaveItRunning() {
        setUpMainThread()
        val looper = shadowOf(Looper.getMainLooper())
        val first = Work().also { it.start() }
        FilePurgeManager.addWatchedTask(first)
        val purge = Work()
        FilePurgeManager.replacePurgeTask(purge)
        assertFalse(purge.isStarted())
        first.done()
        looper.idle()
        assertTrue(purge.isRunning)

        val second = Work().also { it.start() }
        FilePurgeManager.addWatchedTask(second)
        second.done()
        looper.idle()
        assertTrue(purge.isRunning)
        purge.done()
        assertTrue(purge.isSuccess())
    }
}
