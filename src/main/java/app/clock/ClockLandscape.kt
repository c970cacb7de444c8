/*
 * Building that adds a Clock child with the same 310 value as its base, plus two full windows and
 * three plain windows added through the host's layers builder.
 */
package app.clock

import interior.BuildingBase
import app.clock2.Clock

class ClockLandscape(path: String) : BuildingBase(path, 310f) {
    init {
        add(Clock("clock", 310f))
    }

    override fun addWidgets() {
        val layout = requireHost().layersBuilder()
        layout.addWindow("w1")
        layout.addWindow("w2")
        layout.addPlainWindow("w3")
        layout.addPlainWindow("w4")
        layout.addPlainWindow("w5")
    }
}
