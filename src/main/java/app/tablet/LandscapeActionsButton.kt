/*
 * A toggle button whose selection mirrors the landscape-actions option. Activating it shows or
 * hides the forecast buttons and writes the option back, and later option changes set the
 * selection again. Listeners are added when the button joins the stage and removed when it leaves.
 * It is shown only for landscapes whose manifest lists actions.
 */
package app.tablet

import app.theme.App
import app.core.Clock
import app.scene.WeatherStage
import app.telemetry.Analytics
import app.ui4.UiButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

class LandscapeActionsButton(private val view: App) : UiButton() {
    private val landscapeActionsListener: ObjectEventListener<Any?>
    val screen get() = view.screen
    val landscape get() = screen.landscape
    private var myName: String

    init {
        isInteractive = true
        setConsumesMotion(true)
        isToggleable = true
        setBounds(screen.hudReadConflict)
        icon = WeatherStage.instance.uiAtlas.getImage("smile")
        landscapeActionsListener = object : ObjectEventListener<Any?> {
            override fun onEvent(event: Any?) {
                this@LandscapeActionsButton.applyActionsVisibility()
            }
        }
        myName = "round-button"
    }

    companion object {
    }

    /**
     * A null name keeps the current style.
     */
    override fun setStyleName(name: String?) {
        myName = name ?: myName
    }

    override fun getStyleName(): String {
        return this.myName
    }

    /**
     * The forecast buttons follow the new selection at once; the option write is deferred to the
     * Clock thread controller.
     */
    override fun onActivated() {
        Analytics.logEvent("landscape_actions_button_action", null)
        screen.forecastButtons.isVisible = isSelected
        Clock.threadController.post {
            UiOptions.setAreLandscapeActionsVisible(isSelected)
        }
    }

    /**
     * Syncs the selection from the option and subscribes to option changes on the Clock thread
     * controller. Landscape switches re-check visibility.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        screen.landscapeController.nest.landscapeChanged.add(this::handleLandscapeSwitch)
        Clock.threadController.post {
            applyActionsVisibility()
            YoModel.options.onChange.add(landscapeActionsListener)
        }
        updateVisibility()
    }

    /**
     * Reads the option, then sets the selection through the button's own thread controller.
     */
    private fun applyActionsVisibility() {
        val visible = UiOptions.getAreLandscapeActionsVisible()
        threadController.post {
            isSelected = visible
        }
    }

    private fun updateVisibility() {
        val hasAction = landscape.info?.manifest?.actions != null
        // Requires a manifest with actions on the current landscape, a timeOffset of 0 and a
        // windowHeight other than 2.
        isVisible = hasAction && screen.timeOffset == 0 && view.windowHeight != 2
    }

    private fun handleLandscapeSwitch(event: Event) {
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screen.landscapeController.nest.landscapeChanged.remove(this::handleLandscapeSwitch)
        Clock.threadController.post {
            YoModel.options.onChange.remove(landscapeActionsListener)
        }
    }

}
