/*
 * Base for vehicles that drive across a street scene. Each vehicle picks a lane, places itself on
 * it, moves along the screen at a speed eased toward a target, turns its wheels, and calls exited
 * once it leaves the screen. applyLocation moves the vehicle between street slots: it registers
 * the vehicle with both the street life and the slot's street, then refreshes its tint.
 * applyColorTransforms tints the parts by distance and darkness and adds a per-vehicle color to
 * the optional color layers. The ground light mask follows the head light only after both
 * addHeadLight and setHeadLightPosition have been called.
 */
package app.landscape3

import color.ColorTransform
import app.core.DebugFlags
import app.core.DirectionUtils
import app.core.Size
import gl.particles.Vector2
import app.random.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.sound.LoopingSound
import app.street.StreetLife
import app.street.StreetLocation
import app.street.StreetSlot
import valrarex.LaneBounds
import kotlin.random.Random

abstract class StreetVehicle(
    @JvmField val streetLife: StreetLife,
    symbolName: String,
    scale2: Float
) : WheelActor(streetLife.landscapeView, streetLife.actorsSpriteTree.findDisplayObject(symbolName) ?: DisplayObjectContainer(), scale2) {
    /**
     * Height returned by getScaledBaseHeight. It starts as the measured content height and
     * setBaseScale replaces it.
     */
    private var baseScale2: Float = Float.NaN

    /**
     * Color passed to ColorTransform.setColor for colorLayer; colorIndex2 does the same for
     * colorLayer2.
     */
    @JvmField
    var colorIndex: Int = -1

    @JvmField
    var colorIndex2: Int = -1

    /**
     * Set in init to 0.0001 times the view's scale factor.
     */
    @JvmField
    protected var accelerationFactor: Float = Float.NaN

    @JvmField
    protected var layerColorTransform: FloatArray = ColorTransform.create()

    @JvmField
    protected var colorTransform: FloatArray = ColorTransform.create()

    @JvmField
    protected var lightColorTransform: FloatArray = ColorTransform.create()

    /**
     * Scale that updateSymbol gives the chosen symbol; set through setSpeedMultiplier.
     */
    private var speedMultiplier = 1f

    /**
     * Slot the vehicle is registered on. applyLocation compares it by identity and does nothing
     * when the slot is the same.
     */
    @JvmField
    var currentLocation: StreetSlot? = null

    /**
     * True while the weather is dark; refreshed on every applyColorTransforms.
     */
    @JvmField
    protected var lit: Boolean = false
    private var headLight: DisplayObject? = null
    private var groundLightMask: DisplayObject? = null
    private var headLightPosition: Vector2? = null

    /**
     * Variants that selectSymbol picks from at random. When this is null, setSymbol falls back to
     * defaultSymbolNames, and when both are null no symbol changes.
     */
    @JvmField
    var symbolNames: Array<String>? = null

    @JvmField
    var defaultSymbolNames: Array<String>? = null

    private var loopingSound: LoopingSound? = null

    /**
     * Speed range, already multiplied by the view's scale factor, from which a NaN speed is drawn.
     */
    private val size: Size

    private var bodyClip: DisplayObject? = null

    private var frontClip: DisplayObject? = null

    private var backClip: DisplayObject? = null

    private var colorLayer: DisplayObject? = null

    private var colorLayer2: DisplayObject? = null

    /**
     * Each vehicle gets a unique name from the shared counter. With a scale factor of 2, the speed
     * range becomes 0.16 to 0.3 and the acceleration factor 0.0002. Child clips are looked up once
     * here, so a part missing by name stays null and is skipped when tinting.
     */
    init {
        name = content.name + "-" + nameCounter
        nameCounter++
        baseScale2 = DisplayUtil.measureHeight(content)
        vx = 0.0f
        projector = streetLife.landscapeView.projector
        isZOrderUpdateEnabled = true
        val vectorScale = landscapeView.scaleFactor
        size = Size(speedRange.min * vectorScale, speedRange.max * vectorScale)
        accelerationFactor = 0.0001f * vectorScale
        setOffset(500 * vectorScale)
        bodyClip = container.getChildByNameOrNull("body")
        frontClip = container.getChildByNameOrNull("front")
        backClip = container.getChildByNameOrNull("back")
        colorLayer = container.getChildByNameOrNull("colorLayer")
        colorLayer2 = container.getChildByNameOrNull("colorLayer2")
    }

    /**
     * Hook for subclasses to shift the start x computed in applyLocation; the base returns it
     * unchanged.
     */
    protected open fun adjustScreenX(x: Float): Float {
        return x
    }

    // Keeps the ground light mask under the head light, in the coordinates of the mask's parent
    private fun updateHeadLightPosition() {
        // Nothing moves unless the light, its position and the mask all exist. A mask without a
        // parent fails the checkNotNull below.
        val light = headLight
        if (light == null) {
            return
        }
        val position = headLightPosition
        if (position == null) {
            return
        }
        val mask = groundLightMask
        if (mask == null) {
            return
        }
        // The stored position is added to the light's own x and y, then taken through global space
        // into the mask parent's space.
        val point = Vector2(light.x + position.coords[0], light.y + position.coords[1])
        val globalPoint = localToGlobal(point, point)
        val parent = checkNotNull(mask.parent)
        val localPoint = parent.globalToLocal(globalPoint, globalPoint)
        mask.x = localPoint.coords[0]
        mask.y = localPoint.coords[1]
    }

    /**
     * With atEdge the location is anchored to a screen edge. Otherwise x is random between
     * inverseOffset and offsetX; for example, 0.5 of the way from -100 to 900 gives 400. A null
     * slot means a random lane from chooseRoute.
     */
    fun randomiseLocation(atEdge: Boolean, slot: StreetSlot? = null) {
        val location = StreetLocation()
        var gate = slot
        if (slot == null) {
            gate = chooseRoute()
        }
        location.gate = gate
        if (atEdge) {
            location.anchor = 1
        } else {
            location.x = inverseOffset + (offsetX - inverseOffset) * Random.nextFloat()
        }
        applyLocation(location)
    }

    protected fun addHeadLight(x: Float, y: Float) {
        // Offsets are scaled by the view's scale factor times baseScale, as in
        // setHeadLightPosition; for example, x 10 at factor 2 and baseScale 0.5 stays 10.
        val scale = landscapeView.scaleFactor * baseScale
        val light = streetLife.actorsSpriteTree.getDisplayObject("HeadLight") as DisplayObject
        light.x = x * scale
        light.y = y * scale
        light.name = "head_light"
        headLight = light
        addChild(light)
        // The mask is optional. It starts half transparent and is positioned only once
        // setHeadLightPosition has run.
        val mask = streetLife.actorsSpriteTree.getDisplayObject("GroundHeadLightMask")
        if (mask != null) {
            mask.name = "ground_light_mask"
            mask.alpha = 0.5f
            addChild(mask)
        }
        groundLightMask = mask
    }

    /**
     * Order is: detach the mask, leave the current street, release the sound, then let the base
     * class dispose.
     */
    override fun doDispose() {
        val mask = groundLightMask
        if (mask != null) {
            val parent = mask.parent
            if (parent != null) {
                parent.removeChild(mask)
            }
            groundLightMask = null
        }

        val location = currentLocation
        if (location != null) {
            location.getStreet().removeActor(this)
            currentLocation = null
        }

        val sound = loopingSound
        if (sound != null) {
            sound.dispose()
            loopingSound = null
        }

        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Wheels are set up from the container each time the vehicle is added to the stage.
        initWheels(container)
    }

    open fun ensureSizeSet() {
        // Speed is drawn from size only while it is still NaN, so an existing speed is kept.
        if (speed.isNaN()) {
            speed = RandomUtils.randomInRange(size)
        }
    }

    fun chooseRoute(): StreetSlot {
        // Picks one car street at random. With exactly two lanes, each lane has even odds;
        // otherwise lane 0 is used.
        val carStreetIndices = streetLife.carStreetIndices

        val index = carStreetIndices[(Random.nextFloat() * streetLife.carStreetIndices.size).toInt()]
        val carStreet = streetLife.roads[index] as LaneBounds
        val slot = if (carStreet.lanes.size == 2 && Random.nextFloat() >= 0.5f) 1 else 0
        return carStreet.lanes[slot]
    }

    /**
     * Setting play also mutes and starts, or stops, the looping sound when one exists.
     */
    override var isPlay: Boolean
        get() = super.isPlay
        set(value) = setPlayValue(value)

    open fun selectSymbol() {
        updateSymbol()
    }

    private fun updateSymbol() {
        // The chosen name is scaled by speedMultiplier. A null symbolNames passes null, so
        // setSymbol falls back to the defaults.
        val names = symbolNames
        setSymbol(names?.let { RandomUtils.randomElement(it) }, speedMultiplier)
    }

    override fun applyColorTransforms() {
        val context = landscapeView.context
        // Distance is world z divided by the projector scale. Body parts get the distance tint,
        // and lights get the "light" variant.
        lit = context.weather.isDark
        val distance = worldZ / landscapeView.projector.scale
        context.updateColorTransform(colorTransform, distance)
        context.updateColorTransform(lightColorTransform, distance, "light")

        bodyClip?.setColorTransform(colorTransform)
        frontClip?.setColorTransform(colorTransform)
        backClip?.setColorTransform(colorTransform)
        wheel1?.setColorTransform(colorTransform)
        wheel2?.setColorTransform(colorTransform)

        val layer = colorLayer
        // The layer tint is the vehicle color followed by the distance tint.
        if (layer != null) {
            ColorTransform.setColor(layerColorTransform, colorIndex)
            ColorTransform.concat(layerColorTransform, colorTransform)
            layer.setColorTransform(layerColorTransform)
        }

        val layer2 = colorLayer2
        if (layer2 != null) {
            ColorTransform.setColor(layerColorTransform, colorIndex2)
            // layerColorTransform is reused for both layers, which is fine because each layer
            // receives it right after it is built.
            ColorTransform.concat(layerColorTransform, colorTransform)
            layer2.setColorTransform(layerColorTransform)
        }

        val light = headLight
        // The head light and its ground mask show only in the dark. By day the light is hidden but
        // keeps the body tint.
        if (light != null) {
            light.isVisible = lit
            light.setColorTransform(if (lit) lightColorTransform else colorTransform)
        }

        container.getChildByNameOrNull("rear_light")?.setColorTransform(lightColorTransform)

        container.getChildByNameOrNull("shadow")?.setColorTransform(colorTransform)

        val mask = groundLightMask
        if (mask != null) {
            mask.isVisible = lit
            mask.setColorTransform(lightColorTransform)
        }
    }

    protected fun setHeadLightPosition(x: Float, y: Float) {
        // Stored already scaled, so updateHeadLightPosition can add it directly to the light's x
        // and y.
        val scale = landscapeView.scaleFactor * baseScale
        if (headLightPosition == null) {
            headLightPosition = Vector2()
        }
        val position = checkNotNull(headLightPosition)
        position.coords[0] = x * scale
        position.coords[1] = y * scale
    }

    protected fun setBaseScale(scale: Float) {
        val vectorScale = landscapeView.scaleFactor
        // For example, scale 2 with scale factor 1.5 and baseScale 1 gives 3.
        baseScale2 = scale * (vectorScale * baseScale)
    }

    fun getScaledBaseHeight(): Float {
        // abs keeps the height positive when scaleX is negative for a flipped vehicle.
        return baseScale2 * Math.abs(scaleX)
    }

    protected fun setSymbolNormal(symbol: String?) {
        setSymbol(symbol, 1.0f)
    }

    fun setSymbol(symbol: String?, scale: Float) {
        // A null symbol means a random default; with no defaults the call does nothing.
        var symbolName = symbol
        if (symbolName == null) {
            val names = defaultSymbolNames ?: return
            symbolName = RandomUtils.randomElement(names)
        }
        applySymbol(symbolName, scale)
    }

    /**
     * Shows the content's child of this name at the given scale and hides the other variants
     * named in symbolNames and defaultSymbolNames; other children are left as they are.
     */
    private fun applySymbol(symbolName: String, scale: Float) {
        // Content that is not a container has no variants, so nothing happens. An unknown name
        // hides every listed variant and shows none.
        val container = content as? DisplayObjectContainer ?: return
        val variants = (symbolNames ?: emptyArray()) + (defaultSymbolNames ?: emptyArray())
        for (name in variants) {
            container.getChildByNameOrNull(name)?.isVisible = false
        }
        val shown = container.getChildByNameOrNull(symbolName) ?: return
        shown.isVisible = true
        shown.scaleX = scale
        shown.scaleY = scale
    }

    private fun setPlayValue(play: Boolean) {
        super.isPlay = play

        val sound = loopingSound
        if (sound != null) {
            sound.setMuted(!play)
            if (play) sound.start() else sound.stop()
        }
    }

    protected fun setSize(min: Float, max: Float) {
        // A new range only affects vehicles whose speed is still NaN.
        val vectorScale = landscapeView.scaleFactor
        size.set(min * vectorScale, max * vectorScale)
    }

    fun getSize(): Size {
        return size
    }

    fun applyLocation(loc: StreetLocation) {
        // gate must be set. If the slot is the same as now, nothing changes, not even x.
        val gate = checkNotNull(loc.gate)
        val x = loc.x
        val anchor = loc.anchor
        val worldZ = loc.z
        val previous = currentLocation
        if (previous !== gate) {
            if (previous != null) {
                // The vehicle leaves both the street life and the old street before it joins the
                // new one.
                streetLife.removeActor(this)
                previous.getStreet().removeActor(this)
            }

            currentLocation = gate
            if (speed.isNaN()) {
                speed = RandomUtils.randomInRange(size)
            }
            val random = Random.nextFloat()
            var z = worldZ
            if (java.lang.Float.isNaN(worldZ)) {
                // A NaN z means a random depth along the slot; for example, start 100, end 300 and
                // random 0.25 give 150.
                z = gate.getStart() + (gate.getEnd() - gate.getStart()) * random
            }

            this.worldZ = z
            var direction = gate.getIndex()
            // Left-hand traffic reverses the slot's direction, except in test and debug builds.
            if (!DebugFlags.isTest && !DebugFlags.isDebug && streetLife.trafficSide == 1) {
                direction = DirectionUtils.reverse(direction)
            }
            this.direction = direction
            var screenX = x
            // Anchored locations start at a screen edge instead of the given x
            if (anchor == 1 || anchor == 2) {
                // Anchor 1 with direction 2 starts at inverseOffset. Every other anchored case
                // starts at offsetX.
                screenX = if (anchor == 1 && direction == 2) inverseOffset else offsetX
            }
            setScreenX(adjustScreenX(screenX))
            updateHeadLightPosition()

            // The vehicle is registered only after its position and light are set, then tinted for
            // its new depth.
            streetLife.addActor(this)
            gate.getStreet().addActor(this)
            applyColorTransforms()
        }
    }

    fun setSpeedMultiplier(multiplier: Float) {
        speedMultiplier = multiplier
    }

    protected fun updateMovement(dt: Float) {
        // For example, vx 0.1 and dt 16 move 1.6 units along directionSign, and both wheels turn
        // by 1.6 times scale2.
        val distance = vx * dt
        val directionSign = directionSign
        val screenX = screenX + distance * directionSign
        setScreenX(screenX)

        val rotationDelta = distance * scale2
        val firstWheel = getRotatedWheel1()
        if (firstWheel != null) {
            firstWheel.rotation = firstWheel.rotation + rotationDelta
        }
        val secondWheel = getRotatedWheel2()
        if (secondWheel != null) {
            secondWheel.rotation = secondWheel.rotation + rotationDelta
        }
        updateHeadLightPosition()
        // exited runs once the vehicle passes offsetX moving forward or inverseOffset moving
        // backward. With a zero sign it never exits.
        if (directionSign > 0.0f && screenX > offsetX || directionSign < 0.0f && screenX < inverseOffset) {
            exited()
        }
    }

    // Moves vx towards the target speed by at most acceleration * dt
    protected fun approachSpeed(dt: Float, vx: Float, acceleration: Float) {
        // A NaN target leaves vx unchanged. For example, vx 0.1, target 0.15, acceleration 0.001
        // and dt 16 step vx to 0.116, 0.132 and 0.148. The next step would pass 0.15, so vx snaps
        // to 0.15.
        if (!java.lang.Float.isNaN(vx)) {
            val currentVx = this.vx
            if (currentVx != vx) {
                val signedAcceleration = if (currentVx < vx) acceleration else -acceleration
                val step = dt * signedAcceleration
                if ((vx - (currentVx + step)) * step > 0.0f) {
                    this.vx = currentVx + step
                } else {
                    this.vx = vx
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all vehicles to make names unique; speedRange is in unscaled units.
         */
        private var nameCounter = 0
        private val speedRange = Size(0.08f, 0.15f)
    }
}
