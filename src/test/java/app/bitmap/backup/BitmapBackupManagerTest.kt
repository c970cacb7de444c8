package app.bitmap.backup

import android.graphics.Bitmap
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class BitmapBackupManagerTest {

    /**
     * A bitmap taken back by restore stays usable when the same name is backed up again before
     * its write has run; the second bitmap is the one recycled.
     */
    @Test
    fun restoredBitmapSurvivesLaterBackupOfSameName() {
        val manager = BitmapBackupManager.getInstance(RuntimeEnvironment.getApplication())
        val first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        synchronized(manager) {
            manager.backup("photo", first)
            assertSame(first, manager.restore("photo"))
            manager.backup("photo", second)
        }
        val end = System.currentTimeMillis() + 10_000
        while (!first.isRecycled && !second.isRecycled && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        assertFalse(first.isRecycled)
        assertTrue(second.isRecycled)
    }
}
