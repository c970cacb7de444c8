/*
 * Builds the mountains part from two snow-capped decor sprites, mountain1 and mountain2, using the
 * values 8000 and 15000 from heights.
 */
package app.landmark

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class MountainRange : LandscapePart("mountains") {

	companion object {
		private val heights = floatArrayOf(8000f, 15000f)
	}

	init {
		for (i in heights.indices) {
			val targetHeight = heights.get(i)
			val decor = DecorSprite("mountain${i + 1}", targetHeight)
			decor.winterSnow = true
			addChild2(decor)
		}
	}

}
