/*
 * Animates one shooting star as a thin white quad moving across the spawner's area along a random
 * straight path. Construction computes the path, shapes and tints the quad, and registers the star
 * with the spawner both as a display child and in its star list. start() then moves it on each
 * timer tick until progress passes 1, when finish() stops the timer and removes the star from the
 * spawner in both places.
 */
package sky.stars

import color.ColorUtil
import app.core.Size
import navigation.Rect2
import app.random.RandomUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.QuadShape
import app.time.Timer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tan
import kotlin.random.Random

class ShootingStar(private val spawner: StarSpawner): QuadShape() {
    private var progress = 0f
    private val ticker = Timer(33)

    private val length = 150f
    private val path = computePath()
    private val speed = 2000f

    private fun onTick(value: Timer) {
        progress = (ticker.currentTime() * ticker.deltaTime()) / 1000f * speed / path.length
        x = path.start.toArray()[0] + progress * path.dx
        y = path.start.toArray()[1] + progress * path.dy
        if (progress > 1) finish()
    }

    /**
     * The path starts at a random x on the top edge with a 20–70° angle; a start in the right half
     * mirrors the angle and aims at the left edge. If the drop to the side edge would reach the
     * spawner's height, the path ends on the bottom edge instead: with width 1000, srcX 200 and
     * 45°, dy is 800, so with height 600 the end is (800, 600).
     */
    private fun computePath(): Rect2 {
        var angle = RandomUtils.randomInRange(Size(20f, 70f))
        val srcX = Random.nextFloat() * spawner.width
        var dstX = spawner.width
        if (srcX > spawner.width / 2) {
            angle += (90f - angle) * 2
            dstX = 0f
        }
        val tan = tan(angle * PI / 180f).toFloat()
        var dstY = spawner.height
        val dy = (dstX - srcX) * tan
        if (tan != 0f && !(abs(dy) < spawner.height)) {
            dstX = ((dstY - 0f) * (1 / tan)) + srcX
        } else {
            dstY = 0f + dy
        }
        return Rect2(srcX, 0f, dstX, dstY)
    }

    private val listener = ObjectEventListener<Any?> { onTick(it as Timer) }

    init {
        setVertex(0, -0.4f, -length/2)
        setVertex(1, 0.4f, -length/2)
        setVertex(2, -0.5f, length/2)
        setVertex(3, 0.5f, length/2)
        val tailColor = ColorUtil.withAlpha(0xffffff, 0.5f)
        val headColor = ColorUtil.withAlpha(0xffffff, 0f)
        setVertexArgb(0, tailColor)
        setVertexArgb(1, tailColor)
        setVertexArgb(2, headColor)
        setVertexArgb(3, headColor)
        // The quad's long axis lies along y, so 90° is added before converting the path angle to
        // radians.
        rotation = ((path.angle + 90f) / 180f * PI).toFloat()
        spawner.addChild(this)
        spawner.addStar(this)
    }

    fun start() {
        onTick(ticker)
        ticker.event.addListener(listener)
        ticker.start()
    }

    fun finish() {
        ticker.stop()
        ticker.event.removeListener(listener)
        spawner.removeChild(this)
        spawner.removeStar(this)
    }
}
