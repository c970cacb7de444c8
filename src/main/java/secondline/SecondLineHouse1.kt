/*
 * Building without smoke whose addWidgets registers four windows, w1 to w4, through the host's
 * layer builder.
 */
package secondline

import interior.BuildingBase

class SecondLineHouse1(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    override fun addWidgets() {
        val l = requireHost().layersBuilder()
        l.addWindow("w1")
        l.addWindow("w2")
        l.addWindow("w3")
        l.addWindow("w4")
    }
}
