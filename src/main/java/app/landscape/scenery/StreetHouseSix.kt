/*
 * Adds one plain and one regular window layer to a street building; this one has no door.
 */
package app.landscape.scenery

import interior.BuildingBase

class StreetHouseSix(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addPlainWindow("w1")
        lib.addWindow("w2")
    }
}
