package state

/**
 * The state of the weather settings screen's "Report Weather" button: its label, whether it can
 * be pressed and whether it is shown.
 */
class BitmapTextureTasks(
    var title: String? = null,
    var isEnabled: Boolean = true,
    var isVisible: Boolean = true,
)
