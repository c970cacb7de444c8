package walk

import app.anim.ArmatureInstance
import app.man.script.Man
import app.man.script.ManScript
import app.street.Street
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener

/**
 * Walks a man along one street, in x, until he passes targetX. With anchor 1 or 2 and no target
 * set, the target is the street's x1 or x2 end.
 */
class SegmentWalk(man: Man, private val street: Street) : ManScript(man) {

    /** Heading out to the anchored end: the direction comes from the anchor, not from the target. */
    @JvmField
    var reverse = false

    /** True checks the target every tick; false only at the end of each walk loop. */
    @JvmField
    var clampToTarget = false

    private var anchor = -1
    private var targetX = Float.NaN
    private var armature: ArmatureInstance? = null

    private val loopListener = object : ObjectEventListener<Event> {
        override fun onEvent(e: Event) {
            man.controlPoint()
            if (!isRunning) return
            if (!clampToTarget) snapToTarget()
        }
    }

    fun setAnchor(value: Int) {
        anchor = value
    }

    fun setTargetX(x: Float) {
        targetX = x
    }

    override fun doStart() {
        if (targetX.isNaN()) {
            targetX = when (anchor) {
                1 -> street.x1
                2 -> street.x2
                else -> man.worldX
            }
        }
        // Direction 1 walks toward smaller x, 2 toward larger x.
        man.direction = if (reverse && (anchor == 1 || anchor == 2)) anchor else if (targetX > man.worldX) 2 else 1
        man.updateVelocityX()
        man.setPreviousMan(null)
        man.body.play("walk")
        val a = checkNotNull(man.body.getArmature("Profile"))
        armature = a
        man.body.startAnimation()
        man.body.setLooping(isEnabled)
        a.addEventListener("loopComplete", loopListener)
    }

    override fun doFinish() {
        armature?.removeEventListener("loopComplete", loopListener)
    }

    override fun onEnabledChanged(isLooping: Boolean) {
        man.body.setLooping(isLooping)
    }

    override fun doTick(dt: Long) {
        if (actor.toHoldOnPress && actor.isPressed) return
        man.worldX += man.vx * dt
        if (clampToTarget) snapToTarget()
    }

    // Once the man has passed targetX, puts him on it and finishes the walk.
    private fun snapToTarget() {
        if (man.direction == 1) {
            if (man.worldX < targetX) {
                man.worldX = targetX
                finish()
            }
        } else if (man.worldX > targetX) {
            man.worldX = targetX
            finish()
        }
    }
}
