package yo.valdero.core

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ColorKillControllerTest {

    private var finished = 0

    /** A controller on a drawing view that shows a small photo, as the sky editor makes it. */
    private fun controller(): ColorKillController {
        val view = DrawingView(ApplicationProvider.getApplicationContext(), null)
        view.setPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }, null)
        val controller = ColorKillController(view)
        controller.updateBounds()
        controller.setListener(object : ColorKillController.ColorKillListener {
            override fun onMaskPrepared() {}
            override fun onColorKillStarted() {}
            override fun onColorKillFinished() { finished++ }
        })
        return controller
    }

    /** A yellow-marker tap at [x], [y]. */
    private fun tap(controller: ColorKillController, x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) controller.onTouch(MotionEvent.obtain(0, 0, action, x, y, 0), x, y)
    }

    /** Whether the worker runs all that is queued on it within 10 s; the UI thread's messages then run. */
    private fun workerDrains(controller: ColorKillController): Boolean {
        val drained = CountDownLatch(1)
        controller.workerHandler.post { drained.countDown() }
        val done = drained.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return done
    }

    @Test
    fun twoQuickTapsBothErase() {
        val controller = controller()
        // The second tap reaches the worker while the first erase still runs there.
        val busy = CountDownLatch(1)
        controller.workerHandler.post { busy.await() }
        tap(controller, 10f, 10f)
        tap(controller, 20f, 20f)
        shadowOf(Looper.getMainLooper()).idle()
        busy.countDown()

        assertTrue(workerDrains(controller))
        assertEquals(2, finished)
        assertTrue(controller.hasMask())
    }

    @Test
    fun anUndoOfTheOnlyEraseLeavesNoMaskToReload() {
        val controller = controller()
        tap(controller, 10f, 10f)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(workerDrains(controller))
        assertTrue(controller.hasMask())

        // The drawing view's undo runs on the worker; the commit then reloads the mask.
        controller.workerHandler.post(controller::undo)
        assertTrue(workerDrains(controller))
        controller.reloadMask()
        assertFalse(controller.hasMask())
    }
}
