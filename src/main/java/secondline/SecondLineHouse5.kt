/*
 * Building that attaches fire smoke when constructed. Its addWidgets registers two windows, w1 and
 * w2, through the host's layer builder.
 */
package secondline

import app.landscape.widgets.FireSmoke
import interior.BuildingBase

class SecondLineHouse5(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    init {
        FireSmoke.attach(this, 37f, 4f, 310f)
    }
    override fun addWidgets() {
        val l = requireHost().layersBuilder()
        l.addWindow("w1")
        l.addWindow("w2")
    }
}
