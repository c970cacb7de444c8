/*
 * A cloud sprite holding one texture bitmap; setting its depth rescales it through the owning
 * field, and its reported size includes that scale.
 */
package clouds

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion

class Cloud(private val host: CloudField, region: TextureRegion) : DisplayObjectContainer() {
	var body: TextureBitmap = TextureBitmap(region)
	override var pseudoZ = 0f
		set(value) {
			// The host's depth scale shrinks the cloud as pseudoZ grows.
			val scale = host.getDepthScale(value)
			this.scaleX = scale
			this.scaleY = scale
			field = value
		}
	var extraEffect: CloudEffect? = null

	init {
		body.name = "cloud_body"
		addChild(body)
	}

	fun getHeight(): Float {
		return body.getHeight() * this.scaleX
	}

	fun getWidth(): Float {
		return body.getWidth() * this.scaleX
	}

	override fun doDispose() {
		extraEffect?.dispose()
		extraEffect = null
	}

	val windDisplacement: Float
		get() = host.getDepthScale(this.pseudoZ) * host.getWindSpeed()
}
