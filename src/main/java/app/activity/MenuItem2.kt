/*
 * Holds one menu entry: an id that names its action, a kind, an optional icon name and title, and
 * display extras such as highlight, emoji, badge and sale mode.
 */
package app.activity

class MenuItem2(@JvmField var id: String, @JvmField var kind: Int, @JvmField var iconName: String?, @JvmField var title: String?) {
    @JvmField
    var highlighted: Boolean = false

    @JvmField
    var emoji: String? = null

    @JvmField
    var badge: String? = null

    /** Set when the item should carry a badge though it has no badge text. */
    @JvmField
    var showBadge = false
    var startTime: Long = -1
    var endTime: Long = -1
    @JvmField
    var saleMode = false
    var detail: String? = null
    companion object MenuItemCompanion {
        /**
         * A separator is kind 1 with an empty id and no icon.
         */
        fun createSeparator() : MenuItem2 {
            val item = MenuItem2("", null, "separator")
            item.kind = 1
            return item
        }
    }

    /**
     * Plain items made with three arguments get kind 0.
     */
    constructor(id:String, iconName: String?, title:String?) : this(id, 0, iconName, title) {
    }

    override fun toString(): String {
        return "item id=" + id
    }
}
