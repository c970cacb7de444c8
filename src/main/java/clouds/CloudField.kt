/*
 * Maintains a field of drifting cloud sprites whose count follows two densities: a top set for the
 * current cloud state and a bottom set for the next, with the surplus cross-faded by a phase.
 * Setters only record pending work and invalidate, and onRenderStart later recounts clouds,
 * applies alpha and applies the shared color array, in that order. Clouds are recycled through a
 * pool whose leading slots match the active list, so returned clouds are reused before new ones
 * are built. tick moves every active cloud sideways by wind scaled by its depth, wrapping at the
 * edges.
 */
package clouds

import app.telemetry.CrashReporting
import text.CharClass
import app.ui3.ContainerPart
import color.ColorTransform
import app.log3.AppLog
import app.core.DebugFlags
import app.core.Size
import math.MathUtil
import random.RandomSource
import rs.lib.mp.pixi.AtlasRegionMap
import kotlin.math.max

class CloudField(private val atlas: AtlasRegionMap, private val myTexturePrefix: String, bagSize: Int) : ContainerPart() {
	private var topDensity = 0.5f
	private var bottomDensity = 0.5f
	private var topOffset = 0f
	private var bottomOffset = 0f
	private var myTopCloudCount = 0
	private var myBottomCloudCount = 0
	/**
	 * Multiplied by elapsed seconds (dt / 1000) and a cloud's depth scale in moveCloud; negative
	 * values move clouds left.
	 */
	private var windSpeed = -12f
	/**
	 * Its next() value, padded by CharClass.pad and appended to the texture prefix, picks the
	 * atlas region for each new cloud.
	 */
	private val colorTransform =
		app.random.ShuffleBag(
			bagSize,
			bagSize,
			bagSize
		)
	private val extraHeight = 400f
	/**
	 * Numerator of getDepthScale; setTimeScale(1, 4000) stores 4000, giving scale 4 at pseudoZ
	 * 1000 and 0.2 at 20000.
	 */
	private var timeScale = 1f
	/**
	 * One array shared by all clouds: callers fill it through getColorArray, and takeCloud and
	 * applyCloudColors hand it to each cloud.
	 */
	private val colorArray = ColorTransform.create()
	private val container = ContainerPart()
	private var altitudeRange = Size(1000f, 20000f)
	private val disposer = CloudFieldDisposer(this)
	private var initialized = false
	/**
	 * These three flags are false while their work is pending; setters clear them and
	 * onRenderStart sets them back after doing the work.
	 */
	private var alphaDirty = false
	private var densityDirty = false
	private var colorDirty = false
	@JvmField
	val activeClouds: ArrayList<Cloud> = ArrayList<Cloud>()
	/**
	 * Every cloud ever created; slots below activeClouds.size hold exactly the active clouds and
	 * later slots hold idle ones for takeCloud.
	 */
	private val pooledClouds = ArrayList<Cloud?>()
	private var cloudPhase = 1f

	/**
	 * Clouds whose alpha follows cloudPhase; updateCloudCount keeps their number at the gap
	 * between the top and bottom counts, and each must also be in activeClouds.
	 */
	private val fadingClouds = ArrayList<Cloud>()

	init {
		this.name = "ClassicCloudField"
		this.addChild(this.container)
	}

	private fun addCloud(cloud: Cloud) {
		this.container.addChild(cloud)
		this.activeClouds.add(cloud)
	}

	/**
	 * Counts use the container height less each offset; e.g. width 1000, height 1400 and density
	 * 0.75 give 52. The larger count stays on screen and the difference is faded.
	 */
	private fun updateCloudCount() {
		val y1 = this.container.getHeight() - topOffset
		val newTopCloudsCount = this.calcCloudCount(this.topDensity, y1)
		val y2 = this.container.getHeight() - bottomOffset
		val newBottomCloudsCount = this.calcCloudCount(this.bottomDensity, y2)
		// Matching counts return early, so repeated calls keep the current fading set.
		if (this.myTopCloudCount == newTopCloudsCount && this.myBottomCloudCount == newBottomCloudsCount) return
		this.myTopCloudCount = newTopCloudsCount
		this.myBottomCloudCount = newBottomCloudsCount
		val cloudCount = max(newTopCloudsCount, newBottomCloudsCount)
		val fadeCount = cloudCount - kotlin.math.min(newTopCloudsCount, newBottomCloudsCount)
		var i = 0
		var n = this.fadingClouds.size
		// Fully opaque clouds no longer need fading and leave the list; the index steps back so
		// the shifted element is not skipped.
		while (i < n) {
			val cloud = this.fadingClouds[i]
			if (!this.activeClouds.contains(cloud)) {
				throw IllegalStateException("cloud is missing in myClouds")
			}
			if (cloud.alpha == 1f) {
				this.fadingClouds.removeAt(i)
				i--
				n--
			}
			i++
		}
		// Surplus is taken from the fading tail first, and alpha is reset to 1 so a reused cloud
		// comes back opaque.
		var removeCount = max(0, this.activeClouds.size - cloudCount)
		i = 0
		n = this.fadingClouds.size
		while (i < n && removeCount != 0) {
			val cloud: Cloud = this.fadingClouds.removeAt(this.fadingClouds.size-1)
			if (!this.activeClouds.contains(cloud)) {
				throw RuntimeException("cloud is missing in myClouds")
			}
			this.removeCloud(cloud)
			removeCount--
			cloud.alpha = 1f
			i++
		}
		if (removeCount > this.activeClouds.size) {
			throw RuntimeException("Unexpected removeCount=" + removeCount + ", myClouds.size()=" + this.activeClouds.size)
		}
		// Any remaining surplus comes off the end of activeClouds.
		run {
			i = 0
			while (i < removeCount) {
				val cloud = this.activeClouds[this.activeClouds.size - 1]
				this.removeCloud(cloud)
				i++
			}
		}
		// New clouds fill the band of the larger set, so that set's offset is used.
		val cloudOffset = if (newTopCloudsCount > newBottomCloudsCount) topOffset else bottomOffset
		if (cloudCount > this.activeClouds.size) {
			n = cloudCount - this.activeClouds.size
			i = 0
			while (i < n) {
				val cloud = this.obtainCloud()
				this.addCloud(cloud)
				// x runs from one cloud width past the left edge to one width past the right edge
				// around 0; y runs from -offset - cloud height up to -container height.
				val x = -cloud.getWidth() + (this.getWidth() + 2F * cloud.getWidth()) * RandomSource.nextFloat() - this.getWidth() / 2F
				val y = -cloudOffset - cloud.getHeight() - (this.container.getHeight() - cloudOffset - cloud.getHeight()) * RandomSource.nextFloat()
				cloud.x = x
				cloud.y = y
				// New clouds join the fading set first until it reaches fadeCount.
				if (this.fadingClouds.size < fadeCount) {
					this.fadingClouds.add(cloud)
				}
				i++
			}
		}
		// If still short, start at a random active index and walk forward with wrap-around to the
		// first cloud not yet fading; e.g. size 5 and start 3 check 3, 4, 0, 1, 2.
		if (this.fadingClouds.size < fadeCount) {
			n = fadeCount - this.fadingClouds.size
			i = 0
			while (i < n) {
				var j = (RandomSource.nextFloat() * this.activeClouds.size).toInt()
				val size = this.activeClouds.size
				var k = 0
				while (k < size) {
					val cloud = this.activeClouds[(j + k) % size]
					if (!this.fadingClouds.contains(cloud)) {
						this.fadingClouds.add(cloud)
						break
					}
					k++
				}
				i++
			}
		}
	}

	/**
	 * The loop runs the original count of times and always removes index 0, since each removal
	 * shifts the list down.
	 */
	private fun removeAllClouds() {
		for (i in this.activeClouds.indices) {
			this.removeCloud(this.activeClouds[0])
		}
		this.fadingClouds.clear()
		this.myTopCloudCount = 0
		this.myBottomCloudCount = 0
	}

	/**
	 * Width times height, divided by 20000, times density, truncated; zero or NaN density gives 0,
	 * with a warning for NaN.
	 */
	private fun calcCloudCount(density: Float, topHeight: Float): Int {
		if (density == 0f) return 0
		if (density.isNaN()) {
			AppLog.warn("MaggieCloudField.createClouds(), density is NaN")
			return 0
		}
		return (this.getWidth() * topHeight / 20000F * density).toInt()
	}

	private fun createCloud(): Cloud {
		val index = colorTransform.next()
		val textureId = myTexturePrefix + CharClass.pad(index)
		val region = atlas.getRegion(textureId)
		return Cloud(this, checkNotNull(region))
	}

	/**
	 * Resets alpha and visibility and draws a fresh depth, which also rescales the cloud through
	 * its pseudoZ setter.
	 */
	private fun obtainCloud(): Cloud {
		val cloud = this.takeCloud()
		cloud.alpha = 1f
		cloud.isVisible = true
		cloud.pseudoZ = this.randomPseudoZ()
		return cloud
	}

	/**
	 * min + r * (max - min); with range 1000 to 20000 and r 0.5 this gives 10500.
	 */
	private fun randomPseudoZ(): Float {
		return this.altitudeRange.min + RandomSource.nextFloat() * (this.altitudeRange.max - this.altitudeRange.min)
	}

	private fun applyAlpha() {
		// Fading clouds use the phase as alpha and fade in as it rises; when the bottom count is
		// smaller they use 1 - phase and fade out instead.
		var alpha = this.cloudPhase
		if (this.myBottomCloudCount < this.myTopCloudCount) alpha = 1 - alpha
		for (cloud in this.fadingClouds) {
			cloud.alpha = alpha
			// A cloud that becomes visible again also gets the current color array reapplied.
			if (alpha != 0f && !cloud.isVisible) {
				cloud.isVisible = true
				cloud.setColorTransform(colorArray)
			}
		}
	}

	/**
	 * Moves the cloud into the first idle pool slot to keep the pool order: with active [A,B,C]
	 * and pool [A,B,C,D], removing B leaves active [A,C] and pool [A,C,B,D], so takeCloud reuses B
	 * next.
	 */
	private fun removeCloud(cloud: Cloud) {
		val index = this.activeClouds.indexOf(cloud)
		this.activeClouds.removeAt(index)
		val pooledIndex = this.pooledClouds.indexOf(cloud)
		val lastElementIndex = this.activeClouds.size
		this.pooledClouds[pooledIndex] = this.pooledClouds[lastElementIndex]
		this.pooledClouds[lastElementIndex] = cloud
		this.container.removeChild(cloud)
		this.fadingClouds.remove(cloud)
	}

	/**
	 * Reuses the idle slot just past the active ones, or builds a cloud and appends it when none
	 * is idle; the caller must then add it to activeClouds to keep the pool order.
	 */
	private fun takeCloud(): Cloud {
		val pooledIndex = this.activeClouds.size
		val cloud: Cloud?
		if (this.pooledClouds.size > pooledIndex) {
			cloud = this.pooledClouds[pooledIndex]
			cloud!!.isVisible = true
		} else {
			cloud = createCloud()
			cloud.name =
				"cloud_" + (this.pooledClouds.size + 1)
			this.pooledClouds.add(cloud)
		}
		cloud.setColorTransform(this.colorArray)
		return cloud
	}

	fun getActiveClouds(): ArrayList<Cloud> {
		return this.activeClouds
	}

	fun setTimeScale(r: Float, dt: Float) {
		this.timeScale = r * dt
	}

	/**
	 * Moves cloud elements with parallax effect related to time elapsed
	 */
	private fun moveCloud(cloud: Cloud, dt: Float) {
		// Shift is wind × seconds × depth scale; e.g. -12 over 1000 ms at scale 4 moves 48 left. A
		// cloud fully past one half-width edge wraps to just beyond the other.
		var x = cloud.x
		val delta = this.windSpeed * (dt / 1000) * this.getDepthScale(cloud.pseudoZ)
		x += delta
		if (x + cloud.getWidth() < -this.getWidth() / 2) {
			x = this.getWidth() / 2
		} else if (x > this.getWidth() / 2) {
			x = -this.getWidth() / 2 - cloud.getWidth()
		}
		if (x != cloud.x) cloud.x = x
	}

	fun getDisposer(): CloudFieldDisposer {
		return disposer
	}

	/**
	 * Used for both cloud scale and wind displacement, so farther clouds are drawn smaller and
	 * move slower.
	 */
	fun getDepthScale(z: Float): Float {
		return this.timeScale / z
	}

	fun getWindSpeed(): Float {
		return this.windSpeed
	}

	fun setTopDensity(density: Float) {
		// Values below 0 or above 1.5 are logged and ignored; a real change marks a recount
		// pending and invalidates.
		if (density < 0 || density > MAX_DENSITY) {
			AppLog.warn("Illegal argument value, density = " + density)
			return
		}
		if (this.topDensity == density) return
		this.topDensity = density
		this.densityDirty = false
		this.invalidate()
	}

	fun setTopOffset(offset: Float) {
		if (this.topOffset == offset) return
		this.topOffset = offset
		this.densityDirty = false
		this.invalidate()
	}

	fun setBottomDensity(density: Float) {
		if (density < 0 || density > MAX_DENSITY) {
			AppLog.warn("Illegal argument value, density = " + density)
			return
		}
		if (this.bottomDensity == density) return
		this.bottomDensity = density
		this.densityDirty = false
		this.invalidate()
	}

	fun setBottomOffset(offset: Float) {
		if (this.bottomOffset == offset) return
		this.bottomOffset = offset
		this.densityDirty = false
		this.invalidate()
	}

	fun getColorArray(): FloatArray {
		return this.colorArray
	}

	fun setWindSpeed(windSpeed: Float) {
		this.windSpeed = windSpeed
	}

	/**
	 * A changed phase marks only alpha work pending, so the next render reapplies alpha without a
	 * recount.
	 */
	fun setCloudPhase(phase: Float) {
		if (this.cloudPhase == phase) return
		this.cloudPhase = phase
		this.alphaDirty = false
		this.invalidate()
	}

	/**
	 * Only clouds obtained later use the new range; existing clouds keep their depth.
	 */
	fun setAltitudeRange(altitudeRange: Size) {
		if (this.altitudeRange == altitudeRange) return
		this.altitudeRange = altitudeRange
	}

	override fun setSize(width: Float, height: Float) {
		// Approximately equal sizes are ignored; the content area reaches extraHeight (400) above
		// the visible height.
		if (MathUtil.approxEqual(this.getWidth(), width) && MathUtil.approxEqual(this.getHeight(), height)) return
		super.setSize(width, height)
		val left = width / 2
		val top = height + this.extraHeight
		// Runs only when no recount is pending. It resizes the top set at once, dropping clouds
		// above -top while the active list is larger than the new top count, then adding any
		// missing clouds.
		if (this.densityDirty) {
			if (DebugFlags.checks && height < 0) {
				CrashReporting.setFloatKey("width", width)
				CrashReporting.setFloatKey("height", height)
				CrashReporting.recordException(IllegalStateException("height is less than zero"))
			}
			val remove: MutableList<Cloud> = mutableListOf()
			val yDelta = top - this.topOffset
			val newCloudTopCount = this.calcCloudCount(this.topDensity, yDelta)
			val topY = -top
			var i = 0
			val n = this.activeClouds.size
			while (i < n) {
				val cloud = this.activeClouds[i]
				// remove more clouds if it should be removed
				if ((remove.size + newCloudTopCount < this.activeClouds.size) && cloud.y < topY) {
					remove.add(cloud)
				}
				i++
			}
			i = 0
			val n1 = remove.size
			while (i < n1) {
				this.removeCloud(remove[i])
				i++
			}
			if (!this.container.getHeight().isNaN()) {
				if (newCloudTopCount > this.activeClouds.size) {
					// add few more clouds
					var i1 = 0
					val n2 = newCloudTopCount - this.activeClouds.size
					while (i1 < n2) {
						val cloud = this.obtainCloud()
						this.addCloud(cloud)
						// Added clouds get the same horizontal spread as in updateCloudCount, with
						// y from topY downward by up to height minus the container's y.
						val x = -cloud.getWidth() + (width + 2 * cloud.getWidth()) * RandomSource.nextFloat() - width / 2
						var yDelta = height - this.container.y
						if (yDelta <= 0) {
							AppLog.warn("yDelta < 0")
						}
						val y = topY + yDelta * RandomSource.nextFloat()
						cloud.x = x
						cloud.y = y
						i1++
					}
				}
			}
		}
		this.container.setBounds(left, height, width, top)
	}

	override fun doDispose() {
		this.disposer.reset()
		for (i in this.activeClouds.indices) {
			val cloud: Cloud = this.activeClouds[0]
			if (!cloud.isDisposed) cloud.dispose()
		}
		this.pooledClouds.clear()
		this.activeClouds.clear()
		this.fadingClouds.clear()
		super.doDispose()
	}

	override fun invalidateColorTransform() {
		this.colorDirty = false
		this.invalidate()
	}

	/**
	 * The first render rebuilds from scratch. Later renders do only pending work: a recount also
	 * redoes alpha and colors, otherwise a pending alpha runs alone, and a pending color is
	 * applied last.
	 */
	override fun onRenderStart() {
		if (!this.initialized) {
			this.initialized = true
			this.rebuildClouds()
			return
		}
		if (!this.densityDirty) {
			this.densityDirty = true
			this.updateCloudCount()
			this.applyAlpha()
			this.applyCloudColors()
		} else if (!this.alphaDirty) {
			this.alphaDirty = true
			this.applyAlpha()
		}
		if (!this.colorDirty) {
			this.colorDirty = true
			this.applyCloudColors()
		}
	}

	/**
	 * Clearing first leaves an empty field with stored counts of 0, so the recount builds the set
	 * from nothing.
	 */
	private fun rebuildClouds() {
		this.removeAllClouds()
		this.updateCloudCount()
		this.applyAlpha()
		this.applyCloudColors()
	}

	private fun applyCloudColors() {
		for (cloud in this.activeClouds) {
			cloud.setColorTransform(this.colorArray)
		}
	}

	fun tick(dt: Long) {
		for (cloud in this.activeClouds) {
			this.moveCloud(cloud, dt.toFloat())
		}
	}

	companion object {
		private const val MAX_DENSITY = 1.5f
	}
}
