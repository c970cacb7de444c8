/*
 * Named, ordered list of DisplayItems.
 */
package display

class DisplayItemList {
    var items = ArrayList<DisplayItem>()
    lateinit var name: String
    fun clearItems() {
        items.clear()
    }

    /**
     * Null, or an item already in the list (by equals), throws rather than being ignored.
     */
    fun addItem(value: DisplayItem?) {
        if (value == null) throw RuntimeException("ArgumentError")
        if (items.indexOf(value) != -1) throw RuntimeException("ArgumentError")
        items.add(value)
    }
}
