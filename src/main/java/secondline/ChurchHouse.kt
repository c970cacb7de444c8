/*
 * Building that attaches a fire-smoke effect at fixed coordinates when constructed. Its addWidgets
 * registers three plain windows, w1 to w3, through the host's layer builder.
 */
package secondline

import app.landscape.widgets.FireSmoke
import interior.BuildingBase

class ChurchHouse(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    init {
        FireSmoke.attach(this, 57f, 98f, 310f)
    }

    override fun addWidgets() {
        val layersBuilder = requireHost().layersBuilder()
        layersBuilder.addPlainWindow("w1")
        layersBuilder.addPlainWindow("w2")
        layersBuilder.addPlainWindow("w3")
    }
}
