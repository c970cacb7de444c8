package yo.nativeland.village.tractor

import app.script.MotionTween
import app.spine.SpineActor
import kotlin.random.Random

/**
 * The village tractor's script: the tractor waits out of sight, then drives along the road from
 * one side of the village to the other, and waits again. [startSpecialEvent] sends it out at once.
 */
class ScriptTractorController(private val actor: SpineActor) : MotionTween() {
    private var waitMs = nextWait()
    private var driving = false

    override fun doStart() {
        actor.isVisible = false
        driving = false
    }

    /** Sends the tractor on its drive now, unless it is already on the road. */
    fun startSpecialEvent() {
        if (!driving) startDrive()
    }

    override fun doTick(elapsedMs: Long) {
        if (!driving) {
            waitMs -= elapsedMs
            if (waitMs <= 0) startDrive()
            return
        }
        actor.worldX += actor.vx * elapsedMs / 1000f
        if ((actor.vx > 0 && actor.worldX >= ROAD_END) || (actor.vx < 0 && actor.worldX <= -ROAD_END)) {
            stopDrive()
        }
    }

    override fun doCancel() {
        if (driving) stopDrive()
    }

    private fun startDrive() {
        driving = true
        val toRight = Random.nextBoolean()
        actor.isFlipX = !toRight
        actor.vx = if (toRight) SPEED else -SPEED
        actor.worldX = if (toRight) -ROAD_END else ROAD_END
        actor.isVisible = true
        actor.spineObject.setAnimation(0, actor.animationName ?: "default", true)
    }

    private fun stopDrive() {
        driving = false
        actor.vx = 0f
        actor.isVisible = false
        waitMs = nextWait()
    }

    private fun nextWait(): Long = Random.nextLong(MIN_WAIT_MS, MAX_WAIT_MS)

    private companion object {
        /** World x beyond which the tractor is out of the village on either side. */
        const val ROAD_END = 1200f
        /** World units a second. */
        const val SPEED = 120f
        const val MIN_WAIT_MS = 60_000L
        const val MAX_WAIT_MS = 180_000L
    }
}
