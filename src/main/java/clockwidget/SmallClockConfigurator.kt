/*
 * Sizes the time, AM/PM and temperature text of the small clock widget and writes the results into
 * a WidgetRemoteViewsBuilder. Callers set width, height, big and controlsVisible, then call
 * configure. configure interpolates a text height from the widget height and fits the time and
 * AM/PM with ClockTextSizeCalculator against half the usable width. It rescales both if the
 * rendered text is still too wide, then fits the temperature into the space left beside the time.
 */
package clockwidget

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import app.android.DimenUtils
import v4.Logger
import remoteviews.WidgetRemoteViewsBuilder
import yo.app.R
import kotlin.math.roundToInt

/**
 * Configures clock and temperature label parameters for the small clock view.
 */
class SmallClockConfigurator(
    private val context: Context
) {
    private val textView: TextView = TextView(context)
    private val digitWidthMeasurer = DigitWidthMeasurer(context)

    @JvmField
    var height = 0
    @JvmField
    var width = 0
    @JvmField
    var big = false
    @JvmField
    var controlsVisible = false

    init {
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Returns how much we need to reduce text size to fit into the width
     */
    private fun measureWidth(params: TextLayoutParams, amPmParams: TextLayoutParams?): Float {
        val textView = textView
        textView.setPadding(0, params.topPadding, 0, params.bottomPadding)
        textView.text = "99:99"
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize.toFloat())
        textView.measure(0, 0)
        var textWidth = textView.measuredWidth
        if (amPmParams != null) {
            textView.setPadding(0, amPmParams.topPadding, 0, amPmParams.bottomPadding)
            textView.text = "AM"
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmParams.textSize.toFloat())
            textView.measure(0, 0)
            textWidth += textView.measuredWidth
        }
        val parameterWidth = usableWidth()

        if (parameterWidth >= textWidth) {
            return 1.0F
        }
        // Ratio below 1; for example 150 px usable over 200 px of text gives 0.75.
        return parameterWidth / textWidth.toFloat()
    }

    /**
     * Half of the width left after the config buttons, less 4 dp; for example 400 px with 48 px of
     * buttons gives 176 px minus 4 dp. Returns 0 when the width is unknown.
     */
    private fun usableWidth(): Int {
        if (width <= 0) {
            return 0
        }
        var parameterWidth = width
        if (controlsVisible) {
            parameterWidth -= context.resources.getDimensionPixelSize(R.dimen.widget_config_button_touch_width)
        }
        parameterWidth /= 2
        parameterWidth -= DimenUtils.dpToPx(context, 4)
        return parameterWidth
    }

    fun configure(view: WidgetRemoteViewsBuilder) {
        if (Logger.isVerboseEnabled) {
            Logger.verbose(
                "ClockSmallViewConfigurator", "configure: w=$width, h=$height, big=$big, ctrl=$controlsVisible"
            )
        }

        val calculator = ClockTextSizeCalculator(context)
        val digit = digitWidthMeasurer.measureWidestDigit()
        var text = digit + digit + ":" + digit + digit

        if (view.isAmPmVisible) {
            text += "AM"
        }
        var minWidgetHeight = DimenUtils.dpToPx(context, 40)
        var maxWidgetHeight = DimenUtils.dpToPx(context, 71)
        var padding = DimenUtils.dpToPx(context, 1)
        var textHeight = DimenUtils.dpToPx(context, 16)
        var maxTextHeight = DimenUtils.dpToPx(context, 20)
        // With an unknown height the 16 dp default stays. Inside this block the text height moves
        // from 16 to 20 dp as the height runs from 40 to 71 dp, so about 55 dp gives about 18 dp,
        // with no clamping outside that span. In big mode both pairs of bounds are equal, so the
        // added term is 0 or NaN, which toInt turns into 0, and the text height stays 37 dp.
        if (height > 0) {
            if (this.big) {
                minWidgetHeight = DimenUtils.dpToPx(context, 72)
                maxWidgetHeight = DimenUtils.dpToPx(context, 72)
                textHeight = DimenUtils.dpToPx(context, 37)
                maxTextHeight = DimenUtils.dpToPx(context, 37)
                padding = DimenUtils.dpToPx(context, 5)
            }
            // interpolate the text height between its bounds according to the widget height
            textHeight += ((maxTextHeight - textHeight) * ((height - minWidgetHeight).toFloat() / (maxWidgetHeight - minWidgetHeight))).toInt()
        }
        // The time box is the text height plus padding on both sides, so the calculator's inner
        // target equals textHeight.
        val verticalPadding = padding * 2
        val timeHeight = textHeight + verticalPadding
        view.timeParams = calculator.calculate(usableWidth(), timeHeight, text, padding)
        if (view.isAmPmVisible) {
            val currentTimeParams = view.timeParams
            if (currentTimeParams != null) {
                // AM/PM box: both paddings plus a third of the time size; for example padding 3
                // and size 60 give 26 px.
                val amPmY = verticalPadding + currentTimeParams.textSize / 3
                val amPmParamsRecalculated = calculator.calculate(0, amPmY, "AM", padding)
                view.amPmParams = amPmParamsRecalculated
            }
        }
        // Reads the stored params back; a null ends configure with IllegalStateException.
        val timeParams = view.timeParams ?: throw IllegalStateException("Required value was null.")
        if (width > 0) {
            val widthScale = measureWidth(timeParams, view.amPmParams)
            if (Logger.isVerboseEnabled) Logger.verboseFormat("ClockTextSizeCalculator", "configure: width correction %f factor", widthScale)
            // When the text is still too wide, the lost size moves into padding: size 100 at scale
            // 0.8 becomes 80, and padding 3 grows to 13, so the same box height leaves a glyph
            // target 20 px smaller.
            if (widthScale < 1) {
                val newTimeSize = (widthScale * timeParams.textSize).roundToInt()
                val reducedPadding = padding + (timeParams.textSize - newTimeSize) / 2

                // Refits "99:99" without a width limit; the AM/PM params are refit with the
                // reduced padding even when AM/PM is hidden.
                val timeParamsRecalculated = calculator.calculate(0, timeHeight, "99:99", reducedPadding)
                view.amPmParams = calculator.calculate(0, 2 * reducedPadding + timeParamsRecalculated.textSize / 3, "AM", reducedPadding)
                view.timeParams = timeParamsRecalculated
            }
        }
        val smallClockWidgetTemperatureHorizontalPadding = context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_temperature_left_margin)
        // The "+00" temperature text gets the same box height, a padding of an eighth of it, and a
        // width of the usable width minus timeHeight and the left margin; with an unknown width it
        // has no width limit.
        val result = calculator.calculate(
            if (width > 0) usableWidth() - timeHeight - smallClockWidgetTemperatureHorizontalPadding else 0,
            timeHeight,
            "+00",
            timeHeight / 8
        )
        view.temperatureParams = result
        result.leftMargin = smallClockWidgetTemperatureHorizontalPadding
    }
}
