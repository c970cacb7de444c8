/*
 * Wraps three named tree containers in Fir effects when the part is attached, keeps their lighting
 * in step with the context, and feeds them wind speed from the valley's wind model. onAttachSetup
 * builds the firs, lights them, subscribes to the wind model's changed event and pushes the
 * current speed. onDetach unsubscribes and disposes the firs. Every other method walks the shared
 * firs list, so each relies on onAttachSetup having run first. Fir playback follows the part's
 * visibility.
 */
package app.scene.seasonal

import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.effect.fir.Fir

class FirTrees: LandscapePart("firs") {
    private lateinit var firs: ArrayList<Fir>
    private val windPoints = ColorTransform.create()
    private val lightPoints = ColorTransform.create()
    private val snowPoints = ColorTransform.create()
    private val windListener = WindSpeedListener()

    /**
     * Steps run in this order because updateLight and updateWindSpeed walk firs, so the list must
     * be filled first. The first wind speed is pushed by hand because the listener only reacts to
     * later changes.
     */
    override fun onAttachSetup() {
        firs = ArrayList()
        // The winter flag is read once per attach, so a season change takes effect only on the
        // next attach.
        val winter = context.day.seasonId == "winter"
        for (name in treeNames) {
            // The cast throws if any of the three names is missing or is not a
            // DisplayObjectContainer.
            val treeContainer = container.getChildByName(name) as DisplayObjectContainer
            val fir = Fir(treeContainer, context.renderer, winter, context.particles)
            firs.add(fir)
            fir.setPlay(isPlaying())
        }
        updateLight()
        (landscape as ValleyLandscape).windModel.changed.addListener(windListener)
        updateWindSpeed()
    }

    /**
     * Removes the same listener instance added in onAttachSetup, so later wind changes no longer
     * reach disposed firs.
     */
    override fun onDetach() {
        (landscape as ValleyLandscape).windModel.changed.removeListener(windListener)
        for (fir in firs) {
            fir.dispose()
        }
    }

    /**
     * Fills the three color transforms through context.renderLayer at distance 50: the first with
     * no layer name, then the "light" and "snow" layers. It then hands them to each fir with the
     * dark-weather flag. Fir takes them in wind, snow, light order, not the order in which they
     * are rendered.
     */
    private fun updateLight() {
        var context = context
        context.renderLayer(windPoints, 50f)
        context.renderLayer(lightPoints, 50f, "light")
        context.renderLayer(snowPoints, 50f, "snow")
        val isNight = context.weather.isDark
        for (fir in firs) {
            fir.updateLight(windPoints, snowPoints, lightPoints, isNight)
        }
    }

    private fun updateWindSpeed() {
        val windModel = (landscape as ValleyLandscape).windModel
        for (fir in firs) {
            fir.setWindSpeedMs(windModel.getValue())
        }
    }

    /**
     * Only changes flagged as all, weather or light redo the lighting. Other deltas leave the firs
     * as they are.
     */
    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.weather || delta.light) {
            updateLight()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        for (fir in firs) {
            fir.setPlay(visible)
        }
    }

    /**
     * Inner class so that updateWindSpeed can reach this part's firs. The event payload is
     * ignored, and the value is read from the model instead.
     */
    private inner class WindSpeedListener: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateWindSpeed()
        }
    }

    companion object {
        private val treeNames = arrayOf("treeSmall", "treeMedium", "treeBig")
    }
}
