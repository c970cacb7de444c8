/*
 * Walks a creature using a looping walk animation. Each tick moves worldX by vx*dt, eases
 * baseScale toward lastX, and, unless looping, stops at targetX and finishes. faceTarget sets
 * direction to 2 when the target is to the right and to 1 otherwise, and clampToTarget uses that
 * direction to detect overshoot.
 */
package app.walk

import app.armature.ArmatureLoopController

open class ManWalk(man: Creature) : CreatureState(man) {
    @JvmField
    var looping: Boolean = false

    /**
     * When moving to a given x-position instead of looping.
     */
    var targetX = Float.NaN

    private val walkAnimation = ArmatureLoopController(man, man.body)

    override fun onStart() {
        walkAnimation.bindProfileLoop("Profile")
        walkAnimation.setAnimation(0, "walk", true)

        faceTarget()

        walkAnimation.setLoopEnabled(isEnabled)

        // The loop listener is attached only after the animation and facing are set up, and
        // onFinish removes it.
        walkAnimation.events.listen(::onLoopComplete)
    }

    override fun onFinish() {
        walkAnimation.events.unlisten(::onLoopComplete)

        // A cancelled walk leaves the animation loop as it was.
        if (cancelled) return
        walkAnimation.setLoopEnabled(false)
    }

    /**
     * Called when the animation completes one full loop.
     */
    private fun onLoopComplete() {
        creature.controlPoint()

        // controlPoint runs on every loop, even after the state stops running.
        if (!running) return

        checkTarget()
    }

    /**
     * Called when walking to a given x-position instead of looping.
     */
    private fun checkTarget() {
        if (looping) return

        clampToTarget()
    }

    override fun onEnabledChanged(v: Boolean) {
        if (creature.isDisposed) return

        walkAnimation.setLoopEnabled(v)
        if (v) {
            onDirectionChanged()
        }
    }

    private fun onDirectionChanged() {
        faceTarget()
    }

    private fun faceTarget() {
        if (!targetX.isNaN()) {
            creature.direction = if (targetX > creature.worldX) 2 else 1
            creature.updateVelocityX()
        }
    }

    override fun onTick(dt: Long) {
        // A creature with toHoldOnPress stays in place while pressed.
        if (creature.toHoldOnPress && creature.isPressed) return

        creature.worldX += creature.vx * dt

        // baseScale moves by lastY*dt toward lastX until a step would reach or pass it; then it
        // snaps to lastX and lastX becomes NaN. Example: 1 toward 1.5 with lastY 0.001 and dt 100
        // gives 1.1.
        if (!creature.lastX.isNaN()) {
            val dSize = (if (creature.baseScale < creature.lastX)
                creature.lastY else -creature.lastY) * dt

            val sign =
                (creature.lastX - (creature.baseScale + dSize)) * dSize

            if (sign > 0) creature.baseScale += dSize
            else {
                creature.baseScale = creature.lastX
                creature.lastX = Float.NaN
            }
            creature.updateVelocityX()
        }

        if (!looping) clampToTarget()
    }

    private fun clampToTarget() {
        if (targetX.isNaN()) return

        // Direction 1 moves left, so it finishes once worldX falls below targetX; otherwise it
        // finishes once worldX rises above it. Either way worldX snaps to targetX.
        if (creature.direction == 1) {
            if (creature.worldX < targetX) {
                creature.worldX = targetX
                finish()
            }
            return
        }
        if (creature.worldX > targetX) {
            creature.worldX = targetX
            finish()
        }
    }
}
