package character

import app.man.script.Man
import app.man.script.ManScript
import app.man.script.StreetDirection
import rs.lib.mp.event.EventDispatcher
import kotlin.math.abs
import kotlin.math.min

/**
 * Walks the man sideways, in profile, along his current direction for [setState] screen pixels.
 * A one-shot task finishes when the distance is covered; otherwise the man turns round at each
 * end and paces the same stretch until the task is cancelled. [events] fires the finish event.
 */
class ManTask(man: Man) : ManScript(man) {
    private var distance = 0f
    private var covered = 0f

    @JvmField
    var isOneShot = false

    /** Listeners here get the task's [app.script.MotionTween.FinishEvent]. */
    val events: EventDispatcher
        get() = finishDispatcher

    /** The stretch to walk, in screen pixels. */
    fun setState(value: Int) {
        distance = abs(value.toFloat())
    }

    override fun doStart() {
        covered = 0f
        if (man.direction != StreetDirection.West) man.direction = StreetDirection.East
        man.body.play("walk")
        man.body.getArmature("Profile")
        man.body.startAnimation()
        man.body.setLooping(true)
        if (distance == 0f) finish()
    }

    override fun doTick(elapsedMs: Long) {
        if (!running) return
        val speed = if (man.strideSpeed > 0f) man.strideSpeed else DEFAULT_SPEED
        val step = min(speed * elapsedMs, distance - covered)
        covered += step
        man.setScreenX(man.screenX + if (man.direction == StreetDirection.West) -step else step)
        if (covered < distance) return
        if (isOneShot) {
            man.body.stopAnimation()
            finish()
            return
        }
        covered = 0f
        man.direction = if (man.direction == StreetDirection.West) StreetDirection.East else StreetDirection.West
    }

    override fun doFinish() {
        man.body.setLooping(false)
    }

    private companion object {
        /** Screen pixels per millisecond when the man has no stride speed yet. */
        const val DEFAULT_SPEED = 0.05f
    }
}
