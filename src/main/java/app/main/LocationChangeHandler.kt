package app.main

import rs.lib.mp.event.Event

/**
 * Reference to the window's onLocationManagerChange handler.
 */
internal class LocationChangeHandler(
    private val window: YoWindow,
) : (Event) -> Unit {
    override fun invoke(event: Event) {
        // Same forwarding as LocationManagerChangeHandler. The event is passed on unchanged.
        window.onLocationManagerChange(event)
    }
}
