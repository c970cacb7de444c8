/*
 * Lays out a minimal wait page: the progress label is centred horizontally at half the page
 * height, and a half-width progress bar starting at a quarter of the width sits one label height
 * plus an 8-unit scaled gap below it.
 */
package waitscreen

import app.text2.TextField
import app.ui4.ProgressBar
import kotlin.math.floor

class SimpleWaitPage(screen: WaitScreen) : TaskProgressOverlay(screen) {
    protected override fun onRenderStart() {
        val stage = requireStage()
        val uiManager = stage.uiManager
        val spaceSize = 8 * uiManager.scale
        val labelView: TextField = labelView
        val labelY = height / 2
        labelView.x = floor((width / 2 - labelView.width / 2).toDouble()).toFloat()
        labelView.y = floor(labelY.toDouble()).toFloat()
        val bar: ProgressBar = progressBar
        bar.x = (width / 4).toFloat()
        bar.y = (labelY + (labelView.height + spaceSize)).toFloat()
        bar.set((width / 2).toFloat(), spaceSize)
    }
}
