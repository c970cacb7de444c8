package app.stations

/**
 * One row of the weather settings screens: its id (the row's index), title and summary line, and
 * whether it is shown.
 */
class SettingsItem(var isVisible: Boolean, var id: Int = -1, var title: String? = null) {
    var summary: String? = null
}
