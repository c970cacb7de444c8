/*
 * Builds a ClockViewParams for the clock widget from the current moment, the device settings and
 * the size given by setSize. Callers set momentModel, call setSize and, when there may be no next
 * alarm, setDateText before buildViewParams. buildViewParams fills the time-zone text, date
 * pattern, next alarm and date size. applyClockParams then interpolates a clock text height and
 * padding from the available width and fits the time and AM/PM text, and applyDateLayout swaps in
 * a shorter date pattern when the date line would not fit the width.
 */
package clockwidget

import android.content.Context
import android.text.TextUtils
import android.text.format.DateFormat
import app.resources2.DimenIds
import app.android.DimenUtils
import app.core.Log2
import app.time.TimeTextUtils
import app.time.TimeUtils
import v4.Logger
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel
import java.util.Locale

class ClockViewParamsBuilder(private val context: Context) {

    private val digitWidthMeasurer = DigitWidthMeasurer(context)
    private val textWidthMeasurer = TextWidthMeasurer(context)
    /**
     * Measures the date line; its pattern, text size and GMT text are reset on each build in
     * applyDateLayout.
     */
    private val dateLayout = BitmapCache(context)

    lateinit var momentModel: MomentModel
    private var width = 0
    private var big = false
    /**
     * Width passed to setSize as pass; it drives both the big flag and the size interpolation.
     */
    private var availableWidth = 0
    private var dateText: String? = null

    /**
     * Starts both measurers at the big date text size, with the long date pattern.
     */
    init {
        textWidthMeasurer.textSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
        dateLayout.setTextSize(context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size))
        dateLayout.setDateFormat(longDatePattern)
    }

    /**
     * Big layouts use larger dp ranges for padding and clock text height; createTimeParams picks
     * values inside these ranges.
     */
    private fun applyClockParams(clockParams: ClockViewParams, isAm: Boolean) {
        var minPadding = DimenUtils.dpToPx(context, 4)
        var maxPadding = DimenUtils.dpToPx(context, 8)
        var minParameterSize = DimenUtils.dpToPx(context, 44)
        var maxParameterSize = DimenUtils.dpToPx(context, 60)
        val rightMargin = context.resources.getDimensionPixelSize(DimenIds.clockRightMargin)
        if (this.big) {
            minPadding = DimenUtils.dpToPx(context, 8)
            maxPadding = DimenUtils.dpToPx(context, 14)
            minParameterSize = DimenUtils.dpToPx(context, 72)
            maxParameterSize = DimenUtils.dpToPx(context, 104)
        }
        clockParams.baseClockParams = createTimeParams(isAm, minParameterSize, maxParameterSize, minPadding, maxPadding, rightMargin)
        if (Logger.isVerboseEnabled) {
            Logger.verboseFormat("ClockViewParamsBuilder", "build: clockParams %s", clockParams.baseClockParams)
        }
    }

    private fun applyDateLayout(clockParams: ClockViewParams) {
        val dateOffset = context.resources.getDimensionPixelSize(DimenIds.dateSpacing)
        dateLayout.setDateFormat(clockParams.dateText)
        dateLayout.setTextSize(clockParams.dateTextSize)
        dateLayout.setGmtText(clockParams.gmtString)
        // Adds up the date width, then either an extra big-date-text-size gap plus the alarm text
        // width or the width of dateText, each with dateOffset spacing; the short pattern is used
        // when the total plus four more offsets reaches the view width.
        var bodyWidth = 0 + dateLayout.measureWidth()
        var bodyHeight: Int
        if (clockParams.hasNextAlarm) {
            bodyWidth += context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + dateOffset
            textWidthMeasurer.textSize = clockParams.dateTextSize
            // nextAlarmText is non-empty here because hasNextAlarm was derived from it.
            bodyHeight = textWidthMeasurer.measureWidth(clockParams.nextAlarmText!!)
        } else {
            textWidthMeasurer.textSize = clockParams.dateTextSize
            // dateText comes from setDateText; if it was never set this throws
            // NullPointerException.
            bodyHeight = textWidthMeasurer.measureWidth(dateText!!)
        }
        bodyWidth += bodyHeight + dateOffset
        if (bodyWidth + dateOffset * 4 >= width) {
            clockParams.dateText = shortDatePattern
        }
    }

    /**
     * Locale-aware pattern with full weekday and month names; the short one below abbreviates only
     * the weekday.
     */
    private val longDatePattern: String
        get() {
            return "${DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd")}"
        }

    private val shortDatePattern: String
        get() {
            return "${DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd")}"
        }

    private fun createTimeParams(isAm: Boolean, minParameterSize: Int, maxParameterSize: Int, minPadding: Int, maxPadding: Int, rightMargin: Int): ClockTextParams {
        var parameterSize = minParameterSize
        var padding = minPadding
        // Without a known width the minimum size and padding are used as they are.
        if (availableWidth > 0) {
            var minLimit = DimenUtils.dpToPx(context, 145)
            var maxLimit = DimenUtils.dpToPx(context, 205)
            var availableWidth = Math.min(this.availableWidth, maxLimit)
            // Widgets narrower than 145 dp switch to a 110 to 144 dp range and use their own width
            // unclamped.
            if (this.availableWidth < minLimit) {
                minLimit = DimenUtils.dpToPx(context, 110)
                maxLimit = DimenUtils.dpToPx(context, 144)
                availableWidth = this.availableWidth
            }
            // Linear factor: at 175 dp in the upper range it is (175 - 145) / (205 - 145) = 0.5,
            // so a 44 to 60 dp text height becomes 52 dp and a 4 to 8 dp padding becomes 6 dp.
            // Widths above 205 dp are capped at 1; widths below 110 dp give a negative factor and
            // values under the minimums.
            val correction = (availableWidth - minLimit).toFloat() / (maxLimit - minLimit).toFloat()
            parameterSize = (parameterSize + (maxParameterSize - parameterSize) * correction).toInt()
            padding = (padding + (maxPadding - padding) * correction).toInt()
        }

        // The widest digit repeated in an HH:MM shape, plus AM for 12-hour time, so the fitted
        // size holds for any real time.
        val digit = digitWidthMeasurer.measureWidestDigit()
        val timeBuilder = StringBuilder()
        timeBuilder.append(digit)
        timeBuilder.append(digit)
        timeBuilder.append(":")
        timeBuilder.append(digit)
        timeBuilder.append(digit)
        if (isAm) {
            timeBuilder.append("AM")
        }
        val text = timeBuilder.toString()

        val sizeCalculator = ClockTextSizeCalculator(context)
        // Fits the time to the interpolated height and to the width left after the right margin.
        val timeParams = sizeCalculator.calculate(width - rightMargin, parameterSize, text, padding)
        // AM/PM gets no width limit and a box of both paddings plus a third of the time size; for
        // example padding 6 and size 90 give 42 px.
        val amPmParams = sizeCalculator.calculate(
            0,
            2 * padding + timeParams.textSize / 3,
            "AM",
            padding
        )
        return ClockTextParams(timeParams, amPmParams)
    }

    fun buildViewParams(): ClockViewParams {
        val clockParams = ClockViewParams()
        val daytime = TimeUtils.isDaytimeAt(context, momentModel.moment.localTime)
        clockParams.isDaytime = daytime
        // Zone offset of the moment in hours; for a zone other than the device's, the local
        // correction in minutes is converted to hours and added.
        var gmtCorrection = momentModel.moment.timeZone
        if (!momentModel.moment.isDeviceTimeZone()) {
            gmtCorrection += (TimeUtils.localGmtCorrectionMinutes() / 60f)
        }

        clockParams.gmtString = TimeTextUtils.formatGmt(gmtCorrection)
        Log2.info("ClockViewParamsBuilder, gmtString=" + clockParams.gmtString + ", timeZone=" + gmtCorrection + ", isDeviceTimeZone=" + momentModel.moment.isDeviceTimeZone() + ", localGmtCorrectionMinutes=" + TimeUtils.localGmtCorrectionMinutes())

        clockParams.dateText = longDatePattern

        clockParams.nextAlarmText = NextAlarmTextProvider.getNextAlarmText(context)
        clockParams.hasNextAlarm = !TextUtils.isEmpty(clockParams.nextAlarmText)

        // Uses the big flag from setSize.
        clockParams.dateTextSize = if (big) {
            context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
        } else {
            context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
        }

        // The clock params must be applied before the date layout, which reads the fields set
        // above.
        // The AM/PM marker width is reserved whenever the device shows 12-hour time.
        applyClockParams(clockParams, !DateFormat.is24HourFormat(context))
        applyDateLayout(clockParams)

        return clockParams
    }

    fun setDateText(data: String?) {
        dateText = data
    }

    /**
     * pass is the available width; at 145 dp or more the big layout is used, the same point where
     * createTimeParams switches range.
     */
    fun setSize(width: Int, pass: Int) {
        big = pass >= DimenUtils.dpToPx(context, 145)
        this.width = width
        availableWidth = pass
    }

    companion object
}
