/*
 * Holds one mast sprite with its rest height and its sway phase, amplitude and step.
 */
package app.seaside

import rs.lib.mp.pixi.DisplayObject

class Mast (val sprite: DisplayObject) {
    var baseY = 0f
    var phase = 0f
    var amplitude = 0f
    var step = 0f
}
