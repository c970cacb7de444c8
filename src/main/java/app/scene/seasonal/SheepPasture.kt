/*
 * Places a randomly sized sheep flock inside one of two outlines, except in winter. onStart builds
 * the orthographic projector. onAttachSetup then builds the area, the flock and the actor factory,
 * which all share that projector. flockStarted records whether the flock was created, so onDetach
 * disposes only a flock that exists.
 */
package app.scene.seasonal

import random.RandomSource
import navigation.Outline
import landscape2.LandscapePart
import gl.particles.Projection2
import app.random.RandomUtils
import rs.lib.mp.pixi.TextureBitmap as Sprite
import yo.lib.gl.effect.sheep.Sheep
import yo.lib.gl.effect.sheep.SheepArea
import yo.lib.gl.effect.sheep.SheepFlock

class SheepPasture : LandscapePart("sheep") {
	private lateinit var flock: SheepFlock
	private lateinit var actorProjector: Projection2
	private var flockStarted = false

	override fun onStart() {
		val scale = scaleFactor
		// The frustum and ortho scale are given in unscaled units times scaleFactor, so the
		// projection stays in step with the scene's scale.
		actorProjector = Projection2().also {
			it.setFrustum(428f * scale, 600f * scale, 470f * scale, 400f * scale)
			it.orthoScale = 400f * scale
			it.perspectiveEnabled = false
		}
	}

	override fun onAttachSetup() {
		// In winter the flock is never created, and flockStarted stays false. The lateinit flock
		// then remains unset, and onDetach must not touch it.
		if (context.day.seasonId == "winter") return
		flockStarted = true
		// About one attach in five uses the narrow outline, and the rest use the wide one.
		val outline = Outline(if (RandomSource.shared.nextDouble() < 0.2) outlineNarrow else outlineWide)
		val area = SheepArea()
		area.setOutline(outline)
		flock = SheepFlock(landscape, container, area)
		flock.setActorFactory(SheepFactory())
		flock.setProjector(actorProjector)
		flock.vectorScale = scaleFactor
		flock.populate(RandomUtils.randomIntBetween(15, 25))
	}

	override fun onDetach() {
		if (flockStarted) flock.dispose()
	}

	private inner class SheepFactory : SheepFlock.ActorFactory {
		override fun create(): Sheep {
			// Each created sheep gets the sprite found under "SheepShape", with frame mode 2 and
			// the shared projector.
			val dobb = findDob("SheepShape") as Sprite
			dobb.frameMode = 2
			val sheep = Sheep(flock, requiredContext, dobb)
			sheep.scale = 1f
			sheep.projector = actorProjector
			return sheep
		}
	}

	companion object {
		private val outlineWide = doubleArrayOf(779.2, 470.20000000000005, 730.5, 494.65, 598.7, 475.20000000000005, 712.7, 444.70000000000005, 769.7, 435.20000000000005)
		private val outlineNarrow = doubleArrayOf(792.0, 419.5, 596.9, 468.25, 473.75, 432.0)
	}
}
