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
import yo.activity.idleUntil
import yo.activity.onGlThread
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class YoDreamServiceTest : WithLocalServer() {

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
        val glThread = (dream.glThreadController as rs.lib.mp.thread.AbstractAndroidThreadController).getThread()
        val glErrors = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        glThread.setUncaughtExceptionHandler { _, e -> glErrors.add(e) }
        // The preload finishes: the dream's landscape is made and active, and its wait screen hides.
        val waitScreen = dream.glView.waitScreenController.getWaitScreen()
        val shown = { onGlThread(dream) { runCatching { dream.glView.landscapeContainer.landscape.isActive() }.getOrDefault(false) && !waitScreen.isVisible } }
        idleUntil(60_000) { dream.isPreloaded && shown() == true }
        assertTrue(dream.isPreloaded)
        assertEquals(glErrors.toString(), true, shown())
        // The system stops the dream and removes its window (its views detach first); the window
        // ends without an error.
        service.onDreamingStopped()
        window.windowManager.removeViewImmediate(window.decorView)
        service.onDetachedFromWindow()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        glThread.join(5000)
        assertTrue(glErrors.toString(), glErrors.isEmpty())
    }
}
