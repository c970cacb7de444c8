/*
 * Runs a home scene in which the actor goes to route node 35, chops wood a mood-dependent number
 * of times, collects firewood and returns to node 2. run() builds the whole queue and then
 * subscribes to "rain"; a rain event removes the pending chop, fail and idle commands. onPrepare
 * loads a hidden firewood actor; update2 attaches it to the hand during collect. onFinish
 * unsubscribes and disposes the firewood. update2 also recomputes the chop playback scale from the
 * mood every frame.
 */
package app.grandpa

import app.mood.WeatherMood
import app.spine.SpineActor
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.events.EventBus
import gl.particles.Vector2
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaWoodcutter(
	controller: AnimalActor,
	actor: SpineActor,
	private val mood: WeatherMood,
	variant: Int = 0
) : AbstractHomeScene("grandpa_woodcutter", controller, actor, variant), EventBus.EventListener {
	/**
	 * State 2007 indexes this: 0 is start, 1 is finish, 2 is sweat.
	 */
	private val animations = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")

	/**
	 * Set in every update2 from the mood scale, so it is current whenever getSpeedScale reads it.
	 */
	private var scale: Float = 1f

	init {
		setInitialFacing(1)
	}

	override fun getStateName(state: Int): String {
		return when (state) {
			2002 -> "COLLECT"
			2003 -> "CHOP"
			2004 -> "FAIL1"
			2005 -> "FAIL2"
			2006 -> "IDLE"
			else -> super.getStateName(state)
		}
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
			2002 -> playAnimation(0, "woodcutter/choop_wood_collect", false)
			2003 -> {
				val te = playAnimation(0, "woodcutter/choop_wood", false)
				// The sound plays only when ti is 5 and the event is named "snd".
				if (te != null) te.setListener { _, ti, _, eventName -> if (ti == 5 && eventName == "snd") playSound(loadSound("chop.ogg")) }
			}
			2004 -> {
				val te = playAnimation(0, "woodcutter/choop_wood_fail", false)
				if (te != null) te.setListener { _, ti, _, eventName -> if (ti == 5 && eventName == "snd") playSound(loadSound("chop_fail.ogg")) }
			}
			2005 -> {
				val te = playAnimation(0, "woodcutter/choop_wood_fail_2", false)
				if (te != null) te.setListener { _, ti, _, eventName -> if (ti == 5 && eventName == "snd") playSound(loadSound("chop_fail.ogg")) }
			}
			2006 -> playAnimation(0, "woodcutter/choop_wood_idle", false)
			2007 -> playAnimation(0, animations[stateArg], false)
		}
	}

	override fun getSpeedScale(state: Int, name: String): Float {
		return when (name) {
			"woodcutter/choop_wood_collect", "woodcutter/choop_wood_fail", "woodcutter/choop_wood" -> scale
			else -> super.getSpeedScale(state, name)
		}
	}

	override fun getRotationAnim(walkAnim: String, mirror: Boolean): String? {
		return when (walkAnim) {
			"woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> "rotation/0"
			else -> super.getRotationAnim(walkAnim, mirror)
		}
	}

	override fun onIdle() {}

	override fun onPrepare() {
		super.onPrepare()

		val firewood = SpineActor(landscapeView)
		firewood.isVisible = false
		firewood.name = "firewood"
		firewood.assetName = "grandpa"
		firewood.atlasName = "grandpa"
		firewood.textureNames = arrayOf("firewood.skel")
		firewood.animationName = "animation"
		firewood.scale = 1f
		firewood.loadAsync { _, _ ->
			val part = getPart()
			// The check keeps a scene that ended during loading from adding to a disposed
			// container.
			if (!part.disposed) part.container.addChild(firewood)
		}
	}

	override fun onFinish() {
		super.onFinish()
		eventBus.unsubscribe(this)
		disposeActor("firewood")
	}

	override fun run() {
		val start = route.getNode(2).pos
		actor.worldX = start.getValues()[0]
		// The actor starts 2 units past node 2 in Z, with alpha 0.
		actor.worldZ = start.getValues()[1] + 2f
		spine.alpha = 0f
		addCmd(1001, 0)
		addCmd(1002, 0)
		if (checkStartFlag(1)) {
			val pos = route.getNode(35).pos
			actor.worldX = pos.getValues()[0]
			actor.worldZ = pos.getValues()[1]
		} else {
			enqueue(18)
			enqueue(501)
			// Stretch is queued only in stretch time and only if it has not happened yet.
			if (mood.isStretchTime() && !hasStretched()) addCmd(1009, 0)
			addRouteToNode2(2, 35)
		}
		addCmd(2007, 0)
		val rr = Random(Clock.now())
		// number of strokes grows with the mood scale
		val n = ((mood.computeScale() * 18).toInt()).coerceAtLeast(8)
		repeat(n) {
			// nextInt(0, 5) yields 0 to 4, so 0 and 1 each fail with a one-in-five chance and 2 to
			// 4 chop, three in five.
			when (rr.nextInt(0, 5)) {
				0 -> addCmd(2004, 0)
				1 -> addCmd(2005, 0)
				else -> {
					addCmd(2003, 0)
					// Mood stage 1 always idles after a chop; stage 2 idles with a 33% chance.
					if (mood.getMoodStage() == 1 || (mood.getMoodStage() == 2 && rr.nextFloat() < .33f)) addCmd(2006, 0)
				}
			}
			// A scale of 0.75 gives sqrt(0.25) × 0.5 = 0.25, a 25% chance of sweat after each
			// stroke.
			if (rr.nextFloat() < sqrt((1f - mood.computeScale()).toDouble()).toFloat() * .5f) addCmd(2007, 2)
		}
		addCmd(2007, 1)
		addCmd(2002, 0)
		addCmd(502, 1)
		addRouteToNode2(35, 2)
		addCmd(1, 2)
		enqueue(18)
		addCmd(500, 0)
		addCmd(5, 0)
		super.run()
		// Subscribing after the queue is built means rain can only strip strokes that are already
		// queued.
		eventBus.subscribe("rain", this)
	}

	override fun update2(diff1: Long) {
		super.update2(diff1)
		val diff = diff1 * .001f
		// A mood scale of 0 gives 0.8, 0.5 gives 1.0 and 1 gives 1.2.
		scale = 0.8f + (1.2f - 0.8f) * mood.computeScale()
		when (state2) {
			2003, 2004, 2005, 2006, 2007 ->
				simpleStateUpdate(0, diff)
			2002 -> updateTrack(0, diff, {
				// The callback runs through updateTrack while the collect clip plays.
				attachItemToHand(0, 2, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), .5f)
			})
		}
	}

	override fun onEvent(event: Any) {
		event as EventBus.Event
		// Sweat, finish and the later commands stay queued, so the scene goes straight on to
		// finishing.
		if (event.getType() == "rain") removeCmd { listOf(2004, 2005, 2003, 2006).contains(it.first) }
	}

	companion object
}
