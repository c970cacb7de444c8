/*
 * Draws a thin strip along the bottom of a forecast panel, its height taken from UI density.
 * layoutTimeTop needs doAdded to run first.
 */
package app.forecast

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.QuadShape

class TimeHeader(private val panel: ForecastPanel) : DisplayObjectContainer() {
    private var topHeight = 0
    private lateinit var timeTop: QuadShape

    override fun doAdded() {
        super.doAdded()
        // For example, a density scale of 1.5 gives a 3-pixel strip.
        topHeight = (2 * requireStage().uiManager.getDensityScale()).toInt()
        val t = QuadShape()
        timeTop = t
        t.setHeight(topHeight.toFloat())
        addChild(t)
    }

    fun layoutTimeTop() {
        timeTop.x = 0f
        timeTop.setWidth(panel.getWidth())
        timeTop.y = panel.getHeight() - topHeight
    }
}
