/*
 * Draws the sky's vertical color gradient as stacked quads, one per pair of adjacent gradient
 * points, plus an optional solid strip below them in the last color. It listens to the SkyModel's
 * change event only while on stage; each change re-checks whether the gradient should show and, if
 * so, queues a render that rebuilds quad colors and sizes from the model.
 */
package app.sky

import math.MathUtils
import app.telemetry.CrashReporting
import app.ui3.ContainerPart
import gradient.SkyModel
import app.gradient.GradientControlPoint
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.QuadShape

class HorizonQuads(private val skyModel: SkyModel): ContainerPart() {
    private val quads: ArrayList<QuadShape>
    private val quadContainer: DisplayObjectContainer
    private val horizonQuad = QuadShape()

    init {
        quads = ArrayList()
        quadContainer = DisplayObjectContainer()
        addChild(quadContainer)

        val w = width
        val h = this.height
        // Three quads serve up to four gradient points; render reads quads[i - 1], so
        // gradientPoints needs between one and four entries.
        for (i in 0 .. 2) {
            val q = QuadShape()
            q.name = "quad_$i"
            q.setWidth(w)
            q.setHeight(h)
            quads.add(q)
            quadContainer.addChild(q)
        }
        horizonQuad.name = "horizonQuad"
        isInteractive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.changeEvent.addListener(changeListener)
        updateVisibility()
    }

    override fun doStageRemoved() {
        skyModel.changeEvent.removeListener(changeListener)
        super.doStageRemoved()
    }

    private val changeListener = ObjectEventListener<DeltaEvent> { updateVisibility() }

    override fun onActiveChanged(active: Boolean) {
        if (!active) return
        updateVisibility()
    }

    override fun render() {
        // A NaN width means no size has been set yet, so nothing is laid out.
        if (width.isNaN()) {
            return
        }
        val w = width
        val h = this.height
        val gradientPoints = skyModel.gradientPoints
        val len_ = gradientPoints.size
        var y = 0f
        var key1 = gradientPoints[0] as GradientControlPoint
        var prevColor = key1.color
        for (i in 1 ..len_-1) {
            val key2 = gradientPoints[i] as GradientControlPoint
            val quad = quads[i - 1]
            quad.isVisible = true
            // Each ratio is out of 255 of the height, minus the running y: with h 400 and ratios
            // 0, 128, 255 the quads get floor(200.78) - 0 = 200 and 400 - 200 = 200.
            var height = Math.floor((h * key2.ratio / 255).toDouble()).toInt() - y
            val color = key2.color
            // Vertices 0 and 1 take the previous key's color and 2 and 3 this key's, so color
            // blends from one stop to the next.
            quad.setVertexRgb(0, prevColor)
            quad.setVertexRgb(1, prevColor)
            quad.setVertexRgb(2, color)
            quad.setVertexRgb(3, color)
            quad.x = 0f
            quad.y = y
            quad.setWidth(MathUtils.toIntRoundedFloat(w).toFloat())
            quad.setHeight(MathUtils.toIntRoundedFloat(height).toFloat())
            y += quad.height
            prevColor = color
        }

        // Hides unused quads: with two points this hides quads 1 and 2; with four the range is
        // empty.
        for (j in len_ - 1 .. quads.lastIndex) {
            quads[j].isVisible = false
        }
        var extraHeight = Float.NaN
        if (!skyModel.brightness.isNaN()) {
            // truncated to whole pixels before the sign check
            val extraHeight_ = ((skyModel.brightness - skyModel.height) * skyModel.scale).toInt().toFloat()
            if (extraHeight_ < 0) {
                CrashReporting.instance.report(IllegalStateException("extraHeight < 0"))
            } else {
                extraHeight = extraHeight_
                val color = prevColor
                horizonQuad.color = color
                horizonQuad.x = 0f
                horizonQuad.y = y
                horizonQuad.setWidth(w)
                horizonQuad.setHeight(extraHeight)
            }
        }
        // horizonQuad is nested only for a non-negative strip while the model is visible; a
        // negative value leaves extraHeight NaN.
        DisplayUtil.nest(quadContainer, horizonQuad, !extraHeight.isNaN() && skyModel.isVisible)

    }

    private fun updateVisibility() {
        val phase = skyModel.momentModel.weather.sky.getOvercastTransitionPhase()
        var visible = false
        // Hidden when the overcast transition phase is exactly 1 or the part is inactive; a render
        // is queued only while visible.
        if (phase != 1f && isActive()) {
            visible = true
        }
        quadContainer.isVisible = visible
        if (visible) {
            enqueueRender()
        }
    }

}
