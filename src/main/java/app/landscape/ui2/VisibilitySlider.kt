/*
 * Debug slider for weather visibility distance between 50 and 10000, started from the current
 * moment model's resolved visibility. Each change writes the value into YoModel.debugWeather and
 * applies it. An options listener keeps the slider visible only while
 * DebugOptions.isVisibilityVisible is set. Making the slider visible clears the debug visibility,
 * so a value it pushed earlier is dropped.
 */
package app.landscape.ui2

import app.tablet.WeatherHomeView
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import kotlin.math.roundToInt

class VisibilitySlider(private val screen: WeatherHomeView) : Slider() {

    init {
        name="visibilitySlider"
    }
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // The assignment goes through the overridden isVisible setter, so showing the slider
            // also resets the debug visibility.
            threadController.post {
                this@VisibilitySlider.isVisible = DebugOptions.isVisibilityVisible
            }
        }
    }
    private val weatherListener = object : ObjectEventListener<Any> {
        public override fun onEvent(event: Any) = onValueChanged(event as Slider)

        private fun onValueChanged(event: Slider) {
            val value = this@VisibilitySlider.value
            val weather = YoModel.debugWeather
            // Clearing first drops any earlier distance or unlimited flag. The top value 10000
            // means unlimited, and any lower value is stored as a distance, e.g. 2500 as 2500.
            weather.visibility.clear();
            if (value == 10000.0f) {
                weather.visibility.raw.isUnlimited = true
            } else {
                weather.visibility.raw.distance = value
            }
            weather.visibility.validate()
            weather.invalidate()
            weather.apply()
        }
    }

    public override fun doStageAdded() {
        super.doStageAdded()
        val scale = this.requireStage().uiManager.getDensityScale()
        this.height = 10 * scale
        this.setMinValue(50.0f)
        this.setMaxValue(10000.0f)
        // The value is set before weatherListener is added, so this initial value is not written
        // to debugWeather.
        this.value = screen.view.clientItemState.momentModel.weather.visibility.resolveDistance()
        this.changed.add(this.weatherListener)
        this.formatter = VisibilityFormatter()
        this.text = Strings.translate("Visibility") + " "
        YoModel.options.onChange.add(this.optionsListener)
        this.isVisible = DebugOptions.isVisibilityVisible
    }

    override fun doStageRemoved() {
        YoModel.options.onChange.remove(this.optionsListener)
        super.doStageRemoved()
    }

    /**
     * Each time the slider becomes visible, the debug visibility is cleared and reapplied; hiding
     * it leaves the visibility as is.
     */
    override var isVisible: Boolean
        get() {
        return super.isVisible
    }
        set(value) {
        super.isVisible = value
        if (!value) {
            return
        }
        val weather = YoModel.debugWeather
        weather.visibility.clear()
        weather.invalidate()
        weather.apply()
    }

    /**
     * Shows the value rounded to the nearest whole number, e.g. 1234.6 as "1235".
     */
    class VisibilityFormatter : Slider.ValueFormatter() {
        public override fun format(value: Float): String {
            val value2 = value
            return "" + value2.roundToInt()
        }
    }
}
