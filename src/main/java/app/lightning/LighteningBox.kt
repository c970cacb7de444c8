/*
 * Shows one lightning sprite per running bolt inside a sky part. While the part is active, it
 * listens to the context's effect events. The first start event loads the atlas once. Later start
 * events build a sprite from the next frame, store it under the bolt id and place it, and finish
 * events detach it and drop it. updateLayout scales every stored sprite to the box height.
 */
package app.lightning

import app.bolt.BoltEvent
import app.sky.Sky
import app.sky.SkyPart
import text.CharClass
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.task.Task2
import random.RandomSource

class LighteningBox(sky: Sky): SkyPart(sky) {
	companion object {
	}

	/**
	 * Assigned only after a load with no error, and reading it before then throws.
	 */
	private lateinit var atlas: AtlasRegionMap
	private var textureLoader: TextureAtlasLoadTask? = null

	private val boltToLightening = HashMap<String, DisplayObject>()
	/**
	 * Cycles through 1 to 6, and each bolt uses image frameIndex + 1, so the images used are 2
	 * through 7.
	 */
	private var frameIndex = 1

	fun createLighteningSprite(index: Int): LighteningSprite {
		val bitmap = atlas.requireImage("lightening_" + CharClass.pad(index))
		return LighteningSprite(bitmap)
	}

	fun isAtlasLoaded(): Boolean {
		return ::atlas.isInitialized
	}

	fun loadTexture(): TextureAtlasLoadTask {
		// Returns the existing task whether it has finished, is still running or has failed, so
		// the atlas is requested at most once.
		if (textureLoader != null) return textureLoader!!
		var loader = TextureAtlasLoadTask(checkNotNull(stage).renderer, "landscape/sky/lightening", 2)
		textureLoader = loader
		loader.onFinishCallback = textureLoadFinishListener
		loader.start()
		return loader
	}

	override fun onActiveChanged(value: Boolean) {
		val stochastic = context.effects
		if (value) {
			stochastic.onStart.addListener(textureRequestListener)
			stochastic.onStart.addListener(boltStartListener)
			stochastic.onBoltFinish.addListener(boltFinishListener)
			stochastic.onBoltFlashStart.addListener(boltTickListener)
			// Detaches sprites left over from an earlier active period. Their map entries stay
			// until that bolt's finish event, which then logs that no parent was found.
			for (uin in boltToLightening.keys) {
				val lightening = checkNotNull(boltToLightening[uin])
				if (lightening.parent != null) {
					removeChild(lightening)
				}
			}
		}
		else {
			stochastic.onStart.removeListener(textureRequestListener)
			stochastic.onStart.removeListener(boltStartListener)
			stochastic.onBoltFinish.removeListener(boltFinishListener)
			stochastic.onBoltFlashStart.removeListener(boltTickListener)
		}
	}

	private val textureRequestListener = ObjectEventListener<BoltEvent> { value ->
		if (textureLoader == null) {
			loadTexture()
		}
	}

	private val textureLoadFinishListener = Task2.OnFinishCallback { e ->
		val loader = checkNotNull(textureLoader)
		// On error the atlas stays unset and textureLoader stays non-null, so no second load
		// starts and later bolt starts keep returning early.
		if (loader.error != null) {
			Log2.error("LighteningBox texture load error...\n" + loader.error)
			return@OnFinishCallback
		}
		atlas = loader.requireAtlas()
	}

	private val boltStartListener = ObjectEventListener<BoltEvent> { value ->
		if (textureLoader == null) return@ObjectEventListener
		val bolt = value.bolt
		val loader = checkNotNull(textureLoader)
		// A bolt that starts while the atlas is still loading gets no sprite.
		if (loader.isRunning) {
			return@ObjectEventListener
		}
		if (loader.error != null) {
			return@ObjectEventListener
		}
		val bitmap = atlas.requireImage("lightening_" + CharClass.pad(frameIndex + 1))
		// Trace: frameIndex 6 picks image 7, then becomes 7 and wraps to 1, so the next bolt picks
		// image 2.
		frameIndex++
		if (frameIndex == 7) {
			frameIndex = 1
		}
		val lightening: DisplayObject = LighteningSprite(bitmap)
		if (boltToLightening[bolt.toString()] != null) {
			Log2.error("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
		}
		boltToLightening[bolt.id] = lightening
		addChild(lightening)
		// Centres the sprite at (phaseOffset + 1) / 2 of the width. With width 800 and a 100-wide
		// bitmap, offset 0 gives x 350 and offset 1 gives 750.
		lightening.x = width * (bolt.phaseOffset + 1) / 2 - bitmap.width / 2
		layoutChildren()
	}

	private val boltFinishListener = ObjectEventListener<BoltEvent> ({ value: BoltEvent ->
		if (textureLoader == null) return@ObjectEventListener
		var bolt = value.bolt
		// Bolts that got no sprite, such as those started while the atlas was loading, are ignored
		// here.
		var lightening = boltToLightening[bolt.id] ?: return@ObjectEventListener

		if (lightening.parent != null) {
			removeChild(lightening)
		}
		else {
			Log2.error("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.id)
		}
		boltToLightening.remove(bolt.id)
	})

	private val boltTickListener = ObjectEventListener<BoltEvent> ({ value: BoltEvent ->
		if (textureLoader == null) return@ObjectEventListener
	})

	override fun updateLayout() {
		for (uin in boltToLightening.keys) {
			// The cast holds because boltStartListener stores only LighteningSprite values.
			val element = checkNotNull(boltToLightening[uin]) as LighteningSprite

			// Makes the sprite 5% taller than the box: height 400 and a 200-high bitmap give scale
			// 2.1. When the first random draw is below 0.4, half of a second draw is subtracted,
			// and both draws are new on every layout call.
			var scale = (height + height * 0.05f) / element.body.height
			val random = RandomSource
			if (random.nextFloat() < 0.4f) {
				scale -= random.nextFloat() / 2
			}

			element.scaleX = scale
			element.scaleY = scale
			// Uses the unscaled bitmap height, so this lift does not change with the scale.
			element.y = -element.body.height * 0.1f
		}
	}
}
