package landscape.sky

import app.flags.AppBuildInfo
import landscape2.Landscape
import landscape2.LandscapeView3

class SkyLandscapeView(landscape: Landscape) : LandscapeView3(landscape) {

    override fun onRefresh() {
        val sky = checkNotNull(
            hudLayer
        )
        val density = AppBuildInfo.densityDpi
        // Scales the sun hole with screen density relative to 160 dpi, e.g. 320 dpi gives 1.2 × 2
        // = 2.4. This runs before the size check, so the scale is updated even before layout.
        sky.getSky().skyModel.scale = 1.2f * (density / 160f)
        val w = landscape.viewWidth.toFloat()
        val h = landscape.viewHeight.toFloat()

        // -1 marks a viewport that has not been measured yet.
        if (w == -1f || h == -1f) {
            return
        }

        if (!context.isVisible()) return
        applyHorizonLevel()
    }

    /**
     * Always reports full occlusion, whatever the rectangle.
     */
    override fun computeOcclusion(l: Float, t: Float, r: Float): Float {
        return 1f
    }

    private fun applyHorizonLevel() {
        val sky = checkNotNull(hudLayer)
        val w = landscape.viewWidth.toFloat()
        var h = landscape.viewHeight.toFloat()
        if (w == -1f || h == -1f) {
            return
        }
        val y = viewInfo.manifest.getHorizonLevel().toFloat()
        // -1 means no horizon level is set, so the hole spans the whole view height.
        if (y != -1f) {
            h = y
        }
        val sunHole = checkNotNull(sky.getSky().skyModel)
        val scale = sunHole.scale
        sunHole.setPoint(0f, 0f)
        // Divided by the scale so the scaled hole covers w × h, e.g. w = 1080 at scale 2.4 gives
        // 450.
        sunHole.setSize(w / scale, h / scale)
        sunHole.setSunHeightOverride(w / scale)
    }

    override fun updateLayerTransform() {
        applyHorizonLevel()
    }
}
