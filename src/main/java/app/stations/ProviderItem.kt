/*
 * Holds a row's type, checked state, optional description and a private tag.
 */
package app.stations

open class ProviderItem(val type: ItemType) {
    var isChecked = false
    private var tag: String = ""
    var description: CharSequence? = null

    constructor(type: ItemType, tag: String = "", description: String? = null) : this(type) {
        this.tag = tag
        this.description = description
    }
}
