/*
 * Runs one well visit for a scene character: it walks from route point 2 to node 33, draws water,
 * then walks back along the same route. Drawing water is its own state (2000). It freezes
 * horizontal movement and plays the well's skeleton alongside the character's clip. onTick copies
 * the character's track time onto the well on every tick until the clip ends, and then moves the
 * scene to state 3. Lower state ids, walk clips outside the "walk" prefix, and other delays and
 * speeds fall back to the base scene.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import kotlin.Pair
import gl.particles.Vector2
import app.spine.SpineActor
import text.StringUtils
import rs.lib.mp.spine.SpineObject

class GrandpaWell(controller: AnimalActor, actor: SpineActor, k: Int = 0) : AbstractHomeScene("grandpa_well", controller, actor, k) {
	private val spineObject: SpineObject
		get() = wellActor.spineObject
	/**
	 * The well is looked up by the child name "well_spn" on every access, so the container must
	 * hold a SpineActor under that name or the cast throws.
	 */
	private val wellActor: SpineActor
		get() = container.getChildByName("well_spn") as SpineActor

	init {
		setStateId(1)
	}

	override fun getHomeOutAnimation(): Pair<String, String> {
		setStateId(1)
		setWalkMode()
		return Pair("well/home_out", "open_home_out")
	}

	override fun setState2(state: Int, arg: Int) {
		if (DebugFlags.isDebug && isLogEnabled) {
			Log2.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
		}
		// Ids under 2000 go to the base scene. Here only 2000 plays clips; any other id at or
		// above 2000 just stores the state and argument.
		if (state < 2000) {
			super.setState2(state, arg)
			return
		}
		this.stateValue = state
		setStateArg(arg)
		if (state == 2000) {
			playAnimation(0, "well/take_water", false)
			spineObject.setAnimation(0, "animation", false, false)
			// stand still while drawing water
			val v = velocity
			val zero = Vector2(0f)
			// Only the x and z components (indices 0 and 2) are cleared; index 1 keeps its value.
			v.values[0] = zero.components[0]
			v.values[2] = zero.components[1]
		}
	}

	override fun getWalkAnimation(direction: Float, forward: Boolean): String {
		var animationName: String
		// The well walks apply only under the "walk" prefix. A direction of 20 or more picks a
		// diagonal clip: forward 30 gives well/diagonal_walk_45, while backward 5 keeps
		// well/walk_empty_bucket.
		if (animPrefixValue == "walk") {
			animationName = "well/walk_empty_bucket"
			if (forward) {
				if (direction < 20) {
					// A forward straight walk shows the full bucket unless direction is 1.
					if (direction != 1f) {
						animationName = "well/walk_full_bucket"
					}
				} else {
					animationName = "well/diagonal_walk_45"
				}
			} else if (!(direction < 20)) {
				animationName = "well/diagonal_walk_from_45"
			}
		} else {
			animationName = super.getWalkAnimation(direction, forward)
		}
		return animationName
	}

	fun getIdleStateCount(): Int {
		return 0
	}

	override fun onIdle() {}

	/**
	 * Queues the visit in order. The character is placed invisible (alpha 0) at route point 2, z
	 * offset 2, followed by commands 1001 and 1002. With flag 1 it jumps straight to node 33;
	 * otherwise it walks there. Then come water drawing, the walk back from 33 to 2, and commands
	 * 18, 500 and 5, before the base run takes over.
	 */
	override fun run() {
		val r = route
		var pt = r.getPoint(2).getPosition().copy()
		actor.worldX = pt.components[0]
		actor.worldZ = pt.components[1] + 2.0f
		spine.alpha = 0.0f
		addCmd(1001, 0)
		addCmd(1002, 0)
		if (hasFlag(1u)) {
			pt = route.getNode(33).pos.copy()
			actor.worldX = pt.components[0]
			actor.worldZ = pt.components[1]
		} else {
			addCmd(18)
			addCmd(501)
			addRouteToNode2(2, 33)
		}
		addCmd(2000, 0)
		addRouteToNode2(33, 2)
		addCmd(18)
		addCmd(500, 0)
		addCmd(5, 0)
		super.run()
	}

	override fun onTick(dt: Long) {
		super.onTick(dt)
		if (this.state2 == State.TAKE_WATER) {
			// keep the well animation in step with the character's track
			val parentTrackEntry = trackEntries!![0]
			val child = spineObject.state!!.getCurrent(0)
			if (parentTrackEntry != null && child != null) {
				child.setTrackTime(parentTrackEntry.getTrackTime())
			}
			// A missing or finished character track ends the water drawing by moving to state 3.
			if (parentTrackEntry == null || parentTrackEntry.isComplete()) {
				setState2(3)
			}
		}
	}

	override fun computeSpeed(): Float {
		val entry = spine.state!!.getCurrent(0)
		if (entry != null) {
			// With no current clip or no clip name, speed is zero. A clip starting "well/" and
			// ending "walk" moves at walkSpeed times speedFactor.
			val name = entry.getAnimationName() ?: return 0f
			if (StringUtils.startsWith(name, "well/") && StringUtils.endsWith(name, "walk")) {
				return walkSpeed * speedFactor
			}
			return super.computeSpeed()
		}
		return 0f
	}

	override fun getTransitionDelay(cur: String, next: String): Float {
		var h: Float
		// Home-out clips start with no delay and the well home-in clip waits 0.25; every other
		// pair uses the base delay.
		if (StringUtils.endsWith(next, "home_out")) {
			h = 0f
		} else {
			if (StringUtils.endsWith(next, "home_in_45")) {
				h = 0.25f
			} else {
				h = super.getTransitionDelay(cur, next)
			}
		}
		return h
	}

	override fun getStateName(id: Int): String {
		return if (id == State.TAKE_WATER) "TAKE_WATER" else super.getStateName(id)
	}

	override fun getHomeInAnimation(direction: Int): Pair<String, String> {
		return Pair(
			"well/home_in_45",
		"open_home_in_well")
	}

	object State {
		const val TAKE_WATER = 2000
	}
}
