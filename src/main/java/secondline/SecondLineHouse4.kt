/*
 * Building whose addWidgets registers a plain window, w0, then regular windows w1 and w2.
 */
package secondline

import interior.BuildingBase

class SecondLineHouse4(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    override fun addWidgets() {
        val l = requireHost().layersBuilder()
        l.addPlainWindow("w0")
        l.addWindow("w1")
        l.addWindow("w2")
    }
}
