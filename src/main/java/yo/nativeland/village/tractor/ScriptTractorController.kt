package yo.nativeland.village.tractor

import app.events.EventBus
import app.landscape4.CharacterWalker
import app.spine.SpineActor
import kotlin.random.Random

/**
 * The village tractor's script: the tractor waits out of sight, then drives along the road from
 * one side of the village to the other, and waits again. [startSpecialEvent] sends it out at once.
 * It tells the village's event bus when it comes onto the road ("appear", "beware_road") and when
 * it leaves ("disappear"), as the walker whose actor is named "tractor".
 */
class ScriptTractorController(actor: SpineActor) : CharacterWalker("tractor", actor) {
    private var waitMs = nextWait()
    private var driving = false

    override fun doStart() {
        spineActor.isVisible = false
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
        spineActor.worldX += spineActor.vx * elapsedMs / 1000f
        if ((spineActor.vx > 0 && spineActor.worldX >= ROAD_END) || (spineActor.vx < 0 && spineActor.worldX <= -ROAD_END)) {
            stopDrive()
        }
    }

    override fun doCancel() {
        if (driving) stopDrive()
    }

    private fun startDrive() {
        driving = true
        val toRight = Random.nextBoolean()
        spineActor.isFlipX = !toRight
        spineActor.vx = if (toRight) SPEED else -SPEED
        spineActor.worldX = if (toRight) -ROAD_END else ROAD_END
        spineActor.isVisible = true
        playAnimation(0, spineActor.animationName ?: "default", true)
        eventBus.post(EventBus.Event("appear", this))
        eventBus.post(EventBus.Event("beware_road", this))
    }

    private fun stopDrive() {
        driving = false
        spineActor.vx = 0f
        spineActor.isVisible = false
        waitMs = nextWait()
        eventBus.post(EventBus.Event("disappear", this))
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
