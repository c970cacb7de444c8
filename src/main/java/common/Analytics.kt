package common

/**
 * A part that follows the app's activity state: it is told whenever the tracked activities move
 * between foreground, visible and background.
 */
abstract class Analytics {
    abstract fun onActivityStateChanged()
}
