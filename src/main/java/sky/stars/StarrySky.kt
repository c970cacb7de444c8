/*
 * Sky layer that shows the star sheet and the shooting-star spawner at night. Visibility and alpha
 * follow the sun's elevation and the mist cover, and are recomputed when sky model changes arrive
 * while the layer is active. Layout places the sheet at the bottom and sizes it to the layer.
 */
package sky.stars

import color.AlphaColor
import app.factory.SmokeFactory
import gradient.SkyDebugInfo
import rs.lib.mp.event.DeltaEvent
import app.scene.WeatherStage
import app.sky.Sky
import app.sky.SkyPart

class StarrySky(sky: Sky): SkyPart(sky) {
    private val sheet = SmokeFactory.createMist(WeatherStage.instance.sceneState.starTextureTask.requireTexture())
    private var nightFactor = 1f
    private val scratch = AlphaColor()
    val spawner: StarSpawner

    init {
        sheet.isVisible = false
        sheet.isEnabled = isActive()
        sheet.play = isPlay
        addChild(sheet)
        spawner = StarSpawner(sky)
        addChild(spawner)
    }

    /**
     * Fades linearly from 0 at 1° elevation to 1 at -15°: at -7° the result is 8/16 = 0.5.
     */
    private fun calculateNightFactor(): Float {
        val elevation = skyModel.landscapeContext.astro.sunMoonState.sunPosition.elevation.toFloat()
        if (elevation >= 1f) return 0f
        if (elevation <= -15f) return 1f
        return 1f * (1f - elevation) / 16f
    }

    private fun updateNightFactor() {
        nightFactor = calculateNightFactor()
    }

    private fun updateVisibility() {
        val v = !skyModel.isOvercast
        // Overcast hides only the sheet; the spawner keeps whatever visibility it had before.
        if (!v) {
            sheet.isVisible = v
            return
        }
        updateNightFactor()
        val nightVisible = nightFactor > 0
        sheet.isVisible = nightVisible
        spawner.isVisible = nightVisible
        if (!nightVisible) {
            return
        }
        updateAlpha()
    }

    private fun updateAlpha() {
        val h = height
        if (h.isNaN()) return
        val colorAlpha = skyModel.mistCover.getAlphaColor(h, scratch).alpha
        // The stars dim by both the night factor and the mist cover at the layer's height.
        sheet.alpha = nightFactor * (1f - colorAlpha)
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        if (!isActive()) return
        val skyDelta = e.delta as SkyDebugInfo
        // Full or mist changes recompute visibility and the night factor; light-only changes reuse
        // the stored night factor for alpha.
        if (skyDelta.showAll || skyDelta.mist) {
            updateVisibility()
            return
        }
        if (skyDelta.contextDelta?.light == true) {
            updateAlpha()
        }
    }

    override fun doDispose() {
        super.doDispose()
        if (!sheet.isDisposed) sheet.dispose()
    }

    override fun onPlayChanged(v: Boolean) {
        sheet.play = v
    }

    override fun onActiveChanged(v: Boolean) {
        if (isDisposed) return
        sheet.isEnabled = v
        if (v) {
            updateVisibility()
        }
    }

    override fun updateLayout() {
        layoutChildren()
        // The sheet builds its stars upward from its y, so the field starts at the bottom; the
        // width becomes the star density and the height becomes the area length.
        sheet.y = height
        sheet.configure(width.toInt(), height.toInt())
    }
}
