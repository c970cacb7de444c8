package app.airport

import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import app.windows.FrameCounter
import app.windows.WindowLightController
import app.windows.WindowSheet
import kotlin.math.ceil

class OzerkiLandscape : LandscapePart("ozerki_mc") {
    private lateinit var lights: WindowLightController
    private lateinit var sheet: WindowSheet


    init {
        setScale4(1000f)
    }

    /**
     * Nine window strips stacked downward. Each step is (2.6 + 6.2) * scale = 8.8 * scale, so at
     * scale 1 the rows start at y = 59.5 through 59.5 + 8 * 8.8 = 129.9.
     */
    private fun placeLightRowOne() {
        val scale = scaleFactor
        val sx = 21.6f
        val sy = 2.6f
        val x = 1.5f * scale
        var y = 59.5f
        y *= scale
        var i = 0
        val step = sy * scale + 6.200001f * scale
        while (i < 9) {
            // Every strip gets its own frame, and roomCount goes up once per frame.
            val frame = FrameCounter.next()
            sheet.roomCount++
            sheet.addWindowQuad(frame, x, y, sx * scale, sy * scale)
            y += step
            i++
        }
    }

    /**
     * Three wide strips. The step is (2.7 + 6.5) * scale = 9.2 * scale, so the rows start at 12,
     * 21.2 and 30.4 at scale 1.
     */
    private fun placeLightRowTwo() {
        val scale = scaleFactor
        val sx = 70f
        val sy = 2.7f
        val x = 119f * scale
        var y = 12f * scale
        var i = 0
        val step = sy * scale + 6.500001f * scale
        while (i < 3) {
            val frame = FrameCounter.next()
            sheet.roomCount++
            sheet.addWindowQuad(frame, x, y, sx * scale, sy * scale)
            y += step
            i++
        }
    }

    /**
     * A grid of 12 rows by 2 columns. Each column is a pair of quads that share one frame, so both
     * halves of a room light together.
     */
    private fun placeLightBlocksOne() {
        val scale = scaleFactor
        val sx = 4.5f * scale
        val sy = 2.5f * scale
        val gap = 1f * scale
        val spacing = 2.4f * scale
        var y = 90f * scale
        for (i in 0 until 12) {
            var x = 308.9f * scale
            for (j in 0 until 2) {
                val frame = FrameCounter.next()
                sheet.roomCount++
                sheet.addWindowQuad(frame, x, y, ceil(sx).toFloat(), ceil(sy).toFloat())
                sheet.addWindowQuad(frame, x + sx + gap, y, ceil(sx).toFloat(), ceil(sy).toFloat())
                // Moves to the next pair: (4.5 + 1) * 2 = 11 * scale at scale 1.
                x += (sx + gap) * 2
            }
            y += sy + spacing
        }
    }

    private fun placeLightBlocksTwo() {
        val scale = scaleFactor
        val sx = 4.5f * scale
        val sy = 2.7f * scale
        val gap = 1f * scale
        val spacing = 2.1f * scale
        var y = 90.5f * scale
        for (i in 0 until 8) {
            var x = 453.95f * scale
            for (j in 0 until 3) {
                val frame = FrameCounter.next()
                sheet.roomCount++
                sheet.addWindowQuad(frame, x, y, ceil(sx).toFloat(), ceil(sy).toFloat())
                sheet.addWindowQuad(frame, x + sx + gap, y, ceil(sx).toFloat(), ceil(sy).toFloat())
                x += (sx + gap) * 2
            }
            y += sy + spacing
        }
    }

    /**
     * 19 rows of 3 rooms. The last room in each row has a single quad, which gives 5 quads per
     * row.
     */
    private fun placeLightBlocksThree() {
        val scale = scaleFactor
        val sx = 4.5f * scale
        val sy = 2.7f * scale
        val gap = 1f * scale
        val spacing = 2.1f * scale
        var y = 36.6f * scale
        for (i in 0 until 19) {
            var x = 496f * scale
            for (j in 0 until 3) {
                val frame = FrameCounter.next()
                sheet.roomCount++
                sheet.addWindowQuad(frame, x, y, ceil(sx).toFloat(), ceil(sy.toDouble()).toFloat())
                if (j != 2) {
                    sheet.addWindowQuad(frame, x + sx + gap, y, ceil(sx).toFloat(),
                            ceil(sy.toDouble()).toFloat())
                }
                x += (sx + gap) * 2
            }
            y += sy + spacing
        }
    }

    /**
     * 10 rows of 6 rooms. The last room has one quad, which gives 11 quads per row.
     */
    private fun placeLightBlocksFour() {
        val scale = scaleFactor
        val sx = 4.5f * scale
        val sy = 2.7f * scale
        val gap = 1f * scale
        val spacing = 2.1f * scale
        var y = 116.6f * scale
        for (i in 0 until 10) {
            var x = 767.3f * scale
            for (j in 0 until 6) {
                val frame = FrameCounter.next()
                sheet.roomCount++
                sheet.addWindowQuad(frame, x, y, ceil(sx).toFloat(), ceil(sy).toFloat())
                if (j != 5) {
                    sheet.addWindowQuad(frame, x + sx + gap, y, ceil(sx).toFloat(), ceil(sy).toFloat())
                }
                x += (sx + gap) * 2
            }
            y += sy + spacing
        }
    }

    private fun updateLights() {
        lights.setMoment(context2.moment)
        lights.setLocation(context2.location.info)
        updateLightsAndSnow()
    }

    private fun updateLightsAndSnow() {
        // When body_mc exists, only the body gets the ground tint and snow is tinted on its own.
        // Otherwise the whole container is tinted as ground.
        val mc = container
        var root: DisplayObject = mc
        val body = mc.getChildByNameOrNull("body_mc")
        if (body != null) {
            val snow = mc.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                applyTint(snow, 1000f, "snow")
            }
            root = body
        }
        applyGround(root, 1000f)
        // The stage's shared scratch vector is filled here and handed on straight away, before
        // anything else can overwrite it.
        val lightAir = PixiStage.current().scratchVectorA
        context2.renderLayer(lightAir, 1000f, "light")
        lights.setAirVector(lightAir)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // A full update already includes the light and snow pass, so return here to avoid running
        // it twice.
        if (delta.all) {
            updateLights()
            return
        }
        if (delta.light) {
            updateLightsAndSnow()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        lights.setPlay(value)
    }

    override fun onAttachSetup() {
        lights = WindowLightController(314)
        sheet = lights.windowSheet
        lights.name = "Ozerki"
        container.addChild(lights)
        // All quads have to be added before sheet.rebuild below picks them up.
        placeLightRowOne()
        placeLightRowTwo()
        placeLightBlocksOne()
        placeLightBlocksTwo()
        placeLightBlocksThree()
        placeLightBlocksFour()
        sheet.rebuild()
        sheet.name = lights.name
        updateLights()
    }

    /**
     * The controller is disposed after it is removed from the container.
     */
    override fun onDetach() {
        container.removeChild(lights)
        lights.dispose()
    }
}
