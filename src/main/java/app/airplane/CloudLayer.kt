/*
 * Spawns airplanes into the landscape at random intervals and keeps a list of the live ones so
 * they can be disposed on detach. onInit builds a timeout script driven by the renderer's frame
 * timer. onAttachSetup starts it with a random delay, and each finish spawns a plane and restarts
 * the delay. spawnAirplane picks height, distance, tilt and direction at random and inserts the
 * plane ordered by distance, and disposed planes leave the list through planeDisposedListener.
 */
package app.airplane

import app.log3.AppLog
import app.core.Size
import app.random.RandomUtils
import app.script.MotionTween.FinishEvent
import app.script.TimeoutScript
import app.scene.WeatherStage
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import random.RandomSource
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI

class CloudLayer: LandscapePart() {
    @JvmField
    var heightRange = Size(500f, 850f)
    @JvmField
    var distanceRange = Size(400f, 2500f)
    @JvmField
    var referenceDistance = 1000f // distance which has scale 1
    @JvmField
    var speedScale = 0.5f // at reference distance
    @JvmField
    var color = 0xC0AC89
    private var currentAirplane: Airplane? = null
    private lateinit var delayScript: TimeoutScript
    /**
     * Live planes; entries are removed through planeDisposedListener.
     */
    private val airplanes = ArrayList<Airplane>()

    override fun onInit() {
        val frameTimer = context2.renderer.frameTimer
        // Initial timeout; restartDelay replaces it with a random value before each start.
        delayScript = TimeoutScript(1000)
        delayScript.ticker = frameTimer
        delayScript.finishDispatcher.add(delayListener)
        delayScript.enabled = true
    }

    private fun handleFinish(e: FinishEvent) {
        // A cancelled run neither spawns a plane nor reschedules.
        if (delayScript.cancelled) return
        spawnAirplane()
        restartDelay()
    }

    private var spawnInterval = defaultSpawnInterval

    override fun onDispose() {
        delayScript.finishDispatcher.remove(delayListener)
    }

    /**
     * Named command hook: only "spawnAirplane" is handled, and it spawns a plane at once, outside
     * the timer.
     */
    override fun matches(name: String): Boolean {
        if (name == "spawnAirplane") {
            spawnAirplane()
            return true
        }
        return false
    }

    fun spawnAirplane() {
        val heightLocal = RandomUtils.randomValueInRange(heightRange)
        val y = heightLocal * scaleFactor
        val sceneState = WeatherStage.getStage().sceneState
        val airplaneClip = checkNotNull(sceneState.aircraftsTask.spriteTree).findDisplayObject("AirplaneMc") as DisplayObjectContainer
        var airplane = Airplane(requiredContext, airplaneClip)
        airplane.color = this.color
        airplane.referenceDistance = referenceDistance
        airplane.speedScale = speedScale
        airplane.setDistanceMeters(RandomUtils.randomValueInRange(distanceRange))
        // Apparent size shrinks with distance and speedScale: at 2000 with reference 1000 and
        // speedScale 0.5, scale is 0.25.
        airplane.scale = airplane.referenceDistance / airplane.getDistanceMeters() * airplane.speedScale
        airplane.autoSizeAndHitArea()
        airplane.speed = scaleFactor * 0.07f
        airplane.bankLimit = 0.1308997f
        airplane.rotation = 0f
        val random = RandomSource.instance
        // About 30% of planes get a tilt of -5° to 5°, converted to radians.
        if (random.nextDouble() < 0.3) {
            airplane.rotation = (RandomUtils.randomFloatBetween(-5f, 5f) * PI / 180f).toFloat()
        }
        airplane.direction = if (random.nextDouble() < 0.5) 1 else 2
        // Direction 2 flies rightward, so it starts half a width left of the view; direction 1
        // starts half a width past the right edge.
        airplane.worldX = if (airplane.direction == 2) -airplane.width / 2f else this.requiredContext.fullWidth + airplane.width / 2f
        airplane.worldY = y
        val container = this.container
        // Inserted into the container ordered by the plane's distance.
        landscape.addSortedChild(container, airplane, airplane.getDistanceMeters())
        currentAirplane = airplane
        airplane.onDisposed.add(planeDisposedListener)
        airplanes.add(airplane)
    }

    override fun onAttachSetup() {
        restartDelay()
    }

    override fun onDetach() {
        if (delayScript.running) {
            delayScript.cancel()
        }
        // n is read once, so the loop makes exactly that many dispose calls, each on whatever
        // element is last in the list at that moment.
        var n = airplanes.size
        for (i in 0..n - 1) {
            airplanes[airplanes.size -1].dispose()
        }
    }

    private fun restartDelay() {
        if (delayScript.running) {
            delayScript.cancel()
        }
        // Each delay is drawn from spawnInterval, 5000 to 480000.
        val timeout = RandomUtils.randomLongInRange(spawnInterval)
        delayScript.setTimeout(timeout)
        delayScript.start()
    }


    private val delayListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            handleFinish(event as FinishEvent)
        }
    }

    private val planeDisposedListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            handleDisposed(e as ActorEvent)
        }

        private fun handleDisposed(e: ActorEvent) {
            val a = e.actor as LandscapeActor
            // The listener unhooks itself, so each plane is handled only once.
            a.onDisposed.remove(this)
            val i = airplanes.indexOf(a)
            // A plane that is not in the list is logged and otherwise ignored.
            if (i == -1) {
                AppLog.warning("plane not found")
                return
            }
            airplanes.removeAt(i)
        }
    }

    companion object {
        private val defaultSpawnInterval = Size(5000f, 480000f)
    }
}
