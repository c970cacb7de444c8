/*
 * Runs the airport's air traffic: two timers spawn planes at random intervals, and each plane gets
 * a motion script that drives it across the view. On each tick the plane timer picks one of two
 * runway manoeuvres by coin flip. The finish listener of those scripts disposes the plane and
 * re-arms the timer, so that chain advances only as planes finish. The rare timer launches a
 * smaller fly-over and re-arms itself at once. Nothing spawns until the preload task has stored
 * the sprite atlas, and visibility pauses sound and stops or restarts both timers.
 */
package airport

import app.core.DebugFlags
import random.RandomSource
import app.random.RandomUtils
import app.random.WeightedSelector
import app.script.MotionTween
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import app.time.Timer
import kotlin.Pair
import gl.particles.Vector2
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ClampedScrollScript
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class PlaneLayer(name: String?, path: String?) : LandscapePart(name, path) {
    /**
     * Created in onInit from the context's sound manager and released in onDispose; visibility
     * toggles its paused state.
     */
    private var _soundPool: SoundManager? = null
    /**
     * Set only when the preload task finishes; runIfReady treats null as not ready, and onDispose
     * clears it.
     */
    var atlas: SpriteTree? = null
        private set
    val soundPool: SoundManager?
        get() = _soundPool
    /**
     * Drives the recurring runway planes; scheduleNextPlane resets its delay before each start.
     */
    private val planeTimer: Timer
    /**
     * Drives the occasional fly-over; scheduleNextBigPlane resets its delay after each tick.
     */
    private val rareTimer: Timer
    private val taxiLayer: LandscapePart
    val takeOffLayer: LandscapePart
    /**
     * Incremented on each plane-timer spawn and reset to zero on attach.
     */
    private var spawnCount = 0
    /**
     * While true, the next scheduleNextPlane uses a 1 s delay instead of a random one; reset on
     * every attach.
     */
    private var firstSpawn: Boolean

    /**
     * Each pair holds a weight and an atlas skin key passed to createSkinnedPlane; the weights add
     * up to 8.2.
     */
    private val skinRandomizer = WeightedSelector(arrayOf<Pair<Float, Any>>(
        Pair(1f, "elParaguas"), 
        Pair(0.5f, "blablaAir"), 
        Pair(1f, "repaJet"), 
        Pair(0.5f, "coronaAir"), 
        Pair(1f, "fairAir"), 
        Pair(0.2f, "fairAir2"), 
        Pair(0.5f, "oFloat"), 
        Pair(0.5f, "gotHigh"), 
        Pair(1f, "hotWings"), 
        Pair(1f, "untitled"), 
        Pair(1f, "airAsia")
    ))

    init {
        planeTimer = Timer(1000L, 1)
        rareTimer = Timer(1000L, 1)
        this.taxiLayer = LandscapePart("taxi_mc")
        this.takeOffLayer = LandscapePart("take_off")
        this.firstSpawn = true
        this.addChild2(this.taxiLayer)
        this.addChild2(this.takeOffLayer)
    }

    /**
     * Releases the sound pool and atlas and nulls both, so runIfReady blocks every spawn after
     * disposal.
     */
    override fun onDispose() {
        val soundPool =  this._soundPool
        if (soundPool != null) {
            soundPool.dispose()
            this._soundPool = null
        }
        val atlas =  this.atlas
        if (atlas != null) {
            atlas.dispose()
            this.atlas = null
        }
    }

    override fun onInit() {
        this._soundPool = SoundPoolFactory.createPool(this.context.soundManager)
    }

    /**
     * Hiding pauses sound and stops both timers; showing again re-arms both with fresh random
     * delays.
     */
    override fun onVisibleChanged(visible: Boolean) {
        val soundPool =  this._soundPool
        if (soundPool != null) {
            soundPool.setPaused(!visible)
        }
        if (!visible) {
            this.planeTimer.stop()
            this.rareTimer.stop()
            return
        }
        this.scheduleNextPlane()
        this.scheduleNextBigPlane()
    }

    // Debug commands that spawn a plane right away
    override fun matches(command: String): Boolean {
        // Each command goes through runIfReady, so it does nothing before the atlas loads yet
        // still returns true.
        if (command?.equals("q") == true) {
            this.runIfReady(this.spawnTaxiRunnable)
            return true
        }
        if (command?.equals("w") == true) {
            this.runIfReady(this.takeOffRunnable)
            return true
        }
        if (command?.equals("e") == true) {
            this.runIfReady(this.flyOverRunnable)
            return true
        }
        return false
    }

    override fun onStart() {
    }

    /**
     * Builds a plane whose look is the atlas entry skinName, attached under parent; checkNotNull
     * throws if the atlas is not loaded yet.
     */
    fun createSkinnedPlane(parent: LandscapePart, skinName: String): PlanePart {
        val plane = PlanePart("FantasyAerobus")
        parent.addChild2(plane)
        val container = plane.actor.container
        val spriteTree = checkNotNull(this.atlas)
        val skin:rs.lib.mp.pixi.DisplayObjectContainer = spriteTree.addChildByKey(container, skinName) as rs.lib.mp.pixi.DisplayObjectContainer
        skin.name = "skin"
        var turbine = skin.getChildByNameOrNull("turbine")
        val position = Vector2()
        if (turbine != null) {
            // Move the turbine out of the skin while keeping its on-screen position
            turbine.localToGlobal(position, position)
            container.addChild(turbine)
            // position is reused for both conversions, holding global coordinates first and then
            // the container's local ones.
            container.globalToLocal(position, position)
            turbine.x = position.components[0]
            turbine.y = position.components[1]
            plane.setFront(turbine)
        }
        val tailLabel = skin.getChildByNameOrNull("tailLabel")
        val tailPaint = skin.getChildByNameOrNull("tailPaint")
        if (tailLabel != null && tailPaint != null) {
            // tailPaint acts as a mask, so tailLabel shows only inside the painted tail area.
            tailLabel.mask = tailPaint
        }
        return plane
    }

    fun spawnTakeOffPlane() {
        val planeName = planeSkins[0]
        val plane = PlanePart(planeName)
        this.takeOffLayer.addChild2(plane)
        val body = plane.actor
        body.scaleX = -1f
        body.worldX = (this.scaleFactor * 400).toFloat()
        body.worldY = 18f * this.scaleFactor
        body.vx = 595f * this.scaleFactor
        body.vy = 0f
        val behavior = TakeoffBehavior(plane)
        behavior.setFlyThreshold(-400f)
        behavior.timer.setDelay(10L)
        behavior.setMinX(-body.width / 2)
        behavior.setMaxX(this.requiredContext.viewWidth() + body.width / 2f)
        behavior.setSpeedLimit(200 * this.scaleFactor)
        behavior.callback = this.takeOffListener
        plane.setScript(behavior)
    }

    fun triggerTakeOff() {
        this.runIfReady(this.takeOffRunnable)
    }

    fun triggerTaxi() {
        this.runIfReady(this.spawnTaxiRunnable)
    }

    /**
     * Finish handler for TakeoffBehavior scripts: removes the plane and chains the next
     * plane-timer run.
     */
    private val takeOffListener: MotionTween.MotionListener = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            (s as PlaneBehavior).plane.dispose3()
            scheduleNextPlane()
        }
    }

    /**
     * Approach from above: with scaleFactor 1 and a random value of 0.5, worldY = 18 - (35 + 140)
     * = -157, and a positive vy of 56 carries it toward groundY 18.
     */
    private val takeOffRunnable: Runnable = Runnable {
        val plane = addRandomPlane(takeOffLayer)
        val body = plane.actor
        // Positive wind speed makes the plane enter at the right edge with vx negated; otherwise
        // it enters at the left edge.
        val flip = isWindLeft()
        body.scaleX = -1f
        body.worldX = -body.width / 2f
        body.worldY = 18f - (70f * RandomSource.nextFloat() + 140f) * scaleFactor
        body.isFlipX = flip
        val speed = if (plane.isBoingPlane()) 375f * scaleFactor else 350f * scaleFactor
        body.vx = speed
        body.vy = 56f * scaleFactor
        if (flip) {
            body.worldX = requiredContext.viewWidth() + body.width / 2f
            body.vx = -body.vx
        }
        plane.flipSkin()
        val behavior = LandingPlane(plane)
        behavior.timer.setDelay(10L)
        // The runway span starts 200 * scaleFactor beyond the plane's half-width past the left
        // edge.
        behavior.setRunwayStartX(-body.width / 2 - 200f * scaleFactor)
        behavior.setRunwayEndX(requiredContext.viewWidth() + body.width / 2f)
        behavior.setGroundY(18f * scaleFactor)
        behavior.callback = onTaxiComplete
        plane.setScript(behavior)
    }

    private val onTaxiComplete: MotionTween.MotionListener = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            val plane = (s as PlaneBehavior).plane
            plane.dispose3()
            this@PlaneLayer.scheduleNextPlane()
        }
    }

    private val disposeListener = PlaneDisposer()

    /**
     * Two-thirds-size plane crossing at 80 * scaleFactor; with scaleFactor 1 and a body width of
     * 300, leftEdge = -250 and rightEdge = viewWidth + 250, and either edge is the start with even
     * odds.
     */
    private val flyOverRunnable: Runnable = Runnable {
        val plane = this.addRandomPlane(this.taxiLayer)
        val body = plane.actor
        body.scaleX = -2f / 3f
        body.scaleY = 2f / 3f
        val flip = RandomSource.nextFloat() < 0.5f
        val overflow = 100f * this.scaleFactor
        val behavior = ClampedScrollScript(body)
        behavior.leftEdge = -body.width / 2f - overflow
        behavior.rightEdge = this.requiredContext.viewWidth() + body.width / 2f + overflow
        behavior.stageWidth = this.requiredContext.viewWidth()
        behavior.fadeDistance = overflow
        body.worldX = behavior.leftEdge
        body.vx = 80f * this.scaleFactor
        if (flip) {
            body.worldX = behavior.rightEdge
            body.vx = -body.vx
        }
        plane.flipSkin()
        body.worldY = 5f * this.scaleFactor
        body.isFlipX = flip
        plane.flipSkin()
        // PlaneDisposer only disposes the plane, because onRareTimer has already re-armed the rare
        // timer.
        behavior.callback = this.disposeListener
        plane.setScript(behavior)
    }

    /**
     * Uses the same layer as takeOffRunnable, but landPlane starts the plane on the ground.
     */
    private val spawnTaxiRunnable: Runnable = Runnable {
        val plane = this.addRandomPlane(this.takeOffLayer)
        this.landPlane(plane)
    }

    override fun onAttachSetup() {
        this.firstSpawn = true
        this.spawnCount = 0
        if (this.isPlaying()) {
            this.scheduleNextPlane()
            this.scheduleNextBigPlane()
        }
        // Listeners are added on each attach and removed in onDetach, so attach and detach cycles
        // do not stack them.
        this.planeTimer.onTick.add(this.onPlaneTimer)
        this.rareTimer.onTick.add(this.onRareTimer)
    }

    /**
     * Loads the plane sprite tree from the landscape's assets folder; the finish callback stores
     * it in atlas, which unlocks every spawn path.
     */
    override fun createPreloadTask(): Task2 {
        val path = this.landscape.getAssetsPath() + "/planes"
        val renderer = this.landscape.getRenderer()
        val loader = SpriteTreeDiskLoadTask(renderer, path, 4)
        loader.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                this@PlaneLayer.atlas = loader.spriteTree
            }
        }
        return loader
    }

    override fun onDetach() {
        this.planeTimer.onTick.remove(this.onPlaneTimer)
        this.rareTimer.onTick.remove(this.onRareTimer)
        this.planeTimer.stop()
        this.rareTimer.stop()
    }

    /**
     * Each plane-timer tick spawns one runway plane; re-arming happens later in the script's
     * finish listener.
     */
    private val onPlaneTimer: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            this@PlaneLayer.spawnRandomPlane()
        }
    }

    private val onRareTimer: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            // Fires the fly-over, then re-arms itself whether or not the atlas was ready.
            this@PlaneLayer.runIfReady(this@PlaneLayer.flyOverRunnable)
            this@PlaneLayer.scheduleNextBigPlane()
        }
    }

    /**
     * Planes drawn below 0.6 use a weighted atlas skin; the rest take a plain type by index, e.g.
     * r = 0.6 gives floor(2.4) = 2, Aerobus3.
     */
    private fun addRandomPlane(parent: LandscapePart): PlanePart {
        val plane: PlanePart
        if (RandomSource.nextFloat() < 0.6f) {
            val skin = this.skinRandomizer.pick() as String
            plane = this.createSkinnedPlane(parent, skin)
        } else {
            val r = RandomSource.nextFloat()
            val idx = Math.floor((r * planeSkins.size.toFloat()).toDouble()).toInt()
            val planeName = planeSkins[idx]
            plane = PlanePart(planeName)
            parent.addChild2(plane)
        }
        // Both branches refresh the visuals before the caller positions the plane.
        plane.updateVisuals()
        return plane
    }

    private fun runIfReady(runnable: Runnable) {
        if (this.atlas == null) {
            return
        }
        runnable.run()
    }

    /**
     * Returns without starting the timer when disabled or either debug flag is set, which halts
     * the plane chain; otherwise the delay is 5 to 20 s, or 1 s for the first plane after attach.
     */
    private fun scheduleNextPlane() {
        if (disabled) return
        if (DebugFlags.bannersEnabled) return
        if (DebugFlags.consentGiven) return

        var delay = RandomUtils.randomFloatInRange(5000f, 20000f).toLong()
        if (this.firstSpawn) {
            this.firstSpawn = false
            delay = 1000L
        }
        this.planeTimer.setDelay(delay)
        this.planeTimer.start()
    }

    /**
     * Checks only disabled and bannersEnabled, then waits 30 to 120 s.
     */
    private fun scheduleNextBigPlane() {
        if (disabled) return
        if (DebugFlags.bannersEnabled) return
        val delay = RandomUtils.randomFloatInRange(30000f, 120000f).toLong()
        this.rareTimer.setDelay(delay)
        this.rareTimer.start()
    }

    /**
     * A 50/50 draw picks a ground start or an approach from above.
     */
    private fun spawnRandomPlane() {
        this.spawnCount++
        if (RandomSource.nextFloat() < 0.5f) {
            this.runIfReady(this.spawnTaxiRunnable)
            return
        }
        this.runIfReady(this.takeOffRunnable)
    }

    /**
     * Sets a ground-level plane at 595 * scaleFactor from the upwind edge under a TakeoffBehavior
     * capped at 400 * scaleFactor, twice the cap in spawnTakeOffPlane.
     */
    private fun landPlane(plane: PlanePart) {
        val body = plane.actor
        val flip = isWindLeft()
        body.scaleX = -1f
        body.worldX = -body.width / 2f
        body.worldY = 18f * this.scaleFactor
        body.isFlipX = flip
        body.vx = 595f * this.scaleFactor
        body.vy = 0f
        if (flip) {
            body.worldX = requiredContext.viewWidth() + body.width / 2f
            body.vx = -body.vx
        }
        plane.flipSkin()
        val behavior = TakeoffBehavior(plane)
        behavior.timer.setDelay(10L)
        behavior.setMinX(-body.width / 2)
        behavior.setMaxX(requiredContext.viewWidth() + body.width / 2f)
        behavior.setSpeedLimit(400 * this.scaleFactor)
        behavior.callback = this.takeOffListener
        plane.setScript(behavior)
    }

    /**
     * True for any positive windSpeed; zero or negative keeps planes moving right.
     */
    private fun isWindLeft(): Boolean {
        return this.context.windSpeed > 0f
    }

    /**
     * Reads the PlanePart from the actor's data, so it fits only scripts whose actor carries one.
     */
    class PlaneDisposer : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            (((s as ClampedScrollScript).actor.data as PlanePart)).dispose3()
        }
    }

    companion object {
        /**
         * Shared by every PlaneLayer; when true, both schedulers return early.
         */
        private var disabled = false
        /**
         * Plain plane types; index 0 is the fixed type used by spawnTakeOffPlane.
         */
        private val planeSkins = arrayOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1")
    }
}
