/*
 * Moves a man between the street and a cafe chair in two stages: a Walker run as a sub-script, and
 * a 500 ms pause counted down in doTick. The one walkListener handles the end of either walk. In
 * mode 3, arrival starts the pause. After it the man snaps to the chair's screen position, and
 * doFinish hands him to SitDrinkBehavior. In mode 4 the pause comes first, then a walk to the
 * street's z2, and arrival frees the chair.
 */
package cafe

import app.man.script.Man
import app.man.script.ManScript
import app.man.script.Walker
import app.street.Street
import app.script.MotionTween
import rs.lib.mp.event.ObjectEventListener
import app.core.Log2

// mode 3 walks the man to the chair and seats him, mode 4 takes him from the chair back to the street
class ManCafeEntranceScript(man: Man, private val location: CafeChairLocation, private val mode: Int) : ManScript(man) {
	private lateinit var walkScript: MotionTween
	private var phase = 0
	/**
	 * -1 means no pause is pending.
	 */
	private var waitTime = -1L
	private val walkListener = object : ObjectEventListener<MotionTween.FinishEvent> {
		override fun onEvent(value: MotionTween.FinishEvent) {
						// The listener removes itself so that a later walker can add it again. A
						// cancelled walk changes nothing more.
						walkScript.onFinishSignal.remove(this)
						if (walkScript.isCancelled) return
						if (mode == 3) {
							phase = 2
							waitTime = 500
							man.body.setArmature("Profile")
							val rig = (man.body.getArmatureOrNull()
								?: throw IllegalStateException("Required value was null."))
							val animator = rig.animator
							man.getManBody().updateItems()
							animator.playOnce("walk")
							man.direction = location.direction
							return
						}
						if (!location.isActive) {
							Log2.error("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy")
						}
						// Frees the chair and lets the man walk again before the script ends.
						location.isActive = false
						man.setOnBike(false)
						man.canWalk = true
						finish()
		}
	}

	override fun doFinish() {
		// A cancelled script does not start the sitting behavior.
		if (isCancelled) return
		if (mode == 3) {
			val sitDrinkBehavior =
				SitDrinkBehavior(man, location)
			man.runScript(sitDrinkBehavior)
		}
	}

	override fun doStart() {
		if (mode == 3) {
			if (location.isActive) {
				Log2.error("ManCafeEntranceScript.doStart(), the chair is busy")
			}
			// The chair is claimed before the walk begins. A chair that is already active is only
			// logged.
			location.isActive = true
			man.setOnBike(true)
			man.currentStop = location
			man.direction = mode
			val walker = Walker(man)
			walker.clampToTarget = true
			walker.setTargetX(location.x)
			walker.setTargetZ(location.z)
			phase = 1
			walkScript = walker
			walker.onFinishSignal.add(walkListener)
			runSubScript(walker)
			return
		}
		if (mode == 4) {
			man.worldX = location.x
			man.worldY = 0f
			man.worldZ = location.z
			man.body.setArmature("Profile")
			(man.body.getArmatureOrNull()
				?: throw IllegalStateException("Required value was null.")).animator.playOnce("default")
			phase = 2
			waitTime = 500
			return
		}
		Log2.error("Unexpected man direction")
	}

	override fun doTick(delta: Long) {
		if (waitTime != -1L) {
			waitTime -= delta
			// Example: 500 ms drained by 16 ms ticks drops below zero on the 32nd tick, at -12.
			if (waitTime < 0) {
				waitTime = -1
				startWalk()
			}
		}
	}

	private fun startWalk() {
		if (mode == 3) {
			man.setScreenX(location.screenX)
			man.setScreenY(location.screenY)
			finish()
			return
		}
		man.direction = 4
		phase = 1
		val walker = Walker(man)
		walkScript = walker
		walker.clampToTarget = true
		walker.setTargetX(location.x)
		// In mode 4 the walk ends at the street's z2 depth, at the chair's x.
		walker.setTargetZ((location.road as Street).z2)
		walker.onFinishSignal.add(walkListener)
		runSubScript(walker)
	}

	companion object {
	}
}
