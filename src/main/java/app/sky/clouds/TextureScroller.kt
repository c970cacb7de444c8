/*
 * Turns a scroll speed, texture size and view shape into a wrapping UV offset for a scrolling
 * texture. Each setter returns early when its input is unchanged; otherwise updateOffset
 * recomputes the cycle time for each axis. advanceOffset then maps scaled elapsed time to a
 * fractional position on each axis.
 */
package app.sky.clouds

import app.core.Clock
import app.core.DebugFlags
import gl.particles.Vector2
import rs.lib.mp.pixi.Point2
import math.MathUtil
import kotlin.math.floor

internal class TextureScroller {
    private val uvOffset = floatArrayOf(0f, 0f, 0f, 0f)
    private var textureSize: Point2? = null
    private var viewWidth = 0
    private var viewHeight = 0
    private var speedX = 0f
    private var speedY = 0f
    private val baseSpeed = Vector2(0f, 0f)
    private var speed = Vector2(0f, 0f)
    private var offsetX = 0.0
    private var offsetY = 0.0

    private fun updateOffset() {
        val size = textureSize ?: return
        val base = baseSpeed.components
        val baseX = base[0]
        val baseY = base[1]
        val isHorizontal = viewWidth >= viewHeight

        // When the view is at least as wide as it is tall, the axes swap: X speed is based on
        // texture height and Y speed on texture width.
        val speedBasisX = (if (isHorizontal) size.y else size.x).toInt()
        val speedBasisY = (if (isHorizontal) size.x else size.y).toInt()

        // Each speed is a cycle time in scaled ms. For example, a basis of 512 and a base speed of
        // 64 give 512 / 64 * 1000 = 8000, so that axis wraps every 8000 ms. A zero base speed
        // keeps that axis still.
        speedX = if (baseX == 0f) 0f else speedBasisX / baseX * 1000f
        speedY = if (baseY == 0f) 0f else speedBasisY / baseY * 1000f

        val t = Clock.currentTimeMs()
        val absolute = (t.toDouble() / DebugFlags.scale).toLong()
        // Re-base the offsets so the scroll position stays continuous when the speed changes
        val angle = (if (speed.components[0] == 0f) 0.0 else absolute.toDouble() / speed.components[0]) + offsetX
        val vertical = (if (speed.components[1] == 0f) 0.0 else absolute.toDouble() / speed.components[1]) + offsetY
        // The new offset is the old position minus time divided by the new cycle. For example, a
        // position of 2.3 at absolute time 4000 with a cycle of 8000 gives an offset of 1.8.
        offsetX = angle - if (speedX == 0f) 0.0 else (absolute.toDouble() / speedX)
        offsetY = vertical - if (speedY == 0f) 0.0 else (absolute.toDouble() / speedY)
        speed = Vector2(speedX, speedY)
        advanceOffset(absolute)
    }

    fun getUvOffset(): FloatArray = uvOffset

    fun setBaseSpeed(x: Float, y: Float) {
        if (MathUtil.nearlyEquals(baseSpeed.components[0], x) && MathUtil.nearlyEquals(baseSpeed.components[1], y)) {
            return
        }
        baseSpeed.components[0] = x
        baseSpeed.components[1] = y
        updateOffset()
    }

    fun setViewport(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) {
            return
        }
        viewWidth = width
        viewHeight = height
        updateOffset()
    }

    fun setTextureSize(width: Int, height: Int) {
        val size = textureSize
        // The first call only stores the size, so the speeds stay zero until another setter runs
        // updateOffset.
        if (size == null) {
            textureSize = Point2(width.toFloat(), height.toFloat())
        } else {
            size.x = width.toFloat()
            size.y = height.toFloat()
            updateOffset()
        }
    }

    fun advanceOffset(absolute: Long) {
        val isHorizontal = viewWidth >= viewHeight
        val angle = (if (speed.components[0] == 0f) 0.0 else absolute.toDouble() / speed.components[0]) + offsetX
        val vertical = (if (speed.components[1] == 0f) 0.0 else absolute.toDouble() / speed.components[1]) + offsetY
        // Only the fractional part is kept, so each value wraps within [0, 1) before its sign is
        // applied.
        val fx = angle - floor(angle)
        val fy = vertical - floor(vertical)
        val uOffset = fx.toFloat()
        val vOffset = fy.toFloat()
        uvOffset[0] = if (isHorizontal) -vOffset else -uOffset
        uvOffset[1] = if (isHorizontal) -uOffset else vOffset
    }
}
