package locationsettings

/**
 * The state of the location screen's menu actions: "Set as Home" is enabled only while the
 * location is not home, and both actions show while the state is visible.
 */
class JsonErrorMapper {
    var enabled = false
    var visible = false

    val canSetHome: Boolean
        get() = visible && enabled

    val canRename: Boolean
        get() = visible
}
