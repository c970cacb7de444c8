package yo.alarm.lib

/**
 * Keeps the alarm clock's states. The host hands it, at start-up, the debug mode and the
 * [eventTracker] through which alarm events (category, action, label) reach the app's analytics.
 */
object AlarmStateManager {
    @JvmStatic
    var debug = false

    /** Receives each alarm event as (category, action, label); null until the host sets it. */
    @JvmStatic
    var eventTracker: ((category: String, action: String, label: String) -> Unit)? = null
}
