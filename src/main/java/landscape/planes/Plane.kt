/*
 * Animates one plane flying once along a straight line across the sky, then removes itself.
 * Position is not accumulated frame by frame: progress is recomputed from the clock, the start
 * time, the speed and the length of the extended path. A move timer only redraws from that
 * progress and calls dispose once it reaches 1. The constructor builds the sprites, registers with
 * the owning PlaneBox and draws the first frame. The box then adds the container and tunes the
 * flight through setPath, setScale, seek and setSpeed, while updateColors tints the sprites and
 * runs a blink timer at night.
 */
package landscape.planes

import app.time.Timer
import color.AlphaColor
import color.ColorTransform
import color.ColorUtil
import app.core.Clock
import app.core.DebugFlags
import navigation.Rect2
import gradient.SkyModel
import kotlin.math.PI
import landscape.LandscapeContext
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion as SubTexture
import rs.lib.mp.pixi.TextureBitmap

class Plane(private val box: PlaneBox) {
    lateinit var plane: DisplayObjectContainer
    lateinit var body: TextureBitmap
    lateinit var trace: TextureBitmap
    lateinit var redLightImage: TextureBitmap

    /**
     * Scales the whole plane group, and also the body and trace widths that updateOffset adds to
     * the path.
     */
    private var scale = 1f
    /**
     * Path units per second as used by progress; zero freezes progress at 0.
     */
    private var speed = 100f

    /**
     * Straight line path representing plane trajectory in screen coordinates
     */
    private var path = Rect2(0f, 0f, 200f, 0f)

    /**
     * Movement start and end: the path extended back by the plane width
     * and forward by the trace width
     */
    private val offset = Rect2(0f, 0f, 0f, 0f)
    private val tempColor = AlphaColor()
    private val blinkTimer = Timer(1L)
    /**
     * Each tick redraws from the clock-based progress; at 1 or more the plane disposes itself,
     * which stops this timer and leaves the box's list.
     */
    private val moveListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            applyTransform()
            if (progress >= 1) {
                dispose()
            }
        }
    }
    private val blinkListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            // The timer is re-armed on every toggle with a delay chosen by the new state, so
            // visible phases last 400 and hidden ones 1000, both times DebugFlags.timeScale.
            redLightImage.isVisible = !redLightImage.isVisible

            // short pulse with longer delay
            blinkTimer.setDelay(((if (redLightImage.isVisible) 400 else 1000) * DebugFlags.timeScale).toLong())
            blinkTimer.reset()
            blinkTimer.start()
        }
    }
    val container: DisplayObjectContainer

    private val moveTimer: Timer
    private var startTime: Long

    init {
        // The sprites must exist before updateOffset, which reads the body and trace widths.
        container = buildPlane()
        startTime = Clock.now()

        moveTimer = Timer((40f / DebugFlags.timeScale).toLong())
        moveTimer.onTick.add(moveListener)
        moveTimer.start()

        blinkTimer.onTick.add(blinkListener)

        updateOffset()
        // This only adds the plane to the box's list; PlaneBox.createPlane adds the container to
        // the display tree afterwards.
        box.addPlane(this)

        applyTransform()
        updateColors()
    }

    val progress: Float
        get() {
            if (speed == 0f) {
                return 0f
            }
            // Fraction of the extended path covered so far. With timeScale 1, speed 20 and an
            // offset 400 long, 10 s elapsed gives 10 × 20 / 400 = 0.5.
            return (Clock.now() - startTime) / DebugFlags.timeScale / 1000f * speed / this.offset.length
        }

    private fun buildPlane(): DisplayObjectContainer {
        val container = DisplayObjectContainer()
        container.name = "plane" + this.box.planeCount
        this.plane = DisplayObjectContainer()
        this.plane.name = "plane"
        container.addChild(this.plane)

        val atlas = this.box.classicSky.atlas
        val textureBody = atlas.getRegion("plane1") as SubTexture
        val body = TextureBitmap(textureBody)
        // Scales the body to 15 units wide; the light position and size below use the same factor.
        val baseScale = 15f / body.getWidth() * 1f
        this.body = body
        this.body = body
        body.pivotX = 3.3f
        body.pivotY = 14.5f
        this.plane.addChild(body)
        body.scaleX = baseScale
        body.scaleY = baseScale

        val lightTexture = atlas.getRegion("plane_red_light") as SubTexture
        val lightImage = TextureBitmap(lightTexture)
        redLightImage = lightImage
        lightImage.x = 18.7f * baseScale
        lightImage.y = 7.8f * baseScale
        lightImage.pivotX = lightImage.getWidth() / 2f
        lightImage.pivotY = lightImage.getHeight() / 2f
        this.plane.addChild(lightImage)
        lightImage.scaleX = 4f * baseScale
        lightImage.scaleY = 4f * baseScale

        val traceTexture = atlas.getRegion("plane_trace_1") as SubTexture
        this.trace = TextureBitmap(traceTexture)
        this.trace.x = 0f
        this.trace.y = this.trace.getHeight() / 2f
        // Turned half a turn so the trace extends behind the body, and offset by half its height
        // so it is centred on the flight line after rotating.
        this.trace.rotation = -PI.toFloat()
        this.plane.addChild(this.trace)

        return container
    }

    private fun applyTransform() {
        val progress: Float = this.progress
        val dobj: DisplayObjectContainer = this.plane

        var angle: Float = this.path.angle
        val full = 360f
        // Normalises the angle in degrees into 0–360, so -30 becomes 330.
        angle = (angle + full) % full
        dobj.scaleX = this.scale
        dobj.scaleY = this.scale
        // For leftward headings such as 180, the group is mirrored vertically so that the rotated
        // sprite is not drawn upside down.
        if (angle > 90 && angle < 270) {
            dobj.scaleY = -dobj.scaleY
        }
        // Progress 0 puts the plane one body width before the visible path, and progress 1 puts it
        // one trace width past the path's end.
        dobj.x = offset.start.values[0] + progress * offset.dx
        dobj.y = offset.start.values[1] + progress * offset.dy
        dobj.rotation = (angle * PI / 180f).toFloat()
    }

    private fun updateOffset() {
        val planeWidth: Float = this.body.getWidth() * this.scale
        val dx: Float = this.path.dx
        val dy: Float = this.path.dy
        val l: Float = this.path.length
        // A zero-length path has no direction, so the previous offset is kept.
        if (l == 0f) {
            return
        }
        // The path is stepped back along its unit direction by the scaled body width. For example,
        // (0,0)–(200,0) with body width 10 and trace width 50 gives (-10,0)–(250,0).
        this.offset.setStart(this.path.start.values[0] - (planeWidth * dx)/l, this.path.start.values[1] - (planeWidth * dy)/l)
        val traceWidth: Float = this.trace.getWidth() * this.scale
        this.offset.setEnd(this.path.end.values[0] + (traceWidth * dx)/l, this.path.end.values[1] + (traceWidth * dy)/l)
    }

    fun dispose() {
        this.moveTimer.onTick.remove(this.moveListener)
        this.moveTimer.stop()
        this.blinkTimer.onTick.remove(this.blinkListener)
        this.blinkTimer.stop()

        if (this.container.parent === this.box) {
            this.box.removeChild(this.container)
        }
        // Leaving the box's list is what lets PlaneBox.removeAllPlanes loop until the list is
        // empty.
        this.box.removePlane(this)
    }

    fun setPath(path: Rect2) {
        this.path = path
        updateOffset()
        applyTransform()
    }

    fun seek(progress: Float) {
        // Backdates startTime by the share of the full flight time. A length of 400 at speed 20
        // lasts 20000 ms, so seek(0.5) moves startTime 10000 ms back.
        val time = (progress * (offset.length / speed * 1000f)).toLong()
        startTime = Clock.now() - time
        applyTransform()
    }

    fun setScale(value : Float) {
        this.scale = value
        updateOffset()
        applyTransform()
    }

    /**
     * This only pauses redrawing; progress still follows the clock.
     */
    fun setFlying(f: Boolean) {
        if (moveTimer.isRunning() == f) return
        moveTimer.setRunning(f)
    }

    /**
     * No redraw happens here; the new speed applies to the whole elapsed time from the next move
     * tick on.
     */
    fun setSpeed(value: Float) {
        this.speed = value
    }

    fun updateColors() {
        val context: LandscapeContext = this.box.context
        // Adding 5 makes night mean a sun elevation below -5.
        var sunElevation: Double = context.momentModel.astro.sunMoonState.sun.elevation + 5
        val skyColor = context.weather.skyColor

        val yWorld: Float = this.box.y + this.box.getHeight() / 2f
        val horizon: AlphaColor = this.box.skyModel.mistCover.getAlphaColor(yWorld, tempColor)

        val horizonAlpha: Float = horizon.alpha
        val nightTime = sunElevation < 0
        // A mist alpha of zero gives colour 0 without going through SkyModel.alphaFor.
        val horizonColor = if (horizonAlpha != 0f) ColorUtil.withAlpha(horizon.color, SkyModel.alphaFor(horizonAlpha)) else 0x0

        val stage = box.stage
        checkNotNull(stage)
        val scratch = stage.scratchVectorA
        // The one scratch vector is refilled for each of the three blends. The body uses factor 1
        // at night and 0.3 by day, and the trace always uses 0.5.
        ColorTransform.setBlend(
            scratch,
            skyColor,
            horizonColor,
            if (nightTime) 1f else 0.3f
        )
        this.body.setColorTransform(scratch)

        ColorTransform.setBlend(scratch, skyColor, horizonColor, 0.5f)
        this.trace.setColorTransform(scratch)

        // Red blinker light
        this.redLightImage.isVisible = nightTime
        // By day the light is hidden and its blink timer stopped.
        this.blinkTimer.setRunning(nightTime)
        if (nightTime) {
            val white = 0xffffff
            ColorTransform.setBlend(scratch, white, horizonColor)
            this.redLightImage.setColorTransform(scratch)
        }
    }
}
