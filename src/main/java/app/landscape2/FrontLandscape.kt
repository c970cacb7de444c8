/*
 * Builds the part named frontLand_mc at pseudoZ 250 in its constructor. It adds a ground child
 * with setScale4 value 250, then an agava decoration with value 200.
 */
package app.landscape2

import app.landscape.widgets.DecorSprite
import app.landscape.widgets.GroundPart
import landscape2.LandscapePart

class FrontLandscape : LandscapePart("frontLand_mc") {
    init {
        pseudoZ = 250f
        var groundContent: LandscapePart = GroundPart("ground_mc", 10f, 250f)
        groundContent.setScale4(250f)
        addChild2(groundContent)
        groundContent = DecorSprite("agava_mc", 10f)
        groundContent.setScale4(200f)
        addChild2(groundContent)
    }

    override fun onAttachSetup() {}

    companion object {
    }
}
