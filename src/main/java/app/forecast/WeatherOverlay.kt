package app.forecast

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.QuadShape
import kotlin.math.floor

/**
 * The forecast panel's focus frame on key-driven screens: four thin bars around the panel, in the
 * theme's focus colour, shown while the panel holds the key focus; update() fits it to the
 * panel's current size.
 */
class WeatherOverlay(private val panel: ForecastPanel) : DisplayObjectContainer() {
    private val bars = List(4) { QuadShape() }

    override var color: Int
        get() = super.color
        set(value) {
            super.color = value
            bars.forEach { it.color = value }
        }

    init {
        name = "weatherOverlay"
        bars.forEach { addChild(it) }
    }

    fun update() {
        val w = panel.getWidth()
        val h = panel.getHeight()
        val stage = stage ?: return
        val t = floor(2 * stage.uiManager.getDensityScale())
        // Top, bottom, left and right edges, each t pixels thick and inside the panel's bounds.
        bars[0].apply { x = 0f; y = 0f; setSize(w, t) }
        bars[1].apply { x = 0f; y = h - t; setSize(w, t) }
        bars[2].apply { x = 0f; y = 0f; setSize(t, h) }
        bars[3].apply { x = w - t; y = 0f; setSize(t, h) }
    }

    override fun doAdded() {
        super.doAdded()
        update()
    }
}
