package app.main

/**
 * Reference to the window's onLandscapeManagerChange handler.
 */
internal class LandscapeChangeHandler(
    private val window: YoWindow,
) : () -> Unit {
    override fun invoke() {
        // Same forwarding as LandscapeManagerChangeHandler, with no event argument.
        window.onLandscapeManagerChange()
    }
}
