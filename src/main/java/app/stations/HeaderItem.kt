/*
 * Header list row; its title argument is stored as description.
 */
package app.stations

class HeaderItem(title: String, tag: String) : ProviderItem(ItemType.TYPE_HEADER, tag) {
    var expanded = false
    var title: String = ""

    init {
        this.description = title
    }
}
