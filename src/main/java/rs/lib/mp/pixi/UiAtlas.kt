/*
 * Wraps an atlas region map and sets reservedSize to the y bound of its "reserved" region plus 2,
 * failing when that region is missing.
 */
package rs.lib.mp.pixi

import app.function.FbAtlas as AtlasStructure

class UiAtlas: AtlasRegionMap {
    var reservedSize = 0
        private set

    constructor(texture: Texture, atlas: AtlasStructure, quality: Int): super(texture, atlas, quality) {
        val b = findBounds("reserved")
        if (b != null) {
            reservedSize = b.y.toInt() + 2
        } else {
            throw IllegalStateException("Required value was null.")
        }
    }
}
