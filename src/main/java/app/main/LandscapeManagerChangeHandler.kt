package app.main

/**
 * Reference to the window's onLandscapeManagerChange handler.
 */
internal class LandscapeManagerChangeHandler(
    private val window: YoWindow,
) : () -> Unit {
    override fun invoke() {
        // Forwards to the window's static landscape manager helper, with no event.
        window.onLandscapeManagerChange()
    }
}
