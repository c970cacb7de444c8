/*
 * Holds a navigation history in which the last list element is the top. push skips an item equal
 * to the current top, and pop removes the top and fires ItemChangeEvent on changeDispatcher with
 * the new top. Items compare by their type string, and LocationItem also compares its locationId.
 */
package app.debug

import v4.Logger.logFormatted
import app.image.Checks.assertNotNull
import app.util2.AppInitializer.flushLogs
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import java.util.LinkedList

class BackStack {

    fun clear() {
        flushLogs()
        logFormatted("YoBackStack", "clear")
        items.clear()
    }

    private val items: MutableList<Item> = LinkedList<Item>()
    @JvmField
    var changeDispatcher = EventDispatcher()

    /**
     * Returns false without firing an event when the stack is empty.
     */
    fun pop(): Boolean {
        flushLogs()
        logFormatted("YoBackStack", "popItem: count=" + items.size)
        if (items.isEmpty()) {
            return false
        }
        items.removeAt(items.size - 1)
        var item: Item? = null
        if (!items.isEmpty()) {
            item = items[items.size - 1]
        }
        // The event carries the new top, or null once the last item has been popped.
        val e = ItemChangeEvent(item)
        changeDispatcher.fire(e)
        return true
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    fun peek(): Item? {
        return if (items.isEmpty()) null else items[items.size - 1]
    }

    fun push(item: Item) {
        flushLogs()
        var before = items.size
        logFormatted("YoBackStack", "putItem: $item")
        // Uses Item equality, so pushing LocationItem("gn:1") twice in a row keeps one entry;
        // pushing never fires an event.
        if (!items.isEmpty() && items[items.size - 1]==item) {
            return
        }
        items.add(item)
        logFormatted("YoBackStack", "putItem: items before $before, ${items.size}")
    }

    fun removeBottomItem() {
        logFormatted("YoBackStack", "removeBottomItem")
        // Throws IndexOutOfBoundsException on an empty stack and fires no event.
        items.removeAt(0)
    }


    abstract class Item(private val type: String) {

        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val otherItem = other as Item
            return type == otherItem.type
        }

        override fun toString(): String {
            return type
        }
    }

    class LocationItem(locationId: String?) : Item(TYPE) {

        override fun equals(other: Any?): Boolean {
            // Equal only when the type matches, other is a LocationItem and the ids match, so
            // "gn:1" and "gn:2" differ.
            if (!super.equals(other)) {
                return false
            }
            if (other !is LocationItem) {
                return false
            }
            val otherItem = other
            return locationId == otherItem.locationId
        }

        override fun toString(): String {
            return super.toString() + String.format(", location=%s", locationId)
        }

        @JvmField
        var locationId: String?

        init {
            // The constructor rejects null even though the property type allows it.
            assertNotNull(locationId, "locationId can't be null")
            this.locationId = locationId
        }

        companion object {
            private val TYPE = "location"
        }
    }

    class ItemChangeEvent(@JvmField var item: Item?) : Event(Event.defaultType())

    companion object {

    }
}
