package yo.activity

import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.AbstractAndroidThreadController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

/** Closing the main window (Back, or the system destroying the activity). */
@RunWith(RobolectricTestRunner::class)
class MainWindowDisposeTest : WithLocalServer() {
    /** Idles the main looper until [done] holds or [ms] have passed. */
    @Test
    fun destroyingTheMainActivityDisposesTheWindowsLocationAndEndsItsGlThread() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val win = { runCatching { (controller.get().currentFragment as MainFragment).mainWindow }.getOrNull() }
        idleUntil(120000) { win()?.isPreloaded == true && win()!!.guideFeature.currentGuide != null }
        // The first-run guide (no home yet), which hears the location manager.
        val guide = win()!!.guideFeature.currentGuide!!
        val location = win()!!.getModel().location
        val glThread = (win()!!.glThreadController as AbstractAndroidThreadController).getThread()
        val glErrors = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        glThread.setUncaughtExceptionHandler { _, e -> glErrors.add(e) }
        // A timer started on the GL thread, as the landscape's parts start theirs.
        val ticks = java.util.concurrent.atomic.AtomicInteger()
        val ticksOffGl = java.util.concurrent.atomic.AtomicInteger()
        win()!!.glThreadController.post {
            app.time.Timer(20).apply { onTick.listen { ticks.incrementAndGet(); if (Thread.currentThread() !== glThread) ticksOffGl.incrementAndGet() }; start() }
        }
        idleUntil(20000) { ticks.get() > 0 }

        // The window's location lives on the GL thread; the activity is destroyed on the main one.
        controller.pause().stop().destroy()
        // The landscape's timers tick no more on the main thread once the GL thread is gone.
        idleUntil(30000) { location.isDisposed && !glThread.isAlive }
        idleUntil(3000) { false }
        assertTrue(location.isDisposed)
        assertEquals(0, ticksOffGl.get())
        assertFalse(glThread.isAlive)
        assertTrue(glErrors.toString(), glErrors.isEmpty())

        // The guide went with the window: a home fixed later throws nothing and leaves the guide cancelled.
        YoModel.locationManager.setFixedHomeId("2640729")
        YoModel.locationManager.apply()
        idleUntil(3000) { false }
        assertTrue(guide.isCancelled && !guide.isActive)
    }
}
