/*
 * Keeps one MomentWeather up to date for a MomentModel's moment and location. It picks between
 * current observations, a nowcasting forecast interval, a long-term forecast interval or cleared
 * weather, depending on how far the moment lies from now. Location, moment, WeatherManager,
 * debug-weather and live-timer events lead to invalidate(), which only marks the result stale.
 * apply() then runs validate() once per invalidation: it syncs the live-timer subscription,
 * recomputes weather and layers debug values on top, and at home user weather is layered over live
 * weather. Work moves between Clock.threadController and the location's thread controller, and
 * most posted blocks check isDisposed.
 */
package yo.lib.mp.model.location.moment

import app.core.Clock
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.time.Timer
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherManager

/**
 * weather is the object this controller writes into; this class mutates it in place and never
 * reassigns it.
 */
class MomentWeatherController(
    private val momentModel: MomentModel,
    private var weather: MomentWeather
) {
    /**
     * False after invalidate(); apply() recomputes only while this is false and then sets it, so
     * repeated apply() calls between changes do nothing.
     */
    private var isValid = false
    /**
     * Optional layer applied last by debugOverrideWeather(); its onChange is subscribed so edits
     * to it invalidate the controller.
     */
    private var _debugWeather: MomentWeather? = null

    /**
     * Snapshot of the user weather that overrides live weather data.
     */
    private val userWeather = UserWeather()

    /**
     * Copy of live provider weather taken before user overrides, at the home location only;
     * created lazily and reused, so getProviderWeather() returns null until the first such update.
     */
    private var providerWeather: MomentWeather? = null
    /**
     * Compared with the newly found nowcasting interval on each live tick; dispose() resets it to
     * null.
     */
    private var lastLiveNowcastingInterval: WeatherInterval? = null
    /**
     * Set first in dispose(), so blocks already posted to either thread controller bail out
     * instead of re-subscribing or invalidating.
     */
    private var isDisposed = false

    var isEnabled = false
        set(value) {
            if (field == value) return
            field = value
            // The WeatherManager listener is changed on Clock.threadController, while location and
            // moment listeners change on the calling thread. Removal skips the isDisposed check so
            // it still happens when dispose() disables the controller.
            Clock.threadController.post {
                if (!value) {
                    WeatherManager.onChange.removeEventListener(this.onWeatherManagerChange)
                    return@post
                }
                if (isDisposed) return@post
                WeatherManager.onChange.addEventListener(this.onWeatherManagerChange)
                // Pulls in any unexpired user weather at once instead of waiting for the next
                // WeatherManager change.
                this.postUserWeather()
            }
            if (!value) {
                momentModel.location.onChange.remove(this.onLocationChange)
                momentModel.moment.onChange.removeEventListener(this.onMomentChange)
                return
            }
            momentModel.location.onChange.add(this.onLocationChange)
            momentModel.moment.onChange.addEventListener(this.onMomentChange)
            // Enabling marks the weather stale so the next apply() recomputes it for the current
            // state.
            this.invalidate()
        }

    /**
     * Nothing else here reads this value; a change only schedules invalidate() on the location
     * thread.
     */
    var limitedDaysCount = -1
        set(limitedDaysCount) {
            if (field == limitedDaysCount) return
            field = limitedDaysCount
            momentModel.location.threadController.post {
                this.invalidate()
            }
        }

    private val onDebugWeatherChange = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Invalidation is posted to the location thread rather than run inside the event.
            momentModel.location.threadController.post { invalidate() }
        }
    }

    private val onWeatherManagerChange = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // postUserWeather() itself ignores user weather that has already expired.
            postUserWeather()
        }
    }
    private val onLocationChange: (DataEvent)->Unit = {
        this.invalidate()
    }

    private val onMomentChange = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            if (isDisposed) {
                CrashReporting.logException(IllegalStateException("MomentWeatherController already disposed"))
                return
            }
            // Flags the moment as changed in the model delta, besides the weather flag that
            // invalidate() sets.
            momentModel.requestDelta().moment = true
            invalidate()
        }
    }

    private val onLiveTick = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            // Subscribed by updateLiveTimer() only while the moment is live and the current
            // provider is foreca-nowcasting; the condition is rechecked here because it may have
            // changed since then.
            momentModel.location.threadController.post {
                if (isDisposed) return@post
                val providerId =
                    momentModel.location.weather.current.lastResponseProviderId
                if (!momentModel.moment.isLive() || "foreca-nowcasting" != providerId) return@post
                val nowcastingInterval = findLiveNowcastingInterval()
                // A new non-null interval is written straight into weather, without going through
                // invalidate().
                if (lastLiveNowcastingInterval != nowcastingInterval && nowcastingInterval != null
                ) {
                    reflectLiveNowcasting(nowcastingInterval)
                }
                // Expired user weather that has an observation time is dropped, and apply()
                // recomputes at once so the user layer disappears on this tick.
                if (!TimeUtils.isMissing(userWeather.gmtObserved) && userWeather.isExpired()) {
                    userWeather.clear()
                    invalidate()
                    apply()
                }
                // At home with unexpired user weather, the user layer is reapplied each tick so it
                // stays on top of what reflectLiveNowcasting() just wrote.
                val homeLocation = momentModel.location.isHome
                if (!homeLocation || userWeather.isExpired()) return@post
                overrideLiveWeatherFromUser()
            }
        }
    }

    /**
     * Copies only the fields the debug weather provides onto weather and leaves the rest as
     * computed; validate() calls it after updateWeather(), so debug values win.
     */
    private fun debugOverrideWeather() {
        val src = _debugWeather ?: return
        val weather = this.weather
        if (src.have) {
            weather.have = true
        }
        if (src.temperature.isProvided()) {
            weather.temperature.setNumber(src.temperature)
        }
        if (src.sky.clouds.value != null) {
            weather.sky.clouds.setString(src.sky.clouds)
        }
        if (src.sky.precipitation.isProvided()) {
            weather.sky.precipitation.setContent(src.sky.precipitation)
            // Debug precipitation clears visibility so the weather does not keep visibility that
            // belonged to the previous sky.
            weather.visibility.clear()
        }
        // A provided thunderstorm also forces the description, and an active one forces overcast
        // clouds, overriding any debug clouds copied above.
        if (src.sky.thunderstorm.isProvided()) {
            weather.sky.thunderstorm.setContent(src.sky.thunderstorm)
            weather.sky.description.value = "Thunderstorm"
            if (src.sky.thunderstorm.have()) {
                weather.sky.clouds.value = "overcast"
            }
        }
        // Gust speed and the calm flag are copied along with speed even when only speed is
        // provided.
        if (src.wind.speed.isProvided()) {
            weather.wind.speed.setNumber(src.wind.speed)
            weather.wind.speed.calm = src.wind.speed.calm
            weather.wind.gustsSpeed.setNumber(src.wind.gustsSpeed)
        }
        if (src.wind.direction.isProvided()) {
            weather.wind.direction.setNumber(src.wind.direction)
            weather.wind.direction.variable = src.wind.direction.variable
        }
        if (src.visibility.isProvided()) {
            weather.visibility.set(src.visibility)
        }
        if (src.humidity.isProvided()) {
            weather.humidity.setNumber(src.humidity)
        }
    }

    /**
     * Records the current observation's metadata in weather.originalWeather; both callers do this
     * when the shown weather comes from a forecast interval.
     */
    private fun fillOriginal(current: CurrentWeather) {
        val original = weather.originalWeather
        original.source = "current"
        original.error = current.weather.error
        original.have = current.have()
        original.isExpired = current.isExpired
        original.updateTime = current.updateTime
    }

    /**
     * Returns a forecast interval to show instead of current nowcasting data, or null to keep
     * current. Current data under 15 minutes old always wins, the long-term provider must be
     * foreca, and data under an hour old still wins over an interval longer than 30 minutes.
     * Example: age 20 min with a 60 min interval gives null; age 20 min with a 30 min interval, or
     * age 70 min, gives the interval. A future update time counts as age 0.
     */
    private fun findLiveNowcastingInterval(): WeatherInterval? {
        val weather = momentModel.location.weather
        val current = weather.current
        val now = TimeUtils.now()
        var weatherAge = now - current.updateTime
        if (weatherAge < 0) {
            weatherAge = 0L
        }
        if (weatherAge < NOWCASTING_EXPIRATION_AGE_MS) {
            return null
        }
        val forecast = weather.forecast
        val providerId2 = forecast.lastResponseLongtermProviderId
        if ("foreca" != providerId2) {
            return null
        }
        val interval = forecast.findForecastIntervalForGmt(now) ?: return null
        val duration = interval.end - interval.start
        return if (weatherAge < 60 * 60 * 1000 && duration > 30 * 60 * 1000) null else interval
    }

    private fun interpolateBetweenCurrentAndForecast(
        alpha: Float,
        interval: WeatherInterval,
        cellMinutes: Long
    ) {
        // Live weather is written first, so the blend starts from the live state and moves toward
        // the interval's weather.
        updateLiveWeather()
        val next: WeatherInterval = interval
        val nextWeather = next.weather
        interpolateWeather(alpha, weather, nextWeather, cellMinutes)
    }

    private fun interpolateWeather(
        alpha: Float,
        target: MomentWeather,
        source: MomentWeather,
        cellMinutes: Long
    ) {
        // Numeric fields blend over the whole cell by alpha; visibility and clouds change only in
        // the cell's last 40 minutes.
        target.temperature.interpolate(source.temperature, alpha)
        target.wind.speed.interpolate(source.wind.speed, alpha)
        target.wind.gustsSpeed.interpolate(source.wind.gustsSpeed, alpha)
        target.wind.direction.interpolate(source.wind.direction, alpha)
        target.pressure.interpolate(source.pressure, alpha)
        target.humidity.interpolate(source.humidity, alpha)
        // correct last 40 minutes
        var tailAlpha =
            ((alpha * cellMinutes).toLong() - (cellMinutes - TAIL_TRANSITION_TIME_MINUTES)) / TAIL_TRANSITION_TIME_MINUTES
        // tailAlpha = (elapsed whole minutes − (cellMinutes − 40)) / 40. In a 60-minute cell,
        // alpha 0.5 gives (30 − 20)/40 = 0.25 and alpha 1 gives 1. Alpha 0.2 gives (12 − 20)/40 =
        // −0.2, so the method returns before touching visibility and clouds.
        if (tailAlpha > 1f) tailAlpha = 1f
        if (tailAlpha < 0f) return
        target.visibility.interpolate(source.visibility, tailAlpha)
        val clouds = target.sky.clouds
        val cloudsNext = source.sky.clouds
        // Clouds are not blended as values; the next cloud string and a transition phase are
        // stored, and only when the values differ.
        if (clouds.value != cloudsNext.value) {
            target.sky.cloudsTransitionPhase = tailAlpha
            target.sky.cloudsNext.setString(cloudsNext)
        }
    }

    /**
     * Layers WeatherManager's user weather, not the local userWeather snapshot, onto weather's
     * sky. Each provided part is copied and tagged with source "user".
     */
    private fun overrideLiveWeatherFromUser() {
        val sky = weather.sky
        // Read before precipitation is overwritten below, so it reflects the provider's sky.
        val isRain = sky.precipitation.isRain()
        val uw = WeatherManager.userWeather.weather
        val clouds = uw.sky.clouds
        val description = uw.sky.description
        val thunderstorm = uw.sky.thunderstorm
        if (clouds.isProvided()) {
            sky.clouds.value = clouds.value
            // User clouds replace any cloud transition in progress.
            sky.cloudsTransitionPhase = 0f
            sky.clouds.source = "user"
        }
        if (description.isProvided()) {
            sky.description.setContent(description)
            sky.description.source = "user"
        }
        if (thunderstorm.isProvided()) {
            sky.thunderstorm.setContent(thunderstorm)
            sky.thunderstorm.source = "user"
        }
        val up = uw.sky.precipitation
        if (up.isProvided()) {
            sky.precipitation.setContent(up)
            var intensity: String?
            if (!isRain && up.intensity == null) {
                // When the provider sky was not rain and the user gave no intensity, intensity
                // defaults to regular.
                intensity = "regular"
                sky.precipitation.intensity = intensity
            }
            sky.precipitation.source = "user"
        }
    }

    /**
     * Fills a fresh UserWeather on the calling thread before posting, so the posted block reads
     * that object and not WeatherManager.userWeather. The location thread copies it into the
     * snapshot and invalidates. Expired user weather is ignored, which leaves the previous
     * snapshot in place.
     */
    private fun postUserWeather() {
        val userWeather = WeatherManager.userWeather
        if (userWeather.isExpired()) return
        val weather = UserWeather()
        weather.setContent(userWeather)
        momentModel.location.threadController.post {
            if (isDisposed) return@post
            this.userWeather.setContent(weather)
            invalidate()
        }
    }

    /**
     * Shows current observations as they are, keeping their expired flag, with source "current".
     */
    private fun reflectCurrent() {
        val current = momentModel.location.weather.current
        val weather = this.weather
        weather.setContent(current.weather)
        weather.isExpired = current.isExpired
        weather.source = "current"
        weather.providerId = current.lastResponseProviderId
        weather.link = current.weatherLink
    }

    /**
     * Shows a forecast interval with isExpired forced to false. If the interval has a next one, it
     * blends toward it by where now falls inside the interval. Example: interval 12:00–13:00 with
     * now 12:45 gives alpha 0.75 and a 60-minute cell, so tailAlpha is (45 − 20)/40 = 0.625.
     */
    private fun reflectForecast(
        now: Long,
        interval: WeatherInterval
    ) {
        val forecast = momentModel.location.weather.forecast
        val error = forecast.error
        if (error != null) {
            weather.setError(error)
        }
        val weather = this.weather
        weather.setContent(interval.weather)
        weather.apply()
        weather.isExpired = false

        var updateTime = interval.updateTime

        // A missing interval update time is logged and replaced by the forecast's long-term update
        // time.
        if (TimeUtils.isMissing(updateTime)) {
            CrashReporting.logException(IllegalStateException("updateTime missing"))
            updateTime = forecast.longtermUpdateTime
        }
        weather.updateTime.value = updateTime
        // A missing requestId is only logged, and source then becomes null.
        if (interval.requestId == null) {
            CrashReporting.logException(IllegalStateException("requestId missing"))
        }
        weather.source = interval.requestId
        weather.providerId = forecast.lastResponseLongtermProviderId
        weather.link = forecast.weatherLink

        // interpolate if need to
        val next = interval.next ?: return
        val mainDuration = interval.end - interval.start
        val alpha = (now - interval.start).toFloat() / mainDuration
        interpolateWeather(
            alpha,
            weather,
            next.weather,
            (mainDuration / 60_000.0).toLong()
        )
    }

    /**
     * Same as a forecast reflection at now, but it also records current metadata as original and
     * uses the nowcasting provider's id.
     */
    private fun reflectLiveNowcasting(interval: WeatherInterval) {
        val weather = momentModel.location.weather
        fillOriginal(weather.current)
        val now = TimeUtils.now()
        val forecast = weather.forecast
        reflectForecast(now, interval)
        this.weather.providerId = forecast.lastResponseNowcastingProviderId
    }

    /**
     * isNow is computed on the calling thread. The onLiveTick subscription changes on
     * Clock.threadController only when it differs from that state, so repeated calls never add the
     * listener twice.
     */
    private fun updateLiveTimer() {
        val current = momentModel.location.weather.current
        val providerId = current.lastResponseProviderId
        val isNow = momentModel.moment.isLive() && "foreca-nowcasting" == providerId
        Clock.threadController.post {
            if (isDisposed) return@post
            val timer = momentModel.location.locationManager.liveTimer
            if (isNow == timer.dispatcher.has(onLiveTick)) return@post
            if (isNow) {
                timer.dispatcher.addEventListener(onLiveTick)
            } else {
                timer.dispatcher.removeEventListener(onLiveTick)
            }
        }
    }

    /**
     * At home, the provider-only result is copied into providerWeather before the unexpired user
     * snapshot is layered on top.
     */
    private fun updateLiveWeather() {
        updateLiveWeatherFromProviders()
        if (momentModel.location.isHome) {
            var pWeather: MomentWeather? = providerWeather
            if (pWeather == null) {
                pWeather = MomentWeather()
                providerWeather = pWeather
            }
            pWeather.setContent(weather)
            if (!userWeather.isExpired()) {
                overrideLiveWeatherFromUser()
            }
        }
    }

    /**
     * Reached when current data is expired; it falls back to reflectCurrent() only when no
     * forecast interval covers now.
     */
    private fun updateLiveWeatherFromForecast() {
        val now = TimeUtils.now()
        val weatherCollection = momentModel.location.weather
        val current = weatherCollection.current
        val forecast = weatherCollection.forecast
        val interval = forecast.findForecastIntervalForGmt(now)
        if (interval == null) {
            reflectCurrent()
            return
        }
        fillOriginal(current)
        reflectForecast(now, interval)
    }

    /**
     * Uses the forecast when current is expired. It uses a nowcasting interval when the provider
     * is foreca-nowcasting and findLiveNowcastingInterval() returns one, and otherwise uses
     * current.
     */
    private fun updateLiveWeatherFromProviders() {
        val current = momentModel.location.weather.current
        if (current.isExpired) {
            updateLiveWeatherFromForecast()
            return
        }
        if ("foreca-nowcasting" == current.lastResponseProviderId) {
            val interval = findLiveNowcastingInterval()
            if (interval != null) {
                reflectLiveNowcasting(interval)
                return
            }
        }
        reflectCurrent()
    }

    /**
     * Live moments use live weather. Past moments within 30 minutes show current weather and older
     * ones are cleared. Future moments under 30 minutes ahead blend live weather toward the
     * covering interval, and later ones show the forecast interval or clear.
     */
    private fun updateWeather() {
        weather.originalWeather.clear()
        if (momentModel.moment.isLive()) {
            updateLiveWeather()
            return
        }
        val weatherCollection = momentModel.location.weather
        val momentWeather = momentModel.moment
        val momentGmt = momentWeather.gmt
        var now = TimeUtils.now()
        // in hours
        val timeSpan = (momentGmt - now) / 1000f / 60f / 60f
        // Example: a moment 20 minutes ago gives timeSpan −0.33, so current weather is shown; 2
        // hours ago gives −2, so weather is cleared.
        if (timeSpan <= 0) {
            if (Math.abs(timeSpan) < 0.5f) {
                reflectCurrent()
                return
            }
            weather.clear()
            return
        }
        val forecast = weatherCollection.forecast
        val interval = forecast.findForecastIntervalForGmt(momentGmt)
        // Past moments returned above, so here the moment is less than 30 minutes ahead.
        if (Math.abs(timeSpan) < 0.5f) {
            if (interval == null) {
                updateLiveWeather()
                return
            }

            val longtermProvider = "foreca"
            val isLongtermProvider =
                longtermProvider == forecast.lastResponseLongtermProviderId
            val nowFloat = now.toFloat()
            val span = 60 * 60 * 1000f
            val start = (span * 0 + nowFloat).toLong()
            var end = (span * 0.5f + nowFloat).toLong()
            if (isLongtermProvider) {
                if (timeSpan > 0.5) {
                    now = momentGmt
                    reflectForecast(now, interval)
                    return
                }
                val cellMinutes = 30
                end = (nowFloat + cellMinutes * 60 * 1000).toLong()
            } else {
                if (timeSpan < 0) {
                    updateLiveWeather()
                    return
                }
                now = start
            }
            // Both branches end the blend 30 minutes after now, so alpha is the share of that half
            // hour. Example: a moment 12 minutes ahead gives alpha 0.4 and a 30-minute cell, so
            // tailAlpha is (12 + 10)/40 = 0.55.
            val alpha = (momentGmt - now).toFloat() / (end - now)
            val duration = end - now
            interpolateBetweenCurrentAndForecast(
                alpha,
                interval,
                (duration / 60_000.0).toLong()
            )
            return
        }
        val next = if (forecast.forecastIntervals.isEmpty()) null else forecast.forecastIntervals[0]
        // With no covering interval and a moment before the first forecast interval starts, the
        // moment lies in the gap before the forecast, so live weather is shown.
        if (interval == null && next != null && momentGmt < next.start) {
            updateLiveWeather()
            return
        }
        if (!forecast.have()) {
            weather.clear()
            return
        }
        if (interval == null) {
            weather.clear()
            return
        }
        reflectForecast(momentGmt, interval)
    }

    /**
     * Order matters: the timer subscription is synced, weather is recomputed, debug values are
     * layered on last, then weather.apply() runs.
     */
    private fun validate() {
        updateLiveTimer()
        updateWeather()
        debugOverrideWeather()
        weather.apply()
    }

    fun apply() {
        if (isValid) return
        validate()
        isValid = true
    }

    /**
     * Live provider weather at home without user overrides; null until the first live update at
     * home.
     */
    fun getProviderWeather(): MomentWeather? = providerWeather

    /**
     * Marks the controller disposed before disabling it, so pending posted blocks skip their work.
     * The onLiveTick listener is removed on Clock.threadController, and that block throws if the
     * location manager has no live timer.
     */
    fun dispose() {
        isDisposed = true
        isEnabled = false
        val weather = _debugWeather
        if (weather != null) {
            weather.onChange.removeEventListener(onDebugWeatherChange)
            _debugWeather = null
        }
        Clock.threadController.post {
            val timer = momentModel.location.locationManager.liveTimer
                ?: throw IllegalStateException("LocationManager.start() wasn't called")
            if (timer.dispatcher.has(this.onLiveTick)) {
                timer.dispatcher.removeEventListener(this.onLiveTick)
            }
        }
        lastLiveNowcastingInterval = null
    }

    /**
     * Creates the debug weather on first use and subscribes to it, so later edits invalidate the
     * controller.
     */
    fun getDebugWeather(): MomentWeather {
        var weather = _debugWeather
        if (weather == null) {
            weather = MomentWeather()
            weather.onChange.addEventListener(onDebugWeatherChange)
            _debugWeather = weather
        }
        return weather
    }

    /**
     * Only marks the result stale and flags weather in the model delta; the next apply() does the
     * recomputation. After dispose() it logs and does nothing.
     */
    fun invalidate() {
        if (isDisposed) {
            CrashReporting.logException(IllegalStateException("MomentWeatherController already disposed"))
            return
        }
        momentModel.location.threadController.clear()
        isValid = false
        momentModel.requestDelta().weather = true
    }

    /**
     * Passing null removes the debug layer; a non-null weather is subscribed so its edits
     * invalidate the controller.
     */
    fun setDebugWeather(weather: MomentWeather?) {
        _debugWeather = weather
        if (weather?.onChange != null) {
            weather.onChange.addEventListener(onDebugWeatherChange)
        }
        invalidate()
    }

    companion object {
        /**
         * 900000 ms is 15 minutes; current nowcasting data younger than this is always kept over a
         * forecast interval.
         */
        private const val NOWCASTING_EXPIRATION_AGE_MS = 900000L
        private const val TAIL_TRANSITION_TIME_MINUTES = 40f
    }
}
