/*
 * Checks that a stroke drawn wholly outside the 40×30 photo does not replace the path controller's
 * last path. Each stroke is a down, a 5-pixel move to the right and an up. Each event is passed
 * both as a MotionEvent and as separate coordinates.
 */
package yo.valdero.core

import android.graphics.Bitmap
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PathControllerTest {

    @Test
    fun aStrokeOutsideThePhotoKeepsTheEarlierPath() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val view = DrawingView(context, null)
        view.setContext(context)
        view.setPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), null)
        val paths = PathController(view)
        paths.setPenType(2)
        val stroke = { x: Float, y: Float ->
            paths.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), x, y)
            paths.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 5, y, 0), x + 5, y)
            paths.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 5, y, 0), x + 5, y)
        }
        stroke(10f, 10f)
        val first = paths.lastPath

        // Starting at (500, 500) and ending at (505, 500), the whole stroke lies beyond the
        // photo's 40×30 bounds.
        stroke(500f, 500f)
        // assertSame compares identity, so a new path equal to the first would still fail.
        assertSame(first, paths.lastPath)
    }
}
