/*
 * Adds ten DecorSprite children, tree0 through tree9, each at 900 with winterSnow enabled.
 */
package app.landmark

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class TreesScene: LandscapePart("trees") {

	init {
		for (i in 0..9) {
			val tree = DecorSprite("tree$i", 900f)
			tree.winterSnow = true
			addChild2(tree)
		}
	}
}
