/*
 * A focusable, interactive button labelled with the localized "Set as Home" text, shown only while
 * the current location is not the home location. Adding it to the stage sets its visibility once
 * and subscribes to that location's change event, so visibility is checked again on every change,
 * and removing it unsubscribes.
 */
package app.tablet

import app.ui4.UiButton
import i18n.Strings
import rs.lib.mp.event.Event
import app.theme.App
import yo.lib.mp.model.location.Location

class HomeLocationButton(private val view:App):UiButton() {

    init {
        isInteractive = true
        setFocusOnStage(true)
        setConsumesMotion(true)
        name = "tv-button"
        initialize()
        setText(Strings.get("Set as Home"))
    }

    private fun onLocationChange(context: Event) {
        updateVisibility()
    }

    // Hidden when the current location is already the home location
    private fun updateVisibility() {
        isVisible = !currentLocation.isHome
    }

    /**
     * Read again from view.clientItemState on every access, so each call returns whatever location
     * that state holds at the moment.
     */
    val currentLocation: Location
        get() {
            val locations = view.clientItemState
            val location = locations.location
            return location
        }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
        currentLocation.onChange.add(this::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        currentLocation.onChange.remove(this::onLocationChange)
    }
}
