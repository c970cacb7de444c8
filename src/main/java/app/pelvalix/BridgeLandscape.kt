/*
 * Builds a bridge scene from a LandscapeView3 that has parallax and a polygon hit tester. A single
 * PartGroup holds the scene parts, which are added in a fixed sequence: stones, house and pine,
 * far sprites marked as background, the bridge and water, ground, birds, clouds and balloons, then
 * a snowman, the horse, a pumpkin and an optional egg hunt. doInit creates a wind model and a
 * sound controller that both follow the play flag. doPlayChange passes that flag on to both, and
 * doDispose releases both. Both are lateinit, so doInit must run before either of those methods.
 */
package app.pelvalix

import app.actor.SeasonalPumpkin
import app.balloon.BalloonFiesta
import app.horse.LayoutParams
import app.horse.WalkingHorsesPart
import app.landscape.EggHuntPart
import app.landscape.LandscapeSoundController
import app.landscape.StoneLandscape
import app.landscape.WaterPart
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.DecorSprite
import app.landscape.widgets.GroundPart
import app.landscape.widgets.PartGroup
import app.landscape.widgets.Snowman
import app.airplane.CloudLayer
import app.core.Size
import parts.ExtraPart
import gl.particles.Vector2
import house.House
import landscape2.Landscape
import landscape2.LandscapePart
import landscape2.LandscapeView3
import landscape2.ShapeHitTester
import landscape5.PineTree
import wind.DynamicWindModel

/** Bridge landscape. */
class BridgeLandscape : Landscape() {
    /**
     * Assigned in doInit to the PineTree added to the scene, and readable from outside.
     */
    lateinit var pine: PineTree
    /**
     * Readable outside but only set in doInit, where it is also passed to the sound controller.
     */
    lateinit var windModel: DynamicWindModel
        private set
    private lateinit var soundController: LandscapeSoundController

    override fun doInit() {
        // Setup config.
        val controller = LandscapeView3(this)
        controller.setParallaxScale(200f)
        controller.setParallaxOffset(1f)
        setScene(controller)
        // The hit shape is traced through nine points from x=0 to x=960, with y ranging from 680
        // to 760.
        controller.setHitTester(
            ShapeHitTester(
                arrayOf(
                    Vector2(0f, 745f),
                    Vector2(105f, 745f),
                    Vector2(230f, 680f),
                    Vector2(320f, 680f),
                    Vector2(480f, 760f),
                    Vector2(630f, 730f),
                    Vector2(710f, 740f),
                    Vector2(770f, 690f),
                    Vector2(960f, 726f)
                )
            )
        )

        // Add parts.
        val parts = PartGroup()
        parts.attach(this, 1)
        controller.rootGroup.addChild2(parts)

        // Created before the sound controller because that controller takes it as an argument.
        windModel = DynamicWindModel()
        windModel.setContext(context)
        // Starts running only if the landscape is already playing when it is built.
        windModel.setRunning(isPlay)
        parts.addChild2(StoneLandscape())
        parts.addChild2(ExtraPart())
        parts.addChild2(
            House().also {
                it.setScale4(400f)
            }
        )
        parts.addChild2(
            DecorSprite("gate_mc", 800f)
        )
        parts.addChild2(
            PineTree().also {
                pine = it
                it.setScale4(400f)
            }
        )
        parts.addChild2(
            DecorSprite("farForest_mc", 800f).also {
                it.setScale4(600f)
                it.isBackground = true
            }
        )
        parts.addChild2(
            DecorSprite("farLeftForest_mc", 800f).also {
                it.setScale4(600f)
                it.isBackground = true
            }
        )
        parts.addChild2(
            DecorSprite("farField_mc", 800f).also {
                it.setScale4(600f)
                it.isBackground = true
            }
        )
        parts.addChild2(
            DecorSprite("farRightForest_mc", 800f).also {
                it.setScale4(600f)
                it.isBackground = true
            }
        )
        parts.addChild2(DecorSprite("centerGround_mc", 600f)
            .also {
                it.setScale4(600f)
                it.isBackground = true
            })
        parts.addChild2(DecorSprite("smallTrees_mc", 600f).also { it.setScale4(400f) })
        parts.addChild2(DecorSprite("pagoda_mc", 600f).also { it.setScale4(400f) })
        parts.addChild2(DecorSprite("bridgeReflection_mc", 400f).also { it.setScale4(400f) })
        parts.addChild2(DecorSprite("leftWaterStones_mc", 400f).also { it.setScale4(400f) })
        parts.addChild2(DecorSprite("rightWaterStones_mc", 400f).also { it.setScale4(400f) })
        parts.addChild2(DecorSprite("piles_mc", 400f).also { it.setScale4(400f) })
        parts.addChild2(DecorSprite("bridge_mc", 400f).also { it.setScale4(400f) })
        parts.addChild2(WaterPart().also { it.setScale4(400f) })
        parts.addChild2(GroundPart("rightGround_mc", 400f, 600f).also {
            it.setScale4(400f)
            // Only this ground part has useSnow set.
            it.useSnow = true
        })
        val birds = CrowFlock(300f, "birds_mc", "bridge_mc").also {
            it.setScale4(600f)
        }
        parts.addChild2(birds)
        // The X offset is applied after the flock is added to the group.
        birds.setXOffset(150f)
        parts.addChild2(CloudLayer().also {
            it.heightRange = Size(400f, 700f)
            it.distanceRange = Size(1000f, 2500f)
        })
        parts.addChild2(
            BalloonFiesta("balloons", "farForest_mc").also {
                val size = 825f
                // The target X scales with the view, so a scale factor of 2 gives 825 × 2 = 1650.
                it.setTargetX(size * controller.getScaleFactor())
            }
        )
        val snowman = Snowman("snowman").also {
            it.positionX = 940f
            it.positionY = 826f
            it.spriteScale = 0.9f
        }
        parts.addChild2(snowman)
        // The scale is set after the snowman joins the group, unlike the parts that are scaled
        // inside also.
        snowman.setScale4(600f)
        addHorseSprite(parts)
        parts.addChild2(
            SeasonalPumpkin(260f).also {
                it.posX = 920f
                it.posY = 930f
                // The pumpkin's size varies by up to 10% either way around pumpkinScale.
                it.scaleJitter = 0.1f
                it.pumpkinScale = 1f
            }
        )
        // The egg hunt part is added only when the context enables it, so the part count depends
        // on that flag.
        if (context.eggHunt.isEnabled) {
            parts.addChild2(
                EggHuntPart()
            )
        }
        soundController = LandscapeSoundController(context, windModel)
        // The mute state receives the same value as the play flag, which matches what doPlayChange
        // passes later.
        soundController.setMuted(isPlay)
        soundController.start()
    }

    private fun addHorseSprite(parent: LandscapePart) {
        // The horse is built with one layout area: visible, not mirrored, at offsetY 825 with a
        // 500 fade duration.
        val horse = WalkingHorsesPart("horse_mc", "bridge_mc")
        val list = mutableListOf<LayoutParams>()
        list.add(
            LayoutParams().also {
                it.visible = true
                it.mirrored = false
                it.offsetX = 0f
                it.fadeDuration = 500f
                it.offsetY = 825f
            }
        )
        // Handed over as a new ArrayList copy of the local list.
        horse.areas = ArrayList(list)
        horse.pseudoZ = 600f
        horse.setScale4(600f)
        horse.horseScale = 1.2f

        parent.addChild2(horse)
    }

    override fun doDispose() {
        // The wind model is disposed and the sound is stopped before the base class runs its own
        // disposal.
        windModel.dispose()
        soundController.stop()
        super.doDispose()
    }

    override fun doPlayChange(value: Boolean) {
        // Keeps the wind model and sound in step with play changes made after doInit.
        windModel.setRunning(value)
        soundController.setMuted(value)
    }

    companion object
}
