package uimodel

/**
 * One on/off property of a landscape as the card lists it: its [label], whether it is checked,
 * and [index], the position of its control among the landscape's property controls.
 */
class PropertyItem {
    var index = 0
    var label: String? = null
    private var checked = false

    fun isChecked(): Boolean = checked

    fun setChecked(value: Boolean) {
        checked = value
    }
}
