/*
 * Builds the airport scene: a LandscapeView3 with a fixed hit-test outline, then one PartGroup
 * that holds the ground, trees, signs, beacons, lanterns, poles, wind sock, city, terminal,
 * runway, crows and a pumpkin. When the egg hunt is enabled, the group also holds an egg sign. An
 * AirportSoundController plays the ambient loop and follows play changes until disposal.
 * trackEvent, takeShot and getRunawayModel all work on the Runaway kept by doInit, so doInit must
 * run before any of them.
 */
package scenery.airport

import app.actor.SeasonalPumpkin
import app.airport.CityLandscape
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.DecorSprite
import app.landscape.widgets.GroundPart
import app.landscape.widgets.PartGroup
import flight.Runaway
import flight.RunawayModel
import gl.particles.Vector2
import kotlin.math.PI
import landscape2.Landscape
import landscape2.LandscapeView3
import landscape2.ShapeHitTester
import terminal.TerminalLandscape

class AirportLandscape : Landscape() {

    /**
     * Assigned inside doInit's group setup; because it is lateinit, reading it earlier throws.
     */
    private lateinit var runaway: Runaway
    private lateinit var soundController: AirportSoundController

    override fun doInit() {
        val scene = LandscapeView3(this)
        scene.setDensity(1.2625f)
        this.scene = scene
        // The outline has 20 points whose x never decreases, running from 0 to 960; keep that
        // order when editing points.
        scene.setHitTester(
            ShapeHitTester(
                arrayOf(
                    Vector2(0f, 240f),
                    Vector2(150f, 240f),
                    Vector2(150f, 320f),
                    Vector2(225f, 320f),
                    Vector2(225f, 180f),
                    Vector2(328f, 180f),
                    Vector2(328f, 290f),
                    Vector2(390f, 290f),
                    Vector2(460f, 300f),
                    Vector2(460f, 340f),
                    Vector2(520f, 340f),
                    Vector2(520f, 260f),
                    Vector2(640f, 260f),
                    Vector2(640f, 330f),
                    Vector2(690f, 330f),
                    Vector2(690f, 230f),
                    Vector2(757f, 230f),
                    Vector2(757f, 360f),
                    Vector2(757f, 370f),
                    Vector2(960f, 370f),
                )
            )
        )
        // Every scene part lives in this one group, which is attached to the landscape and added
        // to the scene's root part before its children are added.
        PartGroup().apply {
            attachTo(this@AirportLandscape, 2)
            scene.rootPart.add(this)

            val ground = GroundPart("ground_mc", 10f, 250f).apply {
                useSnow = true
                add(this)
            }
            ground.setScale4(200f)
            DecorSprite("trees_mc", 400f).apply {
                setScale4(400f)
                add(this)
            }
            SignsGroup().apply {
                setScale4(200f)
                add(this)
            }
            BeaconsGroup().apply {
                setScale4(200f)
                add(this)
            }
            LanternsGroup().apply {
                setScale4(250f)
                add(this)
            }
            PolesGroup().apply {
                setScale4(250f)
                add(this)
            }
            WindSock().apply {
                setScale4(200f)
                add(this)
            }
            CityLandscape().apply{
                add(this)
            }
            TerminalLandscape().apply {
                setScale4(280f)
                add(this)
            }
            runaway = Runaway().apply {
                setScale4(250f)
                add(this)
            }
            CrowFlock(300f, "birds", "ground_mc").apply{
                setScale4(300f)
                add(this)
                setXOffset(1000f)
            }
            SeasonalPumpkin(200f).apply {
                x = 540f
                posY = 500f
                scaleJitter = 0.1f
                pumpkinScale = 0.8f
                add(this)
            }

            // The egg sign part is added only if the egg hunt is enabled when doInit runs; it
            // reads a child named beacon1 from its own container.
            if (context.eggHunt.isEnabled) {
                add(EggHuntBeacon())
            }
        }

        // setPlaying runs before start, so the player already has the current play state when the
        // controller subscribes to changes and applies its first volume.
        soundController = AirportSoundController(context)
        soundController.setPlaying(isPlay)
        soundController.start()
    }

    override fun doDispose() {
        // Sound is released before the base class disposes the rest.
        soundController.dispose()
        super.doDispose()
    }

    override fun doPlayChange(play: Boolean) {
        soundController.setPlaying(play)
    }

    /**
     * Every track id starts the same runway track; trackId is not read.
     */
    override fun trackEvent(trackId: String) {
        val runawayModel = runaway.model
        runawayModel.startTrack()
    }

    /**
     * Poses the element named elParaguas as a still plane for a screenshot, then calls callback
     * synchronously.
     */
    override fun takeShot(shotId: String, callback: Runnable) {
        val runawayModel = runaway.model
        val element =
            runawayModel.findElement(runawayModel.getRootElement(), "elParaguas")
        element.reset()
        element.getActor().isFlipX = true
        element.update()
        val plane = element.getActor()
        plane.name = "screenshot-plane"

        val scale = scene.getScaleFactor()
        // Example: a view width of 800 and a scale of 2 give worldX 400 + 100 = 500 and worldY
        // -400.
        plane.worldX = scene.getViewWidth() / 2 + 50 * scale
        plane.worldY = -200 * scale

        // Ten degrees converted to radians, about 0.1745.
        val rotate = 10F * (PI / 180).toFloat()

        plane.rotation = rotate
        // Negative scaleX mirrors the plane horizontally.
        plane.scaleX = -1F

        val airplaneContainer = plane.container
        val light = airplaneContainer.getChildByName("topLight_mc")
        light.isVisible = true
        light.alpha = 0.5f

        callback.run()
    }


    fun getRunawayModel(): RunawayModel {
        return runaway.model
    }

    companion object {
    }
}
