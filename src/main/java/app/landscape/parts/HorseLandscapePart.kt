/*
 * Builds a parallax landscape whose root group holds balloons, hills, house, trees, fence, ground,
 * horses, tree, crows, snowman, clouds, garland, pumpkin and an optional egg hunt, with a grass
 * foreground beside that group. A wind model and an ambient sound controller follow the play flag
 * from doInit through doPlayChange and are disposed in doDispose. takeShot and trackEvent clear
 * the horse host and place fixed horse poses, scaled by the scene factor. Shot "11" on non-tablets
 * first adds two lightning sprites to the sky, and onExit removes them.
 */
package app.landscape.parts

import app.balloon.BalloonFiesta
import app.airplane.CloudLayer
import app.actor.SeasonalPumpkin
import app.flags.AppBuildInfo
import app.core.Size
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.DecorSprite
import app.landscape.widgets.GrassLayer
import app.landscape.widgets.GroundPart
import app.landscape.widgets.PartGroup
import app.landscape.widgets.Snowman
import landscape.newyear.NewyearTreePart
import app.ambience.AmbientSoundController
import lamp.LampSprite
import landscape2.Landscape
import landscape2.LandscapeView3
import app.ui3.TrackScript
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent
import wind.DynamicWindModel

class HorseLandscapePart : Landscape() {
    /**
     * Assigned in doInit; reading any lateinit field before doInit throws.
     */
    lateinit var house: BitmapCache
    lateinit var foreground: GrassLayer
    lateinit var balloonsPart: BalloonFiesta

    private lateinit var windModel: DynamicWindModel
    private lateinit var soundController: AmbientSoundController
    /**
     * Kept so that takeShot and trackEvent can rebuild its horses.
     */
    private lateinit var horseHostPart: HorseHostPart
    /**
     * Set once the lightning sprites are added; it stops buildDecorations from adding them twice
     * and tells onExit there is something to remove.
     */
    private var decorated: Boolean = false

    override fun doInit() {
        val nextScene = LandscapeView3(this)
        scene = nextScene
        nextScene.setParallaxOffset(1f)
        nextScene.setParallaxScale(500f)
        val root = PartGroup()
        nextScene.rootGroup.addChild2(root)
        windModel = DynamicWindModel()
        windModel.setContext(context)
        // The wind starts running only if the landscape is already playing; doPlayChange keeps it
        // in step afterwards.
        windModel.setRunning(isPlay)

        balloonsPart = BalloonFiesta("balloons", "trees_mc")
        // The target is 855 in design units converted to scene units, so it is 1710 at scale
        // factor 2.
        balloonsPart.setTargetX(855 * nextScene.scaleFactor)
        root.addChild2(balloonsPart)

        root.addChild2(DistantHillsPart())

        val grandpaPart = GrandpaController("singleTreeContainer_mc")
        grandpaPart.setScale4(500f)
        root.addChild2(grandpaPart)

        val houseSprite = BitmapCache("house_mc")
        houseSprite.setScale4(700f)
        root.addChild2(houseSprite)
        house = houseSprite

        val treesSprite = DecorSprite("trees_mc", 700f)
        treesSprite.setScale4(700f)
        treesSprite.flipped = true
        root.addChild2(treesSprite)

        val fenceSprite = DecorSprite("distantFence_mc", 700f)
        fenceSprite.setScale4(700f)
        root.addChild2(fenceSprite)

        val groundPart = GroundPart("ground_mc", 50f, 1000f)
        groundPart.pseudoZ = 5000f
        groundPart.setScale4(500f)
        root.addChild2(groundPart)
        groundPart.useSnow = true

        horseHostPart = HorseHostPart("horses")
        horseHostPart.pseudoZ = 500f
        horseHostPart.setScale4(500f)
        root.addChild2(horseHostPart)

        val treePart = NewyearTreePart(600f, "newyearTree", null)
        treePart.positionX = 630f
        treePart.positionY = 670f
        treePart.spriteScale = 1.3f
        treePart.setScale4(700f)
        root.addChild2(treePart)

        // This layer is added to the scene's root group rather than to root, so it is a sibling of
        // the whole part group and comes after it.
        val grassLayer = GrassLayer("foreground")
        grassLayer.texturePath = "landscape/foreground/burdocks2"
        grassLayer.setYOffset(55f)
        grassLayer.setRightX(520f)
        foreground = grassLayer
        grassLayer.setScale4(300f)
        nextScene.rootGroup.addChild2(grassLayer)

        val crowPart = CrowFlock(300f, "birds", "trees_mc")
        crowPart.birdType = "crow"
        crowPart.setXOffset(125f)
        root.addChild2(crowPart)

        val snowmanPart = Snowman("snowman")
        snowmanPart.positionX = 330f
        snowmanPart.positionY = 690f
        root.addChild2(snowmanPart)
        snowmanPart.setScale4(500f)

        val cloudsPart = CloudLayer()
        cloudsPart.heightRange = Size(310f, 510f)
        cloudsPart.distanceRange = Size(1200f, 2000f)
        root.addChild2(cloudsPart)

        val lampSprite = LampSprite("garland_mc")
        lampSprite.setScale4(700f)
        root.addChild2(lampSprite)

        val pumpkinPart = SeasonalPumpkin(1000f)
        pumpkinPart.setScale4(500f)
        pumpkinPart.scaleJitter = 0.1f
        pumpkinPart.posX = 340f
        pumpkinPart.posY = 690f
        pumpkinPart.pumpkinScale = 0.75f
        root.addChild2(pumpkinPart)

        // The egg part is created only when the egg hunt is enabled, because it reads eggs 0 and 1
        // from that model on attach.
        if (context.eggHunt.isEnabled) {
            root.addChild2(EggHuntPart())
        }

        // The controller takes the wind model, so windModel must be assigned above first. The
        // local value is copied to the field only after start.
        val soundController = AmbientSoundController(context, windModel)
        soundController.setPlaying(isPlay)
        soundController.start()
        this.soundController = soundController
    }

    override fun doPlayChange(isPlay: Boolean) {
        windModel.setRunning(isPlay)
        soundController.setPlaying(isPlay)
    }

    override fun takeShot(shotId: String, onDone: Runnable) {
        // areas[0] must exist, and HorseHostPart.onStart supplies it. Every horse in a shot uses
        // this one layout.
        val horseParams = horseHostPart.areas[0]
        val horseContainer = horseHostPart.container
        // Clearing first means each shot shows only its own horses and never stacks on an earlier
        // shot.
        horseContainer.removeChildren()
        // Every position below is a design coordinate times this factor; for example, 82.089554 at
        // factor 2 gives 164.18.
        val scaleFactor = scene.scaleFactor
        // On tablets the method finishes here, so shot "11" on a tablet only clears the horses and
        // never reaches the lightning step.
        if (AppBuildInfo.isTablet) {
            if (shotId == "0") {
                val horsePart = horseHostPart.addHorsePart(0, horseParams)
                horseHostPart.addChild2(horsePart)
                val horse = horsePart.sprite
                // Only the first horse's track is wrapped in a started TrackScript; the other
                // horses just have a track selected.
                TrackScript(horse.trackStack.selectTrackByName("start_walk_head_down_left")).start()
                horse.worldX = 82.089554f * scaleFactor
                horse.worldY = 860.44775f * scaleFactor

                val horsePart2 = horseHostPart.addHorsePart(1, horseParams)
                horseHostPart.addChild2(horsePart2)
                val horse2 = horsePart2.sprite
                // The walk track loops and begins at frame 11 rather than frame 0.
                horse2.trackStack.selectTrackByName("start_walk_left").apply { setLoop(true) }.setStartFrame(11)
                horse2.direction = 1
                horse2.worldX = 820.8955f * scaleFactor
                horse2.worldY = 860.44775f * scaleFactor

                val horsePart3 = horseHostPart.addHorsePart(1, horseParams)
                horseHostPart.addChild2(horsePart3)
                val horse3 = horsePart3.sprite
                horse3.trackStack.selectTrackByName("graze_left")
                horse3.direction = 1
                horse3.worldX = 671.6418f * scaleFactor
                horse3.worldY = 895.52234f * scaleFactor
                // The multiplier applies to the freshly created horse's own scale, so repeated
                // shots do not compound it.
                horse3.scale = horse3.scale * 1.5f
            } else if (shotId == "1") {
                val horsePart = horseHostPart.addHorsePart(0, horseParams)
                horseHostPart.addChild2(horsePart)
                val horse = horsePart.sprite
                TrackScript(horse.trackStack.selectTrackByName("start_walk_head_down_left")).start()
                horse.worldX = 320.8955f * scaleFactor
                horse.worldY = 869.40295f * scaleFactor

                val horsePart2 = horseHostPart.addHorsePart(1, horseParams)
                horseHostPart.addChild2(horsePart2)
                val horse2 = horsePart2.sprite
                horse2.trackStack.selectTrackByName("graze_left")
                horse2.worldX = 82.089554f * scaleFactor
                horse2.worldY = 873.1343f * scaleFactor
                horse2.scale = horse2.scale * 1.3f

                val horsePart3 = horseHostPart.addHorsePart(1, horseParams)
                horseHostPart.addChild2(horsePart3)
                val horse3 = horsePart3.sprite
                horse3.trackStack.selectTrackByName("graze_left")
                horse3.direction = 1
                horse3.worldX = 783.5821f * scaleFactor
                horse3.worldY = 860.44775f * scaleFactor
            }
            onDone.run()
            return
        }

        // Phone shots "0" and "1" differ only in the first horse's position and in the third
        // horse's direction (1 versus 2).
        if (shotId == "0") {
            val horsePart = horseHostPart.addHorsePart(0, horseParams)
            horseHostPart.addChild2(horsePart)
            val horse = horsePart.sprite
            TrackScript(horse.trackStack.selectTrackByName("start_walk_head_down_left")).start()
            horse.worldX = 253.73134f * scaleFactor
            horse.worldY = 865.67163f * scaleFactor

            val horsePart2 = horseHostPart.addHorsePart(1, horseParams)
            horseHostPart.addChild2(horsePart2)
            val horse2 = horsePart2.sprite
            horse2.trackStack.selectTrackByName("start_walk_left").apply { setLoop(true) }.setStartFrame(11)
            horse2.direction = 1
            horse2.worldX = 708.9552f * scaleFactor
            horse2.worldY = 860.44775f * scaleFactor
            horse2.scale = horse2.scale * 0.9f

            val horsePart3 = horseHostPart.addHorsePart(1, horseParams)
            horseHostPart.addChild2(horsePart3)
            val horse3 = horsePart3.sprite
            horse3.trackStack.selectTrackByName("graze_left")
            horse3.direction = 1
            horse3.worldX = 634.32837f * scaleFactor
            horse3.worldY = 880.597f * scaleFactor
            horse3.scale = horse3.scale * 1.1f
        } else if (shotId == "1") {
            val horsePart = horseHostPart.addHorsePart(0, horseParams)
            horseHostPart.addChild2(horsePart)
            val horse = horsePart.sprite
            TrackScript(horse.trackStack.selectTrackByName("start_walk_head_down_left")).start()
            horse.worldX = 320.8955f * scaleFactor
            horse.worldY = 869.40295f * scaleFactor

            val horsePart2 = horseHostPart.addHorsePart(1, horseParams)
            horseHostPart.addChild2(horsePart2)
            val horse2 = horsePart2.sprite
            horse2.trackStack.selectTrackByName("start_walk_left").apply { setLoop(true) }.setStartFrame(11)
            horse2.direction = 1
            horse2.worldX = 708.9552f * scaleFactor
            horse2.worldY = 860.44775f * scaleFactor
            horse2.scale = horse2.scale * 0.9f

            val horsePart3 = horseHostPart.addHorsePart(1, horseParams)
            horseHostPart.addChild2(horsePart3)
            val horse3 = horsePart3.sprite
            horse3.trackStack.selectTrackByName("graze_left")
            horse3.direction = 2
            horse3.worldX = 634.32837f * scaleFactor
            horse3.worldY = 880.597f * scaleFactor
            horse3.scale = horse3.scale * 1.1f
        }

        // Ids other than "0" and "1" leave the horse host empty. "11" then holds back onDone until
        // the lightning is placed, and any other id calls onDone at once.
        if (shotId == "11") {
            runWhenLoaded(onDone)
            return
        }
        onDone.run()
    }

    /**
     * Every trackId gets the same two-horse layout, which matches tablet shot "0" without its
     * third horse, and both horses then start their idle scripts.
     */
    override fun trackEvent(trackId: String) {
        val horseParams = horseHostPart.areas[0]
        horseHostPart.removeAllChildren()

        val horsePart = horseHostPart.addHorsePart(0, horseParams)
        horseHostPart.addChild2(horsePart)
        val horse = horsePart.sprite
        TrackScript(horse.trackStack.selectTrackByName("start_walk_head_down_left")).start()
        val scaleFactor = scene.scaleFactor
        horse.worldX = 82.089554f * scaleFactor
        horse.worldY = 860.44775f * scaleFactor
        horsePart.startIdleScript()

        val horsePart2 = horseHostPart.addHorsePart(1, horseParams)
        horseHostPart.addChild2(horsePart2)
        val horse2 = horsePart2.sprite
        horse2.trackStack.selectTrackByName("start_walk_left").apply { setLoop(true) }.setStartFrame(11)
        horse2.direction = 1
        horse2.worldX = 820.8955f * scaleFactor
        horse2.worldY = 860.44775f * scaleFactor
        horsePart2.startIdleScript()
    }

    override fun onExit() {
        // Lightning is removed only if buildDecorations placed it, and this happens before the
        // base exit runs.
        if (decorated) {
            clearDecorations()
        }
        super.onExit()
    }

    override fun doDispose() {
        // Both models exist only after doInit, so dispose must not run before init.
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    /**
     * Returns true when the command is handled: "q" triggers the next bark and "w" schedules one.
     * Null or any other command returns false.
     */
    override fun consumeCommand(command: String?): Boolean {
        if (command == "q") {
            soundController.dogBarkSound.nextBark()
            return true
        }
        if (command == "w") {
            soundController.dogBarkSound.scheduleSound()
            return true
        }
        return false
    }

    // Places the lightning sprites once their atlas is loaded, then runs the callback
    private fun runWhenLoaded(onDone: Runnable) {
        val sky = scene.hudLayer.getSky()
        val lightningBox = sky.lightningBox
        if (lightningBox.isAtlasLoaded()) {
            buildDecorations()
            onDone.run()
            return
        }
        // The listener is registered only when the atlas is missing; the loaded case above builds
        // synchronously and returns.
        val task = lightningBox.loadTexture()

        class TaskFinishListener(
            private val owner: HorseLandscapePart,
            private val onDone: Runnable,
        ) : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // The listener removes itself first, so a later finish signal cannot rebuild the
                // sprites or run onDone again.
                task.onFinishSignal.remove(this)
                owner.buildDecorations()
                onDone.run()
            }
        }

        task.onFinishSignal.add(TaskFinishListener(this, onDone))
    }

    /**
     * This is a no-op once decorated is set.
     */
    private fun buildDecorations() {
        if (decorated) return
        val sky = scene.hudLayer.getSky()
        val lightningBox = sky.lightningBox
        val sprite1 = lightningBox.createLighteningSprite(5)
        lightningBox.addChild(sprite1)
        val scaleFactor = scene.scaleFactor
        // The sprite is centred on the sky and shifted left 180 scaled units. With factor 1, sky
        // width 1000 and body width 200, x is -180 + 500 - 100 = 220.
        sprite1.x = (-180) * scaleFactor + sky.width * 1 / 2 - sprite1.body.width / 2
        var y = -40 * scaleFactor
        // Large tablets are tested first, so they get the 250 lift rather than 180. At factor 1, y
        // is -290 on large tablets, -220 on other tablets and -40 otherwise.
        if (AppBuildInfo.isLargeTablet()) {
            y -= 250 * scaleFactor
        } else if (AppBuildInfo.isTablet) {
            y -= 180 * scaleFactor
        }
        sprite1.y = y

        val sprite2 = lightningBox.createLighteningSprite(2)
        lightningBox.addChild(sprite2)
        // The second sprite sits 120 units left of centre and starts at y 40, giving -210 on large
        // tablets and -140 on other tablets at factor 1.
        sprite2.x = (-120) * scaleFactor + sky.width * 1 / 2 - sprite2.body.width / 2
        var y2 = 40 * scaleFactor
        if (AppBuildInfo.isLargeTablet()) {
            y2 -= 250 * scaleFactor
        } else if (AppBuildInfo.isTablet) {
            y2 -= 180 * scaleFactor
        }
        sprite2.y = y2
        decorated = true
    }

    private fun clearDecorations() {
        val sky = scene.hudLayer.getSky()
        val lightningBox = sky.lightningBox
        // This removes every child of the lightning box, not only the two sprites added by
        // buildDecorations.
        lightningBox.removeChildren()
    }

    companion object
}
