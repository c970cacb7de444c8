/*
 * Runs a seated drinking routine for a man at a cafe chair: on start it claims the chair, swaps to
 * the SitFront armature and starts countdown timers that doTick decrements by dt, where -1 marks a
 * stopped timer. The drink-up and drink-down timers alternate the two animations, with the
 * drinking flag set on drink-up and cleared only by the armature's complete event for drinkDown.
 * The sit timer, the idle timer and any propagated pixi event lead to runSitScript, which walks
 * the man away. doFinish drops the subscriptions and releases the chair.
 */
package cafe

import app.anim.ArmatureInstance
import app.animation2.AnimationEvent
import app.core.Size
import app.man.script.Man
import app.man.script.ManRouteScript
import app.man.script.ManScript
import app.random.RandomUtils
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent

/**
 * cat may be null; then the routine never drinks, never leaves and never listens to cafe events,
 * and only its timers and animations run.
 */
class SitDrinkBehavior(man: Man, private val cat: CafeChairLocation?) : ManScript(man) {
    /**
     * Set by the sit or idle timer; once true, doTick calls runSitScript on each tick where
     * drinking is false.
     */
    private var scriptPending = false
    private lateinit var sitArmature: ArmatureInstance
    /**
     * True from the start of drinkUp until the complete event of drinkDown; while true it holds
     * off both leaving and a new drink.
     */
    private var drinking = false

    // -1 means the timer is not running
    private var drinkUpTimer: Long = -1
    private var drinkDownTimer: Long = -1
    private var actionTimer: Long = -1
    private var sitTimer: Long = -1
    private var idleTimer: Long = -1

    private val stateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateDrinkState()
        }
    }

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeDelta
            // Reacts only to deltas flagged all or weather; other landscape changes leave the idle
            // timer untouched.
            if (delta.all || delta.weather) {
                updateDrinkState()
            }
        }
    }

    private val animationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as AnimationEvent
            if (drinking && event.stateName == "drinkDown") {
                drinking = false
            }
        }
    }

    private fun canDrink(): Boolean {
        val table = cat?.table
        // Needs a table with at least two occupants and no drink in progress, e.g. two occupied
        // gives true, one gives false.
        return table != null && table.occupiedCount >= 2 && !drinking
    }

    private fun playDrinkDown() {
        val animator = sitArmature.animator
        animator.speed = 1f
        animator.play("drinkDown", 1)
        startDrinkUpTimer()
    }

    private fun playDrinkUp() {
        // A drink already in progress only pushes the next attempt back by a fresh drink-up delay.
        if (drinking) {
            startDrinkUpTimer()
        } else {
            drinking = true
            val animator = sitArmature.animator
            animator.speed = 1f
            animator.play("drinkUp", 1)
            startDrinkDownTimer()
        }
    }

    private fun runSitScript() {
        val cat = cat ?: return
        val result = man.streetLife.menController.randomiseRouteFinish(man, cat)
        val path = man.streetLife.menController.findRoute(cat, result)
        val move = ManRouteScript(man, path)
        man.runScript(move)
    }

    private fun startDrinkDownTimer() {
        drinkDownTimer = RandomUtils.randomDuration(drinkDownTimerRange).toLong()
    }

    private fun startDrinkUpTimer() {
        drinkUpTimer = RandomUtils.randomDuration(drinkUpTimerRange).toLong()
    }

    private fun startActionTimer() {
        actionTimer = RandomUtils.randomDuration(actionTimerRange).toLong()
    }

    private fun startDrinking() {
        if (!canDrink()) return
        // cat cannot be null here, because canDrink returns true only when there is a table.
        val table = checkNotNull(cat).table ?: return
        table.removeOccupantsExcept(man)
        playDrinkUp()
    }

    private fun updateDrinkState() {
        val cat = cat ?: return
        val cafe = checkNotNull(cat.cafe)
        val idle = cafe.isLampsOn() && cafe.isComfortableWeather()

        // Starts the idle countdown when lamps are off or the weather is uncomfortable and no
        // countdown is running, and stops it once both hold again; e.g. idle false with idleTimer
        // -1 starts a countdown from the 2000 to 10000 range.
        if (idle != (idleTimer == -1L)) {
            if (idle) {
                idleTimer = -1
            } else {
                idleTimer = RandomUtils.randomDuration(idleTimerRange).toLong()
            }
        }
    }

    fun tryDrinkUp() {
        if (!canDrink()) return
        playDrinkUp()
    }

    override fun doFinish() {
        // Needs onStart to have run first, since sitArmature is lateinit.
        cat?.occupant = null
        sitArmature.removeEventListener("complete", animationListener)
        cat?.let { checkNotNull(it.cafe).changeEvent.remove(stateListener) }
        man.context.changeEvent.remove(contextListener)
    }

    override fun onStart() {
        cat?.occupant = man

        // The man's own body is hidden and paused while the SitFront armature shows the seated
        // pose.
        man.isVisible = false
        val armature = checkNotNull(man.body.getArmature("SitFront"))
        sitArmature = armature
        armature.animator.playOnce("drinkUp")
        armature.addEventListener("complete", animationListener)
        man.body.stopAnimation()

        val streetLife = man.streetLife
        if (!streetLife.containsMan(man)) {
            streetLife.addActor(man)
        }

        // Stay length comes from the cafe's randomTimer range; with no chair the sit timer stays
        // stopped.
        cat?.let {
            val cafe = checkNotNull(it.cafe)
            sitTimer = RandomUtils.randomDuration(cafe.randomTimer).toLong()
        }

        man.context.changeEvent.add(contextListener)
        cat?.let { checkNotNull(it.cafe).changeEvent.add(stateListener) }
        man.body.armature.animator.pause()
        startDrinkUpTimer()
        startActionTimer()
    }

    override fun doTick(dt: Long) {
        // Each timer counts down by dt and fires once when it drops below zero, resetting to -1
        // first so its callback can restart it.
        if (drinkUpTimer != -1L) {
            drinkUpTimer -= dt
            if (drinkUpTimer < 0L) {
                drinkUpTimer = -1
                playDrinkUp()
            }
        }
        if (drinkDownTimer != -1L) {
            drinkDownTimer -= dt
            if (drinkDownTimer < 0L) {
                drinkDownTimer = -1
                playDrinkDown()
            }
        }
        if (actionTimer != -1L) {
            actionTimer -= dt
            if (actionTimer < 0L) {
                actionTimer = -1
                startDrinking()
                // Restarted every time, whether or not startDrinking could begin a drink.
                startActionTimer()
            }
        }
        if (sitTimer != -1L) {
            sitTimer -= dt
            if (sitTimer < 0L) {
                sitTimer = -1
                scriptPending = true
            }
        }
        if (idleTimer != -1L) {
            idleTimer -= dt
            if (idleTimer < 0L) {
                idleTimer = -1
                scriptPending = true
            }
        }
        // Leaving waits until a running drink has finished its drinkDown animation.
        if (scriptPending && !drinking) {
            runSitScript()
        }
    }

    /**
     * Any propagated pixi event sends the man away at once, without waiting for the drink to end.
     */
    override fun onEventPropagated(e: PixiEvent) {
        runSitScript()
    }

    companion object {
        /**
         * Ranges handed to RandomUtils.randomDuration: drink-up and action gaps span 5000 to
         * 60000, and the drink-down delay spans 2000 to 4000.
         */
        private val drinkUpTimerRange = Size(5000f, 60000f)
        private val drinkDownTimerRange = Size(2000f, 4000f)
        private val actionTimerRange = Size(5000f, 60000f)
        private val idleTimerRange = Size(2000f, 10000f)
    }

}
