/*
 * Lays out its first child, a PlaneBox, passing full width and 80% of this layer's height to
 * setBounds.
 */
package landscape.planes

import app.sky.Sky
import app.sky.SkyPart

class PlaneBoxLayer(sky: Sky) : SkyPart(sky) {
    override fun updateLayout() {
        val box = getChildAt(0) as PlaneBox
        val w = this.width
        val h = this.height * 0.8f
        box.setBounds(0f, h, w, h)
    }
}
