package cafe

import app.street.StreetLife
import app.time.NotificationLayoutConfig
import interpolation.Interpolator2
import interpolation.LinearInterpolator2
import interpolation.Point2
import landscape.LandscapeDelta
import random.RandomSource
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DataEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import house.room.SceneLayer
import app.core.Log2
import app.core.Size
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.part.Precipitation

class CafeManager(private val streetLife: StreetLife) {
	private var containerName: String? = null
	private var lightingState: SceneLayer? = null
	var changeEvent = EventDispatcher()
	var randomTimer = Size(30_000f, 60_000f)
	private var startHour = 9f
	/**
	 * End hour before start hour: lamp hours span midnight, from 9 to 1.
	 */
	private var endHour = 1f
	private val tables = ArrayList<CafeTable>()
	val chairs = ArrayList<CafeChairLocation>()
	private val landscapeListener: ObjectEventListener<DataEvent>
	private var lampsOn = false

	init {
		landscapeListener = ObjectEventListener {
			val delta = it.data as LandscapeDelta
			if (delta.day) {
				applyLighting()
			}
			// Lamp state is re-checked on every landscape change, and changeEvent fires only when
			// it flips.
			val lampsOn = isInLampHours()
			if (this.lampsOn != lampsOn) {
				this.lampsOn = lampsOn
				changeEvent.dispatch(null)
			}
		}
		streetLife.context2.changeEvent.add(landscapeListener)
		// Sets the initial lamp state so the first change event reports only a real flip.
		lampsOn = isInLampHours()
	}

	private fun isInLampHours(): Boolean {
		val hour = streetLife.context2.moment.localRealHour
		return NotificationLayoutConfig.isHourInRange(hour, startHour, endHour)
	}
	

	fun addChair(chair: CafeChairLocation) {
		chairs.add(chair)
		streetLife.registerLocation(chair)
	}

	fun addTable(table: CafeTable) {
		tables.add(table)
	}

	fun updateVases() {
		var root = streetLife.container
		val containerName = containerName
		if (containerName != null) {
			root = root.getChildByName(containerName) as DisplayObjectContainer
		}
		val seasonId = streetLife.context2.day.seasonId
		val seasonSupports = seasonId != "winter" && seasonId != "naked"
		for (table in tables) {
			val tableMc = root.getChildByName(table.name) as DisplayObjectContainer
			val vaseSprite = tableMc.getChildByName("vase")
			// Winter and naked seasons hide every vase; in other seasons each vase is hidden with
			// about a 10% chance. Vases are only hidden here, never shown again.
			if (!seasonSupports || RandomSource.instance.nextValue() < 0.1) {
				vaseSprite.isVisible = false
			}
		}
	}

	fun releaseChairs() {
		for (i in chairs.indices) {
			val chair = chairs[i]
			chair.isActive = false
		}
	}

	fun dispose() {
		streetLife.context2.changeEvent.remove(landscapeListener)
	}

	private fun applyLighting() {
		// Lighting is applied only once a layer has been set through setLightingState.
		if (lightingState == null) return
		updateLightingState()
	}

	private fun updateLightingState() {
		val lightingState = lightingState ?: throw IllegalStateException("Required value was null.")
		lightingState.renderer.timeSleep = endHour
		lightingState.renderer.timeWake = startHour
	}

	/**
	 * Return a coefficient of occupancy for this very moment
	 * @return 0..1
	 */
	val scheduleValue: Float
		get() {
			val momentWorld = streetLife.context2.momentModel
			val weekDay = momentWorld.day.weekDay
			// Weekday 0 takes the Sunday curve, 5 Friday and 6 Saturday; any other day uses the
			// weekday curve.
			var curve: Interpolator2 = weekdayCurve
			when (weekDay) {
				0 -> curve = sundayCurve
				5 -> curve = fridayCurve
				6 -> curve = saturdayCurve
			}
			val hour = momentWorld.moment.localRealHour
			// The weekday curve at hour 12.5 gives 0.45, halfway between 0.2 at 12 and 0.7 at 13.
			return curve.valueAt(hour) as Float
		}
	val chairCount: Int
		get() = chairs.size
	/**
	 * Returns the second and the third chair.
	 */
	val chairsArray: Array<CafeChairLocation?>
		get() = arrayOf(chairs[1], chairs[2])

	fun isComfortableWeather(): Boolean {
		val weatherMoment: MomentWeather = streetLife.context2.weatherModel
		val temperature = weatherMoment.feelsLikeTemperature.safeValue
		val precipitation: Precipitation = weatherMoment.sky.precipitation
		// Rain, hail or a feels-like temperature below -5 makes the weather uncomfortable.
		val bad = precipitation.isRain() || precipitation.isHail() || temperature < -5
		return !bad
	}

	fun isLampsOn(): Boolean {
		return lampsOn
	}

	fun chooseChair(occupied: Boolean): CafeChairLocation? {
		if (!occupied) {
			// Unoccupied case: a uniform index in 0..size-1, taken whether or not the chair is in
			// use; with an empty chair list this indexes 0 and throws.
			val idx = (chairs.size * RandomSource.instance.nextValue()).toInt()
			return chairs[idx]
		}
		// pick from free chairs only
		val occupiedCount = countOccupiedChairs()
		var numFreeChairs = chairs.size - occupiedCount
		var chair: CafeChairLocation
		if (numFreeChairs == 0) return null
		var i = 0
		// Picks the n-th free chair in list order; with 3 free chairs and a random value of 0.7
		// the count is 2, so the third free chair is returned.
		var count = (numFreeChairs * RandomSource.instance.nextValue()).toInt()
		while (i < chairs.size) {
			chair = chairs[i]
			if (chair.occupant != null) {
				i++
				continue
			}
			if (count == 0) return chair
			count--
			i++
		}
		
		// Reached only if the occupied count changed between counting and scanning, since count is
		// always below the number of free chairs.
		Log2.error("randomiseChair(), unexpected code reach")
		return null
	}

	private fun countOccupiedChairs(): Int {
		var result = 0
		for (i in chairs.indices) {
			val chair = chairs[i]
			if (chair.occupant != null) {
				result++
			}
		}
		return result
	}

	fun setContainerName(name: String?) {
		containerName = name
	}

	fun setLightingState(v: SceneLayer) {
		if (lightingState == v) return
		lightingState = v
		updateLightingState()
	}

	companion object {
		private val weekdayCurve = LinearInterpolator2(
			arrayOf<Point2>(
				Point2(0f, 0f),
				Point2(7f, 0f),
				Point2(8f, 0.2f),
				Point2(12f, 0.2f),
				Point2(13f, 0.7f),
				Point2(15f, 0.7f),
				Point2(16f, 0.2f),
				Point2(18f, 0.5f),
				Point2(20f, 0.7f),
				Point2(23f, 0.2f)
			)
		)
		private val fridayCurve = LinearInterpolator2(
			arrayOf<Point2>(
				Point2(2f, 0f),
				Point2(8f, 0.2f),
				Point2(12f, 0.2f),
				Point2(13f, 0.7f),
				Point2(15f, 0.7f),
				Point2(16f, 0.2f),
				Point2(17f, 0.2f),
				Point2(18f, 0.7f),
				Point2(20f, 1f),
				Point2(22f, 1f),
				Point2(23f, 0.5f)
			)
		)
		private val saturdayCurve = LinearInterpolator2(
			arrayOf<Point2>(
				Point2(2f, 0f),
				Point2(7f, 0f),
				Point2(8f, 0.2f),
				Point2(12f, 0.5f),
				Point2(18f, 0.7f),
				Point2(20f, 1f),
				Point2(22f, 1f),
				Point2(23f, 0.5f)
			)
		)
		private val sundayCurve = LinearInterpolator2(
			arrayOf<Point2>(
				Point2(0f, 0f),
				Point2(7f, 0f),
				Point2(8f, 0.2f),
				Point2(12f, 0.5f),
				Point2(18f, 0.5f),
				Point2(20f, 0.2f)
			)
		)
	}
}
