/*
 * Building whose addWidgets registers three windows, w1 to w3, through the host's layer builder.
 */
package secondline

import interior.BuildingBase

class SecondLineHouse0(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    override fun addWidgets() {
        val l = requireHost().layersBuilder()
        l.addWindow("w1")
        l.addWindow("w2")
        l.addWindow("w3")
    }
}
