/*
 * Walks a man toward targetZ, moving z by vz times dt each tick and moving x linearly from the
 * start toward targetX in step with z. doStart picks the facing and the walk animation and listens
 * for loop ends. The walk finishes once z passes targetZ; this is checked every tick if
 * clampToTarget is set, otherwise only at each loop end.
 */
package app.man.script

import app.anim.ArmatureInstance
import app.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener

class Walker(man: Man) : ManScript(man) {

	private lateinit var armature: ArmatureInstance
	private var targetZ = Float.NaN
	private var targetX = Float.NaN
	private var startZ = Float.NaN
	private var startX = Float.NaN

	private val loopListener = WalkLoopListener(man, this)

	@JvmField
	var clampToTarget = false

	private class WalkLoopListener(private val man: Man, private val walker: Walker) : ObjectEventListener<Event> {
		fun onLoopComplete(value: Event) {
			man.controlPoint()
			if (!walker.isRunning) {
				return
			}
			walker.applyZClamp()
			if (!walker.isRunning) {
				return
			}
		}

		override fun onEvent(e: Event) {
			onLoopComplete(e)
		}
	}

	private fun applyZClamp() {
		if (!clampToTarget) {
			snapToTargetZ()
		}
	}

	// once the man has passed targetZ, puts him on it and finishes the walk
	private fun snapToTargetZ() {
		if (targetZ.isNaN()) {
			Log2.log("targetZ is Float.NaN")
			return
		}
		// South walks toward lower z, so passing the target means dropping below it.
		if (man.direction == StreetDirection.South) {
			if (man.worldZ < targetZ) {
				man.worldZ = targetZ
				finish()
			}
		} else {
			if (man.worldZ > targetZ) {
				man.worldZ = targetZ
				finish()
			}
		}
	}

	fun setTargetX(x: Float) {
		targetX = x
	}

	fun setTargetZ(y: Float) {
		targetZ = y
	}

	override fun doFinish() {
		// doFinish can run before doStart has set the armature.
		if (!::armature.isInitialized) {
			return
		}
		armature.removeEventListener("loopComplete", loopListener)
	}

	override fun onEnabledChanged(isLooping: Boolean) {
		man.body.setLooping(isLooping)
	}

	override fun doStart() {
		// Equal z counts as South.
		man.direction = if (targetZ > man.worldZ) StreetDirection.North else StreetDirection.South
		val alias = if (man.direction == StreetDirection.North) "Back" else "Front"
		man.setPreviousMan(null)
		man.body.play("walk")
		armature = checkNotNull(man.body.getArmature(alias))
		startX = man.worldX
		if (targetX.isNaN()) {
			targetX = startX
		}
		startZ = man.worldZ
		man.body.startAnimation()
		man.body.setLooping(isEnabled)
		armature.addEventListener("loopComplete", loopListener)
	}

	override fun doTick(dt: Long) {
		if (actor.toHoldOnPress && actor.isPressed) {
			return
		}
		man.worldZ += man.vz * dt
		// f is the share of the z distance covered: startZ 0, targetZ 10 and worldZ 4 give 0.4, so
		// x goes from 2 to 4 when heading from 2 to 7.
		var f = (man.worldZ - startZ) / (targetZ - startZ)
		man.worldX = startX + (targetX - startX) * f
		if (clampToTarget) {
			snapToTargetZ()
		}
	}

}
