package app.main

import rs.lib.mp.event.Event

/**
 * Reference to the window's onLocationManagerChange handler.
 */
internal class LocationManagerChangeHandler(
    private val window: YoWindow,
) : (Event) -> Unit {
    override fun invoke(event: Event) {
        // Forwards the event unchanged to the window's static location-change helper.
        window.onLocationManagerChange(event)
    }
}
