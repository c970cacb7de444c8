/*
 * Attaches CloudEffect overlays to clouds of the host field, using frames from the atlas, which
 * must be assigned before any spawn. spawnAny adds one effect to a randomly picked cloud in a
 * wind-dependent zone and falls back to the first cloud. spawnStaggered queues an effect for every
 * free cloud through the host's thread controller, with growing delays. A cloud holds at most one
 * effect, tracked through its extraEffect field.
 */
package clouds

import app.random.RandomUtils
import app.random.ShuffleBag
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.TextureAnimation
import kotlin.math.abs
import kotlin.random.Random

class CloudFieldDisposer(private val host: CloudField) {
	
	lateinit var atlas: AtlasRegionMap

	fun reset() {
	}

	private fun pickCloud(): Cloud? {
		val screenHeight = host.height
		val screenWidth = host.width
		val availableClouds = ArrayList<Cloud>()
		for (c in host.activeClouds) {
			val wind = c.windDisplacement
			val body = c.body
			val cloudX = c.x
			val cloudY = c.y
			val cloudW = body.width
			val cloudH = body.height
			val cloudMaxX = cloudX + cloudW
			// The area a cloud must be in depends on wind strength and direction
			var visible: Boolean
			// With weak wind (under 15 either way), a cloud must lie wholly on screen, shifted
			// right by its own width when wind is negative. Stronger wind restricts it to the
			// right half for negative wind or the left half otherwise. For example, with screen
			// width 1000, cloud width 200 and wind 20, x must lie between -200 and 300.
			if (abs(wind) < 15) {
				visible = if (wind < 0) cloudX > cloudW && cloudMaxX < cloudW + screenWidth else cloudX > 0 && cloudMaxX < screenWidth
			} else {
				visible = if (wind < 0) cloudX > screenWidth / 2 && cloudMaxX < cloudW + screenWidth else cloudX > -cloudW && cloudMaxX < screenWidth / 2
			}
			// Clouds more than a screen height plus a quarter of their own height above the top
			// are excluded.
			if (cloudY < -screenHeight - cloudH / 4) {
				visible = false
			}
			if (visible && c.extraEffect == null) {
				availableClouds.add(c)
			}
		}
		if (availableClouds.size == 0) return null
		// The choice is uniform, and because nextFloat stays below 1 the index stays below the
		// list size.
		val index = (Random.nextFloat() * availableClouds.size).toInt()
		return availableClouds[index]
	}

	private fun scheduleSpawn(cloud: Cloud, delay: Long, name: Int) {
		host.threadController.postDelayed({ spawnCloud(cloud, name) }, delay)
	}

	fun spawnCloud(cloud: Cloud, index: Int) {
		// This is checked again here because staggered spawns run later, and the cloud may have
		// gained an effect in the meantime.
		if (cloud.extraEffect != null) return
		// An index of -1 means a random frame index from 0 to one less than the name count, which
		// is 0 to 4 with five names.
		val name = if (index != -1) index else RandomUtils.randomIntInRange(0, cloudNames.size - 1)
		val atlas = atlas
		val frames = atlas.createTextures("amelie")
		val clipSet = TextureAnimation(frames)
		clipSet.isVisible = false
		clipSet.gotoFrame(name)
		val ec = CloudEffect(cloud, clipSet)
		cloud.addChild(ec)
		val body = cloud.body
		val modelFrame = ec.clipSet.frames[name]
		ec.scaleX = body.width / modelFrame.frame.width
		ec.scaleY = body.height / modelFrame.frame.height

		val flipX = Random.nextFloat() < 0.5
		if (flipX) {
			ec.flipX = true
		}
		cloud.extraEffect = ec
	}

	fun spawnAny() {
		var cloud = pickCloud()
		if (cloud == null) {
			val allClouds = host.activeClouds
			if (allClouds.size == 0) return
			cloud = allClouds[0]
			// The fallback cloud gets nothing if it already carries an effect.
			if (cloud.extraEffect != null) return
		}
		spawnCloud(cloud, -1)
	}

	fun spawnStaggered() {
		val allCounds = host.activeClouds
		var skipCount = allCounds.size
		val bag = ShuffleBag(cloudNames.size, 3)
		for (i in allCounds.indices) {
			val c = allCounds[i]
			if (c.extraEffect != null) {
				skipCount++
				continue
			}
			if (i == skipCount) break
			// The delay grows by 400 per list position, counting skipped clouds; for example, the
			// third cloud waits 800.
			val delay = (i * 400).toLong()
			scheduleSpawn(c, delay, bag.next())
		}
	}
	
	companion object {
		private val cloudNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
	}
}
