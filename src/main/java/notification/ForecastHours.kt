package notification

import app.time.TimeUtils
import forecast.BitmapTextureTasks
import yo.lib.mp.model.location.LocationInfo

/**
 * The hour of day (0 to 24, fractional) that a cell of a forecast time line stands for, as
 * ForecastTimeLineConfigurator lays the line out.
 */
object ForecastHours {
    /**
     * On another day the cells run from the start hour every interval hours. Today the first cell
     * is the present moment at the location, and the cells after it run from the start hour.
     */
    @JvmStatic
    fun hourFor(index: Int, params: BitmapTextureTasks, today: Boolean, info: LocationInfo): Float {
        if (!today) return (params.getStartHour() + index * params.getInterval()).toFloat()
        if (index == 0) return TimeUtils.getDayHours(TimeUtils.getLocalNow(info.timeZone))
        return (params.getStartHour() + (index - 1) * params.getInterval()).toFloat()
    }
}
