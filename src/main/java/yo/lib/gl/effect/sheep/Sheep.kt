package yo.lib.gl.effect.sheep

import landscape2.LandscapeView3
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * One grazing sheep: it stands a random while, then ambles to another random point of the
 * flock's pasture, facing the way it goes, and stands again.
 */
class Sheep(private val flock: SheepFlock, view: LandscapeView3, dob: DisplayObject) : LandscapeActor(view, dob) {
    /** Position in pasture units. */
    private var areaX = 0f
    private var areaY = 0f
    private var targetX = 0f
    private var targetY = 0f
    private var walking = false
    private var waitMs = randomWait()
    private val point = FloatArray(2)

    /** Puts the sheep at a pasture point at once. */
    fun placeAt(x: Float, y: Float) {
        areaX = x
        areaY = y
        applyPosition()
        direction = if (RandomSource.nextFloat() < 0.5f) 1 else 2
    }

    private fun applyPosition() {
        val k = flock.vectorScale
        val screenY = areaY * k
        val p = projector
        worldZ = if (p != null) p.depthAt(screenY) else 0f
        if (p == null) worldY = screenY
        setScreenX(areaX * k)
        if (p != null) setScreenY(screenY)
    }

    override fun tick(quantCount: Long) {
        super.tick(quantCount)
        if (!walking) {
            waitMs -= quantCount
            if (waitMs > 0) return
            flock.area.randomPoint(point)
            targetX = point[0]
            targetY = point[1]
            walking = true
            if (abs(targetX - areaX) > 0.5f) direction = if (targetX > areaX) 1 else 2
            return
        }
        val dx = targetX - areaX
        val dy = targetY - areaY
        val d = sqrt(dx * dx + dy * dy)
        val step = SPEED * quantCount
        if (d <= step) {
            areaX = targetX
            areaY = targetY
            walking = false
            waitMs = randomWait()
        } else {
            areaX += dx / d * step
            areaY += dy / d * step
        }
        applyPosition()
    }

    private companion object {
        /** Pasture units per millisecond. */
        const val SPEED = 0.004f

        fun randomWait(): Long = (3000 + RandomSource.nextFloat() * 12000).toLong()
    }
}
