/*
 * Checks that a two-finger pinch on the photo layer tells its callback the crop has started, and
 * does not report an end while fingers are still down. The coordinator maps a 400×400 bitmap into
 * a 1000×1000 view. touch() builds multi-pointer events from the given x values.
 */
package yo.valdero.core.editor

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PhotoLayerTest {
    /**
     * Pointer i gets id i and x = xs[i]; every pointer shares y = 500, so the pinch moves only
     * horizontally.
     */
    private fun touch(action: Int, vararg xs: Float): MotionEvent = MotionEvent.obtain(0, 10, action, xs.size,
        Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
        Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 500f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)

    @Test
    fun aPinchInProgressTellsTheCallbackTheCropHasStarted() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val layers = LayersCoordinator(View(context))
        layers.setViewSize(1000, 1000)
        layers.setBitmapSize(400, 400)
        val layer = PhotoLayer(context, layers, Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        val calls = mutableSetOf<String>()
        layer.setCallback(object : PhotoLayer.PhotoLayerCallback {
            override fun onCropStarted() { calls += "started" }
            override fun onCropEnded() { calls += "ended" }
        })
        layer.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300f))
        // Shifting 1 left by 8 bits puts pointer index 1 into the action, marking the second
        // finger as the one going down.
        layer.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 300f, 700f))
        layer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250f, 750f))
        // The fingers move from 300/700 to 200/800, going from 400 to 600 apart, which widens the
        // pinch. No up event follows, so "ended" must not be recorded.
        layer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200f, 800f))
        assertEquals(setOf("started"), calls)
    }
}
