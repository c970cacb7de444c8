/*
 * Keeps a widget's last-update-time text current. Each views update writes the formatted weather
 * age and schedules a timer; when the timer fires, it asks the host to refresh its views if idle
 * and schedules the next tick.
 */
package app.widget

import android.widget.RemoteViews
import app.time.Timer
import rs.lib.mp.event.createListener
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetController

class WidgetTimeUpdater(host: WidgetController) : WidgetPart(host) {
    /**
     * The one-second period is replaced by scheduleNextTick before the timer is ever started.
     */
    private val ticker = Timer(1000L)
    private val timerListener = createListener<Timer> {
        host.refreshViewsIfIdle()
        scheduleNextTick()
    }

    private fun updateTimeView(views: RemoteViews?) {
        if (views == null) return
        val momentWeather = host.locationHolder.momentModel.weather

        val whenMs = momentWeather.updateTime.value
        val text = WeatherUtil.formatUpdateTimeWhen(whenMs)
        views.setTextViewText(R.id.update_time, text)
    }

    private fun scheduleNextTick() {
        val momentWeather = host.locationHolder.momentModel.weather
        ticker.reset()
        val sinceLastUpdateSec = WeatherUtil.getWeatherAgeSec(momentWeather)
        // With an unknown age (-1) the timer stays reset and no further tick is scheduled.
        if (sinceLastUpdateSec == -1L) return

        // Fire one second after the next full minute of the weather age
        val secUntilMinuteTick = 60L - sinceLastUpdateSec % 60L + 1L
        // E.g. an age of 125 s gives 60 - 5 + 1 = 56 s, firing at age 181 s.
        ticker.period = secUntilMinuteTick * 1000L
        ticker.start()
    }

    override fun onAttach() {
        ticker.event.addListener(timerListener)
        // Nothing runs until the first onUpdateViews schedules a tick.
        ticker.reset()
    }

    override fun onDetach() {
        ticker.event.removeListener(timerListener)
        ticker.reset()
    }

    override fun onUpdateViews(views: RemoteViews?) {
        updateTimeView(views)
        scheduleNextTick()
    }
}
