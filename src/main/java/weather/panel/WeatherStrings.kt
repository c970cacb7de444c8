/*
 * Formats weather field labels for error states, and checks errors against readiness to decide
 * whether they stay silent.
 */
package weather.panel

import rs.lib.mp.event.EventDispatcher

class WeatherStrings {
    private val changeEvent = EventDispatcher()
    private var ready = true
    @JvmField
    var enabled: Boolean = true

    fun dispose() {
    }

    fun formatError(name: String, error: String): String {
        val notProvided = error == "notProvided"
        var result = name
        if (notProvided) {
            // For example, name "Wind" with error "notProvided" gives "Wind:  ?"; any other error
            // returns the name unchanged.
            result = "$name:  ?"
        }
        return result
    }

    fun isSilentError(error: String): Boolean {
        return error == "notProvided" && !ready
    }

    companion object
}
