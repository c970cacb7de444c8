/*
 * Moves the actor along x at actor.vx world units per second and, once a step would pass a bound,
 * sets it exactly on that bound and finishes. onStart must run before onTick, because it fixes
 * minX and maxX. An optional looping sound is started there, faded and panned on each tick, and
 * stopped and dropped on finish.
 */
package rs.lib.mp.gl.actor

import app.sound.LoopingSound

open class ClampedScrollScript(actor: Actor) : Actor2dScript(actor) {
	var fadeDistance = 0f
	private var minX = 0f
	private var maxX = 0f
	var leftEdge = 0f;
	var rightEdge = 100f;
	var panSound: LoopingSound? = null

	var panScale = 1f

	// Fades the sound out near the edges and pans it by the actor's screen position.
	private fun updatePanAndVolume() {
		val dl = actor.screenX - leftEdge
		val dr = rightEdge - actor.screenX
		// The right gap is used whenever the left gap is wider than the fade zone. For example,
		// with fadeDistance 20, edges 0 and 100 and screenX 10, the distance is 10 and the volume
		// 0.5, which is then scaled by the panScale field.
		var distanceToSide = if (dl > fadeDistance) dr else dl
		var volumeFactor = if (distanceToSide < fadeDistance) distanceToSide / fadeDistance else 1f
		// This local shadows the field and maps screenX onto -1..1, so 50 of a 200-wide stage
		// gives -0.5; it stays 0 until stageWidth is set.
		var panScale = if (stageWidth.isNaN()) 0f else (actor.screenX / stageWidth * 2f - 1f)
		volumeFactor *= this.panScale
		panSound?.balance = panScale
		panSound?.volume = volumeFactor
	}

	protected fun getMaxX() = maxX
	protected fun getMinX() = minX

	var stageWidth = Float.NaN

	override fun onFinish() {
		panSound?.let { sound ->
			sound.stop();
			sound.setMuted(true);
		}
		panSound = null
	}

	override fun onEnabledChanged(value: Boolean) {
		super.onEnabledChanged(value)
		panSound?.let {
			it.setMuted(!value);
		}


	}

	override fun onStart() {
		val projector = this.actor.projector
		minX = leftEdge
		maxX = rightEdge
		if (projector != null) {
			minX = projector.unprojectX(leftEdge, actor.worldZ)
			maxX = projector.unprojectX(maxX, actor.worldZ)
		}
		minX -= actor.width / 2
		maxX += actor.width / 2

		panSound?.let {
			it.setMuted(!isEnabled)
			it.start()
		}

	}

	override fun onTick(elapsed: Long) {
		val dx = elapsed * actor.vx / 1000f
		var x = actor.worldX + dx;
		if (dx > 0) {
			if (x > maxX) {
				actor.worldX = maxX
				finish()
				return
			}
		} else {
			if (x < minX) {
				actor.worldX = minX
				finish()
				return
			}
		}
		actor.worldX = x

		panSound ?: return

		updatePanAndVolume()
	}
}
