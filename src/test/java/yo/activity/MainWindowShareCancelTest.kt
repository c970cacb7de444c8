/*
 * Holds the GL thread busy, cancels the share's progress dialog, then checks that a second share
 * request shows a new dialog.
 */
package yo.activity

import android.os.Looper
import app.debug.MainFragment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.lib.mp.model.server.WithLocalServer

/** A share whose progress dialog is cancelled ends, so the next share request is served. */
@RunWith(RobolectricTestRunner::class)
class MainWindowShareCancelTest : WithLocalServer() {
    @Test
    fun cancellingTheShareProgressLetsTheNextShareOpen() {
        val controller = startMainWindow { it.mainWindow.isPreloaded && it.mainLocationInfo != null }
        val main = controller.get().currentFragment as MainFragment
        val share = main.getShareController()

        // The capture waits on the GL thread until the dialog has been cancelled.
        val gate = CountDownLatch(1)
        // The 30-s bound on the wait frees the GL thread even if the test fails before countDown.
        main.mainWindow.glThreadController.post { gate.await(30, TimeUnit.SECONDS) }
        share.shareText("subject", "message")
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        progress.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Released only after the cancel has been idled through, so the held-up GL work resumes
        // after the share is cancelled.
        gate.countDown()
        idleUntil(5000) { !progress.isShowing }

        share.share()
        shadowOf(Looper.getMainLooper()).idle()
        val next = ShadowAlertDialog.getLatestAlertDialog()
        // A different dialog instance means the second request was served rather than handled by
        // the cancelled one.
        assertNotSame(progress, next)
        assertTrue(next.isShowing)
    }
}
