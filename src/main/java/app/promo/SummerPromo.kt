/*
 * Runs a summer promo as a small timed state machine over a pinned clock. setupWeather fixes the
 * clock's now value and the moment's gmt to fixed values derived from the location's time zone,
 * and loads the summer station. It feeds the weather model debug current and forecast JSON, and
 * posts a rename of the location from controller.settings. Once the landscape is shown,
 * startTransition enters phase 1 and starts the station landscape's promo controller. update then
 * waits 2 s in phase 1 and moves local time forward each frame in phase 3 until a time threshold.
 * It holds phase 4 for 5 s and then calls finish. onStop clears the lamp and snowman overrides.
 */
package app.promo

import v4.AppContext
import app.core.Clock
import app.core.DebugFlags
import app.seasonal.LampSource
import app.landscape.scenery.StationLandscape
import app.time.TimeUtils
import app.landscape.widgets.Snowman
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil

class SummerPromo(host: PromoController): PromoScene(host) {
    private var phaseStartTime = 0L
    /**
     * Takes the values 0 (set in setupWeather), 1, 3 and 4; no branch handles 0 or 2.
     */
    private var phase = 0

    override fun update(deltaTime: Long) {
        super.update(deltaTime)
        val moment = controller.host.momentContext.momentModel.moment
        when {
            phase == 1 -> if (System.currentTimeMillis() - phaseStartTime >= 2000) {
                phase = 3
                phaseStartTime = System.currentTimeMillis()
            }
            phase == 3 -> {
                val m = controller.host.momentContext.momentModel
                // 14400000 ms is four hours, scaled by timeScale and divided by DebugFlags.speed.
                // For example, if timeScale.current() is 16 and speed is 1, dt = 14400000 * 16 /
                // 1000 = 230400 ms, about 3.8 minutes of local time per call.
                val dt = (14400000 * timeScale.current() / 1000.0f / DebugFlags.speed).toLong()
                val localTime = moment.computeLocalTime() + dt
                moment.setLocalTimeMs(localTime)
                moment.dispatchChange()
                m.invalidateAll()
                m.apply()
                // All three conditions must hold at once. Local time 12:05 fails because minute 5
                // < 15, so the first match in an hour is its minute 15, for example 11:15. A day
                // of week of 0 never matches.
                if (TimeUtils.hourOf(localTime) >= 11 &&  TimeUtils.minuteOf(localTime) >= 15 && TimeUtils.dayOfWeek(localTime) > 0) {
                    phase = 4
                    phaseStartTime = System.currentTimeMillis()
                }
            }
            // Holds the final state for 5 s of wall-clock time before finishing.
            phase == 4 -> if (System.currentTimeMillis() - phaseStartTime >= 5000 ) {
                finish()
            }
        }
    }

    override fun setupWeather() {
        phase = 0
        val momentContext = controller.host.momentContext
        val location = momentContext.location
        val model = momentContext.momentModel
        val moment = model.moment
        val timezone = moment.timeZone
        val now0 = TimeUtils.makeTime(2014, 9, 9, 5, 12, 0)
        // Shifts now0 back by the location's zone offset in hours. For example, an offset of 3
        // subtracts 10800000 ms.
        val now = now0 - (location.requireInfo().timeZone * 3600000L).toLong()
        TimeUtils.setNow(now)

        // The hour argument is 3 - timezone, so a zone of 3 gives hour 0 and a zone of 0 gives
        // hour 3.
        val gmt0 = TimeUtils.makeTime(2014, 9, 11, (3 - timezone).toInt(), 0, 0)
        val gmt = gmt0 - timezone.toInt()
        moment.gmt = gmt

        // Loads the summer season of this station, which leads to startTransition once the
        // landscape is shown.
        loadStation("com.yowindow.station", "summer")
        // The current-weather JSON is adjusted against gmt, while the forecast is adjusted against
        // timezone.
        val latestWeatherJson = DebugWeatherUtil.adjustCurrentDomStartTime(controller.loadJson("currentForPromo"), gmt)
        location.weather.current.setDebugJson(latestWeatherJson)
        val forecast = DebugWeatherUtil.adjustForecastDomStartTime(controller.loadJson("forecastForPromo"), timezone)
        location.weather.forecast.debugJson = forecast
        val ctx = AppContext.instance
        // Deferred like the controller's own rename. A null mainInfo throws when the task runs.
        Clock.main().postDeferred {
            val info = location.mainInfo ?: throw IllegalStateException("Required value was null.")
            info.setName(controller.settings.getCityName("10"))
            val locationManager = YoModel.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    /**
     * Resets the LampSource visibility and Snowman overrides to false whenever the scene stops.
     */
    override fun onStop() {
        LampSource.forceVisible = false
        Snowman.setForceFullSnowman(false)
    }

    /**
     * Reached through showLandscape. The cast throws unless the screen's landscape is a
     * StationLandscape.
     */
    override fun startTransition() {
        phase = 1
        phaseStartTime = System.currentTimeMillis()
        val homeView = controller.host.glView.screen
        (homeView.landscape as StationLandscape).promoController.start()
    }

    companion object
}
