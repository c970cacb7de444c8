/*
 * A script that takes over a creature while the user lifts it vertically. It pauses the creature's
 * current script, plays the body's "walk" track, and on a normal finish restores the animator
 * speed, state and enabled flag. Pointer down records the creature's screen point. Move lifts it
 * along y only after an upward vertical drag has begun, and a horizontal drag ends the script.
 * Release on the ground finishes; release above it runs a CreatureWobbleState that brings the
 * creature back down first.
 */
package app.walk

import app.script.MotionTween
import gl.particles.Vector2
import rs.lib.mp.pixi.PixiEvent

class CreatureDragController(creature: Creature) : CreatureState(creature) {
    private var walkSpeed = 1f
    private var animationName: kotlin.String? = null
    private var previousState = false
    private var useWalkLoop = false
    private val dragStartLocal = Vector2()
    private val dragCurrentLocal = Vector2()
    private lateinit var dragScreenPoint: Vector2
    private lateinit var dragStartScreen: Vector2
    private lateinit var oldWorldPoint: Vector2
    private var previousScript: MotionTween? = null
    private var verticalDrag = false

    override fun onStart() {
        super.onStart()
        // A creature that is not animated cannot be dragged; the script ends at once.
        if (!creature.isAnimated) {
            cancel()
            return
        }
        // The paused script is put back as the creature's script in onFinish.
        previousScript = creature.script
        if (previousScript != null) {
            previousScript!!.setEnabled(false)
        }
        creature.script = this
        dragScreenPoint = Vector2(creature.screenX, creature.screenY)
        dragStartScreen = dragScreenPoint
        oldWorldPoint = Vector2(creature.worldX, creature.worldY)
        val armature = creature.body.currentArmature ?: throw IllegalStateException("Required value was null.")
        val animator = armature.animator
        // The animator speed, state name, playing flag and body enabled flag are saved here for
        // onFinish to restore.
        walkSpeed = animator.speed
        animationName = animator.currentState?.name
        previousState = creature.body.isEnabled
        useWalkLoop = animator.currentState?.isPlaying() ?: false
        creature.body.trackName = "walk"
        creature.body.startAnimation()
        creature.body.isEnabled = isEnabled
    }

    override fun onFinish() {
        // Restoration happens only on a normal finish, not after cancel.
        if (cancelled) return

        creature.body.isEnabled = previousState
        val armature = creature.body.currentArmature ?: throw IllegalStateException("Required value was null.")
        val animator = armature.animator
        animator.speed = walkSpeed

        // A state that was playing resumes looping; otherwise it plays once.
        if (useWalkLoop) {
            animationName?.let { animator.play(it) }
        } else {
            animationName?.let { animator.playOnce(it) }
        }
        creature.script = previousScript
    }

    override fun onEnabledChanged(value: Boolean) {
        super.onEnabledChanged(value)
        creature.body.isEnabled = value
    }

    override fun onEvent2(event: PixiEvent) {
        // Events are marked stopped until a vertical drag starts, and left unstopped after that.
        event.stopped = !verticalDrag

        if (event.isDown) {
            dragScreenPoint = Vector2(creature.screenX, creature.screenY)
            // A new press cancels the enclosing script, so this drag takes over.
            parent?.cancel()
        } else if (event.isMove) {
            val dragStartPoint = actor.dragStartPoint ?: return
            // A sideways drag before any vertical lift ends the script instead of lifting.
            if (actor.isHorizontalDragged && !verticalDrag) {
                finish()
                return
            }
            if (actor.isVerticalDragged && !actor.isHorizontalDragged) {
                // Only upward movement starts the lift; e.g. start y 300 and pointer y 280 give
                // -20 < 0.
                if (event.y2 - dragStartPoint.components[1] < 0) {
                    verticalDrag = true
                }
            }
            if (verticalDrag) {
                dragStartLocal.components[0] = dragStartPoint.components[0]
                dragStartLocal.components[1] = dragStartPoint.components[1]
                dragCurrentLocal.components[0] = event.x2
                dragCurrentLocal.components[1] = event.y2
                val parent = creature.parent ?: throw IllegalStateException("Required value was null.")
                parent.globalToLocal(dragStartLocal, dragStartLocal)
                parent.globalToLocal(dragCurrentLocal, dragCurrentLocal)
                // Position is the screen point at press plus the pointer's shift in parent
                // coordinates; e.g. press y 400, local start 300 and current 250 give y 350.
                var x = dragScreenPoint.components[0] + (dragCurrentLocal.components[0] - dragStartLocal.components[0])
                var y = dragScreenPoint.components[1] + (dragCurrentLocal.components[1] - dragStartLocal.components[1])
                val projector = creature.projector
                if (projector != null) {
                    // Converted to world coordinates at the creature's current depth.
                    x = projector.unprojectX(x, creature.worldZ)
                    y = projector.unprojectY(y, creature.worldZ)
                }
                // World y is clamped so the creature never goes below the ground at 0.
                if (y < 0) {
                    y = 0f
                }
                if (creature.isFrozen) {
                    creature.worldX = x
                }
                creature.worldY = y
                val armature = creature.body.currentArmature ?: throw IllegalStateException("Required value was null.")
                // The animation runs at double speed while the creature is held.
                armature.animator.speed = 2f
            }
        } else if (event.isUp) {
            if (creature.worldY == 0f) {
                finish()
                return
            }

            // Released above the ground: wobble back down to the original height
            val wobbleState = CreatureWobbleState(creature, oldWorldPoint.components[1])
            wobbleState.callback = MotionTween.MotionListener setOnFinish@{ s: MotionTween ->
                val cancelled = s.cancelled
                if (cancelled) return@setOnFinish

                finish()
            }
            runSubScript(wobbleState)
        }
    }

}
