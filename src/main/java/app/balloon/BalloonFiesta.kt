/*
 * Spawns balloon actors over the landscape's sky area and launches groups of them on command.
 * positionAnchor maps the sky mask bounds into area, which every spawn path reads for X and Y. A
 * random-period spawnTimer runs only while canSpawn holds and is rearmed on visibility change and
 * after each tick. createBalloon is the single construction point, so balloonCount rises there and
 * falls through balloonDisposedListener; launchFiesta uses it as a cap. onAttachSetup must run
 * before spawning, since it configures the shared projector and subscribes the listeners that
 * onDetach removes.
 */
package app.balloon

import app.core.Log2
import app.core.Size
import app.random.RandomUtils
import random.RandomSource
import app.scene.WeatherStage
import app.time.Timer
import gl.particles.Projection2
import landscape2.LandscapePart
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.Actor as Actor2d
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.Rectangle as ClipRect
import rs.lib.mp.pixi.DisplayObjectContainer
import gradient.SkyDebugInfo
import kotlin.math.abs

class BalloonFiesta(name: String, id: String) : LandscapePart(name, id) {
    /**
     * Live balloons: incremented in createBalloon and decremented when a balloon's onDisposed
     * fires, so it counts balloons not yet disposed.
     */
    internal var balloonCount = 0
    private lateinit var balloonFactory: BalloonFactory
    private var lastBalloon: Balloon? = null
    /** Range of world Z for spawned balloons. */
    @JvmField
    var size = Size(600f, 1200f)
    @JvmField
    var anchorProvider = AnchorProvider(this)
    /**
     * One projector shared by every balloon and configured in onAttachSetup.
     */
    private var projector = Projection2()

    private val spawnTimer = Timer(1000L, 1)

    /** Offset applied to the spawn area in positionAnchor(), NaN when not set. */
    private var targetX: Float = Float.NaN

    /** Area to spawn balloons in */
    val area = ClipRect(0f, 0f, 200f, 200f)

    override fun onInit() {
        balloonFactory = BalloonFactory(context2)
    }

    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        // Stopping first when hidden keeps the running check in rescheduleSpawnTimer from
        // returning early, so either a fresh period is drawn or the timer stays stopped if
        // canSpawn fails.
        if (!isVisible) {
            spawnTimer.stop()
        }
        rescheduleSpawnTimer()
    }

    override fun matches(c: String): Boolean {
        // Returns true when c names a command handled here, false for any other string.
        return when (c) {
            "spawnBalloon" -> {
                spawnBalloon(spawnDebugBalloon = false)
                true
            }
            "fiesta" -> {
                launchFiesta()
                true
            }
            "spawnDebugBalloon" -> {
                spawnBalloonAtCenter()
                true
            }
            else -> false
        }
    }

    /** Depends on wind, precipitation and temperature */
    private fun canSpawn(): Boolean {
        val windMs = context2.windSpeed
        val weather = context2.momentModel.weather
        val sky = weather.sky
        // Wind magnitude must lie between 2 and 15 inclusive, so -3 passes and 1.5 or 16 fail; a
        // temperature of exactly -15 still passes because only values below it are rejected.
        val windOk = (abs(windMs) in 2f..15f)
        return isPlaying() && windOk && !sky.precipitation.isPrecipitation() && !(weather.temperature.value < (-15f)) && context2.enabled
    }

    private val skyChangeListener = ObjectEventListener<DataEvent> { event ->
        val sky = event.data as SkyDebugInfo
        // Ignores sky changes unless showAll or size is set on the event data.
        if (!sky.showAll && !sky.size) return@ObjectEventListener
        positionAnchor()
    }

    /**
     * Position area over the sky, in the local coordinates of the parent's container.
     */
    private fun positionAnchor() {
        val sky = requiredContext.getSkyMask()
        val tmp = area
        tmp.x = 0f
        tmp.y = 0f
        tmp.width = sky.width * sky.scale
        tmp.height = sky.height * sky.scale
        // The rect goes from landscape-local to global and then into the parent container's space,
        // with each conversion writing back into the same rect.
        landscape.rectLocalToGlobal(tmp, tmp)
        checkNotNull(parent).container.rectGlobalToLocal(tmp, tmp)
        // Example: targetX 300 with a pan offset of 100 moves the area right by 200, and with no
        // pan offset the full 300 is added.
        val viewOffset = (requiredContext.panOffset?.x ?: 0f)
        if (!targetX.isNaN()) {
            // shift by targetX relative to the current view offset
            tmp.x = tmp.x + (targetX - viewOffset)
        }
    }

    /**
     * Spawns a balloon with a 10% chance when spawning is allowed.
     */
    private fun trySpawnBalloon() {
        if (context2.enabled && canSpawn() && RandomSource.instance.nextFloat() < 0.1) {
            spawnBalloon(spawnDebugBalloon = false)
        }
    }

    /**
     * Timer spawns use the edge-start path, then rearm the timer with a new period or stop it if
     * conditions no longer allow spawning.
     */
    private val timerListener = ObjectEventListener<Timer> {
        spawnBalloon(spawnDebugBalloon = true)
        rescheduleSpawnTimer()
    }

    private val balloonDisposedListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            // The listener removes itself from the disposed balloon, so each balloon decrements
            // balloonCount once.
            val balloon = value.actor as Actor2d
            balloon.onDisposed -= this
            balloonCount--
        }
    }

    override fun onAttachSetup() {
        val scaleFactor = scaleFactor
        // Example: scaleFactor 1.5 gives a frustum scale of 1536 by 1536.
        val s = (1024 * scaleFactor).toInt()
        projector.setFrustumScale(s, s, 500f)
        projector.orthoScale = 400f
        projector.perspectiveEnabled = false
        projector.orthographicEnabled = false
        val sky = requiredContext.getSkyMask()
        // The area is positioned before the first spawn attempt so that balloon gets valid
        // coordinates; listeners are subscribed only afterwards.
        positionAnchor()
        trySpawnBalloon()
        rescheduleSpawnTimer()
        sky.changeEvent += skyChangeListener
        spawnTimer.tickEvent += timerListener
    }

    override fun onDetach() {
        requiredContext.getSkyMask().changeEvent -= skyChangeListener
        spawnTimer.tickEvent -= timerListener
    }

    private fun createBalloon(): Balloon {
        // Every balloon is built from the shared "YoBalloon" display object; this throws when no
        // sprite tree is loaded.
        val spriteTree = checkNotNull(WeatherStage.instance.sceneState.landscapeShareTask.spriteTree)
        val dob = spriteTree.findDisplayObject("YoBalloon")
        balloonFactory.decorate(dob as DisplayObjectContainer)
        val balloon = Balloon(this, dob)
        balloonCount++
        balloon.onDisposed += balloonDisposedListener
        balloon.projector = projector
        balloon.autodispose = true
        balloon.followCamera = true
        balloon.fixedToScreen = true
        return balloon
    }

    private fun spawnBalloonAt(x: Float, y: Float) {
        val balloon = createBalloon()
        balloon.setScreenX(x)
        balloon.setScreenY(y)
        balloon.scale = scaleFactor
        balloon.worldZ = randomOffsetX()

        container.addChild(balloon)
        // lastBalloon is set only on this path, not by launchBalloon.
        lastBalloon = balloon
    }

    private fun spawnBalloonAtCenter() {
        spawnBalloonAt(x = area.x + area.width / 2, y = area.y + area.height * RandomSource.instance.nextFloat())
    }

    private fun launchBalloon() {
        val balloon = createBalloon()
        balloon.launching = true

        val scaleFactor = scaleFactor
        // Always negative: with scaleFactor 2 and a random value of 0.5, vy is (-15 - 12.5) * 2 =
        // -55; before scaling it ranges from -15 to -40.
        balloon.vy = (-15 - 25 * RandomSource.instance.nextFloat()) * scaleFactor

        balloon.worldZ = randomOffsetX()
        balloon.setScreenX(anchorProvider.randomAnchorX())
        // Starts one scaled balloon height below the area's bottom edge.
        balloon.setScreenY(area.y + area.height + balloon.height * balloon.dobScale)

        container.addChild(balloon)
    }

    private fun launchFiesta() {
        if (!hasContainer()) return
        // With 5 live balloons the fiesta still runs and the count reaches 17; with 6 it is
        // skipped.
        if (balloonCount > 5) {
            Log2.i("Fiesta skipped because there are more than 5 balloons")
            return
        }
        for (i in 0 until 12) {
            launchBalloon()
        }
    }

    /**
     * Schedules the next balloon at a random delay of 5 to 2700 seconds.
     */
    private fun rescheduleSpawnTimer() {
        if (!canSpawn()) {
            spawnTimer.stop()
            return
        }
        // A countdown already running is left alone, so repeated calls do not push the next spawn
        // further out.
        if (spawnTimer.running) return
        val periodMs = (RandomUtils.lerp(5f, 2700f) * 1000).toLong()
        spawnTimer.period = periodMs
        spawnTimer.start()
    }

    fun randomOffsetX(): Float {
        return RandomUtils.randomInRange(size)
    }

    fun setTargetX(x: Float) {
        targetX = x
        // While detached only the value is stored, and onAttachSetup applies it through
        // positionAnchor.
        if (!attached) return
        positionAnchor()
    }

    /**
     * Spawn balloon either at the leftmost or rightmost launch point depending on wind, or at a random x in the area
     */
    fun spawnBalloon(spawnDebugBalloon: Boolean) {
        val balloon = createBalloon()

        var startX = 0f
        if (spawnDebugBalloon) {
            // The balloon starts just past an edge, offset by half its scaled width: left of 0 for
            // zero or positive wind, past area.width for negative wind. Example: a scaled width of
            // 100 gives -50 or area.width + 50.
            startX = 0 - balloon.width * balloon.dobScale / 2f
            if (context2.windSpeed < 0) {
                startX = area.width + balloon.width * balloon.dobScale / 2f
            }
        } else {
            startX = area.x + RandomSource.instance.nextFloat() * area.width
        }

        spawnBalloonAt(x = startX, y = area.y + area.height * RandomSource.instance.nextFloat())
    }

    open class AnchorProvider(private val host: BalloonFiesta) {
        /** Pick any X value from area */
        open fun randomAnchorX(): Float {
            val area = host.area
            return area.x + RandomUtils.lerp(0f, area.width)
        }
    }
}
