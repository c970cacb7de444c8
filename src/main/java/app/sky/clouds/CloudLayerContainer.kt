/*
 * Groups the sky's cloud layers: both are built lazily on first use, attached when the part joins
 * the stage, and resized to the container at each render start.
 */
package app.sky.clouds

import clouds.SkyClouds
import rs.lib.mp.pixi.AtlasRegionMap
import app.sky.Sky
import app.sky.SkyPart

class CloudLayerContainer(sky: Sky, atlas: AtlasRegionMap) : SkyPart(sky) {
    val cloudLayer: SkyPart by lazy { SkyClouds(sky, atlas) }

    val bitmapLayer: CloudSpriteLayer by lazy { CloudSpriteLayer(sky, atlas) }

    private var overlayLayer: SkyPart? = null

    override fun doStageAdded() {
        super.doStageAdded()
        // Both layers are inserted at index 0, so bitmapLayer ends up ahead of cloudLayer in the
        // child list.
        addChildAt(cloudLayer, 0)
        addChildAt(bitmapLayer, 0)
    }

    override fun onActiveChanged(active: Boolean) {
        if (!active) return
        enqueueRender()
    }

    override fun onRenderStart() {
        cloudLayer.setSize(width, height)
        bitmapLayer.setSize(width, height)
        overlayLayer?.setSize(width, height)
    }
}
