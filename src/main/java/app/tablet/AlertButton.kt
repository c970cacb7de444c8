/*
 * Shows a round button for the location's main weather alert report. It is hidden when there is no
 * report, when alerts are disabled, for gidromet alerts under the language rules, and optionally
 * while severity is unknown. Listeners attached in doStageAdded and removed in doStageRemoved call
 * refreshSeverity, which finds the highest unread severity and reruns updateVisibility when it
 * changes. updateVisibility chooses the icon and styles the skin and two circles by severity, and
 * onValidate positions the circles. Activation logs analytics and opens the alert details for the
 * location.
 */
package app.tablet

import app.core.Clock
import app.core.Log2
import i18n.Strings
import app.scene.WeatherStage
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.ui4.PulseHighlight
import app.ui4.UiButton
import app.theme.App
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.CircleShape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class AlertButton(val view: App): UiButton() {
    val location: Location
        get() = view.clientItemState.location

    private val currentWeather: CurrentWeather
        get() = location.weather.current

    val mainAlertReport: WeatherAlertReport?
        get() = location.weather.mainAlertReport

    /**
     * "unknown" is both the starting value and the fallback when there is no report or no unread
     * severity, and it drives visibility and colouring.
     */
    var severity = "unknown"
    private var hideUnknown = false
    private var transparentBackground = false
    private val outerBackground = CircleShape()
    private val innerBackground = CircleShape()
    /**
     * Runs updateVisibility immediately but posts the severity refresh, so this visibility pass
     * still uses the previously stored severity.
     */
    private val onCurrentWeatherChange: (Event) -> Unit = {
        Log2.info("WarningButton.onCurrentWeatherChange()")
        Clock.getThreadController().post {
            refreshSeverity()
        }
        updateVisibility()
    }
    private val onThreadChange: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            threadController.post { isDisposed }
        }
    }

    private val onReportChange: (WeatherAlertReport) -> Unit = {
        refreshSeverity()
    }

    private val onAlertInfoChange: () -> Unit = {
        refreshSeverity()
    }

    /**
     * The location id is captured when invoked, but the report is read inside the posted task; if
     * it is null by then, the task throws IllegalStateException.
     */
    @JvmField
    var onClickAction: () -> Unit = {
        val id = this.location.requireInfo().id
        Clock.getThreadController().post {
            val report = this.mainAlertReport ?: throw IllegalStateException("Required value was null.")
            Log2.info("action")
            Analytics.logEvent("alert_button_action", null)
            view.winHandler.showWeatherAlert(id, report)
        }
    }


    private var buttonSkinName: String? = "round-button"
    private var alertsEnabled = true

    init {
        outerBackground.color = 0xFFFFFF
        outerBackground.alpha = 0.5f
        innerBackground.color = 0xFFFFFF
        innerBackground.alpha = 0.8f
        val scale = view.stage.uiManager.scale
        setStyleName("warningButton")
        isInteractive = true
        setConsumesMotion(true)
        setFixedSize(true)
        this.icon = WeatherStage.instance.uiAtlas.requireImage("info_outline")
        setBounds(view.screen.getButtonBounds())
        // The values set on both circles here are read back in onValidate as offsets from the
        // right and top edges.
        innerBackground.setAngle(5 * scale)
        addChild(innerBackground)
        outerBackground.setAngle(4 * scale)
        addChild(outerBackground)
    }

    private fun refreshSeverity() {
        // Computed on the calling thread; the posted task skips a disposed button or an unchanged
        // value, so updateVisibility runs only on a real change.
        val maxSeverity = this.mainAlertReport?.findMaxUnreadSeverity() ?: "unknown"
        threadController.post {
            if (this.isDisposed) return@post
            if (this.severity == maxSeverity) return@post
            this.severity = maxSeverity
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        val info = this.location.requireInfo()
        val id = this.mainAlertReport?.provider?.id
        // Gidromet alerts are hidden under the Ukrainian language, and outside Russia unless the language is Russian
        val gidromet = (id == "gidromet") && (!info.isRussia && Strings.getLanguage() != "ru" || Strings.getLanguage() == "uk")
        val report = this.mainAlertReport
        // Example: a report that is present, not gidromet, with alerts enabled makes the button
        // visible; with hideUnknown set and severity "unknown", it is hidden again below.
        this.isVisible = report != null && !gidromet && alertsEnabled
        if (this.hideUnknown) {
            this.isVisible = this.isVisible && this.severity != "unknown"
        }
        if (this.isVisible && report != null && report.alerts.isNotEmpty()) {
            var icon = report.findCompositeIcon()
            var iconTexture = icon?.iconId?.let { WeatherStage.instance.uiAtlas.getImage(it) }
            // If the composite icon is missing or its id has no atlas image, the icon id and alert
            // count go to crash reporting and the generic info_outline image is used instead.
            if (iconTexture == null) {
                CrashReporting.instance.setStringKey("iconId", icon?.iconId)
                CrashReporting.instance.setIntKey("alertReport.size", report.alerts.size)
                CrashReporting.instance.recordException(IllegalStateException("icon missing"))
                iconTexture = WeatherStage.instance.uiAtlas.requireImage("info_outline")
            }
            this.icon = iconTexture
            val skin = upSkin as PulseHighlight
            if (icon != null) {
                val outer = this.outerBackground
                // The outer circle shows only when severity compares above "minor", starting white
                // at half alpha with the inner circle hidden; the severe branch below overrides
                // these settings.
                outer.isVisible = Cwf.compareSeverity(this.severity, "minor") > 0
                outer.alpha = 0.5f
                outer.color = 0xFFFFFF
                this.innerBackground.isVisible = false
                skin.normalColorKey = "backgroundColor"
                // With a transparent background, the alpha key is cleared and alpha is forced to
                // 0; otherwise the skin reads alpha from "backgroundAlpha".
                if (transparentBackground) {
                    skin.normalAlphaKey = null
                    skin.normalAlphaOverride = 0f
                } else {
                    skin.normalAlphaKey = "backgroundAlpha"
                }
                // For severe-or-higher severities, "extreme" hides the outer circle and fills the
                // skin with colour 0xAF1900 with no alpha override. Any other qualifying severity
                // recolours the outer circle and shows the inner one.
                if (this.severity != "unknown" && Cwf.isSeveritySeverOrHigher(this.severity)) {
                    if (this.severity == "extreme") {
                        outerBackground.isVisible = false
                        skin.normalColorKey = null
                        skin.normalAlphaKey = "backgroundAlpha"
                        skin.normalColorOverride = 0xAF1900
                        skin.normalAlphaOverride = Float.NaN
                    } else {
                        outerBackground.color = 0xAF1900
                        this.innerBackground.isVisible = true
                    }
                }
            }
        }
    }

    override fun onActivated() {
        Analytics.logEvent("landscape_button_action", null)
        this.onClickAction()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Log2.info("AlertButton.doStageAdded()")
        val weather = this.location.weather
        // Model subscriptions are made on the thread controller and skipped if the button is
        // disposed before the task runs; the current-weather listener is added synchronously.
        Clock.getThreadController().post {
            if (isDisposed) return@post
            YoModel.options.onChange.addListener(onThreadChange)
            Log2.info("onAlertInfoChange added")
            WeatherManager.alertInfoSet.onChange.add(onAlertInfoChange)
            weather.onMainAlertReportChange.add(onReportChange)
            refreshSeverity()
        }
        this.currentWeather.onChange.add(onCurrentWeatherChange)
        this.updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Log2.info("AlertButton.doStageRemoved()")
        val weather = this.location.weather
        // Mirrors doStageAdded: the three model subscriptions are removed on the thread
        // controller, and the current-weather listener is removed directly.
        Clock.getThreadController().post {
            YoModel.options.onChange.removeListener(onThreadChange)
            WeatherManager.alertInfoSet.onChange.remove(onAlertInfoChange)
            weather.onMainAlertReportChange.remove(onReportChange)
        }
        this.currentWeather.onChange.remove(this.onCurrentWeatherChange)
    }

    override fun onValidate() {
        super.onValidate()
        val outer = this.outerBackground
        // The inner circle is placed only when the outer one is visible, at the outer circle's
        // position.
        if (outer.isVisible) {
            outer.x = width - outerBackground.getAngle()
            outer.y = outerBackground.getAngle()
            val inner = this.innerBackground
            if (inner.isVisible) {
                inner.x = outer.x
                inner.y = outer.y
            }
        }
    }

    override fun getStyleName() = buttonSkinName

    override fun setStyleName(s: String?) {
        buttonSkinName = s
    }

    /**
     * Re-evaluates visibility only on an actual change; setHideUnknown and
     * setTransparentBackground just store their flags, which apply on the next updateVisibility.
     */
    fun setAlertsEnabled(enabled: Boolean) {
        if (this.alertsEnabled == enabled) return
        this.alertsEnabled = enabled
        updateVisibility()
    }

    fun setHideUnknown(value: Boolean) {
        this.hideUnknown = value
    }

    fun setTransparentBackground(value: Boolean) {
        transparentBackground = value
    }
}
