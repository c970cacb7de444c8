/*
 * Rewrites weather JSON timestamps so cached debug data looks current. Each function copies the
 * input into mutable maps, shifts every parsed time by one computed millisecond offset, formats it
 * back and builds new JsonObjects, so the input is left untouched. Nested time objects such as
 * updateTime are copied before their "value" is replaced, which keeps their other keys. Current
 * weather is shifted by the gap between its observationTime and a given now. Forecast intervals
 * are moved onto today, less a zone offset.
 */
package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import app.time.TimeUtils

object DebugWeatherUtil {

	/**
	 * Shifts downloadTime and updateTime of current DOM weather by the distance from observationTime to [now].
	 */
	@JvmStatic
	fun adjustCurrentDomStartTime(json: JsonObject, now: Long): JsonObject {
		val map = json.toMutableMap()

		// Example: observationTime 10:00 and now 10:30 give shift 1800000 ms, so downloadTime and
		// updateTime each move 30 minutes later.
		val shift =
			now - TimeUtils.parseTime(JsonUtils.getString(JsonUtils.getObject(json, "observationTime"), "value"))
		JsonUtils.putString(
			map,
			"downloadTime",
			TimeUtils.formatTime(TimeUtils.parseTime(JsonUtils.getString(json, "downloadTime")) + shift)
		)

		val updated =
			TimeUtils.parseTime(JsonUtils.getString(JsonUtils.getObject(json, "updateTime"), "value")) + shift
		// checkNotNull throws when updateTime is absent.
		val updateTimeMap = checkNotNull(JsonUtils.getObject(json, "updateTime")).toMutableMap()
		JsonUtils.putString(updateTimeMap, "value", TimeUtils.formatTime(updated))
		map["updateTime"] = JsonObject(updateTimeMap)

		return JsonObject(map)
	}

	/**
	 * Shifts all forecast DOM weather times so the forecast starts today, where [shiftHours] is the
	 * location's time-zone offset in hours.
	 */
	@JvmStatic
	fun adjustForecastDomStartTime(forecast: JsonObject?, shiftHours: Float): JsonObject? {
		if (forecast == null) return null
		val map = forecast.toMutableMap()
		val intervals = checkNotNull(JsonUtils.getObject(forecast, "intervals"))
		val intervalsMap = intervals.toMutableMap()
		// intervalsMap and newIntervalsArray are wrapped here before they are filled. Later writes
		// reach the result because JsonObject and JsonArray wrap the given map and list rather
		// than copying them.
		map["intervals"] = JsonObject(intervalsMap)
		val intervalsArray = checkNotNull(JsonUtils.getArray(intervals, "interval"))
		val newIntervalsArray = intervalsArray.toMutableList().also { it.clear() }
		JsonUtils.putArray(intervalsMap, "interval", JsonArray(newIntervalsArray))

		// The interval array must hold at least one object. An empty array throws here, and a
		// non-object element fails the cast.
		val firstInterval = intervalsArray[0] as JsonObject
		val firstIntervalStart = TimeUtils.parseTime(JsonUtils.getString(firstInterval, "start"))
		// Offset moves the first interval's day onto today at the shiftHours zone offset, then
		// subtracts shiftHours itself, e.g. shiftHours 1.5 subtracts 5400000 ms.
		val offset = TimeUtils.startOfDay(shiftHours) - TimeUtils.startOfDay(firstIntervalStart) - (3600000L * shiftHours).toLong()
		// Start and finish both get the same offset, so each interval keeps its length. An
		// interval without finish stays without one.
		for (i in intervalsArray.indices) {
			val interval = intervalsArray[i] as JsonObject
			val start = TimeUtils.parseTime(JsonUtils.getString(interval, "start")) + offset
			val intervalMap = interval.toMutableMap()
			JsonUtils.putString(intervalMap, "start", TimeUtils.formatTime(start))
			val finish = JsonUtils.getString(interval, "finish")
			if (finish != null) {
				JsonUtils.putString(intervalMap, "finish", TimeUtils.formatTime(TimeUtils.parseTime(finish) + offset))
			}
			newIntervalsArray.add(JsonObject(intervalMap))
		}
		// downloadTime and the outer intervals finish move by the same offset as the intervals, so
		// they stay in step with them.
		JsonUtils.putString(map, "downloadTime", TimeUtils.formatTime(TimeUtils.parseTime(JsonUtils.getString(forecast, "downloadTime")) + offset))
		JsonUtils.putString(intervalsMap, "finish", TimeUtils.formatTime(TimeUtils.parseTime(JsonUtils.getString(intervals, "finish")) + offset))

		val updated =
			TimeUtils.parseTime(JsonUtils.getString(JsonUtils.getObject(forecast, "updateTime"), "value")) + offset
		val updateTimeMap = checkNotNull(JsonUtils.getObject(forecast, "updateTime")).toMutableMap()
		JsonUtils.putString(updateTimeMap, "value", TimeUtils.formatTime(updated))
		map["updateTime"] = JsonObject(updateTimeMap)

		// lastUpdateTime and nextUpdateTime are required like updateTime. A missing object makes
		// checkNotNull throw.
		val lastUpdated =
			TimeUtils.parseTime(JsonUtils.getString(JsonUtils.getObject(forecast, "lastUpdateTime"), "value")) + offset
		val lastUpdateTimeMap = checkNotNull(JsonUtils.getObject(forecast, "lastUpdateTime")).toMutableMap()
		JsonUtils.putString(lastUpdateTimeMap, "value", TimeUtils.formatTime(lastUpdated))
		map["lastUpdateTime"] = JsonObject(lastUpdateTimeMap)

		val nextUpdated =
			TimeUtils.parseTime(JsonUtils.getString(JsonUtils.getObject(forecast, "nextUpdateTime"), "value")) + offset
		val nextUpdateTimeMap = checkNotNull(JsonUtils.getObject(forecast, "nextUpdateTime")).toMutableMap()
		JsonUtils.putString(nextUpdateTimeMap, "value", TimeUtils.formatTime(nextUpdated))
		map["nextUpdateTime"] = JsonObject(nextUpdateTimeMap)

		return JsonObject(map)
	}

}
