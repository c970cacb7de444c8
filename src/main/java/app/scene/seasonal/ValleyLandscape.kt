/*
 * Builds the valley scene by adding a fixed sequence of parts under one root group, and owns the
 * wind model and sound controller that outlive any single part. doInit creates the view, the wind
 * model, then every part, then the sound controller. doPlayChange forwards play state to both
 * shared objects, and doDispose releases them. FirTrees reads windModel through a cast of its
 * landscape, so the model must exist before those parts attach.
 */
package app.scene.seasonal

import app.actor.SeasonalPumpkin
import app.balloon.BalloonFiesta
import app.airplane.CloudLayer
import app.core.DebugFlags
import app.core.Size
import random.RandomSource
import landscape2.Landscape
import landscape2.LandscapeView3
import app.random.RandomUtils
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.DecorSprite
import app.landscape.widgets.PartGroup
import app.landscape.widgets.Snowman
import wind.DynamicWindModel
import yo.lib.sound.ValleySoundController

class ValleyLandscape : Landscape() {
	/**
	 * Other parts may read this field but only this class assigns it, once, in doInit.
	 */
	lateinit var windModel: DynamicWindModel
		private set
	private lateinit var soundController:ValleySoundController;

	/**
	 * The wind model and the sound controller are disposed before the base class, while both are
	 * still set.
	 */
	override fun doDispose() {
		windModel.dispose()
		soundController.dispose()
		super.doDispose()
	}

	override fun doInit() {
		val landscapeView = LandscapeView3(this).also {
			it.setFullWidth(1200)
		}
		scene = landscapeView

		val root = PartGroup()

		if(!DebugFlags.enabled) root.addDebugHelper(this, 1)
		landscapeView.rootPart.addChild(root)
		// The model starts running only if the landscape is already playing. Later changes arrive
		// through doPlayChange.
		windModel = DynamicWindModel()
		windModel.setContext(context)
		windModel.setRunning(isPlay)

		// Parts are added to root in this order, and each gets its own value through setScale4.
		root.addChild(DecorSprite("front", 50f).apply {
			fixed = true
			setScale4(1000f)
		})

		root.addChild(FirTrees().apply {
			setScale4(1000f)
		})

		root.addChild(DecorSprite("stump",50f).apply {
			fixed = true
			setScale4(1000f)
		})
		root.addChild(DecorSprite("hillLeft", 400f).apply {
			fixed = true
			setScale4(1200f)
		})

		val haystack1 = DecorSprite("haystack1", 300f)
		root.addChild(haystack1)
		haystack1.setScale4(1200f)
		val haystack2 = DecorSprite("haystack2", 300f)
		root.addChild(haystack2)
		haystack2.setScale4(1200f)
		val fence = DecorSprite("fence", 250f)
		root.addChild(fence)
		fence.setScale4(1200f)
		val sheep = SheepPasture()
		root.addChild(sheep)
		sheep.setScale4(1500f)
		val barn = DecorSprite("barn", 350f)
		root.addChild(barn)
		barn.setScale4(1200f)
		val windMill = WheelSpinner("windMill", 350f)
		root.addChild(windMill)
		windMill.setScale4(1200f)

		val bridge = DecorSprite("bridge", 1500f)
		bridge.fixed = true
		root.addChild(bridge)
		bridge.setScale4(1200f)
		val bridgeShadow = DecorSprite("bridgeShadow", 1500f)
		bridgeShadow.baseAlpha = 0.5F
		bridgeShadow.fixed = true
		root.addChild(bridgeShadow)
		bridgeShadow.setScale4(1200f)

		val river = RiverWaterPart()
		root.addChild(river)
		river.setScale4(1200f)

		root.addChild(DecorSprite("riverBushRight", 300f).apply {
			fixed = true
			setScale4(1200f)
		})
		// The 1200 given here is later replaced by the setScale4(1500f) call made after the bird
		// flock is added.
		val riverBushLeft = DecorSprite("riverBushLeft", 1000f).apply {
			fixed = true
			setScale4(1200f)
		}
		root.addChild(riverBushLeft)

		// The crows use "hillLeft" and are shifted 500 units along x.
		val birds = CrowFlock(400f, "birds", "hillLeft")
		root.addChild(birds)
		riverBushLeft.setScale4(1500f)
		birds.xOffset = 500f

		root.addChild(DecorSprite("villageHill", 1500f).apply {
			fixed = true
			setScale4(1500f)
		})

		root.addChild(SeasonalLightsScene("village").apply {
			setScale4(1500f)
		})

		root.addChild(DecorSprite("woodland", 2000f).apply {
			fixed = true
			setScale4(1500f)
		})

		root.addChild(DecorSprite("hillRight", 1000f).apply {
			fixed = true
			setScale4(1200f)
		})

		root.addChild(DecorSprite("hillRightFrontForest",1000f).apply {
			fixed = true
			setScale4(1200f)
		})

		root.addChild(DecorSprite("hillRightBackForest",1800f).apply {
			fixed = true
			setScale4(1200f)
		})

		root.addChild(FirLayout().apply {
			setScale4(1200f)
		})

		root.addChild(Snowman("snowman").apply {
			y = 380f
			pseudoZ = 510f
			setScale4(1000f)
		})

		root.addChild(CloudLayer().apply {
			referenceDistance = 1000f
			speedScale = 0.1f
			heightRange = Size(-40f, 380f)
			distanceRange = Size(350f, 1100f)
		})
		// Balloon start positions come from BalloonWindSpeed, and the target x is 450 scaled by
		// the view's scale factor.
		root.addChild(BalloonFiesta("balloons", "hillRight").apply {
			anchorProvider = BalloonWindSpeed(this, landscapeView)
			setTargetX(450f * landscapeView.scaleFactor)
			setScale4(1500f)
		})

		val mountains = MountainLayout()
		root.addChild(mountains)
		mountains.setScale4(2000f)

		root.addChild(SeasonalPumpkin(-50f).apply {
			setScale4(1000f)
			posX = 312f
			posY = 508f
			scaleJitter = 0.1f
			pumpkinScale = 1f
		})

		// WindMillEgg looks up the "windMill" child added above, so it is added only when the egg
		// hunt is enabled.
		if(context.eggHunt.isEnabled) {
			root.addChild(WindMillEgg())
		}

		// Created last, after every part. doPlayChange also calls it, so a play change before
		// doInit would hit an unset lateinit.
		soundController = ValleySoundController(context, windModel)
		soundController.setPlay(isPlay)
		soundController.start()
	}

	override fun doPlayChange(play: Boolean) {
		windModel.setRunning(play)
		soundController.setPlay(play)
	}

	// Picks a start either on the left or on the right side of the scene
	private class BalloonWindSpeed(balloonFiesta: BalloonFiesta, private val view: LandscapeView3) : BalloonFiesta.AnchorProvider(balloonFiesta) {
		/**
		 * There is a 40% chance of an x in 0..350 and otherwise one in 650..1280, both scaled. At
		 * scale 2 that gives 0..700 or 1300..2560. The 350..650 band is never chosen.
		 */
		override fun randomAnchorX(): Float {
			val f: Float
			if (RandomSource.shared.nextDouble() < 0.4) {
				f = RandomUtils.randomFloatBetween(0.0F, 350.0F) * view.scaleFactor
			} else {
				f = RandomUtils.randomFloatBetween(650.0F, 1280.0F) * view.scaleFactor
			}

			return f
		}
	}

}
