/*
 * Building whose addWidgets registers one plain window, w0, followed by seven regular windows, w1
 * to w7, through the host's layer builder.
 */
package secondline

import interior.BuildingBase

class SecondLineHouse11(path: String, pseudoZ: Float): BuildingBase(path, pseudoZ) {
    override fun addWidgets() {
        val l = requireHost().layersBuilder()
        l.addPlainWindow("w0")
        l.addWindow("w1")
        l.addWindow("w2")
        l.addWindow("w3")
        l.addWindow("w4")
        l.addWindow("w5")
        l.addWindow("w6")
        l.addWindow("w7")
    }
}
