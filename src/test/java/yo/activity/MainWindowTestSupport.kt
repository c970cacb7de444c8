package yo.activity

import android.os.Looper
import android.view.MotionEvent
import app.debug.MainFragment
import app.main.YoWindow
import app.startup.Host
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/** Runs the main looper in 16-ms frames until [done] or [ms] pass. */
fun idleUntil(ms: Long, done: () -> Boolean) = idleUntil(ms, 16, 5, done)

/**
 * Runs the main looper until [done] or [ms] pass: each round moves its clock on by [step] ms (0: runs
 * only what is due now) and gives the other threads [pause] ms.
 */
fun idleUntil(ms: Long, step: Long, pause: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        if (step > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)) else shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(pause)
    }
}

/**
 * Starts MainActivity inside the app, idling its main looper in 50-ms steps (as long in real time)
 * until the host has loaded and [ready] holds for the main fragment, or 120 s pass.
 */
fun startMainWindow(ready: (MainFragment) -> Boolean): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main = { controller.get().currentFragment as MainFragment }
    idleUntil(120_000, 50, 50) { Host.isHostLoaded() && runCatching { ready(main()) }.getOrDefault(false) }
    return controller
}

/** What [read] gives on the window's GL thread, or null when the thread does not answer in 30 s. */
fun <T> onGlThread(win: YoWindow, read: () -> T): T? {
    val done = CountDownLatch(1)
    var result: T? = null
    win.glThreadController.post { try { result = read() } finally { done.countDown() } }
    return if (done.await(30, TimeUnit.SECONDS)) result else null
}

/** A display object and all below it. */
fun all(o: DisplayObject): List<DisplayObject> = listOf(o) + ((o as? DisplayObjectContainer)?.children?.flatMap { all(it) } ?: emptyList())

/** A finger's tap (down, then up) at stage point [x], [y] on the window's GL surface. */
fun tap(win: YoWindow, x: Float, y: Float) {
    val surface = (win.glView as screen.host.GlSurfaceStage).glSurfaceView
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
}

/** The stage point at the centre of [o]. */
fun centre(o: app.ui4.BaseControl): List<Float> = o.localToGlobal(gl.particles.Vector2(o.width / 2, o.height / 2)).values().toList()

/**
 * Opens the inspector as a user does, by a tap on its folded form (the temperature indicator): a
 * phone whose screen is not tall starts with it folded.
 */
fun openInspector(win: YoWindow) {
    val folder = { onGlThread(win) { all(win.glView.stage).filterIsInstance<scene.InspectorFolder>().firstOrNull { it.isOnStage && it.width > 0 }?.let { it to centre(it) } } }
    idleUntil(30_000) { folder() != null }
    val (inspector, at) = folder()!!
    if (onGlThread(win) { inspector.isFullViewActive } != true) tap(win, at[0], at[1])
    idleUntil(10_000) { onGlThread(win) { inspector.isFullViewActive } == true }
}
