package settings

/**
 * The "Fix Weather" row of the weather settings screen: its title and whether it is switched on.
 * [isVisible] says whether the row is shown.
 */
class FixWeatherItem(var isVisible: Boolean) {
    var title: String? = null
    var isChecked = false
}
