package app.main

/**
 * Passes -1 to [YoWindow.changePauseCount] when [enabled] is set.
 */
internal class PauseCountResetAction(
    private val enabled: Boolean,
    private val window: YoWindow,
) : () -> Unit {
    override fun invoke() {
        // Returning early leaves the window untouched when this action is disabled.
        if (!enabled) return
        window.changePauseCount(-1)
    }
}
