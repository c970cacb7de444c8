/*
 * Sets up the part named backLand_mc at pseudoZ 300. Its ground and trees children are added in
 * the constructor, before the part is attached anywhere.
 */
package app.landscape2

import app.landscape.widgets.DecorSprite
import app.landscape.widgets.GroundPart
import landscape2.LandscapePart

class BackLandscape : LandscapePart("backLand_mc") {
    init {
        pseudoZ = 300f
        var child: LandscapePart = GroundPart("ground_mc", 150f, 300f)
        addChild2(child)
        child = DecorSprite("trees_mc", 300f)
        addChild2(child)
    }

    companion object {
    }
}
