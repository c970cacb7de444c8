/*
 * Keeps cows appearing on the village layer in a loop: run waits 25 to 35 seconds on the view's
 * ticker, then spawns a cow with a random start type, and its CowActor runs as a sub-script. When
 * that cow finishes, the next wait is scheduled. The same SpineActor is loaded and added to the
 * life container again for every cow.
 */
package village.cow

import app.core.Clock
import landscape2.LandscapeView3
import app.script.MotionTween
import app.script.TimeoutScript
import app.spine.SpineActor
import app.landscape4.WinterLandscape
import app.landscape4.VillageLifePart
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer as Container
import kotlin.random.Random

class CowSpawner(spineActor: SpineActor) : Actor2dScript(spineActor) {
	private val spineActor: SpineActor = spineActor
	private val landscapeView: LandscapeView3 = spineActor.landscapeView
	private val lifePart: VillageLifePart = (spineActor.landscapeView.landscape as WinterLandscape).life
	
	private val container: Container = lifePart.getContainer()
	
	/**
	 * Seeded from the clock on first use.
	 */
	private val randomLazy: Lazy<Random> = lazy { Random(Clock.currentTimeMs()) }
	private val getRandom: Random get() = randomLazy.value

	private val respawnListener: MotionTween.MotionListener = object : MotionTween.MotionListener {
		override fun onFinished(s: MotionTween) {
			respawnCow()
		}
	}
	private val despawnCallback: MotionTween.MotionListener = object : MotionTween.MotionListener {
		override fun onFinished(s: MotionTween) {
			scheduleWalk()
		}
	}

	private fun scheduleWalk() {
		// nextLong's upper bound is exclusive, so the wait is 25000 to 34999 ms.
		val timeout = TimeoutScript(getRandom.nextLong(25000, 35000))
		timeout.setTicker(landscapeView.context.ticker)
		runSubScriptWithCallback(timeout, respawnListener)
	}
	
	private fun respawnCow() {
		spawnRandomCow()
	}


	fun getDisplayObject(): MotionTween {
		// Throws IllegalStateException when the script has no parent.
		return checkNotNull(parent)
	}

	fun spawnRandomCow() {
		// The type is 0, 1 or 2, the start types CowActor accepts.
		spawnCow(getRandom.nextInt(3))
	}

	fun spawnCow(type: Int) {
		spineActor.loadAsync { _, _ ->
			container.addChild(spineActor)
			val actor = CowActor(spineActor, type)
			runSubScriptWithCallback(actor, despawnCallback)
		}
	}

	override fun run() {
		scheduleWalk()
		super.run()
	}
}
