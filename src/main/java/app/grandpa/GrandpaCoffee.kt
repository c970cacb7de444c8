/*
 * Runs a scene where the actor walks to the bench, or starts already seated, then sits and cycles
 * coffee idle animations with a cup attached to the hand. States from 2000 up (SIT, GETUP, ACTION)
 * are handled here, and lower states go to the parent. run builds the opening sequence and
 * subscribes to rain. onIdle then picks another idle, or the leaving sequence once it rains or
 * sceneTime passes 180. finish disposes the cup skeleton, removes the item and unsubscribes.
 */
package app.grandpa

import app.mood.WeatherMood
import app.spine.SpineActor
import app.events.EventBus
import gl.particles.Vector2
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.spine.SpineObject
import kotlin.math.exp

class GrandpaCoffee(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, down: Int = 0) : AbstractHomeScene("grandpa_coffee", controller, actor, down), EventBus.EventListener {
    private var raining = false
    private var spineHolder: SpineActor? = null

    private val spineObject: SpineObject?
        get() = spineHolder?.spineObject

    /**
     * Records whether the cup is attached, so setCupShown only attaches or removes it when the
     * value changes; a repeated call with the same value does nothing.
     */
    private var cupShown = false
    private fun setCupShown(shown: Boolean) {
        if (shown == cupShown) return
        cupShown = shown
        if (shown) {
            attachItemToHand(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            removeItem("cup_of_coffee")
        }
    }

    /**
     * Reciprocal of baseSpeed, returned by getSpeedScale for every name in animNames; for example,
     * a baseSpeed of 2 gives 0.5.
     */
    private val baseSpeed2 = 1f / baseSpeed
    /**
     * ACTION uses its arg as an index into this array, and onIdle draws 1 to 3, so the random
     * idles never pick the bench sit at index 0.
     */
    private val animNames = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")

    init {
        setPriority(1)
        setInterruptible(false)
        speedFactor = 0.65f
        linkedObjects.add(gameModel.benchController)
    }

    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Log2.i("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        }
        // Only this class's own states update the stored state value and arg here.
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }

        setStateValue(state)
        setStateArg(arg)
        when (state) {
            SIT -> playAnimation(0, animNames[0], false)
            // GETUP shows the cup and replays the sit animation with different flags, while ACTION
            // hides the cup and plays the animation at index stateArg.
            GETUP -> {
                setCupShown(true)
                playAnimation(0, animNames[0], false, false, true)
            }
            ACTION -> {
                setCupShown(false)
                playAnimation(0, animNames[stateArg], false)
            }
        }
    }

    override fun getSpeedScale(track: Int, animation: String): Float {
        return if (animation in animNames) baseSpeed2 else super.getSpeedScale(track, animation)
    }

    override fun onPrepare() {
        super.onPrepare()
        spineHolder = loadSpine("cup_of_coffee", "idle", 1f) {
            spineObject?.setDefaultMix(0.5f)
            spineObject?.setAnimation(0, "idle", true)
            spineObject?.setAnimation(1, "idle_walk", true)?.setAlpha(0f)
        }
    }

    override fun finish() {
        spineHolder?.dispose()
        removeItem("cup_of_coffee")
        eventBus.unsubscribe(this)
        super.finish()
    }

    override fun onIdle() {
        // The leaving sequence is chosen after a rain event or once sceneTime exceeds 180;
        // otherwise a random idle from index 1 to 3 plays.
        if (raining || sceneTime > 180f) {
            // get up and leave the bench
            fallbackWalk(GETUP)
            fallbackWalk(14, 2)
            fallbackWalk(18)
            fallbackWalk(500)
            fallbackWalk(5)
        } else {
            // one of the coffee idle animations
            setState2(ACTION, random.nextInt(1, 4))
        }
    }

    override fun run() {
        fallbackWalk(1001, 0)
        fallbackWalk(1002, 0)
        val offset = gameModel.benchController.actorOffset(actor)
        // Start mode 1 puts the actor directly at route point 34, shifted in x by the bench offset
        // for this actor, instead of walking there.
        if (isStartMode(1)) {
            // starts sitting on the place
            val pt = route.getPoint(34).getPosition()
            actor.worldX = pt.coords[0] + offset
            actor.worldZ = pt.coords[1]
        } else {
            // starts walking to the place
            fallbackWalk(18)
            fallbackWalk(501)
            // The 1009 step is added only when the mood reports stretch time and no hand is in
            // use.
            if (mood.isStretchTime() && !hasAnyHandEnabled()) {
                fallbackWalk(1009, 0)
            }
            fallbackWalk(12, offset)
            fallbackWalk(11, 34)
        }
        // Both start paths end with the actor seated, playing animNames[3] with the cup shown,
        // before the parent run and the rain subscription.
        fallbackWalk(SIT, 0)
        fallbackWalk(ACTION, 3)
        setCupShown(true)
        super.run()
        eventBus.subscribe("rain", this)
    }

    override fun update2(deltaMs: Long) {
        super.update2(deltaMs)
        val deltaSec = deltaMs / 1000f
        if (state2 in SIT..ACTION) {
            advanceAnim(0, deltaSec)
            separateNeighbors(deltaSec)
            actor.worldZ = route.nearestPointOnGraph(position).coords[1] + 1
            // ease the height towards the sitting or standing level
            when (state2) {
                // Exponential ease where the gap to the target shrinks by exp(-2·deltaSec). Over
                // 0.5 s from worldY 0 toward -10, the gap falls from 10 to about 3.7. ACTION snaps
                // straight to -10.
                SIT -> actor.worldY = (actor.worldY - -10f) * exp(-deltaSec * 2f) + -10f
                GETUP -> actor.worldY = (actor.worldY - 0f) * exp(-deltaSec * 2f) + 0f
                else -> actor.worldY = -10f
            }
        }
        // Track 1 of the cup skeleton plays idle_walk, and its alpha follows speed: fully visible
        // at 1.5 or more, while a speed of 0.75 gives 0.5.
        spineObject?.state?.getCurrent(1)?.let {
            val tt = (velocity.length())
            it.setAlpha((tt / 1.5f).coerceIn(0f, 1f))
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Repeating the sit animation waits 0.1, and switching into sit or idle_sniff is
        // immediate.
        if (cur == next && cur == animNames[0]) return 0.1f
        if (next in setOf(animNames[0], animNames[3])) return 0f
        return super.getTransitionDelay(cur, next)
    }

    override fun onEvent(event: Any) {
        event as EventBus.Event
        // On rain, the flag makes the next onIdle leave, any queued ACTION commands are removed
        // and a 9 step is added.
        if (event.getType() == "rain") {
            raining = true
            removeCmd { it.first == ACTION }
            fallbackWalk(9)
        }
    }

    /**
     * Only the sit animation overrides rotation: it returns rotation/0 when greater is true and
     * null otherwise.
     */
    override fun getRotationAnim(animation: String, greater: Boolean): String? {
        return if (animation == animNames[0]) {
            if (greater) "rotation/0" else null
        } else super.getRotationAnim(animation, greater)
    }

    override fun getStateName(state: Int) = when (state) {
        SIT -> "SIT"
        GETUP -> "GETUP"
        ACTION -> "ACTION"
        else -> super.getStateName(state)
    }

    companion object {
        /**
         * Scene states start at 2000, the point from which setState2 stops forwarding to the
         * parent.
         */
        const val SIT = 2000
        const val GETUP = SIT + 1
        const val ACTION = GETUP + 1
    }
}
