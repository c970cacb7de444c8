/*
 * Checks that a DrawingView given a 40×30 blue photo and no mask starts with a clear result mask.
 * It also checks that after resetChanges the view still accepts startBluePainting and its mask
 * stays clear.
 */
package yo.valdero.core

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class DrawingViewTest {

    private fun photo() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    @Test
    fun aPhotoLoadedWithoutAMaskHasNothingMasked() {
        val view = DrawingView(ApplicationProvider.getApplicationContext(), null)
        view.setPhoto(photo(), null)
        // (20, 15) is the centre pixel of the 40×30 photo; transparent there means nothing is
        // masked.
        assertEquals(Color.TRANSPARENT, view.resultMask.getPixel(20, 15))
    }

    @Test
    fun afterAResetOfAPhotoWithoutAMaskTheEditorGoesOn() {
        val view = DrawingView(ApplicationProvider.getApplicationContext(), null)
        view.setPhoto(photo(), null)
        view.resetChanges()
        // The first editor step stays open after the reset, so blue painting can start again.
        view.startBluePainting()
        assertEquals(Color.TRANSPARENT, view.resultMask.getPixel(20, 15))
    }
}
