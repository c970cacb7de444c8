/*
 * Builds and runs the layered sky of a landscape view: the constructor creates every layer once
 * and stacks them, then the sky follows its SkyModel through onSkyModelDelta, which Sky routes
 * here only while the sky is active. Position, size, scale, cloud visibility and the sky's own
 * visibility are refreshed from the model and from the view's auto sky mask flag. Before each
 * render, every ContainerPart child is stretched to the sky's bounds. A tap on the horizon
 * gradient spawns a star, and that listener is held only while the sky is on stage.
 */
package app.sky

import app.lightning.LighteningBox
import app.sky.clouds.CloudLayerContainer
import app.sky.clouds.OvercastLayer
import gl.particles.Vector2
import gradient.SkyDebugInfo
import landscape.planes.PlaneBox
import landscape.planes.PlaneBoxLayer
import landscape2.LandscapeReflection
import landscape2.LandscapeView3
import landscape4.RainbowBox
import moon.MoonBox
import moon.SunBox
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.PixiEvent as RsMotionEvent
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlasLoadTask
import sky.stars.StarrySky

/**
 * Layers are added bottom to top in this order: horizon gradient, stars, moonBox (a MoonBox),
 * sunBox (a SunBox), planes, cloudLayers, overcastLayer, lightningBox and rainbowBox. Reordering
 * the addChild calls changes what draws over what.
 */
class ClassicSky(
    private val landscapeView: LandscapeView3,
    private val atlasTask: TextureAtlasLoadTask,
    private val overcastTextureTask: BitmapTaskBase
): Sky(landscapeView.context2) {
    private lateinit var horizonQuads: HorizonQuads
    private lateinit var starField: StarrySky
    private lateinit var moonBox: MoonBox
    private lateinit var sunBox: SunBox
    lateinit var planeBox: PlaneBox
    lateinit var cloudLayers: CloudLayerContainer
    private lateinit var overcastLayer: OvercastLayer
    lateinit var lightningBox: LighteningBox
    private lateinit var rainbowBox: RainbowBox

    /**
     * Reflection source for LandscapeReflection whose offset is the sky model's current height.
     */
    class ClassicSkyProvider(private val sky: ClassicSky): LandscapeReflection.Reflection(sky) {
        override fun getOffset(): Float = sky.skyModel.height
        private val tmpVector = Vector2()
    }

    init {
        name = "ClassicSky"
        horizonQuads = HorizonQuads(skyModel)
        addChild(horizonQuads)

        starField = StarrySky(this)
        addChild(starField)

        val layer = MoonBox(this)
        addChild(layer)
        layer.isVisible = true
        this.moonBox = layer
        val layer2 = SunBox(this)
        addChild(layer2)
        layer2.isVisible = true
        sunBox = layer2
        // Planes sit inside a PlaneBoxLayer. planeBox holds the inner PlaneBox, which
        // ClassicSkyPart uses for spawnPlaneNow.
        val layer3 = PlaneBoxLayer(this)
        addChild(layer3)

        val planeLayer = PlaneBox(this)
        layer3.addChild(planeLayer)

        planeBox = planeLayer

        // atlas and overcastTexture are read here through their load tasks, so both tasks must
        // already hold their results when a ClassicSky is constructed.
        cloudLayers = CloudLayerContainer(this, atlas)
        addChild(cloudLayers)
        cloudLayers.isVisible = skyModel.isActive
        overcastLayer = OvercastLayer(this, overcastTexture)
        addChild(overcastLayer)
        lightningBox = LighteningBox(this)
        addChild(lightningBox)
        rainbowBox = RainbowBox(this)
        addChild(rainbowBox)
        scale = skyModel.scale
        isVisible = landscapeView.isAutoSkyMask()
    }

    val atlas: AtlasRegionMap
        get() = this.atlasTask.requireAtlas()

    val overcastTexture: Texture
        get() = this.overcastTextureTask.requireTexture()

    override fun onSkyModelDelta(e: DeltaEvent) {
        val delta = e.delta
        // The cast means any delta that is not a SkyDebugInfo throws ClassCastException; showAll
        // forces every branch below.
        val deltaModel = delta as SkyDebugInfo
        if (deltaModel.enabled || deltaModel.showAll) {
            x = skyModel.pointX
            y = skyModel.pointY
        }
        if (deltaModel.size || deltaModel.showAll) {
            // A width of -1 leaves the size alone; otherwise one pixel is added each way, so an
            // 800 by 400 model gives an 801 by 401 sky, while onActiveChanged sets the exact size.
            if (skyModel.width != -1f) {
                setSize(
                    skyModel.width + 1f,
                    skyModel.height + 1f
                )
            }
            scale = skyModel.scale
        }
        if (deltaModel.showAll) {
            cloudLayers.isVisible = this.skyModel.isActive
        }
        // Recomputed on every delta, whatever flags are set.
        isVisible = landscapeView.isAutoSkyMask()
    }

    /**
     * Marks every event stopped and spawns one star only when the event is an up with isActive
     * false.
     */
    private fun onSkySheetMotion(value: Any?) {
        val event = value as RsMotionEvent
        event.stopped = true
        if (event.isUp && !event.isActive) {
            starField.spawner.spawnStar()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        horizonQuads.onMotion.listen(this::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Two bound references to the same method on the same receiver compare equal in Kotlin,
        // which is what lets this fresh reference remove the one added in doStageAdded.
        horizonQuads.onMotion.unlisten(this::onSkySheetMotion)
    }

    /**
     * Only activation resizes; deactivating leaves size and scale as they are.
     */
    override fun onActiveChanged(active: Boolean) {
        if (!active) return
        if(skyModel.width != -1f) {
            setSize(
                skyModel.width,
                skyModel.height
            )
            scale = skyModel.scale
        }
    }

    /**
     * Lays out children before rendering, so size changes from onSkyModelDelta or onActiveChanged
     * reach every ContainerPart layer.
     */
    override fun onRenderStart() {
        layoutChildren()
    }
}
