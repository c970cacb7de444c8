/*
 * Lays out temperature labels along the time bar. Each validation picks a time range (in full-day
 * mode from an hour after the visible start to the time at the bar's right edge less its left
 * margin, otherwise the moment's whole day), asks the day model for the forecast minimum and
 * maximum there and turns them into markers. Gaps between markers are then filled with evenly
 * spaced markers whose temperature is interpolated between forecast intervals. placeLabels turns
 * the markers into TextField children named "txt_N", reused across passes, keeping them apart and
 * clear of the next day boundary. Weather, unit and string changes trigger a relayout through
 * listeners held only while on stage.
 */
package app.timebar

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import i18n.Strings
import app.text2.FontStyle
import app.text2.TextField
import app.text2.TextFieldFactory
import app.ui4.BaseControl
import app.units.UnitSystems
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import kotlin.math.abs
import kotlin.math.floor
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.weather.TemperaturePointRange
import yo.lib.mp.model.yodata.YoNumber

/**
 * Temperature labels along the time bar
 */
class MinorTicksBar(private val timeBar: TimeBar): BaseControl() {

	init {
		name = "temperatureLayer"
	}

    /**
     * Relayout only for deltas that change everything, the weather or the location info.
     */
    private val deltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val locationDelta = value.delta as LocationDelta
            if (locationDelta.all || locationDelta.weather != null || locationDelta.info) {
                invalidateLayout()
            }
        }
    }


    /**
     * Unit changes redraw through the thread controller's queue rather than invalidating directly.
     */
    private val unitListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.enqueue(RedrawOnEventTask(this@MinorTicksBar))
        }
    }


    private val settingsListener = { ->
        threadController.schedule(RedrawTask(this))
        Unit
    }

	val uiScale: Float
        get() = requireStage().uiManager.scale

	var textStyle: FontStyle? = null

    /**
     * Minimum horizontal gap between markers, scaled by the ui: with scale 2 it is 115 in
     * production and 180 otherwise.
     */
    private val labelSpacing: Float
        get() = if (AppBuildInfo.isProduction()) uiScale * 57.5f else uiScale * 90f

	/**
	 * Reset to zero on each validation, so every pass reuses the same labels in the same order.
	 */
	private var labelCounter = 0
	private var labelColor = 0xffffff
    private var direction = 1
    /**
     * Scratch number reused for each interpolation in layoutLabels.
     */
    private val temperature: YoNumber = YoNumber()


    /**
     * Recolours every child, relying on all children being TextFields.
     */
    override var color: Int
        get() = labelColor
        set(value) {
            if (labelColor == value) return
            labelColor = value
            val n = children.size
            for (i in 0 until n) {
                val label = getChildAt(i) as TextField
                label.setMultColor((value))
            }
        }

    override fun doStageAdded() {
		super.doStageAdded()
		val t = Clock.getTimeMillis()
		timeBar.location.onChange.add(deltaListener)
		UnitSystems.changed.add(unitListener)
		Strings.changed.addListener(settingsListener)

		if (DebugFlags.trackingEnabled) {
			Log2.logInfo("TemperatureLayer, enabled, ms=" + (Clock.getTimeMillis() - t))
		}
	}

    override fun doStageRemoved() {
		timeBar.location.onChange.remove(deltaListener)
		UnitSystems.changed.remove(unitListener)
        Strings.changed.removeListener(settingsListener)
		super.doStageRemoved()
	}

	/**
	 * Every label starts hidden, and placeLabels shows only those it fills, so leftovers from a
	 * longer previous pass stay hidden.
	 */
	private fun hideLabels() {
		val n = children.size
		for (i in 0 until n) {
			val label = getChildAt(i) as TextField
			label.isVisible = false
		}
	}

	/**
	 * Returns null for an empty or reversed range; the day model is applied before it is queried,
	 * and the found range is passed through toLocalTime for the moment's zone before being
	 * returned.
	 */
	private fun findForecastRange(start: Long, end: Long): TemperaturePointRange? {
		val momentModel = timeBar.momentModel
		val timeZone = timeBar.moment.timeZone
		if (start >= end) return null
        momentModel.day.apply()
        val r = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(start, end)
        if (r != null) r.toLocalTime(timeZone)
		return r
	}


	class TemperatureMarker (private val host: MinorTicksBar, var value: Float, var x: Float) {
        // set for the forecast minimum and maximum markers
        var flag: Boolean = false
    }


    override fun onValidate() {
		// Nothing to lay out until the bar has a size.
		if (timeBar.width == 0f || timeBar.height == 0f) return
        direction = if (Strings.rtl) -1 else 1
		hideLabels()
		labelCounter = 0
		val moment = timeBar.moment
		val startTime: Long
		val endTime: Long
		if (timeBar.isFullDayMode) {
			startTime = timeBar.visibleStartMs + 1 * 60 * 60 * 1000L
			endTime = timeBar.xToTime(width - timeBar.leftMargin)
		} else {
			startTime = moment.dayStart
			// A whole day after dayStart: 86,400,000 ms.
			endTime = startTime + 24 * 60 * 60 * 1000L
		}
        layoutLabels(startTime, endTime)
    }

	/**
	 * Collects the temperature markers for the time range and places their labels
	 */

	private fun layoutLabels(start: Long, end: Long): Float {
        val p: Float = uiScale
        // The time zone is in hours, so zone 3 moves both ends back 10,800,000 ms to GMT for the
        // forecast lookup.
        val actualRange = findForecastRange(start - (timeBar.moment.timeZone * 60 * 60 * 1000L).toLong(), end - (timeBar.moment.timeZone * 60 * 60 * 1000L).toLong())
		val markers = ArrayList<TemperatureMarker>()
		val startX = timeBar.timeToX(start)
		var endX = timeBar.timeToX(end)

		if (actualRange != null) {
			// A found range must carry both points; a missing one throws.
			val minPoint = actualRange.min ?: throw IllegalStateException("Required value was null.")
			val maxPoint = actualRange.max ?: throw IllegalStateException("Required value was null.")
			val minTime = minPoint.time
			val maxTime = maxPoint.time
			var minMarker = TemperatureMarker(this, minPoint.value, timeBar.timeToX(minTime))
			minMarker.flag = true
			var maxMarker: TemperatureMarker? = null
            // A max marker exists only when it differs from the min and is more than labelSpacing
            // away in x; with spacing 57.5, min at x 100 and max at x 140 leave only the min
            // label. The swap keeps the earlier of the two first, so markers stay in time order.
            if (maxPoint.value != minPoint.value) {
                val maxMarkerX = timeBar.timeToX(maxTime)
                if (abs(maxMarkerX - minMarker.x) > labelSpacing) {
                    maxMarker = TemperatureMarker(this, maxPoint.value, maxMarkerX)
                    maxMarker.flag = true
                    if (maxTime < minTime) {
                        val t = minMarker
                        minMarker = maxMarker
                        maxMarker = t
                    }
                }
            }
			markers.add(minMarker)
			if (maxMarker != null) {
				markers.add(maxMarker)
			}
		}
		// fill the gaps between the markers with interpolated forecast temperatures
		var minX = timeBar.timeToX(start)
		val location = timeBar.location
		val number: YoNumber = temperature
		val forecast = location.weather.forecast

        val n = markers.size
        var maxX = 0f
        var markerIndex = 0
		// Runs once per original marker and once more for the gap up to endX. maxX is the left
		// edge of free space and minX the right edge of the band reserved around the last marker;
		// markerIndex skips inserted markers so it keeps pointing at the next original one.
		for (i in 0..n) {
			if (minX > maxX) {
				maxX = minX
			}
            val minX2: Float
			if (i == n) {
				minX2 = endX
			} else {
				val marker = markers.get(markerIndex)
                val markerX = marker.x
                minX2 = markerX - labelSpacing / 2
				minX = markerX + labelSpacing / 2
			}
            // A gap already covered by the previous band gets no fill.
            if (minX2 < maxX) {
                markerIndex++
                continue
            }

            val gapX = minX2 - maxX
            // The gap holds as many labels as whole spacings fit, each centred in an equal share:
            // gap 0 to 200 with spacing 57.5 gives 3 labels at about 33.3, 100 and 166.7.
            val count = floor(gapX / labelSpacing).toInt()
            for (j in 0 until count) {
				val przX = maxX + gapX * ((j + 0.5f) / count)
				var przTime = timeBar.xToTime(przX)
				if (przTime > end) przTime = end
				val przTime2 = przTime - (timeBar.moment.timeZone * 60 * 60 * 1000L).toLong()
				val index = forecast.findForecastPointIndexForGmt(przTime2)
                // Positions outside the forecast get no marker.
                if (index == -1) continue

                val point = forecast.forecastIntervals.get(index)
                var temperatureValue: Float
                number.setNumber(point.weather.temperature)
                val nextPoint = point.next
                if (nextPoint != null) {
                    // Blends toward the next interval by the fraction of this interval elapsed,
                    // e.g. 0.5 halfway through; the last interval uses its own temperature.
                    number.interpolate(nextPoint.weather.temperature, (przTime2 - point.start).toFloat() / (point.end - point.start))
                    temperatureValue = number.value
                } else {
                    temperatureValue = point.weather.temperature.value
                }
                // Inserted before the current original marker, so the list stays sorted by x.
                markers.add(markerIndex, TemperatureMarker(this, temperatureValue, przX))
                markerIndex++
            }
            markerIndex++
		}
		return placeLabels(startX, markers)
	}


	/**
	 * Place labels array
	 */
	private fun placeLabels(startX: Float, labels: ArrayList<TemperatureMarker>): Float {
		var startX = startX
        val n = labels.size

        val scale = uiScale
		// Gaps scaled by the ui: 8 around the next day boundary and 16 between neighbouring
		// labels.
		val labelSpacing1 = 8f * scale
		val labelSpacing2 = 16f * scale
		// Stays NaN outside full-day mode, which turns off the day boundary check below.
		var nextDayStartX = Float.NaN
		if (timeBar.isFullDayMode) {
			val nextDayTime = timeBar.moment.dayStart + 24 * 60 * 60 * 1000L
			nextDayStartX = timeBar.timeToX(nextDayTime)
		}

		for (i in 0 until n) {
			val marker = labels[i]
			// The counter advances even for skipped markers, so names map to marker positions.
			val labelName = "txt_" + labelCounter++
			val label = getOrCreateLabel(labelName)
            val temperatureF = marker.value
            if (temperatureF.isNaN()) {
				label.isVisible = false
				continue
			}
			// Formatted in the current unit system, with a degree sign unless that system omits
			// it.
			var temperatureS = UnitSystems.formatValue("temperature", temperatureF, false)
            if (!UnitSystems.getCurrent().isDegreeSignOmitted()) {
				temperatureS += "°"
			}
			label.text = (temperatureS)
			label.isVisible = true
            label.setMultColor((labelColor))
			// Centred on the marker, but never left of the previous label's right edge plus the 16
			// gap.
			var x = marker.x - label.width / 2
			if (x < startX) {
				x = startX
			}
			if (!nextDayStartX.isNaN()) {
				val minX = nextDayStartX + labelSpacing1
				// A label reaching into the 8 wide band on either side of the boundary moves to
				// the side holding its centre: with scale 1, boundary 300 and width 30, x 290
				// becomes 308 and x 280 becomes 262.
				if (x < minX && x + label.width > nextDayStartX - labelSpacing1) {
					if (x + label.width / 2 < nextDayStartX) {
						x = nextDayStartX - label.width - labelSpacing1
					} else {
						x = minX
					}
				}
			}
			if (label.isVisible) {
				// Positions go through timeBar.mirrorX, and in RTL the width is subtracted so the
				// label ends at the mirrored point.
				label.x = timeBar.mirrorX(x)
				if (timeBar.isRtl) {
					label.x -= label.width
				}
			}

			// Next label's lower bound, computed from the unmirrored x.
			startX = x + label.width + labelSpacing2
		}
		return startX
	}

	private fun getOrCreateLabel(labelName: String): TextField {
        var label = getChildByNameOrNull(labelName) as TextField?
		if (label == null) {
            // Creating a label needs textStyle set; checkNotNull throws IllegalStateException
            // otherwise.
            label = TextFieldFactory.create(checkNotNull(textStyle))
            label.name = labelName
			addChild(label)
		}
		return label
	}

}
