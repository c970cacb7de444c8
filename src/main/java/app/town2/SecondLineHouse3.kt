/*
 * Building whose setup override is empty, so it creates no rooms of its own.
 */
package app.town2

import interior.BuildingBase

class SecondLineHouse3(path: String, scale: Float) : BuildingBase(path, scale) {

    override fun onSetup() {
    }
}
