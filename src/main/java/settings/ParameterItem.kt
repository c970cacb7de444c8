package settings

/**
 * One weather parameter row of the weather settings screen (water temperature, UV index, rain
 * chance): which parameter, its title, whether the chosen weather services supply it, and whether
 * its switch can be used. [isVisible] says whether the row is shown.
 */
class ParameterItem(var isVisible: Boolean) {
    var parameterId = -1
    var title: String? = null
    var isSupported = false
    var isEnabled = false

    /** A parameter that the chosen weather services do not supply can't be switched on. */
    fun isUnavailable(): Boolean = !isSupported
}
