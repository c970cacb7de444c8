package app.scene2

import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage

class LightsLayer(path: String) : LandscapePart(path) {
    init {
        // Depth 1500 is used both for sorting and for every transform this layer renders.
        setPseudoZ(1500f)
    }

    private fun updateLights() {
        val isLightsOn = context2.weather.isLightOn()

        val weatherColorTransform = PixiStage.current().scratchVectorA
        context2.renderLayer(weatherColorTransform, 1500f)

        val lightColorTransform = PixiStage.current().scratchVectorB
        context2.renderLayer(lightColorTransform, 1500f, "light")

        // The layer requires a "lights" child; a missing one throws.
        val lights = container.getChildByNameOrNull("lights") ?: throw IllegalStateException("no lights")
        val body = container.getChildByNameOrNull("body")
        DisplayUtil.setColorTransform3(body, weatherColorTransform)

        val snow = container.getChildByNameOrNull("snow")
        if (snow != null) {
            val snowColorTransform = PixiStage.current().scratchVectorC
            context2.renderLayer(snowColorTransform, 1500f, "snow")
            DisplayUtil.setColorTransform3(snow, snowColorTransform)
        }

        // While lights are off they stay hidden and keep their last tint; it is recomputed when
        // they turn back on.
        lights.isVisible = isLightsOn
        if (!isLightsOn) return

        DisplayUtil.setColorTransform3(lights, lightColorTransform)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateLights()
        }
    }

    override fun onAttachSetup() {
        updateLights()
    }

    override fun onDetach() {
    }

    companion object {
    }
}
