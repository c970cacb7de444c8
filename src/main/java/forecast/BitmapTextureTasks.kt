package forecast

/**
 * The forecast timeline's layout, as ForecastTimeLineConfigurator works it out: how many cells,
 * the hours between two cells, and the hour of the first cell after the leading one.
 */
class BitmapTextureTasks {
    private var cellCount = 0
    private var interval = 0
    private var startHour = 0

    fun getCellCount(): Int = cellCount

    fun setCellCount(value: Int) {
        cellCount = value
    }

    fun getInterval(): Int = interval

    fun setInterval(value: Int) {
        interval = value
    }

    /** The hours between two cells, under the name the view controllers read. */
    fun getCellTimeStep(): Int = interval

    fun getStartHour(): Int = startHour

    fun setStartHour(value: Int) {
        startHour = value
    }
}
