package rs.lib.mp.ui

/**
 * Holds a menu entry's id, title, optional description and selected flag.
 */
class MenuItem2(val id: String, val title: String, var description: CharSequence? = null) {

    /**
     * Java callers see the getter as isSelected().
     */
    @get:JvmName("isSelected")
    var isSelected = false

}
