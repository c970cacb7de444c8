/*
 * Assembles a Mediterranean landscape. doInit creates the view and one PartGroup, fills the group
 * with mountains, front and back land, village, sea, seagulls, clouds, balloons, a pumpkin and,
 * when enabled, the egg hunt layer, then starts ambient sound. doPlayChange and doDispose both use
 * the sound controller created at the end of doInit, so they depend on doInit having run first.
 */
package app.landscape2

import app.actor.SeasonalPumpkin
import app.balloon.BalloonFiesta
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.PartGroup
import app.seaside.Sea
import app.village4.VillageScene
import landscape2.Landscape
import landscape2.LandscapePart
import landscape2.LandscapeView3
import app.airplane.CloudLayer
import app.core.Size
import yo.lib.mp.model.location.climate.ClimateUtil

class LandscapeController : Landscape() {
    lateinit var model: Sea
    private lateinit var soundController: SoundController

    override fun doDispose() {
        this.soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        this.tag = ClimateUtil.MEDITERRANIAN

        val view = LandscapeView3(this)
        view.setDensity(1f)
        view.setParallaxScale(200f)
        view.setParallaxOffset(1f)
        this.scene = view

        val group = PartGroup()
        // The group is attached to this landscape before any child is added to it.
        group.attach(this, 2)
        view.rootPart.addChild2(group)

        var child: LandscapePart = MountainsLandscape()
        group.addChild2(child)

        child = FrontLandscape()
        group.addChild2(child)

        child = BackLandscape()
        child.setScale4(300f)
        group.addChild2(child)

        child = VillageScene()
        child.setScale4(500f)
        group.addChild2(child)

        val sea = Sea()
        group.addChild2(sea)
        // The Sea instance added to the group is also kept in model, where other code can reach
        // it.
        this.model = sea

        val flock = CrowFlock(300f, "birds", "sea_mc")
        flock.birdName = "seagull"
        group.addChild2(flock)
        flock.setXOffset(20f)

        var cloudLayer = CloudLayer()
        cloudLayer.heightRange = Size(400f, 310f)
        cloudLayer.distanceRange = Size(1000f, 2500f)
        cloudLayer.referenceDistance = 1000f
        cloudLayer.speedScale = .2f
        cloudLayer.color = 0xffffff
        group.addChild2(cloudLayer)

        var b = BalloonFiesta(name = "balloons", id = "backLand_mc")
        // The balloon target is given in unscaled units and converted by the view's scaleFactor.
        // For example, with scaleFactor 2 the target x is 830.
        b.setTargetX(view.scaleFactor * 415f)
        group.addChild2(b)

        val pumpkin = SeasonalPumpkin(200f)
        pumpkin.posX = 677f
        pumpkin.posY = 503f
        pumpkin.scaleJitter = 0.1f
        pumpkin.pumpkinScale = 0.75f
        group.addChild2(pumpkin)

        // The egg hunt layer is added after FrontLandscape, whose ground container it looks up
        // when attached.
        if (context.eggHunt.isEnabled) {
            child = EggHuntLayer()
            group.addChild2(child)
        }

        this.soundController = SoundController(context)
        // The play state is set before start, so the first sound update already knows whether to
        // play.
        this.soundController.setPlaying(this.isPlay)
        this.soundController.start()
    }

    override fun doPlayChange(playing: Boolean) {
        this.soundController.setPlaying(playing)
    }

    companion object {
    }
}
