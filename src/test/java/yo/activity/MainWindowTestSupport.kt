package yo.activity

import android.os.Looper
import app.main.YoWindow
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/** Runs the main looper in 16-ms frames until [done] or [ms] pass. */
fun idleUntil(ms: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }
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
