package state

/**
 * One switch row of the weather settings screen (water temperature, UV index, rain chance): the
 * row id, its title, whether the switch can be used and whether it is on.
 */
class SwitchItem(val id: Int) {
    var title: String? = null
    var isEnabled = true
    private var checked = false

    fun isChecked(): Boolean = checked

    fun setChecked(value: Boolean) {
        checked = value
    }
}
