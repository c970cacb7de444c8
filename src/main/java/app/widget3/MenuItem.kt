package app.widget3

/** An entry of a popup or context menu: its action id and its label. */
open class MenuItem(val id: Int, val title: String) {
    override fun toString(): String = "MenuItem(id=$id, title=$title)"
}
