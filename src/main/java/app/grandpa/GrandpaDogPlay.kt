/*
 * Runs a fetch game between the actor and the dog. run() checks that the dog is ready and queues
 * the approach commands. onIdle() picks each round from the distance to the dog and the throws
 * left, and setState2() starts custom states 2001 to 2005. update2() then moves the stick every
 * frame. The throw animation's "stick" event sets stickFlying, and animProgress drives the stick's
 * position, scale and rotation until the flight ends. Progress is posted on the event bus as
 * dog_fetch_* events.
 */
package app.grandpa

import app.dog.GrandmaEntranceScript
import app.dog.DogScriptBase as ScriptDogController
import app.events.EventBus
import app.landscape4.AvatarHandController
import app.core.DebugFlags
import app.core.Log2
import math.MathUtils
import app.mood.WeatherMood
import app.spine.SpineActor
import kotlin.random.nextInt
import gl.particles.ActorTransform
import gl.particles.Vector2

class GrandpaDogPlay(
    controller: AnimalActor,
    actor: SpineActor,
    private val mood: WeatherMood,
    private val allowReset: Boolean,
    idx: Int
) : AbstractHomeScene("grandpa_dog_play", controller, actor, idx) {

    /**
     * Gives 3, 4 or 5 throws, because IntRange(3, 5) is inclusive and kotlin.random's
     * nextInt(range) can return either end.
     */
    private var throwsLeft: Int = random.nextInt(throwCountRange)

    /**
     * Picked by index: 0 is the throw for both 2001 and 2002, 1 is petting for 2004, and 2 is the
     * sausage for 2003.
     */
    private val animNames = arrayOf(
        "dog/throw_stick",
        "dog/pet_the_dog",
        "dog/sosiska"
    )

    /**
     * The current stick flight as a fraction from 0 to 1, reset at each throw. In 2001, a nonzero
     * value after the flight means the flight already happened.
     */
    private var animProgress = 0F
    private var gameOver = false
    /**
     * Set by the throw animation's track-5 "stick" event and cleared by the dog's queued callback
     * or by the end of the flight.
     */
    private var stickFlying: Boolean = false

    init {
        turnMode = 1
    }

    companion object {
        private val throwCountRange = IntRange(3, 5)
        /** Stick offset from the actor while it is held */
        private val dogOffset = Vector2(-45F, 0F)
        val throwArc = Vector2(45F, 5F)
        /** Start of the stick flight relative to the actor */
        private val jumpOffset = Vector2(-95F, -83F)
        /** End of the stick flight relative to the dog */
        private val catchOffset = Vector2(-36F, 70F)
        val idleOffset = Vector2(-45F, -0F)
        /** Stick rotation range (degrees) when catching */
        private val catchRotation = Vector2(-37F, -397F)
        /** Stick scale range */
        val stickScale = Vector2(0.75F, 0.75F)
        /** Stick rotation range (degrees) when throwing */
        private val throwRotation = Vector2(143F, -540F)
    }

    /** Stick that was thrown or still in hands prior to throwing */
    lateinit var stickActor: SpineActor

    /**
     * Determine whether the dog can play fetch now.
     */
    private fun canThrow(): Boolean {
        // Fetch needs the dog's active script to be a GrandmaEntranceScript whose variant is not
        // 4, a dog worldZ of at most 350, and a content alpha of at least 0.9.
        val grandma = getDogController() ?: return false
        if (grandma.variant == 4) return false
        if (getDogActor().worldZ > 350F) return false
        if (getDogActor().content.alpha < 0.9F) return false
        return true
    }

    private fun getDogActor(): SpineActor {
        return gameModel.dogActor
    }

    private fun getDogController(): GrandmaEntranceScript? {
        // Both safe casts give null when the script is not a DogScriptBase or its active script is
        // not a GrandmaEntranceScript.
        val script = getDogActor().script as? ScriptDogController
        return script?.getActiveScript() as? GrandmaEntranceScript
    }

    override fun onPrepare() {
        super.onPrepare()
        // When the dog is ready, the start event goes out at once. Otherwise it waits for
        // loadAsync, plays motion 3, and then posts the event.
        if (getDogController() != null && canThrow()) {
            eventBus.post(EventBus.Event("dog_fetch_start", this, getFlags().toInt()))
        } else {
            // start once the dog actor is ready
            getDogActor().loadAsync { _, _ ->
                val script = getDogActor().script as ScriptDogController
                script.playMotionAt(3)
                eventBus.post(EventBus.Event("dog_fetch_start", this, getFlags().toInt()))
            }
        }
        // The stick is loaded on every prepare with a mix of 0 and a looping track 0. Because it
        // is lateinit, finish() before onPrepare() would throw.
        stickActor = loadSkeleton("stick", "animation", 0.78124994F) {
            it.spineObject.setDefaultMix(0F)
            it.spineObject.setAnimation(0, "animation", true, false)
        }
    }

    override fun finish() {
        super.finish()
        eventBus.post(EventBus.Event("dog_fetch_finish", this))
        stickActor.dispose()
    }

    /**
     * Read by onIdle and by states 2001 and 2002, which drop to state 3 once it is true.
     */
    fun setFinished(value: Boolean) {
        gameOver = value
    }

    override fun onIdle() {
        val grandma = getDogController()
        // Queues the end sequence, adding petting first only when the dog holds the stick.
        if (gameOver) {
            if (grandma?.holdingStick == true) addCmd(2004)
            addCmd(2005)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500)
            addCmd(5)
        }
        // Without a dog controller, and while the dog is busy, nothing more is chosen this tick.
        grandma ?: return
        if (!grandma.isIdle) return // wait until the dog is idle
        // A horizontal gap over 200 chooses a jump or a sausage with equal odds. For example,
        // actor x 500 and dog x 250 give a gap of 250.
        if (Math.abs(actor.worldX - grandma.actor.worldX) > 200F) {
            // far from the dog
            when (random.nextInt(2)) {
                0 -> {
                    addCmd(2001)
                    addCmd(19)
                    eventBus.post(EventBus.Event("dog_fetch_jump", this))
                }
                1 -> {
                    addCmd(2003)
                    addCmd(19)
                    eventBus.post(EventBus.Event("dog_fetch_sausage", this))
                }
            }
        } else {
            // near the dog
            if (throwsLeft > 0) {
                // With throws left, it either posts go_to_initial or throws the stick over the
                // dog.
                when (random.nextInt(2)) {
                    0 -> {
                        eventBus.post(EventBus.Event("dog_fetch_go_to_initial", this))
                    }
                    1 -> {
                        // throw the stick over head
                        val arg = random.nextInt(-120, 120)
                        // The arg comes from nextInt(-120, 120), so it is in -120..119. It becomes
                        // stateArg and shifts the landing point in 2002.
                        addCmd(2002, arg)
                        addCmd(19)
                        eventBus.post(EventBus.Event("dog_fetch_throwover_start", this, arg))
                    }
                }
            } else {
                // With no throws left, it queues the same end sequence used when gameOver is set.
                addCmd(2004)
                addCmd(2005)
                addCmd(14, 2)
                addCmd(18)
                addCmd(500)
                addCmd(5)
            }
        }
    }

    override fun run() {
        // The scene runs when there is no dog controller, when reset is allowed or when canThrow
        // passes. Otherwise it cancels and skips super.run().
        if (getDogController() == null || allowReset || canThrow()) {
            addCmd(1001)
            addCmd(1002)
            // Snaps to route node 1 and writes the second component plus 30 to worldZ; a node at
            // (100, 200) gives x 100 and z 230.
            if (isPlacedDirectly(1)) {
                val iterator = route.getNode(1)
                val target = iterator.getPosition().plus(Vector2(0F, 30F))
                actor.worldX = target.getValues()[0]
                actor.worldZ = target.getValues()[1]
            } else {
                addCmd(18)
                addCmd(501)
                // Command 1009 is queued only in a cheerful mood and outdoors.
                if (mood.isCheerful && !isIndoors()) {
                    addCmd(1009)
                }
                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(15, 1)
                addCmd(502, 0)
            }
            setHeadVariation(AvatarHandController.HeadVariation.TARGET, getDogActor())
        } else {
            cancel()
            return
        }
        super.run()
    }

    override fun setState2(value: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) Log2.i("===${actor.name}.setState(${getStateName(value)}, $arg)")
        // Values below 2000 belong to the base scene. Custom states store the value and arg first,
        // so update2 and stateArg see them.
        if (value < 2000) {
            super.setState2(value, arg)
            return
        }
        setStateValue(value)
        setStateArg(arg)
        when (value) {
            2001, 2002 -> {
                if (gameOver) {
                    setState2(3)
                    return
                }
                // play animation:
                --throwsLeft
                // A throw uses up one throw before its animation starts and resets the flight
                // values.
                animProgress = 0F
                stickFlying = false
                val entry = playAnimation(0, animNames[0], false, true)
                entry?.setListener { _, trackIndex, _, name ->
                    if (trackIndex == 5 && name == "stick") {
                        // stick leaves the hand
                        stickFlying = true
                        stickActor.isVisible = true
                    }
                }
                // error() throws IllegalStateException if the dog controller has gone.
                val dog = getDogController() ?: error("Required value was null.")
                // Clearing first drops any pending dog callbacks, so only this one ends the flight
                // by hiding the stick.
                dog.eventQueue.clear()
                dog.eventQueue.add {
                    stickFlying = false
                    stickActor.isVisible = false
                }
            }
            2003 -> {
                // The actor is stopped before the sausage animation plays.
                setVelocity(ActorTransform(0F))
                playAnimation(0, animNames[2], false)
            }
            2004 -> {
                setHeadVariation(AvatarHandController.HeadVariation.RANDOM)
                playAnimation(0, animNames[1], false)
            }
            2005 -> {
                setHeadVariation(AvatarHandController.HeadVariation.RANDOM)
                stickActor.isVisible = false
                // Ending posts finish and moves straight to state 3.
                eventBus.post(EventBus.Event("dog_fetch_finish", this))
                setState2(3)
            }
        }
    }

    private fun updateStickReturn(elapsed: Float) {
        // Once track time passes 20/30 s (about 0.667 s), the stick is hidden.
        val trackTime = (trackEntries[0] ?: error("Required value was null.")).getTrackTime()
        if (MathUtils.normalize(trackTime, 0F, 20 / 30F) > 1F) {
            // throw animation is over
            stickActor.isVisible = false
        } else {
            // pull the stick towards the hand
            val stickPosition = stickActor.worldPositionXY
            val hand = actor.worldPositionXY.plus(dogOffset)
            // Each frame the stick closes the gap to the hand by 1 - exp(-4·elapsed); at 0.1 s, k
            // is about 0.670, so it closes about 33%.
            val k = kotlin.math.exp((-elapsed * 4F).toDouble()).toFloat()
            stickActor.setWorldPositionXY(hand.plus(stickPosition.minus(hand).times(k)))
        }
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // dt is in milliseconds and is capped at 0.1 s, so dt 250 gives 0.1.
        val elapsed = kotlin.math.min(dt / 1000F, 0.1F) // no more than 100 ms
        when (state2) {
            3 -> super.setState2(3, 0)
            // stick thrown into the dog's mouth
            2001 -> {
                if (gameOver) {
                    setState2(3)
                    return
                }
                if (stickFlying) {
                    val dog = getDogController() ?: error("Required value was null.")
                    val entry = dog.trackEntries[0] ?: error("Required value was null.")
                    val trackTime = entry.getTrackTime()
                    // The time left until 1 s on the dog's track, divided by its time scale. Track
                    // time 0.6 at scale 1 gives 0.4 s.
                    val timeToFall = (30 / 30F - trackTime) / entry.getTimeScale()
                    val from = Vector2(actor.worldX, actor.worldY).plus(jumpOffset)
                    val to = Vector2(dog.actor.worldX, dog.actor.worldY).minus(catchOffset)
                    // Progress covers elapsed/timeToFall of the remaining gap; 0.1 over 0.4 covers
                    // 25%. It reaches 1 once elapsed is at least timeToFall.
                    animProgress += (1F - animProgress) * elapsed / timeToFall
                    val p = from.plus(to.minus(from).times(animProgress))
                    stickActor.worldX = p.data[0]
                    stickActor.worldY = p.data[1]
                    stickActor.worldZ = actor.worldZ
                    stickActor.scale = stickScale.data[0] + (stickScale.data[1] - stickScale.data[0]) * animProgress
                    // The constant 0.017453292 is π/180, which turns the interpolated degrees into
                    // radians.
                    stickActor.rotation = (catchRotation.data[0] + (catchRotation.data[1] - catchRotation.data[0]) * animProgress) * 0.017453292F
                    if (animProgress >= 1F) {
                        // end flight
                        stickFlying = false
                        stickActor.isVisible = false
                        eventBus.post(EventBus.Event("dog_fetch_catch", this))
                    }
                } else {
                    val dogController = getDogController()
                    // After a finished flight or once the dog is idle, the scene goes to state 3;
                    // until then the stick keeps returning to the hand.
                    if (animProgress > 1e-6F || (dogController != null && dogController.isIdle)) {
                        setState2(3)
                        return
                    }
                    updateStickReturn(elapsed)
                }
            }
            2003, 2004 -> {
                updateTrack(0, elapsed)
            }
            // stick thrown over the dog
            2002 -> {
                if (gameOver) {
                    setState2(3)
                    return
                }
                if (stickFlying) {
                    // update fly position + rotation
                    val from = Vector2(actor.worldX, actor.worldY).plus(jumpOffset)
                    // Uses a copy so node 5 is not changed. Node x 600 with arg -20 gives a target
                    // x of 580 at y 0.
                    val to = route.getNode(5).pos.copy()
                    to.getValues()[0] = to.getValues()[0] - (stateArg + 40F)
                    to.getValues()[1] = 0F
                    // The over-throw flight is linear over 1 s and clamped to 0..1.
                    animProgress += elapsed / 1F
                    animProgress = kotlin.math.min(kotlin.math.max(animProgress, 0F), 1F)
                    val fp = animProgress
                    val p = from.plus(to.minus(from).times(fp))
                    stickActor.worldX = p.data[0]
                    stickActor.worldY = p.data[1]
                    stickActor.worldZ = actor.worldZ
                    stickActor.scale = stickScale.data[0] + (stickScale.data[1] - stickScale.data[0]) * animProgress
                    stickActor.rotation = (throwRotation.data[0] + (throwRotation.data[1] - throwRotation.data[0]) * animProgress) * 0.017453292F
                    if (animProgress >= 1F) {
                        // end flight
                        stickFlying = false
                        setState2(3)
                    }
                } else {
                    updateStickReturn(elapsed)
                }
            }
        }
    }

    /**
     * Supplies the names printed by the debug log in setState2 for the custom states.
     */
    override fun getStateName(value: Int): String {
        return when (value) {
            2001 -> "THROW_IN_MOUTH"
            2002 -> "THROW_OVER"
            2003 -> "SAUSAGE"
            2004 -> "PET_HEAD"
            2005 -> "END_GAME"
            else -> super.getStateName(value)
        }
    }
}
