/*
 * Drives a CloudField from the weather model: the current cloud mode sets the field's top density
 * and offset, the next mode sets the bottom ones, and the transition phase cross-fades between
 * them. Layout passes size the field, set the wind and blend colors from the overlay tint and the
 * mist cover. A ticker listener, registered at construction and removed on dispose, advances cloud
 * motion on each tick. An animator exists while the part is on stage and follows the effective
 * play state.
 */
package clouds

import rs.lib.mp.event.DeltaEvent

import color.AlphaColor
import color.ColorTransform
import color.ColorUtil
import app.core.DebugFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRegionMap
import app.sky.Sky
import app.sky.SkyPart
import gradient.SkyDebugInfo

class SkyClouds(sky: Sky, atlas: AtlasRegionMap) : SkyPart(sky) {

	private var animator: CloudAnimator? = null
	private var colorSeed = 5
	private var texturePrefix = "cloud"
	private val cloudField = CloudField(atlas, texturePrefix, colorSeed)
	private var windScale = 1f
	private val tmpColor = AlphaColor()
	private val skyListener: ObjectEventListener<Any>

	/**
	 * Keyed by cloud mode; 'clear' and 'overcast' never reach a lookup, and any other mode missing
	 * here makes getTemplate throw.
	 */
	private val templates by lazy {
		val map = HashMap<String, CloudTemplate>()
		map["fair"] = CloudTemplate(10f, 0.075f)
		map["partlyCloudy"] = CloudTemplate(10f, 0.75f)
		map["mostlyCloudy"] = CloudTemplate(52f, 1.5f)
		map
	}

	init {
		skyListener = SkyModelListener(sky, this)
		// The time scale is set before any cloud gets a depth, since the pseudoZ setter reads it
		// for scaling.
		cloudField.setTimeScale(1f, 4000f)
		cloudField.setAltitudeRange(app.core.Size(1000f, 20000f))
		addChild(cloudField)
		context.renderer.ticker.onTick.add(skyListener)
	}

	private fun getTemplate(cloudMode: String): CloudTemplate {
		return getTemplates()[cloudMode] ?: throw RuntimeException("clouds template not found, cloudsMode=\"$cloudMode\"")
	}

	@JvmName("templatesMap")
	private fun getTemplates(): HashMap<String, CloudTemplate> {
		return templates
	}

	/**
	 * Offsets are set before densities, and each setter marks a recount pending only when its
	 * value changes. A missing mode, 'clear' or 'overcast' gives that set density 0, so it has no
	 * clouds.
	 */
	private fun updateCloudTemplate() {
		val weatherSky = context.momentModel.weather.sky
		val cloudsMode = weatherSky.clouds.value
		val cloudsModeNext = weatherSky.cloudsNext.value
		var topDensity = 0f
		var topOffset = 0f
		if (cloudsMode != null && cloudsMode != "clear" && cloudsMode != "overcast") {
			val template = getTemplate(cloudsMode)
			topDensity = template.density()
			topOffset = template.offset()
		}
		cloudField.setTopOffset(topOffset)
		cloudField.setTopDensity(topDensity)
		var bottomDensity = 0f
		var bottomOffset = 0f
		if (cloudsModeNext != null && cloudsModeNext != "clear" && cloudsModeNext != "overcast") {
			val template = getTemplate(cloudsModeNext)
			bottomDensity = template.density()
			bottomOffset = template.offset()
		}
		cloudField.setBottomOffset(bottomOffset)
		cloudField.setBottomDensity(bottomDensity)
		// Phase matters only while the modes differ; when they are equal, top and bottom counts
		// match and nothing fades.
		var cloudPhase = 0f
		if (cloudsMode != cloudsModeNext) {
			cloudPhase = weatherSky.cloudsTransitionPhase
		}
		cloudField.setCloudPhase(cloudPhase)
		// The field recounts at once rather than at the next validation pass.
		cloudField.invalidateLayout()
		cloudField.invalidate()
		// Field opacity starts at 0.2 and rises with the sky's white alpha; e.g. 0.5 gives 0.6.
		cloudField.alpha = 0.2f + 0.8f * skyModel.whiteAlpha
	}

	/**
	 * Samples the mist cover at half height; a zero sample alpha leaves cloudColor 0, otherwise
	 * the sample color carries that alpha. The blend is written into the field's shared array,
	 * then the field is flagged to reapply it.
	 */
	private fun updateColor() {
		val tint = context.weather.overlayColor
		val y = this.getHeight() / 2
		val sample = skyModel.mistCover.getAlphaColor(y, tmpColor)
		var cloudColor = 0
		val cloudAlpha = sample.alpha
		if (cloudAlpha != 0f) cloudColor = ColorUtil.withAlpha(sample.color, cloudAlpha)
		ColorTransform.setBlend(cloudField.getColorArray(), tint, cloudColor)
		cloudField.invalidateColorTransform()
	}

	private fun updatePlay() {
		val play = this.isEffectivePlay()
		cloudField.isPlay = play
		animator?.setSceneActive(play)
	}

	/**
	 * A context delta or showAll refreshes the template; invalidation follows for showAll, an all
	 * or weather change, or a light change while the field is visible.
	 */
	override fun onSkyModelDelta(e: DeltaEvent) {
		val info = e.delta as SkyDebugInfo
		val delta = info.contextDelta
		if (delta != null || info.showAll) {
			updateCloudTemplate()
		}
		if (info.showAll) {
			this.invalidate()
		} else if (delta != null) {
			if (delta.all || delta.weather) {
				this.invalidate()
			} else if (delta.light && cloudField.isVisible) {
				this.invalidate()
			}
		}
	}

	fun getAnimator(): CloudAnimator? {
		return animator
	}

	fun getCloudField(): CloudField {
		return cloudField
	}

	override fun doDispose() {
		val ticker = context.renderer.ticker
		ticker.onTick.remove(skyListener)
		super.doDispose()
	}

	override fun doStageAdded() {
		super.doStageAdded()
		// Created on each stage add and disposed on removal; it is null before the first add, so
		// updatePlay uses a safe call.
		animator = CloudAnimator(this)
	}

	override fun doStageRemoved() {
		super.doStageRemoved()
		animator?.dispose()
	}

	override fun isActive(): Boolean {
		return super.isActive()
	}

	override fun onActiveChanged(value: Boolean) {
		this.updatePlay()
	}

	override fun onPlayChanged(play: Boolean) {
		this.updatePlay()
	}

	override fun updateLayout() {
		cloudField.x = 0f
		cloudField.y = 0f
		cloudField.setSize(this.getWidth(), this.getHeight())
		// Wind is 2 × windScale × the ticker's elapsed value ÷ DebugFlags.scale; e.g. 1, 16 and 1
		// give 32. Colors and play state are refreshed afterwards.
		val windSpeed = 2f * this.windScale * context.renderer.ticker.elapsed / DebugFlags.scale
		cloudField.setWindSpeed(windSpeed)
		this.updateColor()
		this.updatePlay()
	}

	override fun setActive(value: Boolean) {
		// Only a real change goes on, and becoming active reloads the template from the current
		// weather.
		if (this.isActive() == value) return
		super.setActive(value)
		if (value) {
			this.updateCloudTemplate()
		}
	}

	/**
	 * Receives the ticker event as a Number, converts it to a Long dt and passes it to the field's
	 * tick.
	 */
	private class SkyModelListener(private val sky: Sky, private val clouds: SkyClouds) : ObjectEventListener<Any> {

		fun onTick(dt: Long) {
			clouds.getCloudField().tick(dt)
		}

		override fun onEvent(event: Any) {
			onTick((event as Number).toLong())
		}

	}
}
