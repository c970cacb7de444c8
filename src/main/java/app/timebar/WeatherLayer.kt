/*
 * Lays out a horizontal row of weather icons along a time bar, one per forecast interval. It then
 * fills the gaps between them with sampled icons and widens each precipitation icon to the
 * strongest matching weather until the next visible icon. On validation, onValidate hides every
 * pooled child and resets the pool counter. It then runs layoutDay once, or twice in full-day
 * non-wrapping mode, and finishes with updatePrecipitationIcons, which depends on the children
 * having already been sorted by x. Icons are reused children named by a running counter, so
 * obtainIcon must be called in the same order on each pass. Location and live-weather changes feed
 * back through listeners that invalidate the control.
 */
package app.timebar

import app.log3.AppLog
import app.core.Clock
import app.core.DebugFlags
import i18n.Strings
import app.scene.WeatherStage
import app.time.TimeUtils
import app.ui4.BaseControl
import kotlin.math.floor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.TextureAnimation
import weather.panel.WeatherIconControl
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherLayer(private val timeBar: TimeBar) : BaseControl() {
    /**
     * Created in doStageAdded and read by layoutDay for the live icon, so it must not be laid out
     * before the layer is on a stage.
     */
    private lateinit var liveMomentModel: MomentModel
    /**
     * Set by onWeatherChanged and cleared at the start of onValidate.
     */
    private var weatherDirty = false
    /**
     * Index of the next pooled icon name; onValidate resets it to 0 so each pass reuses icon_0,
     * icon_1 and so on in order.
     */
    private var iconCounter = 0
    /**
     * When true, layoutDay skips the overlap resolution and the hiding of consecutive duplicate
     * icons.
     */
    private var skipOverlapCheck = false
    /**
     * Built in init and disposed in doDispose; the small frames feed pooled icons and the large
     * frames feed the live icon.
     */
    private var smallIconSet: TextureAnimation
    private var largeIconSet: TextureAnimation

    /**
     * Raises the icon's precipitation intensity and chance to the maximum found over forecast
     * intervals from its own timestamp up to the interval before the next icon, or up to the end
     * of the day. Only intervals whose picked icon has the same precipitation type count. For
     * example, a rain icon at 30% followed by a rain interval at 60% ends up showing 60%.
     */
    private fun updatePrecipitation(icon: WeatherIconControl, next: WeatherIconControl?) {
        val forecast = timeBar.location.weather.forecast
        // Default upper bound is the interval at the end of the local day; it is replaced below
        // when a following icon exists.
        var dayStartIndex = forecast.findForecastPointIndexForGmt(dayEndGmt)

        var intensity = icon.getPrecipitationIntensity()
        var probability = icon.getPrecipitationChance()
        if (!WeatherIcon.isPrecipitation(icon.iconIndex)) {
            return
        }
        if (java.lang.Float.isNaN(probability)) {
            return
        }

        val type = WeatherIcon.findPrecipitationType(icon.iconIndex)
        var i = forecast.findForecastPointIndexForGmt(icon.getTimestamp())
        // A timestamp before the first forecast point starts the scan at the first interval.
        if (i == -1) {
            i = 0
        }
        if (next != null) {
            val nextFrom = next.getTimestamp()
            // Stops one interval before the one holding the next icon's time, so that span is left
            // to the next icon; a next icon in interval 5 gives a bound of 4.
            dayStartIndex = forecast.findForecastPointIndexForGmt(nextFrom) - 1
        }
        // If the range is empty, the original values are written back unchanged.
        if (i <= dayStartIndex) {
            while (true) {
                val p = forecast.forecastIntervals[i]
                val gmt = p.start

                val stage = requireStage() as WeatherStage
                val night = timeBar.location.isNightAtGmt(gmt)
                val weather = p.weather
                val t = stage.iconPicker.pickForDayTime(weather, night)
                val stepType = WeatherIcon.findPrecipitationType(t)
                val stepIntensity = WeatherIcon.findPrecipitationIntensity(t)
                val stepProbability = weather.sky.precipitation.probability
                if (type == stepType) {
                    // A positive compareIntensity result means the step's intensity is the
                    // stronger one.
                    if (Cwf.compareIntensity(stepIntensity, intensity) > 0) {
                        intensity = stepIntensity
                    }
                    if (stepProbability > probability) {
                        probability = stepProbability
                    }
                }

                // The bound index is inclusive.
                if (i == dayStartIndex) {
                    break
                }
                i++
            }
        }
        icon.setPrecipitationChance(probability)
        icon.updateIntensity(intensity)
    }

    /**
     * Fills the space from the right edge of left up to x = right with at most four extra icons
     * sampled from the forecast at their own x positions. With baseSize 20 and the default
     * gapFactor 1.5, unit is 50, so a span of 130 gives n = 2 and gaps of (130 − 40) / 3 = 30.
     * With padLeft, unit is 30, n = 4 and gaps are 12.5, so the last icon ends exactly at right.
     */
    private fun layoutIcons(left: WeatherIconControl?, right: Float, padLeft: Boolean = false) {
        if (left == null) return
        val endX = right
        if (java.lang.Float.isNaN(endX)) {
            AppLog.error("endX is NaN")
            return
        }
        val uiManager = requireStage().uiManager
        val hourMs: Long = 3600000
        val utc = timeBar.moment.timeZone
        val padding = uiManager.dpiScale * 2
        val startX = left.x + left.width - padding
        val baseSize = left.width - padding * 2
        val useExtra = padLeft
        val gapFactor = if (useExtra) 0.5f else 1.5f
        val span = endX - startX
        val unit = gapFactor * baseSize + baseSize
        // When the span is shorter than one unit, n is 0 and the loop below adds nothing.
        var n = floor((span / unit).toDouble()).toInt()
        if (n > 4) n = 4
        var endGap = (span - baseSize * n) / (n + 1)
        if (useExtra) {
            endGap = (span - baseSize * n) / n
        }
        val x0 = startX + endGap
        val location = timeBar.location
        val forecast = location.weather.forecast
        for (i in 0 until n) {
            val x = i * (baseSize + endGap) + x0
            // xToTime yields local time; subtracting the timezone offset in hours times hourMs
            // converts it to GMT.
            val gmt = timeBar.xToTime(x) - (hourMs * utc).toLong()
            // Positions not covered by any forecast interval are left empty.
            val p = forecast.findForecastIntervalForGmt(gmt) ?: continue
            val night = timeBar.location.isNightAtGmt(gmt)
            val icon = obtainIcon()
            icon.setTimestamp(gmt)
            icon.updateFromWeather(p.weather, night)
            icon.x = x
            icon.y = left.y
        }
    }

    /**
     * Local day start plus 24 hours, shifted to GMT by the timezone offset; with timeZone 2,
     * 7,200,000 ms are subtracted.
     */
    private val dayEndGmt: Long
        get() {
            val model = timeBar.moment
            return model.dayStart + 24 * 3600 * 1000L - (3600000L * model.timeZone).toLong()
        }

    /**
     * Places one icon per forecast interval between the local times start and end. It clamps icons
     * to minX and hides icons past endX. Overlaps with the previously placed icon are resolved by
     * importance index, and gaps are filled through layoutIcons. prevProcessed, lastAdded and
     * last2 form a sliding window of the last placed icons.
     */
    private fun layoutDay(start: Long, end: Long) {
        if (TimeUtils.isUndefined(end)) throw IllegalStateException("Check failed.")
        val location = timeBar.location
        AppLog.info("WeatherLayer.layoutDay(), start=" + TimeUtils.formatTime(start) + ", end=" + TimeUtils.formatTime(end))
        val uiManager = requireStage().uiManager
        val minPadding = uiManager.dpiScale
        val ms = Clock.now()

        val utc = timeBar.moment.timeZone
        val hourMs: Long = 3600000
        val dayMs: Long = 24 * 3600 * 1000
        val origStartOfDay = TimeUtils.startOfDay(start)
        val origEndOfDay = TimeUtils.localNow(utc)
        val isFullDayMode = timeBar.isFullDayMode
        var wrapping = false
        // Wrapping means full-day mode whose visible start falls on a different local day than
        // now.
        if (isFullDayMode && origStartOfDay != TimeUtils.startOfDay(origEndOfDay)) {
            wrapping = true
        }

        val startOfDay = origStartOfDay
        val endOfDay = origStartOfDay + dayMs
        val startX = timeBar.timeToX(start)
        var minX = startX
        if (wrapping) {
            minX += timeBar.leftMargin
        }

        // Five minutes before midnight keeps icons from crossing into the next day.
        val endX = timeBar.timeToX(endOfDay - 5 * 60 * 1000)

        var liveIcon: WeatherIconControl? = null
        var liveX = java.lang.Float.NaN
        // The live icon appears only in full-day non-wrapping mode. It is placed at the x of the
        // current local time and pulled left by half its width plus 2 × minPadding.
        if (isFullDayMode && !wrapping) {
            liveIcon = this.liveIcon
            liveIcon.setTimestamp(TimeUtils.gmtNow())
            val night = liveMomentModel.isNight
            liveIcon.updateFromWeather(liveMomentModel.weather, night)
            liveX = timeBar.timeToX(origEndOfDay)
            liveIcon.x = liveX - 2 * minPadding - liveIcon.width / 2
            liveIcon.y = 0f
        }

        val forecast = location.weather.forecast
        val intervals = forecast.forecastIntervals
        val count = intervals.size
        // Full-day mode starts from the visible start; otherwise it starts from the start of that
        // day.
        var startIndex = if (isFullDayMode) forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(start, utc)) else forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(startOfDay, utc))
        var endIndex = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(end, utc))
        // If only one end lies inside the forecast, the other is clamped to the first or last
        // interval. If neither does, no icons are laid out.
        if (startIndex == -1 && endIndex != -1) {
            startIndex = 0
        } else if (startIndex != -1 && endIndex == -1) {
            endIndex = count - 1
        }
        if (startIndex == -1) {
            return
        }
        var i = startIndex
        var prevProcessed: WeatherIconControl? = null
        var lastAdded: WeatherIconControl? = null
        var usedOnce = false // whether the last icon was shifted next to the previous one
        while (i <= endIndex) {
            val p = intervals[i]
            // Despite its name, gmt here is local time, the interval start shifted by the
            // timezone; t converts it back.
            var gmt = p.start + (hourMs * utc).toLong()
            val t = gmt - (hourMs * utc).toLong() // get utc time, that is a start of interval
            if (isFullDayMode && gmt >= end) {
                // this is not tomorrow yet
                gmt = end - 1000
            }
            var x = timeBar.timeToX(gmt).toFloat()

            val endGmt = p.end + (hourMs * utc).toLong()
            var endGmt2 = endGmt
            if (isFullDayMode && endGmt >= endOfDay) {
                // no, don't cross midnight
                endGmt2 = endOfDay - 5 * 60 * 1000
            }
            val intervalEndX = timeBar.timeToX(endGmt2)

            if (x < minX) {
                x = minX
            }

            val night = timeBar.location.isNightAtGmt(p.start)
            val weather = p.weather
            val icon = obtainIcon()
            icon.setTimestamp(t)
            icon.updateFromWeather(weather, night)
            // Marks an icon identical to the previously processed one, used below to drop it under
            // heavy overlap.
            val skip = prevProcessed != null && icon.iconIndex == prevProcessed.iconIndex
            if (isFullDayMode && !java.lang.Float.isNaN(liveX)) {
                // display live icon
                if (liveIcon == null) throw IllegalStateException("Required value was null.")
                // live icon can adjust icon
                val boundary = liveIcon.x + liveIcon.width + icon.width / 2
                // The icon would start within the live icon's right edge plus half its own width.
                if (x < boundary) {
                    if (liveIcon.iconIndex == icon.iconIndex) {
                        // do not display the same icon if first
                        icon.isVisible = false
                    } else {
                        // A different icon moves to 30 minutes after now. A nonzero importance
                        // pushes the live icon left so its right edge stays at or before ix, while
                        // importance 0 places the icon right at the boundary.
                        x = timeBar.timeToX(origEndOfDay + 30 * 60 * 1000)
                        if (WeatherIcon.getImportanceIndex(icon.iconIndex) != 0) {
                            // push live icon to the left
                            val ix = x - icon.width / 2 + minPadding * 4
                            val liveIx = liveIcon.x + liveIcon.width
                            if (liveIx > ix) {
                                liveIcon.x = ix - liveIcon.width
                            }
                        } else {
                            x = boundary.toFloat()
                        }
                    }
                }
            }

            // Icons reaching past the end of the day plus the left margin are hidden; the live
            // icon is exempt.
            if (x + icon.width > endX + timeBar.leftMargin && icon != liveIcon) {
                // hide
                icon.isVisible = false
            }

            // x is a centre until here; this converts it to a left edge and truncates it to a
            // whole pixel.
            icon.x = (x - icon.width / 2).toInt().toFloat()
            icon.y = (minPadding * 6).toInt().toFloat()

            // resolve overlap with the previous icon using importance index
            val last = if (lastAdded != null) lastAdded else prevProcessed
            val right = icon.x + 0
            val left = (if (last != null) last.x + last.width - 0 else right)
            val overlap = left - right

            var last2: WeatherIconControl?
            if (overlap > 0 && !skipOverlapCheck) {
                if (last == null) throw IllegalStateException("Required value was null.")
                val thisIndex = WeatherIcon.getImportanceIndex(icon.iconIndex)
                val lastIndex = WeatherIcon.getImportanceIndex(last.iconIndex)
                // The icon with the higher importance index wins, so the previous one is hidden.
                if (lastIndex < thisIndex) {
                    // hide previous
                    last.isVisible = false
                    last2 = icon
                    usedOnce = false
                } else {
                    val shrinkLimit = icon.width - 2 * 0
                    // Shifts the icon to sit flush after the previous one when the overlap is at
                    // most half its width, when no shift happened last time, or when the previous
                    // icon is more important. With width 20, an overlap of 8 shifts it.
                    if (!(overlap > shrinkLimit / 2) || !usedOnce || lastIndex > thisIndex) {
                        icon.x = last.x + last.width - 2 * 0
                        last2 = icon
                        usedOnce = true
                    } else if (skip) {
                        // too strong overlap
                        icon.isVisible = false
                        if (lastAdded != null) {
                            last2 = lastAdded
                            lastAdded = null
                        } else {
                            last2 = null
                            usedOnce = false
                        }
                    } else if (lastAdded != null) {
                        lastAdded.isVisible = false
                        if (icon.x + 0 < last.x + 0) {
                            icon.x = last.x - 0
                            last2 = icon
                        } else {
                            last2 = icon
                            usedOnce = false
                        }
                    } else {
                        last2 = icon
                        usedOnce = false
                    }
                }
            } else {
                last2 = icon
                usedOnce = false
            }
            // While the last added icon is still visible, extra icons fill the space from
            // prevProcessed up to that icon's right edge.
            if (lastAdded != null && lastAdded.isVisible) {
                val endXx = lastAdded.x + lastAdded.width + 0
                layoutIcons(prevProcessed, endXx)
            } else {
                lastAdded = prevProcessed
            }

            // Two consecutive visible icons with the same index: the newer one is hidden.
            if (lastAdded != null && last2 != null && last2.isVisible && lastAdded.iconIndex == last2.iconIndex) {
                if (!skipOverlapCheck) {
                    last2.isVisible = false
                    last2 = null
                    usedOnce = false
                }
            }

            // On the final interval, the remaining space up to the interval end is filled, with
            // padLeft so the last extra icon ends flush.
            if (i == endIndex && lastAdded != null) {
                if (last2 != null && last2.isVisible) {
                    layoutIcons(lastAdded, last2.x + 0)
                    layoutIcons(last2, intervalEndX.toFloat(), true)
                } else {
                    layoutIcons(lastAdded, intervalEndX.toFloat(), true)
                }
            }
            // Advances the window by one interval.
            prevProcessed = lastAdded
            lastAdded = last2
            i++
        }
        // Orders visible children by x, which updatePrecipitationIcons relies on to find each
        // icon's next neighbour.
        sortIconsByX()
        val weatherDoLayout = if (DebugFlags.isDebug) Clock.now() - ms else -1
        if (DebugFlags.isDebug) {
            AppLog.info("WeatherLayer.doLayout() ms=$weatherDoLayout")
        }
    }

    /**
     * Walks visible children in x order and mirrors their x in right-to-left layouts. Each icon
     * widens its precipitation up to the following visible icon, and the last one up to the day
     * end. The live icon is skipped as prev, but if it is the last visible child the final call
     * still processes it.
     */
    private fun updatePrecipitationIcons() {
        val rtl = Strings.isRtl
        val n = children.size
        var prev: WeatherIconControl? = null
        for (i in 0 until n) {
            val c = children[i] as WeatherIconControl
            if (!c.isVisible) continue
            if (rtl) c.x = width - c.x - c.width
            if (prev != null && prev.name != "icon_live") {
                updatePrecipitation(prev, c)
            }
            prev = c
        }
        if (prev != null) {
            updatePrecipitation(prev, null)
        }
    }

    /**
     * Hides every child so that pooled icons not reused by this pass stay invisible.
     */
    private fun reset() {
        val n = children.size
        for (i in 0 until n) {
            val child = children[i] as WeatherIconControl
            child.isVisible = false
        }
    }

    /**
     * Returns the pooled child for the current counter, creating it on first use. Visibility,
     * scale and alpha are restored because an earlier pass may have hidden it.
     */
    private fun obtainIcon(): WeatherIconControl {
        val name = "icon_" + iconCounter
        this.name = name
        iconCounter++
        var icon = getChildByNameOrNull(name) as WeatherIconControl?
        if (icon == null) {
            icon = WeatherIconControl(smallIconSet.frames)
            icon.name = name
            addChild(icon)
        }
        icon.isVisible = true
        icon.scale = 0.9f
        icon.alpha = 0.9f
        return icon
    }

    /**
     * A single child named icon_live, drawn from the large frame set at full opacity, unlike the
     * pooled icons at 0.9.
     */
    private val liveIcon: WeatherIconControl
        get() {
            name = "icon_live"
            var icon = getChildByNameOrNull("icon_live") as WeatherIconControl?
            if (icon == null) {
                icon = WeatherIconControl(largeIconSet.frames)
                icon.name = "icon_live"
                addChild(icon)
            }
            icon.alpha = 1f
            icon.isVisible = true
            return icon
        }

    /**
     * For each visible child, scans backwards and swaps it with every earlier visible child lying
     * further right; hidden children keep their slots.
     */
    private fun sortIconsByX() {
        for ((i, icon) in children.withIndex()) {
            if (!icon.isVisible || i == 0) continue
            var index = i
            for (k in i - 1 downTo 0) {
                val prev = children[k]
                if (prev.isVisible && icon.x < prev.x) {
                    children[k] = icon
                    children[index] = prev
                    index = k
                }
            }
        }
    }

    /**
     * Invalidation triggers onValidate, which rebuilds the whole row.
     */
    fun onWeatherChanged() {
        weatherDirty = true
        invalidate()
    }

    override fun doDispose() {
        smallIconSet.dispose()
        largeIconSet.dispose()
    }

    /**
     * liveMomentModel must exist before layout because layoutDay reads it; doStageRemoved undoes
     * these subscriptions and disposes the model.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        timeBar.location.onChange.add(locationDeltaListener)
        liveMomentModel = MomentModel(timeBar.location, "WeatherLayer")
        liveMomentModel.weather.onChange.add(weatherChangeListener)
        liveMomentModel.setEnabled(true)
        liveMomentModel.weatherController.setDebugWeather(YoModel.debugWeather)
        invalidateLayout()
    }

    override fun doStageRemoved() {
        timeBar.location.onChange.remove(locationDeltaListener)
        liveMomentModel.weather.onChange.remove(weatherChangeListener)
        liveMomentModel.dispose()
        super.doStageRemoved()
    }

    /**
     * Skips layout while the time bar has no size, since x and time conversions need a width.
     */
    override fun onValidate() {
        if (timeBar.width == 0f || timeBar.height == 0f) {
            return
        }
        val model = timeBar.moment

        val isFullDayMode = timeBar.isFullDayMode
        weatherDirty = false
        val uiManager = requireStage().uiManager
        val minPadding = uiManager.dpiScale
        reset()
        val iconSize = 25 * minPadding
        height = iconSize
        iconCounter = 0
        val dayStart: Long
        val dayEnd: Long
        // Full-day mode spans from the visible start to the end of today; otherwise it spans the
        // model's day start plus 24 hours.
        if (isFullDayMode) {
            dayStart = timeBar.visibleStartMs
            dayEnd = timeBar.endOfToday
        } else {
            dayStart = model.dayStart
            dayEnd = dayStart + 1000L * 60 * 60 * 24
        }

        layoutDay(dayStart, dayEnd)
        // A second pass covers the visible time after today, up to the time at this layer's right
        // edge.
        if (isFullDayMode && !timeBar.isWrappingDay) {
            val rangeEnd = timeBar.xToTime(width)
            if (TimeUtils.isUndefined(rangeEnd)) {
                throw IllegalStateException("width=$width")
            }
            layoutDay(dayEnd, rangeEnd)
        }
        // Runs last so neighbour relationships reflect the final set of visible icons from both
        // passes.
        updatePrecipitationIcons()
    }

    /**
     * The listener properties declared below are initialised after this block; they are first used
     * in doStageAdded.
     */
    init {
        name = "weatherLayer"

        smallIconSet = TextureAnimation(WeatherStage.instance.uiAtlas.createTextures("weather_icons"))
        largeIconSet = TextureAnimation(WeatherStage.instance.uiAtlas.createTextures("weather_icons_large"))
    }

    /**
     * Only deltas that touch everything, the weather or the location info trigger a new layout.
     */
    private val locationDeltaListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val location = (value as DeltaEvent).delta as LocationDelta
            if (location.all || location.weather != null || location.info) {
                invalidateLayout()
            }
        }
    }

    /**
     * Any change to the live moment's weather redraws the row.
     */
    private val weatherChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onWeatherChanged()
        }
    }
}
