/*
 * Builds the row of weather icon cells shown along a radar timeline, and runs the weather load
 * behind it. loadWeather starts a current-plus-forecast download and reports its outcome through
 * stateSignal as PROGRESS, then ERROR or SUCCESS. Once location and points are set, getCells maps
 * each cell's share of the bar to a time span, using the ranges between consecutive points. Each
 * cell shows the forecast interval with the heaviest precipitation in its span, and the cell
 * holding the "now" moment may show current weather instead. Cell count and size come from the
 * display dimensions, and updateCellBar pushes the same size into the view.
 */
package app.radar

import android.content.Context
import app.android.DimenUtils
import app.android.Screen
import app.resources2.DimenIds
import app.resources2.IconIds
import app.telemetry.CrashReporting
import app.widget2.WidgetIconHelper
import model.LevelState
import di.LoadStatus
import app.core.DebugFlags
import util.DisplaySize
import app.log3.AppLog
import math.MathUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.StateSignal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import radar.tiles.TimeMoment
import timeranges.TimeRange
import timeline.TimeRangeGroup
import v4.AppContext
import v4.Logger
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.radar.view.WeatherCellsBar

/**
 * loadTask is non-null only while a load runs, and cellsData is replaced as a whole by each
 * completed prepareCellsData.
 */
class WeatherCellsController {
    lateinit var location: Location
    private var hasBottomBar = false
    private var paused = false
    private var loadTask: CompositeTask? = null
    private val stateSignal = StateSignal(LoadStatus.DEFAULT)
    /**
     * prepareCellsData needs at least two moments here, one of them with now set.
     */
    private var points: List<TimeMoment> = emptyList()
    private var cellsData = ArrayList<LevelState>()
    private val iconPicker = WeatherIconPicker()

    /**
     * Splits the 0..1 bar into size-1 equal ranges, each tied to a pair of consecutive moments.
     * For example, five moments give cellRange 0.25 and the ranges [0,0.25] through [0.75,1]. With
     * fewer than two moments the loop runs zero times and the list is empty.
     */
    private fun createTimeRanges(tWeatherList: List<TimeMoment>): MutableList<TimeRange> {
        val ranges: MutableList<TimeRange> = ArrayList<TimeRange>()

        val cellRange = 1f / (tWeatherList.size - 1)
        val size = tWeatherList.size - 2
        for (rangeIndex in 0..size) {
            val r0 = TimeRange()
            val a = cellRange * rangeIndex
            val b = a + cellRange
            r0.startPoint = tWeatherList[rangeIndex]
            r0.endPoint = tWeatherList[rangeIndex + 1]
            r0.start = a
            r0.end = b
            ranges.add(r0)
        }
        return ranges
    }

    /**
     * Listeners are removed before cancel, so handleLoadResult is not invoked for a load that was
     * abandoned.
     */
    private fun cancelLoad() {
        val task: Task2? = this.loadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            this.loadTask = null
        }
    }

    /**
     * Gathers every range overlapping [a, b] into one group, in list order, so a cell that spans a
     * range boundary can resolve times across both ranges; returns null when nothing overlaps.
     */
    private fun findRangeFor(
        a: Float,
        b: Float,
        tWeatherList: MutableList<TimeRange>
    ): TimeRangeGroup? {
        var result: TimeRangeGroup? = null
        val size = tWeatherList.size
        for (i in 0..<size) {
            val range = tWeatherList[i]
            if (range.overlaps(a, b)) {
                if (result == null) {
                    result = TimeRangeGroup()
                }
                result.add(range)
            }
        }
        return result
    }

    /**
     * Counts the cells that fit the available height, rounded to the nearest whole number: 1500 px
     * at a step of about 115.4 px gives 13.
     */
    private fun computeCellCount(): Int {
        val size = computeCellSize()
        val availableHeight = this.availableHeight()
        val step = size.getStep()
        return MathUtils.toIntRoundedFloat(availableHeight / step)
    }

    /**
     * Starts from a width-based size built on 35 dp icons, with ten cells when the width fits ten
     * or fewer. A height-based size built on 30 dp icons replaces it only when there is a bottom
     * bar and more than ten such icons fit vertically.
     */
    private fun computeCellSize(): CellSize {
        val context: Context = AppContext.instance.context
        val theoreticalSize = 35f
        val availableWidth = this.availableWidth()
        val iconSquareSize = DimenUtils.dpToPxFloat(context, theoreticalSize)
        val u = availableWidth / iconSquareSize
        var cellSquareSize: Float
        if (u <= 10f) {
            cellSquareSize = availableWidth / 10f
        } else {
            // The leftover fraction is spread evenly: u = 12.6 gives 12 cells and gap 0.05, so
            // each cell is 1.05 icons wide and 12 cells fill the width exactly.
            val cellsCount = u.toInt()
            val gap = (u - cellsCount) / cellsCount
            cellSquareSize = iconSquareSize + iconSquareSize * gap
        }
        var r0 = CellSize(cellSquareSize, 0f)
        if (!hasBottomBar) {
            return r0
        }
        val iconSquareSize2 = DimenUtils.dpToPxFloat(context, 30f)
        val availableHeight2 = this.availableHeight()
        val cellsCount2 = 10
        if (availableHeight2 / iconSquareSize2 <= cellsCount2) {
            return r0
        }
        // This is the gap that makes exactly ten icons fill the height. For example, 1100 px with
        // 90 px icons gives 20 px, a ratio of 0.22, which is accepted.
        val gap2 = (availableHeight2 - iconSquareSize2 * cellsCount2) / cellsCount2
        if (gap2 / iconSquareSize2 <= 0.3f) {
            return CellSize(iconSquareSize2, gap2)
        } else {
            // The gap would exceed 30% of the icon, so the code uses a 20% base gap, fits as many
            // cells as possible and spreads the remainder. For example, 1500 px with 90 px icons
            // gives a step of 108, 13 cells, a 96 px remainder and a final gap of about 25.4 px.
            val gap = 0.2f * iconSquareSize2
            val cellSquareSize = iconSquareSize2 + gap
            val nCells = (availableHeight2 / cellSquareSize).toInt()
            val gap2 = (availableHeight2 - cellSquareSize * nCells) / nCells
            return CellSize(iconSquareSize2, gap + gap2)
        }
    }

    /**
     * Takes the larger of the two reported display dimensions, minus margin and padding on both
     * sides.
     */
    private fun availableWidth(): Float {
        val context: Context = AppContext.instance.context
        val size: IntArray = DisplaySize.getSize(context)
        val wh: Int = MathUtils.max(size[0], size[1])
        return wh.toFloat() - 2f * ((DimenUtils.dpToPxFloat(context, 9.5f)) + (DimenUtils.dpToPxFloat(context, 16f)))
    }

    /**
     * Starts from the first reported display dimension and subtracts the navigation bar only when
     * the orientation reads 2. The status bar and the 48 dp bottom bar are subtracted only with a
     * bottom bar, and then the same margin and padding as availableWidth.
     */
    private fun availableHeight(): Float {
        val context: Context = AppContext.instance.context
        val size: IntArray = DisplaySize.getSize(context)
        var wh: Float = size[0].toFloat()
        val orientation: Int = Screen.getScreenOrientation(context)
        if (orientation == 2) {
            wh -= Screen.getNavigationBarHeight(context)
        }

        val statusBarHeight: Float =
            context.resources.getDimensionPixelSize(DimenIds.statusBarHeight).toFloat()
        val bottomBarHeight: Float = DimenUtils.dpToPxFloat(context, 48f)
        val margin: Float = DimenUtils.dpToPxFloat(context, 9.5f)
        val padding: Float = DimenUtils.dpToPxFloat(context, 16f)
        var hFreq: Float = wh
        if (hasBottomBar) {
            hFreq -= statusBarHeight
            hFreq -= bottomBarHeight
        }
        hFreq -= 2f * (margin + padding)

        return hFreq
    }

    /**
     * loadTask is cleared first so that loadWeather's precondition holds again. A failure always
     * reports ERROR, while success is not signalled when paused is set, which leaves the earlier
     * state in place.
     */
    private fun handleLoadResult(task: CompositeTask) {
        val success = task.isSuccess
        AppLog.d("YoRadar::WeatherCellsController", "weather load finished: success=" + success)
        this.loadTask = null
        if (!success) {
            stateSignal.setState(LoadStatus.ERROR)
            return
        }

        if (paused) {
            return
        }

        stateSignal.setState(LoadStatus.SUCCESS)
    }

    /**
     * Returns the interval with the highest precipitation priority. The strict comparison keeps
     * the earliest interval on ties, and an empty list yields null; the first pass compares
     * element 0 with itself.
     */
    private fun selectWorstInterval(intervals: List<WeatherInterval>): WeatherInterval? {
        var worstInterval: WeatherInterval? = if (intervals.isEmpty()) null else intervals[0]
        if (intervals.isEmpty()) return worstInterval
        val size = intervals.size
        for (i1 in 0 until size) {
            val interval1 = checkNotNull(intervals[i1])
            val priority1 = Cwf.getPrecipPriority(interval1.weather.sky.precipitation.mode)
            val priority2 = Cwf.getPrecipPriority(worstInterval!!.weather.sky.precipitation.mode)
            if (priority1 > priority2) {
                worstInterval = interval1
            }
        }

        return worstInterval
    }

    /**
     * The icon is a base resource id plus the picker's offset, with one specific id swapped for
     * another.
     */
    private fun iconFor(weather: MomentWeather): Int {
        val frameIndex = WidgetIconHelper.getIconResId() + iconPicker.pickNativeIconOffset(weather, false)
        return if (frameIndex == IconIds.replacedIcon) IconIds.replacementIcon else frameIndex
    }

    /**
     * Precondition: points are non-empty and contain a moment with now set, otherwise check
     * throws. The field is assigned only at the end, so an early return keeps the previous cells.
     */
    private fun prepareCellsData() {
        check(!points.isEmpty())
        val t = System.currentTimeMillis()
        val cellCount = computeCellCount()
        val cellsData = ArrayList<LevelState>(cellCount)
        // Each cell covers 1/cellCount of the bar; with 10 cells, cell 3 covers 0.3 to 0.4.
        val iconWidth = 1f / cellCount
        val state = points.firstOrNull { e: TimeMoment -> e.now }
        checkNotNull(state)
        val weather = location.weather
        val current: CurrentWeather = weather.current
        val forecast: ForecastWeather = weather.forecast
        val ranges = createTimeRanges(points)
        AppLog.d(
            "YoRadar::WeatherCellsController",
            "prepareWeatherCellsData: cellCount=" + cellCount + ", iconWidth=" + iconWidth + ", timeRanges=" + ranges.size
        )

        for (i in 0..<cellCount) {
            var cellStart = i * iconWidth
            var cellEnd = cellStart + iconWidth
            // Float summation can leave the last end slightly off 1, so it is pinned to exactly 1
            // and the final cell ends on the bar's end.
            if (i == cellCount - 1) {
                if (cellEnd != 1f) {
                    AppLog.d(
                        "YoRadar::WeatherCellsController",
                        "prepareWeatherCellsData: setting cellEnd to 1.0 instead of " + cellEnd
                    )
                    cellEnd = 1f
                }
            }
            val range = this.findRangeFor(cellStart, cellEnd, ranges)
            checkNotNull(range)
            val t = range.timeAt(cellStart)
            val t2 = range.timeAt(cellEnd)
            // -1 marks a fraction the group cannot map to a time. Strict debug mode throws;
            // otherwise the whole rebuild is abandoned.
            if (t2 == -1L) {
                check(!DebugFlags.strictChecks) { "Range sequences does NOT contain value" }
                return
            }

            val currentTime = state.timeMillis
            // The span is half-open, so a current time exactly on a boundary pins only the later
            // cell.
            val isPinned = t <= currentTime && currentTime < t2

            val weatherIntervals = forecast.findForecastIntervals(t, t2)
            checkNotNull(weatherIntervals)
            val worstInterval = selectWorstInterval(weatherIntervals)
            val cell = if (worstInterval == null) LevelState(0) else LevelState(iconFor(worstInterval.weather))
            cell.pinned = isPinned
            // For the pinned cell, known current weather wins when its precipitation priority is
            // at least the forecast's, or when the forecast mode is absent. A null current mode
            // keeps the forecast icon and is sent to crash reporting, as is a null forecast mode.
            if (isPinned) {
                val weather = current.weather
                val isKnownWeather = weather.have

                var isBetter = false
                if (isKnownWeather) {
                    val currentPrecipMode = weather.sky.precipitation.mode
                    val mode = worstInterval?.weather?.sky?.precipitation?.mode
                    if (currentPrecipMode != null && mode == null) {
                        isBetter = true
                    } else if (currentPrecipMode != null) {
                        isBetter = Cwf.getPrecipPriority(mode) <= Cwf.getPrecipPriority(currentPrecipMode)
                    }

                    if (currentPrecipMode == null) {
                        CrashReporting.setStringKey("currentWeather", current.toString())
                        CrashReporting.recordException(IllegalStateException("Current precip mode is null"))
                    }

                    if (worstInterval != null && mode == null) {
                        CrashReporting.setStringKey("forecastInterval", worstInterval.toString())
                        CrashReporting.recordException(IllegalStateException("Forecast precip mode is null"))
                    }
                }

                if (isBetter) {
                    cell.level = iconFor(weather)
                }
            }

            cellsData.add(cell)
        }

        if (DebugFlags.verboseLogging) {
            val nonZero = cellsData.firstOrNull { e: LevelState -> !e.isLevelZero }
            Logger.info(
                "YoRadar::WeatherCellsController",
                "prepareWeatherCellsData: nonEmpty=" + (nonZero != null)
            )
        }

        this.cellsData = cellsData
        Logger.info(
            "YoRadar::WeatherCellsController",
            "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - t) + " ms"
        )
    }

    /**
     * Cancels any running load before disposing the signal.
     */
    fun dispose() {
        this.cancelLoad()
        stateSignal.dispose()
    }

    fun getStateEvent(): StateSignal {
        return this.stateSignal
    }

    /**
     * Rebuilds on every call, so each call makes a full pass over the cells and reads the
     * location's current weather.
     */
    fun getCells(): List<LevelState> {
        this.prepareCellsData()
        return this.cellsData
    }

    /**
     * Precondition: no load is already running. Providers are set and applied to the location
     * before the requests are created, so both requests use them. The two loads share one parallel
     * group, and handleLoadResult runs once the composite finishes.
     */
    fun loadWeather() {
        AppLog.d("YoRadar::WeatherCellsController", "loadWeather: %s", this.location.id)
        check(this.loadTask == null)
        this.stateSignal.setState(LoadStatus.PROGRESS)
        val current: CurrentWeather = this.location.weather.current
        val forecast: ForecastWeather = this.location.weather.forecast
        current.setMainProviderId("foreca-nowcasting")
        forecast.setMainProviderId("foreca")
        this.location.apply()
        val task = CompositeTask()
        val create: WeatherRequest = current.createRequest()
        task.add(WeatherLoadTask(create), true, "parallel")
        val forecastRequest: WeatherRequest = forecast.createRequest()
        task.add(WeatherLoadTask(forecastRequest), true, "parallel")
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                handleLoadResult(task)
            }
        })
        this.loadTask = task
        task.start()
    }

    fun setHasBottomBar(hasBottomBar: Boolean) {
        this.hasBottomBar = hasBottomBar
    }

    fun setPoints(d: List<TimeMoment>) {
        this.points = d
    }

    /**
     * Sizes are truncated to whole pixels, so cells plus spacing can fall slightly short of the
     * computed available height.
     */
    internal fun updateCellBar(weatherCellsBar: WeatherCellsBar) {
        val cellSize1 = this.computeCellSize()
        weatherCellsBar.setCellHeight(cellSize1.getCellSize().toInt())
        weatherCellsBar.spacing = cellSize1.getGap().toInt()
    }

    /**
     * Holds the pixel size of one cell and the gap after it; their sum is the step used to count
     * cells.
     */
    private class CellSize(private val cellSize: Float, private val gap: Float) {
        fun getStep(): Float {
            return cellSize + gap
        }

        fun getGap(): Float {
            return gap
        }

        fun getCellSize(): Float {
            return cellSize
        }
    }
}
