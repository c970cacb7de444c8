/*
 * Adds five layers, mountain1_mc to mountain5_mc, each built with and scaled by its heights entry,
 * then adds a SmokeScene. The third layer is a MountainSprite.
 */
package scenery

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class MountainScene: LandscapePart("mountains_mc") {
    init {
        for (i in 0..heights.size - 1) {
            val j = i + 1
            val s = "mountain" + j + "_mc"

            val p: DecorSprite = if (j == 3) MountainSprite(s, heights[i]) else DecorSprite(s, heights[i])
            // Both branches set winterSnow, so every layer gets true.
            if (i < 2 || i > 3) {
                p.winterSnow = true
            }
            else {
                p.winterSnow = true;
            }
            p.setScale4(heights[i]);
            addChild2(p)

        }

        addChild2(SmokeScene())
    }

    companion object {
        private val heights: FloatArray = floatArrayOf(750f, 1500f, 3000f, 5000f, 7000f)
    }
}
