/*
 * Tests the fixed-stripe paint style of BalloonFactory through reflection on its nested
 * PaintStyles class. Two balloons built alike are painted in turn. Their 45 pixel colours must
 * match, and the first nine, those with x = 1, must share a single colour.
 */
package app.balloon

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class BalloonFactoryTest {

    /** A balloon with its body_mc holding the 5 x 9 pixel clips. */
    private fun balloon(): DisplayObjectContainer {
        val body = DisplayObjectContainer().also { it.name = "body_mc" }
        // The children are named p1_1 to p5_9, giving 45 pixel clips that the paint call finds by
        // name.
        for (x in 1..5) for (y in 1..9) body.addChild(DisplayObjectContainer().also { it.name = "p${x}_$y" })
        return DisplayObjectContainer().also { it.addChild(body) }
    }

    private fun colors(balloon: DisplayObjectContainer): List<Int> {
        val body = balloon.getChildByName("body_mc") as DisplayObjectContainer
        // Colours are read x-major, so the list's first nine entries are p1_1 to p1_9, which the
        // stripe check below relies on.
        return (1..5).flatMap { x -> (1..9).map { y -> body.getChildByName("p${x}_$y").color } }
    }

    @Test
    fun fixedStripesPaintEveryBalloonWithTheSameStripes() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        // The escaped $ gives the nested class's binary name, and isAccessible lets the test call
        // the constructor whatever its visibility.
        val styles = Class.forName("app.balloon.BalloonFactory\$PaintStyles").getDeclaredConstructor()
            .also { it.isAccessible = true }.newInstance()
        val paint = styles.javaClass.getMethod("paintFixedStripes", DisplayObjectContainer::class.java)
        val first = balloon()
        val second = balloon()
        paint.invoke(styles, first)
        paint.invoke(styles, second)
        assertEquals(colors(first), colors(second))
        // Every row of pixels is one stripe.
        assertEquals(1, colors(first).subList(0, 9).distinct().size)
    }
}
