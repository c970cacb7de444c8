/*
 * Adds ten fixed DecorSprite children named fir0 through fir9, each sized from the list entry at
 * the same index.
 */
package app.scene.seasonal

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class FirLayout:LandscapePart() {
	init {
		val firSizes = doubleArrayOf(1200.0, 1000.0, 1000.0, 1000.0, 900.0, 700.0, 700.0, 500.0, 600.0, 500.0)
		for (i in firSizes.indices) {
			val size = firSizes[i].toFloat()
			val part = DecorSprite("fir" + i, size)
			part.fixed = true
			addChild(part)
		}
	}
}
