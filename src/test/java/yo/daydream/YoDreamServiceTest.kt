package yo.daydream

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class YoDreamServiceTest {

    @Test
    fun theDreamFillsItsWindowAndStartsDreaming() {
        val service = Robolectric.buildService(YoDreamService::class.java).create().get()
        // The system gives the dream its window, adds it to the window manager and attaches it;
        // dreaming starts right after.
        @Suppress("UNCHECKED_CAST")
        val window = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.policy.PhoneWindow") as Class<Window>,
            ClassParameter.from(Context::class.java, service))
        window.setWindowManager(service.getSystemService(WindowManager::class.java), null, "dream")
        window.windowManager.addView(window.decorView, window.attributes)
        ReflectionHelpers.setField(service, "mWindow", window)
        service.onAttachedToWindow()
        service.onDreamingStarted()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(service.isFullscreen)
        assertFalse(service.isInteractive)
        assertTrue(window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is FrameLayout)
        service.onDetachedFromWindow()
    }
}
