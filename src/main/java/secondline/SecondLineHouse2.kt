/*
 * Building that attaches fire smoke when constructed. Its addWidgets registers two plain windows,
 * w1 and w2, then a regular window, w3.
 */
package secondline

import app.landscape.widgets.FireSmoke
import interior.BuildingBase

class SecondLineHouse2(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    init {
        FireSmoke.attach(this, 85f, 10f, 310f)
    }

    override fun addWidgets() {
        val l = requireHost().layersBuilder()
        l.addPlainWindow("w1")
        l.addPlainWindow("w2")
        l.addWindow("w3")
    }
}
