/*
 * A sub-script that moves the creature's world y toward limitY while swaying it about its origin
 * through a custom transform. It finishes when the target is reached, and then restores rotation
 * and selection.
 */
package app.walk

import kotlin.math.PI
import rs.lib.mp.pixi.MatrixOps

class CreatureWobbleState(creature: Creature, private val limitY: kotlin.Float) : CreatureState(creature) {
    private var phase = 0f
    private var swayAngle = 0f
    private var savedRotation = Float.NaN

    override fun onStart() {
        val actor = creature
        val armature = actor.body.currentArmature ?: throw IllegalStateException("Required value was null.")
        val animator = armature.animator
        savedRotation = actor.rotation
        actor.customTransform = MatrixOps.createIdentity3()
        animator.playOnce("default")
        actor.isSelected = true
        applySwayTransform()
    }

    override fun onTick(dt: Long) {
        val actor = creature
        // Phase grows by half a turn of the sine per second; e.g. dt 500 adds PI/2.
        phase += (dt * PI / 1000L % PI).toFloat()
        // Sway amplitude is 5 degrees, converted to radians.
        swayAngle = (Math.sin(phase.toDouble()).toFloat() * 5 * PI / 180f).toFloat()
        applySwayTransform()
        // With a projector the creature moves toward lower world y, and without one toward higher.
        val direction = if (actor.projector != null) -1f else 1f
        val velocity = 160 * direction * actor.speedFactor
        val worldY = actor.worldY + velocity * dt.toFloat() / 1000f
        // The limit is reached when it is passed in the moving direction; e.g. y 10, limit 0,
        // speedFactor 1, dt 100 and direction -1 give 10 - 16 = -6, so y is set to 0 and the
        // script finishes.
        val reachedLimit = direction < 0 == worldY < limitY
        actor.worldY = if (reachedLimit) limitY else worldY

        if (actor.isFrozen) {
            // Drift sideways with the wind
            val speed = actor.landscapeView.context.windSpeed
            // Drift grows with the square of wind speed and keeps its sign; e.g. speed 5 over 1000
            // ms moves 10 units.
            var offsetX = speed * speed * 0.4f * dt.toFloat() / 1000f
            if (speed < 0) offsetX = -offsetX
            actor.worldX = actor.worldX + offsetX
        }
        if (reachedLimit) {
            finish()
        }
    }

    override fun onFinish() {
        val actor = creature
        actor.isSelected = false
        actor.customTransform = null
        actor.rotation = savedRotation
    }

    private fun applySwayTransform() {
        val actor = creature
        // The transform is rotated about the origin's height: shift up, rotate, shift back, then
        // move to the screen position.
        val offsetY = actor.origin.components[1] - actor.pivotY
        val matrix = actor.customTransform ?: throw IllegalStateException("Required value was null.")
        MatrixOps.setIdentity(matrix)
        MatrixOps.scale(matrix, actor.scaleX, actor.scaleY)
        MatrixOps.translate(matrix, 0f, -offsetY)
        MatrixOps.rotate(matrix, Math.sin(swayAngle.toDouble()).toFloat(), Math.cos(swayAngle.toDouble()).toFloat())
        MatrixOps.translate(matrix, 0f, offsetY)
        MatrixOps.translate(matrix, actor.screenX, actor.screenY)
        actor.customTransformUpdated()
    }
}
