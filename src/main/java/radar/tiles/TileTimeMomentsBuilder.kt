/*
 * Turns a layer's available timestamps and current index into the ordered TimeMoment frames shown
 * for that layer, flagging the current one with now. buildTimeMoments picks a builder from a
 * TimesData. getTimeMoments starts from CapabilitiesData and, for the four radar layers, joins
 * radar history with frames from the 15-minute precipitation forecast layer. Each builder walks
 * backward and forward from the current index, keeps only timestamps on allowed minutes within a
 * gap limit, and stops at a fixed frame count. A missing available list or image data raises an
 * error.
 */
package radar.tiles

import app.time.TimeUtils
import kotlin.time.Duration.Companion.milliseconds
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.TimesData

object TileTimeMomentsBuilder {
    /**
     * FORECA_PRECIP_FORECAST and any layer not listed fall through to buildDefaultMoments.
     */
    @JvmStatic
    fun buildTimeMoments(requestApi: RadarLayer, data: TimesData): List<TimeMoment> {
        return when (requestApi) {
            RadarLayer.FORECA_EASTERN_ASIA_RADAR -> {
                buildEasternMoments(requestApi, data)
            }
            RadarLayer.FORECA_PRECIP_FORECAST_15MIN -> {
                buildPrecipMoments(requestApi, data)
            }
            RadarLayer.FORECA_EU_RADAR, RadarLayer.FORECA_NA_RADAR, RadarLayer.FORECA_AUSTRALIA_RADAR -> {
                buildEuMoments(requestApi, data)
            }
            else -> {
                buildDefaultMoments(requestApi, data)
            }
        }
    }

    /**
     * Takes a contiguous slice of available around current with no minute filtering; frames come
     * out in list order.
     */
    private fun buildDefaultMoments(api: RadarLayer, data: TimesData): List<TimeMoment> {
        val timeList = mutableListOf<TimeMoment>()
        val currentIndex = data.current
        val halfSet = api == RadarLayer.FORECA_EU_RADAR || api == RadarLayer.FORECA_NA_RADAR || api == RadarLayer.FORECA_AUSTRALIA_RADAR || api == RadarLayer.FORECA_EASTERN_ASIA_RADAR
        var halfRange = if (halfSet) 6 else 4
        // radar layers look 6 steps back, the others only 2
        var startIndex = (currentIndex - (if (halfSet) 6 else 2)).coerceAtLeast(0)
        if (startIndex == currentIndex && currentIndex > 0) {
            startIndex = currentIndex - 1
        }
        val timezones = data.available ?: error("Required value was null.")
        val max = timezones.lastIndex
        val rangeEnd = currentIndex + halfRange
        // The end is clamped to the last index. Example: current=8 with 10 entries gives start 6,
        // rangeEnd 12 and end 9, so indices 6..9.
        var endIndex = rangeEnd.coerceAtMost(max)
        if (startIndex < 0) {
            while (startIndex < 0) {
                halfRange = halfRange shr 1
                startIndex = currentIndex - halfRange
            }
            endIndex = (rangeEnd + (currentIndex - startIndex)).coerceAtMost(max)
        }
        val range = startIndex..endIndex
        for (i in range) {
            val tzName = timezones[i]
            // Each entry gets a Z suffix before parsing, which the other builders do not add.
            val timeMoment = TimeMoment(TimeUtils.parseDate("${tzName}Z"), api)
            if (i == currentIndex) {
                timeMoment.now = true
            }
            timeList.add(timeMoment)
        }
        return timeList
    }

    /**
     * Starts with the current frame, then adds later whole-hour timestamps (minute and second
     * zero) up to 13 frames, then continues in roughly 3-hour steps up to 17.
     */
    private fun buildPrecipMoments(api: RadarLayer, data: TimesData): List<TimeMoment> {
        var lastDate: Long
        val timeList = mutableListOf<TimeMoment>()
        val available = data.available ?: error("Required value was null.")
        var firstOverHour = data.current
        var currentIndex = data.current
        val first = TimeMoment(TimeUtils.parseDate(available[currentIndex]), api)
        first.now = true
        timeList.add(first)
        var prevDate = first.timeMillis
        for (index in currentIndex until available.size) {
            if (timeList.size >= 13) {
                break
            }
            lastDate = TimeUtils.parseDate(available[index])
            val validMinute = TimeUtils.getMinutes(lastDate) == 0
            val isHour = TimeUtils.getSeconds(lastDate) == 0
            // Measured from the previous entry scanned, kept or not; inWholeHours truncates, so a
            // gap of 1h59m still passes.
            val withinHour = (lastDate - prevDate).milliseconds.inWholeHours <= 1L
            if (lastDate > first.timeMillis && withinHour && validMinute && isHour) {
                val timeMoment = TimeMoment(lastDate, api)
                timeList.add(timeMoment)
                firstOverHour = index
            }
            prevDate = lastDate
        }
        // The second pass resumes at the last index taken in the first pass, or at current if none
        // was taken.
        currentIndex = firstOverHour
        val last = timeList[timeList.size - 1]
        var lastDate2 = last.timeMillis
        prevDate = lastDate2
        // Gaps are measured from the last frame added. Example: last added 12:00, then 13:00,
        // 14:00, 16:00: 13:00 and 14:00 are under 3 hours, and 16:00 is 4 hours, so the previous
        // whole-hour entry 14:00 and then 16:00 are both added.
        while (currentIndex < available.size && timeList.size < 17) {
            lastDate = TimeUtils.parseDate(available[currentIndex])
            val validMinute = TimeUtils.getMinutes(lastDate) == 0
            val hourDiff = lastDate - lastDate2
            val diffInHours = (hourDiff).milliseconds.inWholeHours
            if (validMinute && diffInHours == 3L) {
                val timeMoment1 = TimeMoment(lastDate, api)
                timeList.add(timeMoment1)
                lastDate2 = lastDate
            } else if (validMinute && diffInHours > 3L) {
                val timeMoment1 = TimeMoment(prevDate, api)
                timeList.add(timeMoment1)
                val timeMoment2 = TimeMoment(lastDate, api)
                timeList.add(timeMoment2)
                lastDate2 = lastDate
            }
            // skipped timestamps are not remembered as the previous one
            if (validMinute) {
                prevDate = lastDate
            }
            currentIndex++
        }
        return timeList
    }

    /**
     * Current frame plus up to 6 earlier frames on :00 or :30 with zero seconds, then later ones
     * until 10 in total, each at most 30 minutes after the last frame added.
     */
    private fun buildEasternMoments(api: RadarLayer, data: TimesData): List<TimeMoment> {
        var lastDate: Long
        val timeList = mutableListOf<TimeMoment>()
        val timezones = data.available ?: error("Required value was null.")
        val currentIndex = data.current
        val first = TimeMoment(TimeUtils.parseDate(timezones[currentIndex]), api)
        first.now = true
        timeList.add(first)
        var index = currentIndex - 1
        while (index >= 0) {
            if (timeList.size >= 7) {
                break
            }
            val timezone = timezones[index]
            lastDate = TimeUtils.parseDate(timezone)
            val validMinute = TimeUtils.getMinutes(lastDate) == 0 || TimeUtils.getMinutes(lastDate) == 30
            val isHour = TimeUtils.getSeconds(lastDate) == 0
            if (validMinute && isHour) {
                val timeMoment = TimeMoment(lastDate, api)
                // Earlier frames are inserted at the front so the list stays oldest first.
                timeList.add(0, timeMoment)
            }
            index--
        }
        for (index2 in (currentIndex + 1) until timezones.size) {
            if (timeList.size >= 10) {
                break
            }
            lastDate = TimeUtils.parseDate(timezones[index2])
            val validMinute = TimeUtils.getMinutes(lastDate) == 0 || TimeUtils.getMinutes(lastDate) == 30
            val previous = timeList[timeList.size - 1]
            val lastDiffMinutes = lastDate - previous.timeMillis
            // The value is in whole minutes.
            val lastDiffInHours = (lastDiffMinutes).milliseconds.inWholeMinutes
            // A longer gap skips the entry without moving the last frame, so in an ascending list
            // no later entry can qualify.
            if (lastDiffInHours <= 30L && validMinute && TimeUtils.getSeconds(lastDate) == 0) {
                val timeMoment = TimeMoment(lastDate, api)
                timeList.add(timeMoment)
            }
        }
        return timeList
    }

    /**
     * Builds up to 21 frames: the current radar frame, up to 6 earlier :00/:30 frames, then hourly
     * frames from FORECA_PRECIP_FORECAST_15MIN, with those forecast frames carrying the forecast
     * layer rather than the radar layer.
     */
    private fun buildRadarMoments(api: RadarLayer, data: CapabilitiesData): List<TimeMoment> {
        val timeList = mutableListOf<TimeMoment>()
        val imageData = data.getImageData(api.layerId) ?: error("Required value was null.")
        val times = imageData.times ?: error("Required value was null.")
        val available = times.available ?: error("Required value was null.")
        val timeZone = available[times.current]
        val timeMoment = TimeMoment(TimeUtils.parseDate(timeZone), api)
        timeMoment.now = true
        timeList.add(timeMoment)
        val radarMoments = mutableListOf<TimeMoment>()
        for (index in (times.current - 1) downTo 0) {
            if (timeList.size >= 21 || radarMoments.size >= 6) {
                break
            }
            val current = available[index]
            val date = TimeUtils.parseDate(current)
            val validMinute = TimeUtils.getMinutes(date) == 0 || TimeUtils.getMinutes(date) == 30
            val isHour = TimeUtils.getSeconds(date) == 0
            if (validMinute && isHour) {
                val timeMoment2 = TimeMoment(date, api)
                timeList.add(0, timeMoment2)
                radarMoments.add(timeMoment2)
            }
        }
        val forecastApi = RadarLayer.FORECA_PRECIP_FORECAST_15MIN
        val forecastImageData = data.getImageData(forecastApi.layerId) ?: error("Required value was null.")
        val forecastTimes = forecastImageData.times ?: error("Required value was null.")
        val timezones = forecastTimes.available ?: error("Required value was null.")
        // radarMoments only counts frames taken in the current stage; clearing it lets each stage
        // have its own limit of 6 or 12.
        radarMoments.clear()
        // The forecast scan begins just after the forecast layer's current index, with gaps
        // measured from the newest frame in the list, which is the current radar frame at first.
        var index3 = forecastTimes.current + 1
        var prevTimeStamp = timeList[timeList.size - 1].timeMillis
        while (index3 < timezones.size && timeList.size < 21 && radarMoments.size < 12) {
            val timeString = timezones[index3]
            val date = TimeUtils.parseDate(timeString)
            val diffMillis = date - prevTimeStamp
            val diffMinutes = (diffMillis).milliseconds.inWholeMinutes
            // Every entry within 15 minutes advances the chain even when not kept; a longer gap
            // ends the stage with index3 still on that entry, so the next stage starts there.
            if (diffMinutes <= 15L) {
                if (TimeUtils.getMinutes(date) == 0) {
                    val timeMoment = TimeMoment(date, forecastApi)
                    timeList.add(timeMoment)
                    radarMoments.add(timeMoment)
                }
                prevTimeStamp = date
                index3++
            } else {
                break
            }
        }
        radarMoments.clear()
        while (index3 < timezones.size && timeList.size < 21 && radarMoments.size < 12) {
            // timeMoment is the current radar frame; this stage stops once the newest frame is
            // more than 24 whole hours after it.
            if ((timeList[timeList.size - 1].timeMillis - timeMoment.timeMillis).milliseconds.inWholeHours > 24L) {
                break
            }
            val nextTimeStamp = TimeUtils.parseDate(timezones[index3])
            val isHour = TimeUtils.getMinutes(nextTimeStamp) == 0
            val lastDateMillis = timeList[timeList.size - 1].timeMillis
            val diffSinceLastInHours = (nextTimeStamp - lastDateMillis).milliseconds.inWholeHours
            // Only :00 entries at least 2 whole hours after the newest frame are kept; after
            // 14:00, the entries 15:00 and 16:00 yield only 16:00.
            if (isHour && diffSinceLastInHours >= 2L) {
                val timeMoment2 = TimeMoment(nextTimeStamp, forecastApi)
                timeList.add(timeMoment2)
                radarMoments.add(timeMoment2)
            }
            index3++
        }
        return timeList
    }

    /**
     * Uses the same backward pass (7 frames) and 30-minute forward pass (10 frames) as
     * buildEasternMoments, then a third pass that extends to 17 frames.
     */
    private fun buildEuMoments(api: RadarLayer, data: TimesData): List<TimeMoment> {
        val timeList = mutableListOf<TimeMoment>()
        val timezones = data.available ?: error("Required value was null.")
        val currentIndex = data.current
        val timeZone = timezones[currentIndex]
        val dateStamp = TimeUtils.parseDate(timeZone)
        val first = TimeMoment(dateStamp, api)
        first.now = true
        timeList.add(first)
        for (index in (currentIndex - 1) downTo 0) {
            if (timeList.size >= 7) {
                break
            }
            val timezone2 = timezones[index]
            val date = TimeUtils.parseDate(timezone2)
            val validMinute = TimeUtils.getMinutes(date) == 0 || TimeUtils.getMinutes(date) == 30
            val isHour = TimeUtils.getSeconds(date) == 0
            if (validMinute && isHour) {
                val timeMoment = TimeMoment(date, api)
                timeList.add(0, timeMoment)
            }
        }
        for (index2 in (currentIndex + 1) until timezones.size) {
            if (timeList.size >= 10) {
                break
            }
            val timezone3 = timezones[index2]
            val date2 = TimeUtils.parseDate(timezone3)
            val validMinute = TimeUtils.getMinutes(date2) == 0 || TimeUtils.getMinutes(date2) == 30
            val lastTimeStamp = timeList[timeList.size - 1].timeMillis
            val dateDiff = date2 - lastTimeStamp
            // This value is in whole minutes.
            val dateDiffInHours = (dateDiff).milliseconds.inWholeMinutes
            if (dateDiffInHours <= 30L && validMinute && TimeUtils.getSeconds(date2) == 0) {
                val timeMoment = TimeMoment(date2, api)
                timeList.add(timeMoment)
            }
        }
        // The third pass keeps :00 entries more than one whole hour after the newest frame: from
        // 12:30, 14:00 is 1 hour and is skipped, while 15:00 is 2 hours and is kept.
        for (index3 in (currentIndex + 4) until timezones.size) {
            if (timeList.size >= 17) {
                break
            }
            val timezone4 = timezones[index3]
            val date3 = TimeUtils.parseDate(timezone4)
            val validMinute = TimeUtils.getMinutes(date3) == 0
            val lastDate = timeList[timeList.size - 1].timeMillis
            val dateDiff = date3 - lastDate
            val dateDiffInHours = (dateDiff).milliseconds.inWholeHours
            val dateDiffInHoursOver2 = dateDiffInHours > 1
            if (validMinute && dateDiffInHoursOver2 && TimeUtils.getSeconds(date3) == 0) {
                val timeMoment = TimeMoment(date3, api)
                timeList.add(timeMoment)
            }
        }
        return timeList
    }

    /**
     * The two precipitation forecast layers read their own TimesData and go through
     * buildTimeMoments, so FORECA_PRECIP_FORECAST ends in buildDefaultMoments; the four radar
     * layers use buildRadarMoments; any other layer gets null.
     */
    fun getTimeMoments(requestApi: RadarLayer, data: CapabilitiesData): List<TimeMoment>? {
        return when (requestApi) {
            RadarLayer.FORECA_PRECIP_FORECAST, RadarLayer.FORECA_PRECIP_FORECAST_15MIN -> {
                val imageData = data.getImageData(requestApi.layerId)
                val timesData = imageData ?: error("Required value was null.")
                val times = timesData.times ?: error("Required value was null.")
                buildTimeMoments(requestApi, times)
            }
            RadarLayer.FORECA_EASTERN_ASIA_RADAR, RadarLayer.FORECA_EU_RADAR, RadarLayer.FORECA_NA_RADAR, RadarLayer.FORECA_AUSTRALIA_RADAR -> {
                buildRadarMoments(requestApi, data)
            }
            else -> {
                null
            }
        }
    }
}
