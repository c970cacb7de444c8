package app.landscape.scenery

import interior.BuildingBase

class StreetHouseSix(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    /**
     * Has no door, so there is no door property and only two window layers.
     */
    protected override fun doCreateWindows() {
        val lib = windowLights.library
        lib.addLayer("w1")
        lib.addLitLayer("w2")
    }
}
