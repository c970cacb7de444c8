/*
 * Builds the station scene. doInit sets up the view and projector, then fills a PartGroup with the
 * street, birds, clouds, balloons, sprites, train track, turbines and mountains. It also starts a
 * wind model and a sound controller driven by it. doInit fills the lateinit fields that doDispose,
 * doPlayChange, takeShot and trackEvent read, so those calls must come after doInit. Play changes
 * go to both the wind model and the sound controller. takeShot and trackEvent clear street
 * effects, set the light override to 1.0 and fill the street; takeShot also brings in a stopping
 * train.
 */
package app.landscape.scenery

import app.airplane.CloudLayer
import app.balloon.BalloonFiesta
import app.core.Size
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.DecorSprite
import app.landscape.widgets.PartGroup
import app.landscape.widgets.Snowman
import app.street.Street
import gl.particles.Projection2
import landscape.newyear.NewyearTreePart
import landscape2.Landscape
import landscape2.LandscapeView3
import wind.DynamicWindModel
import yo.lib.sound.station.StationSoundController

class StationLandscape : Landscape() {

    lateinit var streetLife: TownStreetLandscape
    lateinit var houseLine: StreetScene
    lateinit var balloons: BalloonFiesta
    lateinit var windModel: DynamicWindModel
    lateinit var trainsPart: TrainTrack
    /**
     * Nullable so doDispose can release it once and clear it; doPlayChange calls it through a safe
     * call.
     */
    private var soundController: StationSoundController? = null

    override fun doDispose() {
        // windModel is lateinit, so disposing before doInit throws
        // UninitializedPropertyAccessException.
        windModel.dispose()
        soundController?.let {
            it.dispose()
            soundController = null
        }
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView3(this)
        // 860 / 480 ≈ 1.79.
        view.setDensity((860 / 480f))
        view.setParallaxStep(30.0f, 10.0f)
        view.setParallaxOffset(1.0f)
        view.setParallaxScale(700.0f)
        scene = view

        val projector = Projection2()
        projector.setFrustum(2083.7083f, 1415.4166f, 2099.8333f, 1393.9166f)
        // Grows with the view's scale, e.g. scaleFactor 2 gives about 14.47.
        projector.scale = view.scaleFactor * 7.2352943f
        projector.orthoScale = 1361.6666f
        projector.perspectiveEnabled = false

        view.projector = projector


        val partGroup = PartGroup().apply {
            setup(this@StationLandscape, 2)
        }
        view.landscapeLayer.addChild2(partGroup)

        val windModel = DynamicWindModel().apply {
            setContext(this@StationLandscape.context)
            // The wind starts in the landscape's current play state.
            setRunning(isPlay)
        }
        this.windModel = windModel

        streetLife = TownStreetLandscape("streetLife")
        // Uses the first street segment and throws ClassCastException if it is not a Street.
        houseLine = StreetScene(streetLife, streetLife.streetSegments[0] as Street)
        streetLife.addChild2(houseLine)
        streetLife.scale4 = (700f)
        partGroup.addChild2(streetLife)

        val birds = CrowFlock(300f, "birds", "streetLife").apply {
            scale4 = Float.NaN
            birdType = "crow"
        }
        partGroup.addChild2(birds)
        birds.xOffset = (150f)


        val cloudLayer = CloudLayer().apply {
            heightRange = Size(0f, 480f)
            distanceRange = Size(500f, 2500f)
        }
        partGroup.addChild2(cloudLayer)

        val balloons = BalloonFiesta("balloons", "streetLife").apply {
            size = Size(350f, 1200f)
            // Scaled target, e.g. 490 × scaleFactor 2 = 980.
            setTargetX((view.scaleFactor * 490f))
        }
        partGroup.addChild2(balloons)
        this.balloons = balloons


        // The tree, snowman, holiday decor and any egg hunt are added to streetLife, not to
        // partGroup.
        val newyearTreePart = NewyearTreePart(169f, "newyearTree", null).apply {
            positionX = (625f)
            positionY = (1155.1f)
        }
        streetLife.addChild2(newyearTreePart)

        val snowman = Snowman("snowman").apply {
            positionX = (709f)
            positionY = (1161.1f)
            pseudoZ = (169f)
            scale = 0.6f * view.scaleFactor
        }
        streetLife.addChild2(snowman)

        val holidayDecor = HolidayDecor()
        streetLife.addChild2(holidayDecor)

        // Checked only once, during init.
        if (context.eggHunt.isEnabled) {
            val eggLandscape = EggHuntLandscape()
            streetLife.addChild2(eggLandscape)
        }

        val groundItem = DecorSprite("ground", 10f).apply {
            scale4 = (700f)
            forceSnow = true
        }
        partGroup.addChild2(groundItem)

        val tunnelFront = DecorSprite("tunnelFront", 10f).apply {
            scale4 = (700f)
            forceSnow = true
        }
        partGroup.addChild2(tunnelFront)

        val item = DecorSprite("asphalt", 170f).apply {
            scale4 = (700f)
        }
        partGroup.addChild2(item)


        val item2 = DecorSprite("rails", 10f).apply {
            scale4 = (700f)
        }
        partGroup.addChild2(item2)


        val tunnelBack = DecorSprite("tunnelBack", 10f).apply {
            scale4 = (700f)
        }
        partGroup.addChild2(tunnelBack)

        val tunnelPeople = DecorSprite("tunnelPeople", 10f).apply {
            scale4 = (700f)
        }
        partGroup.addChild2(tunnelPeople)

        val trainTrack = TrainTrack().apply {
            scale4 = (700f)
        }
        partGroup.addChild2(trainTrack)
        // Kept so takeShot can spawn a train.
        trainsPart = trainTrack


        val windTurbineBig = RotatingWheel("windTurbineBig", 1500f).apply {
            scale4 = 1000f
        }
        partGroup.addChild2(windTurbineBig)

        val windTurbineSmall = RotatingWheel("windTurbineSmall", 2000f).apply {
            scale4 = 1000f
        }
        partGroup.addChild2(windTurbineSmall)

        val riverValley = DecorSprite("riverValley", 1000f).apply {
            scale4 = 2000f
            winterSnow = true
        }
        partGroup.addChild2(riverValley)

        val river = DecorSprite("river", 2000f).apply {
            scale4 = 2000f
            winterSnow = true
        }
        partGroup.addChild2(river)

        partGroup.addChild2(MountainLandscape())

        // Gets the same wind model and copies isPlay before start.
        val soundController = StationSoundController(context, windModel).apply {
            isPlay = this@StationLandscape.isPlay
            start()
        }
        this.soundController = soundController
    }

    override fun doPlayChange(play: Boolean) {
        // Touches lateinit windModel, so this needs doInit to have run.
        windModel.setRunning(play)
        soundController?.setPlay(play)
    }

    override fun takeShot(shotId: String, callback: Runnable) {
        streetLife.disposeEffects()
        // Throws IllegalStateException if the street has no men controller yet.
        val manSpawner = checkNotNull(streetLife.menController)
        // Set before populate so the new men see level 1.0; this code leaves the override in place
        // afterwards.
        manSpawner.lightLevel.overrideLevel = 1.0f
        manSpawner.populate()
        trainsPart.spawnStoppingTrain()
        // The callback runs right away, after the train is spawned.
        callback.run()
    }

    /** The summer promo's transition: the street fills and a train pulls in and stops, as for a shot. */
    val promoController = PromoController()

    inner class PromoController {
        // Uses the id "promo" and an empty callback.
        fun start() = takeShot("promo", Runnable {})
    }

    override fun trackEvent(trackId: String) {
        // Same steps as takeShot, with no train and no callback.
        streetLife.disposeEffects()
        val manSpawner = checkNotNull(streetLife.menController)
        manSpawner.lightLevel.overrideLevel = 1.0f
        manSpawner.populate()
    }

    /** The cock on the third house crows when tapped. */
    fun onCockTap() = playTapSound("core/rooster_far-01")

    /**
     * The barber's scissors on the third house are tappable, but no caller or asset names a
     * sound for them, so the tap plays nothing.
     */
    fun onScissorsTap() {
    }

    private fun playTapSound(name: String) {
        // Plays nothing when the context has no sound handle.
        context.getSoundHandle()?.startSound(name, 1f, 0f)
    }

    companion object {
    }


}
