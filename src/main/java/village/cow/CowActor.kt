/*
 * Drives one cow on the village landscape as a state machine layered on CharacterWalker: state
 * codes below 1000 go to the base walker, while 1000–1006 add turning, a two-step grazing walk, a
 * pasture stop and a slow walk. Commands queued in run, onIdle and the milking event handler feed
 * those states. Whenever track 0 gets a new entry, playAnimation arms or clears two CowSlot
 * timers, and update2 polls them each frame to layer random tail and head idles on track 1 and
 * grass pinching on track 2. While a milking event is in progress, onIdle plans nothing.
 */
package village.cow

import app.core.Clock
import app.core.DebugFlags
import app.core.DirectionUtils
import app.core.Log2
import app.events.EventBus
import app.random.WeightedSelector
import app.spine.SpineActor
import app.landscape4.CharacterWalker
import gl.particles.Vector2
import grandma.GrandmaMilkCow
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

/**
 * Cow game FSM. Extends CharacterWalker with cow-specific animation, slot,
 * milking, and slow-walk behaviour.
 */
class CowActor(actor: SpineActor, private var startType: Int) : CharacterWalker("cow", actor), EventBus.EventListener {
	
	private var milking: Boolean = false

	/**
	 * Timers for tracks 1 and 2, in that order; a start time of 0 marks a slot as disarmed.
	 */
	private var slots: Array<CowSlot> = arrayOf(
		CowSlot(0f, 0),
		CowSlot(0f, 0)
	)

	private val animationNames: Array<String> = arrayOf(
		"pasture/default_1_step",
		"pasture/default_2_step",
		"pasture/default_head_pinching_grass",
		"idle/head_moo",
		"idle/head_up",
		"idle/tail_1",
		"idle/tail_2",
		"idle/tail_3",
		"idle/tail_4"
	)

	init {
		turnMode = 2
		speedFactor = 1f
		setWalkSpeedValue(100f)
		animTimeScale = 1.333f
		turnRate = 1f
		setRunSpeed(4f)
		// The cow's route graph is built from the secondary node indices with node 25 removed.
		route = gameModel.navGraph.subgraph(gameModel.secondaryIndices - 25)

	}

	/**
	 * Makes slot i (1-based, matching its track) due at once: start one second in the past with
	 * zero wait, so updateSlots(2) fires it as soon as elapsed seconds exceed the current track's
	 * animation length.
	 */
	private fun resetSlot(i: Int) {
		val index = i - 1
		slots[index].setStartTime(Clock.currentTimeMs() - 1000)
		slots[index].setDuration(0f)
	}

	/**
	 * Mode 0 arms any disarmed slot, mode 1 fades out tracks 1 and 2 over 0.2 s and disarms both,
	 * and mode 2 is the per-frame check that plays a due slot's animation and re-arms it.
	 */
	private fun updateSlots(i: Int) {
		when (i) {
			0 -> {
				if (slots[0].getStartTime() == 0L) {
					slots[0].setStartTime(Clock.currentTimeMs())
					// Random duration within the range; the random offset is truncated to whole seconds
					slots[0].setDuration(HITBOX_SIZE.start + ((HITBOX_SIZE.endInclusive - HITBOX_SIZE.start) * random.nextFloat()).toInt())
				}
				if (slots[1].getStartTime() == 0L) {
					slots[1].setStartTime(Clock.currentTimeMs())
					// Track 2 first waits 1 to 3 seconds.
					slots[1].setDuration(Random.nextFloat() * 2f + 1f)
				}
			}

			1 -> {
				for ((index, item) in slots.withIndex()) {
					stopAnimation(index + 1, 0.2f)
					item.setStartTime(0)
				}
			}

			2 -> {
				val time = Clock.currentTimeMs()
				var slotIdx = 0
				// slotIdx is bumped before the disarmed check, so it equals the slot's track
				// number, 1 or 2.
				slots.forEach { cowSlot ->
					slotIdx++
					if (cowSlot.getStartTime() == 0L) {
						return@forEach
					}
					val entry = trackEntries[slotIdx]
					var animLength = 0f
					if (entry != null) {
						animLength = entry.getAnimationEnd() - entry.getAnimationStart()
					}
					// The length of the track's current animation is subtracted, so the wait
					// counts from its end; e.g. started 10 s ago, a 2 s animation and a 9 s
					// duration give 8 <= 9, so nothing plays yet.
					if ((time - cowSlot.getStartTime()) * 0.001f - animLength <= cowSlot.getDuration()) {
						return@forEach
					}
					when (slotIdx) {
						1 -> {
							playAnimation(
								slotIdx,
								listOf(animationNames[5], animationNames[6], animationNames[7], animationNames[8], "walk/stay").random(),
								false,
								false
							)
							// E.g. a draw of 0.6 gives 8 + 2 = 10 seconds until the next idle.
							cowSlot.setDuration(HITBOX_SIZE.start + ((HITBOX_SIZE.endInclusive - HITBOX_SIZE.start) * random.nextFloat()).toInt())
						}

						2 -> {
							val anim = trackAnims[0]
							// Grass pinching only overlays the step and stay animations; under any
							// other body animation the slot just re-arms without playing.
							if (anim == animationNames[0] || anim == animationNames[1] || anim == "walk/stay") {
								playAnimation(slotIdx, animationNames[2], true, false)
							}
							cowSlot.setDuration(Random.nextFloat() * 2f + 2f)
						}
					}
					cowSlot.setStartTime(Clock.currentTimeMs())
				}
			}
		}
	}


	override fun setState2(state: Int, arg: Int) {
		if (DebugFlags.verboseLogging && isLogEnabled) {
			Log2.logInfo("===${actor.name}.setState(${getStateName(state)}, $arg)")
		}
		// Only the cow's own codes are handled here; lower ones belong to the base walker.
		if (state < 1000) {
			super.setState2(state, arg)
			return
		}
		setStateValue(state)
		setStateArg(arg)
		when (state2) {
			1000 -> {
				spine.alpha = 1f
				setWalkMode()
				playAnimation(0, animPrefixValue + "/turn", false)
			}

			1002 -> {
				playAnimation(0, animationNames[0], false)
				// Runs after playAnimation, which may have just armed slot 2, so this immediate
				// due time wins.
				resetSlot(2)
			}

			1003 -> {
				playAnimation(0, animationNames[1], false)
			}

			1005 -> {
				playAnimation(2, animationNames[4], false)
			}

			1006 -> {
				speedFactor = 0.6f
				if (trackAnims[0] == "walk/default") {
					// Only a walk cycle already playing is rescaled, e.g. 1.333 × 0.6 ≈ 0.8; other
					// animations keep their speed.
					trackEntries[0]?.setTimeScale(animTimeScale * speedFactor)
				}
				
				setState2(3)
			}
		}
	}

	override fun computeSpeed(): Float {
		// During the two step animations the cow moves at half walk speed for the first 80% of the
		// track and stands still for the rest, e.g. phase 0.85 gives 0; with nothing on track 0
		// the speed is 0.
		spine.state.getCurrent(0)?.let { anim ->
			anim.getAnimationName().let { name ->
				val phase = anim.getTrackTime() / anim.getTrackDuration()
				val isStep = (name == animationNames[0] || name == animationNames[1])
				if (isStep) {
					return if (phase < 0.8f) walkSpeed * 0.5f else 0f
				} else {
					return super.computeSpeed()
				}
			}
		}
		return 0f
	}

	override val stopAnimSet: Set<String>
		get() = super.stopAnimSet + setOf(
			animationNames[0],
			animationNames[1]
		)

	override fun finish() {
		eventBus.unsubscribe(this)
		super.finish()
		// Idle tracks are faded out and their slots disarmed after the base walker finishes.
		updateSlots(1)
	}

	override fun playAnimation(track: Int, name: String, loop: Boolean, clearCmds: Boolean, resetSpeed: Boolean, startTime: Float): SpineTrackEntry? {
		val saved = trackEntries[0]
		val entry = super.playAnimation(track, name, loop, clearCmds, resetSpeed, startTime)
		// Slots react only when track 0 gets a different entry; walking, standing and stepping arm
		// the idle timers, and any other body animation clears them.
		if (track == 0 && saved != trackEntries[0]) {
			val currentAnim = trackAnims[0]
			if (setOf(
					"walk/default", "walk/stay", animationNames[0], animationNames[1]
			).contains(currentAnim)) {
				updateSlots(0)
			} else {
				updateSlots(1)
			}
		}
		return entry
	}


	override fun onIdle() {
		if (milking) {
			return
		}
		// Past 180 scene-time units the cow turns around if facing direction 1, then queues
		// commands 14 and 5 instead of wandering.
		if (sceneTime > 180) {
			if (direction == 1) {
				addCmd(1000, 1)
			}
			addCmd(14, 32)
			addCmd(5)
			return
		}
		// Weights 2:1 give a walk to another street about two thirds of the time and a grazing
		// bout one third.
		when (WeightedSelector(
			arrayOf(Pair(2.0f, 0), Pair(1.0f, 1))
		).pick()) {
			0 -> {
				val street = route.findNearestNode(position, gameModel.secondaryIndices.toSet())
				var targetStreet = street
				// Redraws until the target differs from the nearest node, so the route always
				// leads somewhere else.
				while (targetStreet == street) {
					targetStreet = gameModel.secondaryIndices.random()
				}
				addRouteToNode2(street, targetStreet)
				addCmd(7)
			}

			1 -> {
				// 0..6 is inclusive: seven pairs of steps, each step followed by command 4 with
				// 2000 to 9999, then the pasture stop.
				for (t in 0..6) {
					addCmd(1002)
					addCmd(4, random.nextInt(2000, 10000))
					addCmd(1003)
					addCmd(4, random.nextInt(2000, 10000))
				}
				addCmd(1005)
			}
		}
	}

	override fun run() {
		// Starts hidden; the turn state sets alpha back to 1.
		spine.alpha = 0f
		setCurrentSpeed(walkSpeed)
		when (startType) {
			0 -> {
				// Type 0 enters at the right edge of the view and heads for the last listed
				// secondary node before the first one at or right of its x (node 39 if none); type
				// 1 mirrors this from the left edge with node 31; type 2 starts 150 left of node
				// 11 and goes to node 42.
				val pos = Vector2(landscapeView.viewWidth(), 0f)
				actor.worldZ = route.getNode(gameModel.secondaryIndices.first()).pos.getValues()[1]
				actor.setScreenX(container.globalToLocal(pos, pos).getValues()[0])
				var targetStreet = 39

				for (node in gameModel.secondaryIndices) {
					if (route.getNode(node).pos.getValues()[0] >= actor.worldX) {
						break
					}
					targetStreet = node
				}
				actor.worldX = actor.worldX + 100f
				turnRate = 1f
				playSound2()
				addCmd(1, targetStreet)
				addCmd(1006)
			}

			1 -> {
				actor.worldZ = route.getNode(gameModel.secondaryIndices.first()).pos.getValues()[1]
				actor.setScreenX(container.globalToLocal(Vector2(0f, 0f)).getValues()[0])
				var targetStreet = 31

				for (node in gameModel.secondaryIndices.reversed()) {
					if (route.getNode(node).pos.getValues()[0] <= actor.worldX) {
						break
					}
					targetStreet = node
				}
				actor.worldX = actor.worldX - 100f
				turnRate = 2f
				playSound2()
				addCmd(1, targetStreet)
				addCmd(1006)
			}

			2 -> {
				actor.setWorldPositionXZ(route.getNode(11).pos)
				actor.worldX = actor.worldX - 150f
				turnRate = 2f
				playSound2()
				addCmd(15, 42)
				addCmd(1006)
			}

			else -> {
				// Only start types 0, 1 and 2 exist, the same three CowSpawner draws from.
				throw Exception("Unknown start type: $startType")
			}
		}

		super.run()

		playSound2()
		// finish removes both subscriptions.
		eventBus.subscribe("cow_init_milk", this)
		eventBus.subscribe("cow_finish_milk", this)
	}

	override fun update2(dt: Long) {
		super.update2(dt)
		val seconds = 0.001f * dt.toFloat()
		// Turning waits for its animation to end, reverses direction and moves to state 3;
		// walk-related states poll the idle slots; the step and pasture-stop states call
		// stopAnimation on their track with the frame's seconds.
		when (state2) {
			1000 -> {
				applyForce(Vector2(0f), 4f, seconds)
				val entry = trackEntries[0]
				if (entry == null || entry.isComplete()) {
					setDirectionValue(DirectionUtils.reverse(
						direction
					))
					playSound2()
					setState2(3)
				}
			}

			1, 11, 19 -> {
				updateSlots(2)
			}

			4 -> {
				applyForce(Vector2(0f), 6f, seconds)
				updateSlots(2)
			}

			1002, 1003 -> {
				stopAnimation(0, seconds)
				updateSlots(2)
			}

			1005 -> {
				stopAnimation(2, seconds)
			}
		}
	}

	fun handleMilkEvent(event: EventBus.Event) {
		if (isLogEnabled) {
			Log2.logInfo("===${actor.name}.onEvent(${event.getType()})")
		}
		when (event.getType()) {
			"cow_init_milk" -> {
				val flags = event.getArg().toUInt()
				val script = event.getSender() as GrandmaMilkCow
				milking = true
				onComplete = null
				// Bit 1 of the argument places the cow instantly at the pose node plus bucket
				// offset with a reset skeleton; without it the cow walks there.
				if ((flags and 1u) != 0u) {
					actor.setWorldPositionXZ(route.getNode(script.pose).pos.plus(script.getBucketOffset()))
					spine.state.clearTracks()
					spine.state.setEmptyAnimations(0f)
					spine.skeleton.setToSetupPose()
					turnRate = 2f
					playSound2()
					addCmd(19, 1)
					setState2(3)
				} else {
					// Poses 25 and 42 put the cow 60 to the right of the bucket, all others 60 to
					// the left; e.g. bucket x 30 gives 90 or -30.
					val offsetX = when (script.pose) {
						25, 42 -> 60f
						else -> -60f
					}
					addCmd(12, (script.getBucketOffset().getValues()[0] + offsetX).toInt())
					addCmd(13, script.getBucketOffset().getValues()[1].toInt())
					if (script.pose == 25) {
						// For pose 25 the cow first appears next to node 11 and then walks to the
						// pose with command 11.
						actor.setWorldPositionXZ(route.getNode(11).pos.plus(Vector2(-190f, -100f)))
						turnRate = 2f
						playSound2()
						addCmd(11, script.pose)
						addCmd(7)
						addCmd(19, 1)
						setState2(3)
						return
					} else {
						addCmd(15, script.pose)
						addCmd(7)
						addCmd(19, 1)
					}
				}
			}

			"cow_finish_milk" -> {
				// Clearing milking lets onIdle plan again once the queued command 4 and the walk
				// to node 31 are done.
				milking = false
				onComplete = null
				addCmd(4, 1500)
				addCmd(1, 31)
				setState2(3)
			}

		}
	}


	override fun onEvent(arg: Any) {
		// The cast throws for any argument that is not an EventBus.Event.
		handleMilkEvent(arg as EventBus.Event)
	}


	/** A moo, one of the cow sounds picked at random, played at the cow. */
	private fun playSound2() {
		playSound("core/" + yo.lib.mp.gl.sound.HorseSoundController.cowSounds().random())
	}

	companion object {
		/**
		 * Range in seconds for track 1's idle wait.
		 */
		private val HITBOX_SIZE: ClosedFloatingPointRange<Float> = 8f..12f

	}

	/** Idle timer of one animation track: when it last fired and how long to wait before the next one. */
	class CowSlot(private var duration: Float, private var startTime: Long) {
		fun getStartTime(): Long {
			return startTime
		}

		fun getDuration(): Float {
			return duration
		}

		fun setStartTime(startTime: Long) {
			this.startTime = startTime
		}

		fun setDuration(duration: Float) {
			this.duration = duration
		}
	}

	/**
	 * Checks run in order and the first match wins, so walk/default to walk/turn gets 0.2 rather
	 * than the general 0.35 below.
	 */
	override fun getTransitionDelay(cur: String, next: String): Float {
		if (cur == "walk/default" && next == "walk/turn") {
			return 0.2f
		}
		if (cur == "walk/default" && next == "walk/end") {
			return 0.1f
		}
		if (cur == animationNames[2] || next == animationNames[2]) {
			return 0.8f
		}
		if (cur == "walk/default") {
			if (next.startsWith("idle/")) {
				return 0.25f
			}
		}
		if (next == animationNames[0]) {
			return 0.2f
		}
		if (next == "walk/turn") {
			return 0.35f
		}
		return super.getTransitionDelay(cur, next)
	}

	override fun getStateName(state: Int): String {
		when (state) {
			1000 -> return "TURN"
			1002 -> return "WALK_STEP1"
			1003 -> return "WALK_STEP2"
			1005 -> return "WALK_PASTURE_STOP"
			1006 -> return "SET_SLOW_WALK"
			else -> {
			}
		}
		return super.getStateName(state)
	}
}
