/*
 * A building that adds no widgets of its own.
 */
package app.landscape.scenery

import interior.BuildingBase

class PlainBlockLandscape(path: String, scale: Float): BuildingBase(path, scale){
    override fun addWidgets() {

    }
}
