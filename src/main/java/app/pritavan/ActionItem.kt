/*
 * Menu item with a mutable selected flag, printed as t= and its title.
 */
package app.pritavan

import app.widget3.MenuItem

class ActionItem(
    id: Int,
    title: String,
    var selected: Boolean = false,
) : MenuItem(id, title) {

    override fun toString(): String {
        return "t=$title"
    }

}
