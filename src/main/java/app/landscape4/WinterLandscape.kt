/*
 * Builds a snowy village landscape and ties its moving parts to the host's lifecycle. doInit
 * creates a LandscapeView3 with parallax settings and a root group tagged "season", then adds
 * hills, firs, the village life part, balloons, crows, a pond, the ground and clouds to it. The
 * house, fence, lamp, tree, well and pond sprites go into the life part, and the foreground grass
 * goes straight onto the view's root group. The wind model, sound controller and other lateinit
 * fields are set only in doInit, so playback changes, shots and disposal must come after it.
 * onPrepare installs the projection on the view that doInit created.
 */
package app.landscape4

import app.landmark.SoundController
import app.balloon.BalloonFiesta
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.DecorSprite
import app.landscape.widgets.GrassLayer
import app.landscape.widgets.GroundPart
import app.landscape.widgets.PartGroup
import app.village.house.VillageHousePart as VillageHouse
import gl.particles.Projection2
import landscape2.Landscape
import landscape2.LandscapePart
import landscape2.LandscapeView3
import lamp.LampSprite
import app.airplane.CloudLayer
import app.core.Size
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ScreenLoadTask
import sky.light.WaterPart
import landscape.newyear.NewyearTreePart
import wind.DynamicWindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class WinterLandscape : Landscape() {
    companion object {
        /**
         * Shared pseudo-depth for the house and its props, which are placed relative to it: the
         * well rocks sit at 440, the pond bottom at 450, the pond top at 515 and the new-year tree
         * at 550.
         */
        val groundLevel = 510f

        /** Depth of the house door: 4 units in front of the house's ground level (VillageSceneBuilder.addDoor). */
        @JvmStatic
        fun getDoorZ(): Float = groundLevel - 4f
    }

    private lateinit var foreground: GrassLayer
    private lateinit var balloons: BalloonFiesta
    private lateinit var soundController: SoundController
    private lateinit var windModel: DynamicWindModel
    /**
     * Started in doInit, and it supplies actionIds.
     */
    private val elements = SeasonalActionFilter(this)
    lateinit var house: VillageHouse
    lateinit var life: VillageLifePart
    private var initialized2 = false
    private var ready = false
    val isInitialized: Boolean
        @JvmName("isInitializedValue") get() = initialized2

    val isReady: Boolean
        get() = ready

    val regionTracker = RegionTracker(this)

    /** The debug ball (VillageLifePart.createBall) marks the scene only in debug builds. */
    fun isBallEnabled(): Boolean = app.core.DebugFlags.isDebug && app.core.DebugFlags.enabled

    /** The characters' walk traces (VillageSceneBuilder.setTraceVisible) are drawn only in debug builds. */
    fun isTraceEnabled(): Boolean = app.core.DebugFlags.isDebug && app.core.DebugFlags.enabled

    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        elements.subscribe()
        regionTracker.subscribe()
        super.doDispose()
    }

    override fun doInit() {
        elements.start()
        regionTracker.start()
        val view = LandscapeView3(this)
        view.setParallaxStep(15f, 2f)
        view.setDensity(2.0833333f)
        view.setParallaxOffset(1f)
        view.setParallaxScale(1200f)
        scene = view

        val root = PartGroup()
        root.setPartContext(null)
        root.setTag("season")
        view.rootGroup.addChild2(root)

        // It must exist before the SoundController at the end of doInit, which is given this
        // model.
        windModel = DynamicWindModel().apply{
            setContext(this@WinterLandscape.context)
            setRunning(isPlay)
        }

        // m is reused for each part, typed as LandscapePart; each one is added either to root or
        // to life.
        var m: LandscapePart = HillsGroup()
        m.setPseudoZ(2000f)
        root.addChild2(m)

        m = DecorSprite("firs", 800f)
        m.setScale4(1200f)
        root.addChild2(m)

        // Kept in life before the fence, house and other props are added, because they are
        // attached as its children.
        m = VillageLifePart(this, "life")
        m.wrapInContainer = true
        m.setScale4(1200f)
        life = m
        root.addChild2(life)

        balloons = BalloonFiesta("balloons", "ground")
        // The target scales with the view; for example, a scaleFactor of 2 gives 1344.
        balloons.setTargetX(672f * view.scaleFactor)
        balloons.setPseudoZ(900f)
        m = balloons
        root.addChild2(m)

        val crowFlock = CrowFlock( 600f, "birds","ground")
        crowFlock.birdType = "crow"
        crowFlock.setXOffset(125f)
        crowFlock.setPseudoZ(850f)
        root.addChild2(crowFlock)

        m = PondWaterPart()
        m.setScale4(1200f)
        m.setIcePolicy(WaterPart.IcePolicy.WINTER)
        root.addChild2(m)

        m = GroundPart("ground", 300f, 1200f).apply {
            useSnow = true
            setScale4(1200f)
        }
        root.addChild2(m)

        m = DecorSprite("road", 300f)
        m.winterSnow = true
        m.setScale4(1200f)
        root.addChild2(m)

        m = DecorSprite("ground_front", 300f)
        m.winterSnow = true
        m.setScale4(1200f)
        root.addChild2(m)

        m = DecorSprite("fence", 770f)
        life.addChild2(m)

        m = VillageHouse(groundLevel)
        m.positionX = 384.75f
        m.positionY = 595.85f
        house = m
        life.addChild2(m)

        m = DecorSprite("house_ground_cover", groundLevel)
        life.addChild2(m)

        m = LampSprite("garland_mc")
        m.setPseudoZ(groundLevel)
        life.addChild2(m)

        m = NewyearTreePart(groundLevel + 40f, "newyearTree", "pond_top")
        m.positionX = 600f
        m.positionY = 684f
        m.spriteScale = 1f
        life.addChild2(m)

        m = DecorSprite("well_rocks", groundLevel - 70f)
        life.addChild2(m)

        m = DecorSprite("pond_bottom", groundLevel - 60f)
        m.setIgnoreMissing(true)
        life.addChild2(m)

        // Comes to 515, five units past groundLevel.
        val pl = (groundLevel + 5).toFloat()
        m = DecorSprite("pond_top", pl)
        life.addChild2(m)

        // Attached to view.rootGroup rather than root, so it stays outside the "season" group.
        m = GrassLayer("foreground")
        m.setScale3(.9f)
        m.setYOffset(30f)
        m.setLeftX(220f)
        m.setRightX(600f)
        m.texturePath = "landscape/foreground/burdocks2"
        m.setScale4(2000f)
        m.setPartContext(null)
        view.rootGroup.addChild2(m)
        foreground = m
        val cloudLayer = CloudLayer()
        // Clouds appear between heights 500 and 628, at distances from 1200 to 2000.
        cloudLayer.heightRange = Size(500f, 628f)
        cloudLayer.distanceRange = Size(1200f, 2000f)
        root.addChild2(cloudLayer)

        val soundController = SoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
        this.soundController = soundController
    }

    override fun doPlayChange(wasPlay: Boolean) {
        windModel.setRunning(wasPlay)
        soundController.setPlay(wasPlay)
    }

    /**
     * Hides precipitation, fixes the grass wind at 8 and places the sleeping dog, then runs the
     * callback at once.
     */
    override fun takeShot(shotId: String, callback: Runnable) {
        val precipitationBox = getPrecipitationBox()
        precipitationBox?.setVisible2(false)
        foreground.setWindOverride(8f)
        life.placeSleepingDog()
        callback.run()
    }

    override fun onEnter() {
        super.onEnter()
    }

    override fun onPrepare() {
        super.onPrepare()
        val view = scene
        val projection = Projection2()
        // Values scale with the view; with a scaleFactor of 2, the horizon is -220 and originY is
        // 1480, while originX stays at half the view width.
        projection.horizon = -110f * view.scaleFactor
        projection.originX = view.viewWidth() * .5f
        projection.originY = 740f * view.scaleFactor
        projection.scaleFactor = 300f
        projection.orthoScale = 300f
        view.projector = projection
    }

    /**
     * Nothing is queued when there is no overlay; otherwise the UI atlas task joins parent only
     * after the overlay screen loads successfully.
     */
    override fun addPreloadTasks(parent: CompositeTask) {
        val overlay = context.overlay
        if (overlay != null) {
            val task = ScreenLoadTask(overlay)
            // Once the overlay screen has loaded, load the UI atlas and attach it
            task.setOnFinishCallbackFun{
                if (!overlay.isSuccess) return@setOnFinishCallbackFun
                val uiTask = TextureAtlasLoadTask(getRenderer(), "${getAssetsPath()}/ui", 2)
                parent.add(uiTask)
                setLandscapeAtlasTask(uiTask)
            }
            parent.add(task)
        }
    }

    /**
     * Refreshes the life part on every info change, whatever the delta contains.
     */
    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        life.refreshScene()
    }

    override val actionIds: List<String>
        get() = elements.getActions2()
}
