/*
 * State of the geolocation toggle row; create gives a hidden instance, and toString leaves out the
 * label.
 */
package locationsettings

class ToggleState {
    var label: String = "?"
    var visible: Boolean = false
    var checked: Boolean = false

    override fun toString(): String = "visible=$visible, checked=$checked"

    companion object {
        fun create(): ToggleState {
            return ToggleState().apply {
                visible = false
            }
        }
    }
}
