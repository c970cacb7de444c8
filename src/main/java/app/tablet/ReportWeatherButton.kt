/*
 * A round button that, when activated, logs an analytics event, marks the feature as seen and
 * triggers the window handler's main scroll. Whether it is enabled is computed on the Clock thread
 * from the view mode, a build flag and whether the selected location id is "#home". That result is
 * then posted to the button's threadController to update visibility. When a build flag requires
 * it, visibility also needs an interactive stage, and it is checked again whenever the stage's
 * interactiveChanged fires. Location-manager and options listeners are added on the Clock thread
 * when the button joins the stage and removed there when it leaves.
 */
package app.tablet

import app.flags.AppBuildInfo
import app.scene.WeatherStage
import app.telemetry.Analytics
import app.ui4.UiButton
import app.core.Clock
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import app.theme.App
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class ReportWeatherButton(val view: App):UiButton() {
    private var visibilityAllowed = false
    private var _enabled:Boolean = false
    val enabled2: Boolean
        get() = _enabled

    private val optionsListener = object:ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateEnabled()
        }
    }

    val locationListener = object:ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            updateEnabled()
        }
    }

    init {
        setConsumesMotion(true)
        icon = WeatherStage.instance.uiAtlas.requireImage("report_weather")
        setBounds(view.screen.getButtonBounds())
    }

    private fun onOrientationChange(e: Any?) {
        updateVisibility()
    }

    // Only available for the home location and outside view modes 3 and 2
    private fun updateEnabled() {
        Clock.getThreadController().assertThread()
        val isHomeLocation = YoModel.locationManager.selectedId == "#home"
        _enabled = view.windowHeight != 3 && view.windowHeight != 2 && AppBuildInfo.Flags.isWeatherReportEnabled() && isHomeLocation
        threadController.post {
            if (isDisposed) return@post
            // visibilityAllowed is written only inside this posted block, which copies the
            // Clock-thread result across to the button's thread.
            visibilityAllowed = enabled2
            updateVisibility()
        }
    }

    /**
     * Called from the posted block and from interactiveChanged; for example, with
     * visibilityAllowed true and the flag requiring an interactive stage, a non-interactive stage
     * hides the button.
     */
    private fun updateVisibility() {
        var visible = visibilityAllowed;
        if (AppBuildInfo.Flags.requiresInteractiveStage()) {
            visible = visible && this.requireStage().isInteractive2
        }
        isVisible = visible
    }

    override fun onActivated() {
        Clock.getThreadController().post {
            Analytics.instance.logEvent("ugc_weather_button_action", null)
            GeneralOptions.markFeatureSeen("reportWeatherButton")
            view.winHandler.onMainScroll()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.getThreadController().post {
            if (isDisposed) return@post
            updateEnabled()
            YoModel.locationManager.onChange.addListener(locationListener)
            YoModel.options.onChange.addListener(optionsListener)
        }
        requireStage().interactiveChanged.add(this::onOrientationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().interactiveChanged.remove(this::onOrientationChange)
        Clock.getThreadController().post {
            YoModel.locationManager.onChange.removeListener(locationListener)
            YoModel.options.onChange.removeListener(optionsListener)
        }
    }

    private var buttonName: String? = "round-button"

    override fun setStyleName(v: String?) {
        this.buttonName = v
    }

    override fun getStyleName(): String? {
        return buttonName
    }
}
