/*
 * Building whose setup has the house's room factory create rooms w1, w2 and w3.
 */
package app.town2

import interior.BuildingBase

class SecondLineHouse1(path: String, scale: Float) : BuildingBase(path, scale) {

    override fun onSetup() {
        asHouse().getRoomFactory2().apply {
            createRoom("w1")
            createRoom("w2")
            createRoom("w3")
        }
    }
}
