/*
 * Pairs a leaf display object with the phase angle that PalmSwayer advances and passes to a sine.
 */
package app.village4

import rs.lib.mp.pixi.DisplayObject

class LeafItem(val displayObject: DisplayObject) {
    var angle: Float = 0f

}
