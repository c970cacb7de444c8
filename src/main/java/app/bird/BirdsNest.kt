/*
 * Holds the birds as child sprites, drives them all from one Timer and keeps their number at
 * maxBirds, and exposes the tuning values each Bird reads while flying. initialize must run first,
 * since it creates the timer and the list and sets frameRate. Adding to the stage replaces any
 * birds with maxBirds new ones, and play changes start or stop the timer. On each timer tick the
 * spawn countdown may add a bird below the limit, then every bird ticks; a bird that finishes its
 * path is reused with a new path unless the list is above maxBirds.
 */
package app.bird

import app.time.Timer
import app.ui3.ContainerPart
import color.ColorTransform
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureAnimation
import rs.lib.mp.pixi.TextureRegion
import app.sound.MathUtils
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import kotlin.math.floor
import kotlin.random.Random

/**
 * Stage container where birds are flying.
 * Dispose of the BirdsNest will dispose all birds inside as well with any sounds they created.
 */
class BirdsNest(subTextures: Array<TextureRegion>, soundManager: MathUtils?) : ContainerPart() {
    private var spawnCountdown: Long = 0
    private var lastUpdateTime: Long = 0
    private lateinit var timer: Timer
    private lateinit var birds: ArrayList<Bird>
    private var type = "crow"
    private val subTextures: Array<TextureRegion>
    var speedScale = 1f
    private var maxBirds = 20
    var pauseTime: Long = 1500
    var flapsBeforePause = 3
    var maxDistance = 130f
    var turnAngle = 25f
    var minSpeed = 60f
    var maxSpeed = 110f
    var minAmplitude = 50f
    var maxAmplitude = 100f
    var minTurn = 30f
    var maxTurn = 180f
    var heightRange = 200f
    var margin = 10f
    var frameRate = 10f
        private set
    @get:JvmName("nestColorTransform")
    @set:JvmName("assignNestColorTransform")
    var colorTransform: FloatArray = ColorTransform.create()
    var flapRate = 0.05f
    private var minSpawnInterval: Long = 1000
    private var maxSpawnInterval: Long = 1000
    /**
     * Created only when a sound source is given; disposed with the nest.
     */
    val soundPool: SoundManager? = soundManager?.let { SoundPoolFactory.createPool(it) }

    init {
        this.subTextures = subTextures
    }

    private fun randomSpawnInterval(): Long {
        // With both intervals at 1000 the range is zero, so every interval is exactly 1000 ms.
        val spawnRange = (maxSpawnInterval - minSpawnInterval).toFloat()
        return (floor(Random.nextFloat() * spawnRange) + minSpawnInterval).toLong()
    }

    private fun removeAllBirds() {
        if (!::birds.isInitialized) return
        var i = 0
        val n = birds.size
        while (i < n) {
            val bird = birds[i]
            bird.dispose()
            i++
        }
        birds.clear()
    }

    private fun spawnBird() {
        val ta = TextureAnimation(subTextures)
        ta.name = "bird_" + birds.size + "1"
        val bird = Bird(this, ta)
        bird.type = type
        // Crows are tinted black and seagulls near-white; other types keep the initial color,
        // which the following applyColorPublic still applies.
        if ("crow" == bird.type) {
            bird.setColor(0x000000)
        } else if ("seagull" == type) {
            bird.setColor(0xfffffe)
        }
        bird.setActive(isPlay)
        bird.applyColorPublic()
        addChild(bird.body)
        birds.add(bird)
        // The path is generated after the sprite is added, and it sets the sprite's position.
        bird.generatePathPublic()
    }

    fun refreshColors() {
        var i = 0
        val n = birds.size
        while (i < n) {
            val bird = birds[i]
            bird.applyColorPublic()
            i++
        }
    }

    fun initialize(width: Float, height: Float) {
        frameRate = 40f
        frameRate /= DebugFlags.timeScale
        // Timer period in ms: at timeScale 1, frameRate 40 gives 25 ms.
        timer = Timer((1000 / frameRate).toLong())
        timer.tickEvent.on(timerListener)
        setSize(width, height)
        // The timer and size are set before this check; on NaN the nest disposes itself and birds
        // stays uninitialized.
        if (width.isNaN() || height.isNaN()) {
            Log2.log("BirdsNest.Init(), width or height is Float.NaN")
            dispose()
            return
        }
        // margin is multiplied each time initialize runs.
        margin *= speedScale
        birds = ArrayList()
        spawnCountdown = randomSpawnInterval()
        lastUpdateTime = Clock.now()
    }

    private val timerListener = ObjectEventListener<Timer> { e ->
        updateSpawnTimer()
        var bird: Bird
        var n = birds.size
        var i = 0
        while (i < n) {
            bird = birds[i]
            bird.tick()
            if (bird.isDisposed) {
                // A bird disposed during its tick was removed from the list, so the index steps
                // back to visit the bird that shifted into its slot.
                i--
                n--
            }
            i++
        }
    }

    fun updateSpawnTimer() {
        // At the limit lastUpdateTime stays put, so once a bird is removed the whole gap counts
        // and a spawn follows on the next tick.
        if (birds.size >= maxBirds) return
        val now = Clock.now()
        val dt = now - lastUpdateTime
        lastUpdateTime += dt
        spawnCountdown -= dt
        if (spawnCountdown < 0) {
            spawnBird()
            spawnCountdown = randomSpawnInterval()
        }
    }

    fun removeBird(bird: Bird) {
        // Birds above maxBirds, as after setMaxBirds lowers it, are dropped when they finish;
        // otherwise the bird is reused with a new path.
        if (birds.size > maxBirds) {
            bird.dispose()
            var index = birds.indexOf(bird)
            if (index != -1) birds.removeAt(index)
        } else {
            bird.reset()
        }
    }

    fun spawnInitialBirds() {
        for (i in 0 until maxBirds) {
            spawnBird()
        }
    }

    fun setBirdType(type: String) {
        // Compares by reference; the type is copied only into birds spawned afterwards.
        if (this.type === type) return
        this.type = type
    }

    fun setMaxBirds(value: Int) {
        maxBirds = value
    }

    override fun doBeforeChildrenDispose() {
        // Birds are disposed before the children so their bodies and sounds are released; the
        // timer must have been created by initialize.
        removeAllBirds()
        timer.tickEvent.off(timerListener)
        timer.stop()
        soundPool?.dispose()
    }

    override fun onPlayChanged(value: Boolean) {
        if (value) {
            // Resetting the spawn clock keeps stopped time out of the countdown.
            lastUpdateTime = Clock.now()
            timer.start()
        } else {
            timer.stop()
        }
        var i = 0
        val n = birds.size
        while (i < n) {
            val bird = birds[i]
            bird.setActive(value)
            i++
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Each stage add discards existing birds and fills the list to maxBirds at once.
        removeAllBirds()
        birds = ArrayList()
        spawnCountdown = randomSpawnInterval()
        lastUpdateTime = Clock.now()
        spawnInitialBirds()
    }
}
