/*
 * Runs a home scene in which the actor comes out, plays a painting sequence and goes back in.
 * run() fills the command queue. Start flag 1 places the actor straight at route node 7; otherwise
 * commands 14 with arguments 9 and 7 are queued. A chain of state-2000 commands follows, each
 * playing the animations entry named by its index. setState2 handles states from 2000 up and
 * passes lower ones to the base class. update2 advances the state-2000 track, and the name-based
 * overrides choose walk clips, speed scales and transition delays.
 */
package app.grandpa

import app.spine.SpineActor
import app.core.DebugFlags
import app.core.Log2
import kotlin.math.exp

class GrandpaArtist(
	controller: AnimalActor,
	actor: SpineActor,
	variant: Int = 0
) : AbstractHomeScene("grandpa_artist", controller, actor, variant) {
	/**
	 * State 2000 uses its argument as an index here: 6 is start, 7 is finish, 8 to 13 are paint_1
	 * to paint_6 and 14 to 19 are idle_1 to idle_6. Indices 2 to 5 are the walk clips.
	 */
	private val animations = arrayOf("artist/home_out", "artist/home_in", "artist/walk", "artist/walk2", "artist/diagonal_walk_45", "artist/diagonal_walk_from_45", "artist/start", "artist/finish", "artist/paint_1", "artist/paint_2"
	, "artist/paint_3", "artist/paint_4", "artist/paint_5", "artist/paint_6", "artist/idle_1", "artist/idle_2", "artist/idle_3", "artist/idle_4", "artist/idle_5", "artist/idle_6")

	/**
	 * Read from timeScale once, at construction.
	 */
	private var walkSpeed2: Float = 1f / timeScale

	init {
		setInitialFacing(1)
		scaleWalkSpeed(1.2f)
	}

	override fun getStateName(state: Int): String {
		if (state == 2000) return "ACTION"
		return super.getStateName(state)
	}

	override fun getNextSceneInRandomRnd(): Int {
		return 0
	}

	override fun getHomeOutAnimation(): Pair<String, String> {
		setFacing(1)
		updateFacing()
		return Pair(animations[0], "artist/home_out")
	}

	override fun setState2(state: Int, value: Int) {
		if (DebugFlags.DEBUG && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(state) + ", " + value + ")")
		if (state < 2000) {
			super.setState2(state, value)
			return
		}
		stateValue = state
		stateArg = value

		when (state) {
			// An argument outside 0 to 19 throws.
			2000 -> playAnimation(0, animations[stateArg], false)
		}
	}

	override fun getHomeInAnimation(state: Int): Pair<String, String> {
		return Pair(animations[1], "artist/home_in")
	}

	override fun getTransitionDelay(cur: String, next: String): Float {
		// Zero delay when start begins from no clip, for home out and home in, and for finish
		// followed by walk2.
		if(cur == "" && next == animations[6]) return 0f
		if(next == animations[0]) return 0f
		if(next == animations[1]) return 0f
		if(cur == animations[7] && next == animations[3]) return 0f
		return super.getTransitionDelay(cur, next)
	}

	override fun getWalkAnimation(distance: Float, right: Boolean): String {
		when(animPrefixValue) {
			"walk" -> {
				return if(right) {
					// Only for the "walk" prefix. Going right under 20 units uses walk when
					// direction is 1, else walk2; at 20 or more it uses diagonal_walk_45. Going
					// left uses walk, or diagonal_walk_from_45.
					if(distance < 20) {
						if(direction == 1) animations[2]
						else animations[3]
					}
					else animations[4]
				} else {
					if(distance < 20) animations[2]
					else animations[5]
				}
			}
		}
		return super.getWalkAnimation(distance, right)
	}

	override fun getSpeedScale(state: Int, name: String): Float {
		// The walk clips are also in animations, so this check must come first or they would get
		// walkSpeed2.
		if(animations.slice(IntRange(2, 5)).contains(name)) return speedFactor
		if(animations.contains(name)) return walkSpeed2
		return super.getSpeedScale(state, name)
	}

	override fun onIdle() {
	}

	override fun run() {
		addCmd(1001, 0)
		addCmd(1002, 0)
		if(checkStartFlag(1)) {
			val pos = route.getNode(7).pos
			actor.worldX = pos.getValues()[0]
			actor.worldZ = pos.getValues()[1]
		} else {
			enqueue(18)
			enqueue(501)
			addCmd(14, 9)
			addCmd(14, 7)
		}
		addCmd(2000, 6)
		// For i = 0, paint_1 (index 8) is always queued, and idle_1 (index 14) goes before it when
		// nextInt(3) is 0, a one-in-three chance.
		for(i in 0..5) {
			if(random.nextInt(3) == 0) addCmd(2000, i + 14)
			addCmd(2000, i + 8)
		}
		addCmd(2000, 7)
		addCmd(14, 9)
		addCmd(14, 2)
		enqueue(18)
		enqueue(500)
		enqueue(5)
		super.run()
	}

	override fun update2(diff1: Long) {
		super.update2(diff1)
		val diff = diff1 / 1000f  // seconds
		when(state2) {
			2000 -> simpleStateUpdate(0, diff)
			1, 10, 11 -> {
				// ease back towards node 9 while walking to it
				if(direction == 2 && currentCmd.second == 9) {
					val pos = route.getNode(9).pos
					if(actor.worldZ > pos.getValues()[1]) {
						// Only while above node 9's Z. With diff = 0.1 s the gap is multiplied by
						// exp(-0.05) ≈ 0.951.
						actor.worldZ = pos.getValues()[1] + (actor.worldZ - pos.getValues()[1]) * exp(-diff * 1f * .5f)
					}
				}
			}
		}
	}

	override fun computeSpeed(): Float {
		val animation = spine.state.getCurrent(0)?.getAnimationName()
		return when(animation) {
			// No clip on track 0 means no movement.
			null -> 0f
			in animations.slice(IntRange(2, 5)) -> walkSpeed * speedFactor
			else -> super.computeSpeed()
		}
	}

	companion object
}
