package app.scene.seasonal

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class MountainLayout:LandscapePart() {
	init {
		// Names are 1-based, giving mountain1 to mountain4 with widths 2500 to 12000.
		val mountainWidths = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
		for (i in mountainWidths.indices) {
			val size = mountainWidths[i].toFloat()
			val part = DecorSprite("mountain" + (i + 1), size)
			part.fixed = true
			addChild(part)
		}
	}
}
