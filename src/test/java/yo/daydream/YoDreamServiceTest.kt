package yo.daydream

import android.content.Context
import android.os.Looper
import java.time.Duration
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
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
    fun theDreamFillsItsWindowStartsDreamingAndItsSceneStarts() {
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
        // The dream's window shows its GL view; its render thread runs the renderer once the view
        // is laid out, and the start's preload builds the stage with its wait screen.
        val dream = ReflectionHelpers.getField<daydream.DaydreamService>(service, "window")
        var stage: rs.lib.mp.pixi.PixiStage? = null
        val deadline = System.currentTimeMillis() + 60000
        while (stage?.children.isNullOrEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
            stage = runCatching { dream.glView.stage }.getOrNull()
        }
        assertEquals("App stage", stage!!.name)
        assertTrue(stage.children.isNotEmpty())
        // The window is disposed once the GL thread has done the preload's step that made the stage.
        val glStepDone = java.util.concurrent.CountDownLatch(1)
        dream.glThreadController.post { glStepDone.countDown() }
        assertTrue(glStepDone.await(30, java.util.concurrent.TimeUnit.SECONDS))
        service.onDetachedFromWindow()
    }
}
