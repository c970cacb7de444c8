package yo.activity

import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.guide.MainGuideController
import app.guide.TemperatureNotificationGuide
import app.header.HeaderLocationButton
import app.guide2.InitialLocationSearchGuide
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

/** The first guide of a fresh install, in the started main window. */
@RunWith(RobolectricTestRunner::class)
class MainWindowFirstGuideTest : WithLocalServer() {
    @Test
    fun theFirstGuideStartsOnAFreshInstall() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val win = { runCatching { (controller.get().currentFragment as MainFragment).mainWindow }.getOrNull() }
        val end = System.currentTimeMillis() + 120000
        while (win()?.guideFeature?.currentGuide == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        // No home has been chosen yet, so the guide chain begins with the location search's guide.
        assertTrue("${win()?.guideFeature?.currentGuide}", win()!!.guideFeature.currentGuide is InitialLocationSearchGuide)
        assertTrue(win()!!.isPreloaded && !win()!!.glThreadController.isDisposed())

        // A tap on the pulsing header opens the search; the place picked there becomes the home, which completes the guide.
        val w = win()!!
        val guide = w.guideFeature.currentGuide!!
        val header = { onGlThread(w) { all(w.glView.stage).filterIsInstance<HeaderLocationButton>().firstOrNull { it.isOnStage && it.isVisible && it.width > 0 }?.let { centre(it) } } }
        idleUntil(60000) { header() != null }
        tap(w, header()!![0], header()!![1])
        idleUntil(20000) { controller.get().findViewById<EditText>(R.id.editor)?.isShown == true }
        controller.get().findViewById<EditText>(R.id.editor).setText("Prag")
        val list = controller.get().findViewById<RecyclerView>(R.id.suggestion_list)
        val prague = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { shows(it, "Prague, Czechia") } }
        idleUntil(60000) { prague() != null }
        prague()!!.performClick()
        idleUntil(20000) { YoModel.locationManager.getFixedHomeId() == "gn:3067696" }
        assertEquals("gn:3067696", YoModel.locationManager.getFixedHomeId())
        assertTrue(!guide.isActive && !guide.isCancelled)

        // A later guide (here the notification permission's, which follows the first on Android 13
        // and later) opens the feature dialog with its picture.
        val guides = win()!!.guideFeature as MainGuideController
        guides.startGuide(TemperatureNotificationGuide(guides))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<ImageView>(R.id.image).drawable)
    }
}
