/*
 * Shows a tooltip over the report-weather button when the build flag enables weather reports, the
 * feature was not seen, and the remind counter allows it. onStart advances the counter when the
 * tooltip is ready to show.
 */
package app.guide2

import app.flags.AppBuildInfo
import i18n.Strings
import app.ui4.UiButton
import yo.lib.mp.model.options.GeneralOptions
import math.MathUtil

class ReportWeatherGuide(host: GuideController) : TooltipGuide(host) {

    init {
        analyticsEvent = "ugc_weather_button_guide_launch"
        tooltipTitle = Strings.get("Fix Weather")
        // The same key is checked by shouldShow below.
        featureKey = "reportWeatherButton"
    }

    override val anchorView: UiButton
        get() = root.reportWeatherButton

    override fun onStart() {
        super.onStart()
        if (isReadyToShow()) {
            GeneralOptions.reportWeatherGuideRemindCounter = GeneralOptions.reportWeatherGuideRemindCounter + 1
        }
    }

    companion object {
        val shouldShow: Boolean
            get() {
                if (!AppBuildInfo.Flags.isWeatherReportEnabled()) return false
                val seen = GeneralOptions.wasFeatureSeen("reportWeatherButton")
                if (seen) {
                    return false
                }
                val seenCounter: Int = GeneralOptions.reportWeatherGuideRemindCounter
                // A rejected check still advances the stored counter, for example from 0 to 1, so
                // every read of this property can write options.
                if (!MathUtil.shouldRemind(seenCounter)) {
                    GeneralOptions.reportWeatherGuideRemindCounter = seenCounter + 1
                    return false
                }
                return true
            }

    }
}
