/*
 * Landscape part that owns one lazily built ClassicSky and uses it as its container, switching the
 * sky's play state as the part is attached, detached or shown, and answering two debug command
 * strings.
 */
package app.sky

import app.scene.WeatherStage
import clouds.SkyClouds
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject

class ClassicSkyPart(path: String = "sky", name: String? = null): LandscapePart(path) {
    private var sky: ClassicSky? = null

    init {
        if (name != null) this.name = name
    }
    /**
     * Builds the sky on first call from the weather stage's atlas and overcast tasks and returns
     * the same instance after that.
     */
    fun getSky(): ClassicSky {
        var sky = this.sky
        if (sky == null) {
            sky = ClassicSky(requiredContext, WeatherStage.instance.sceneState.skyAtlasTask, WeatherStage.instance.sceneState.overcastTextureTask)
            this.sky = sky
        }
        return sky
    }
    override fun onDispose() {
        // The null check keeps dispose from building a sky that was never created.
        sky?.let { getSky().dispose() }
        super.onDispose()
    }

    override fun onVisibleChanged(visible: Boolean) {
        getSky().isPlay = visible
    }

    override fun updatePosition() {
    }

    /**
     * "amelie" asks a SkyClouds cloud layer to hide when ready; both handled strings return true
     * even when nothing changes.
     */
    override fun matches(s: String): Boolean {
        if (s == "amelie") {
            val cloudLayer = getSky().cloudLayers.cloudLayer
            if (cloudLayer is SkyClouds) {
                (cloudLayer as? SkyClouds)?.getAnimator()?.hideWhenReady()
            }
            return true
        }
        if (s == "debugSpawnPlane") {
            getSky().planeBox.spawnPlaneNow()
            return true
        }
        return false
    }

    override fun onAttachSetup() {
        getSky().isPlay = isPlaying()
        if (!this.getScale().isNaN()){
            updateLayout()
        }
    }

    override fun createContainer(): DisplayObject = getSky()

    override fun onDetach() {
        super.onDetach()
        getSky().isPlay = false
    }
}
