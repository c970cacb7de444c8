/*
 * Tints its own sprite with the current cycle label when it is attached, on full updates and on
 * light changes. dob must be a TextureBitmap, or the cast throws.
 */
package app.landscape.parts

import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.TextureBitmap as Sprite

class TimeLabelScreen(name: String) : LandscapePart(name) {
    private fun onStartBody() {
        updateBodyText()
    }

    private fun updateBodyText() {
        val label = CycleController.label(context2)
        applyTint(dob as Sprite, 500f, label)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all) {
            onStartBody()
            return
        }
        if (delta.light) {
            updateBodyText()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
    }

    override fun onAttachSetup() {
        onStartBody()
    }
}
