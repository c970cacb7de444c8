/*
 * Routes Event objects to the listeners registered for the event's type string, and a null type is
 * a key of its own. dispatchEvent first sets this dispatcher as the event's target, then calls
 * that type's listeners in the order they were added.
 */
package rs.lib.mp.event

abstract class EventDispatcher3{
    private val listenersByType: MutableMap<String?, MutableList<ObjectEventListener<Event>>> =
        HashMap<String?, MutableList<ObjectEventListener<Event>>>()

    fun addEventListener(type: String?, eventListener: ObjectEventListener<Event>) {
        var list = listenersByType[type]
        if (list == null) {
            list = ArrayList()
            listenersByType[type] = list
        }
        list.add(eventListener)
    }

    fun dispatchEvent(event: Event): Boolean {
        val list = listenersByType[event.type]

        event.target = this

        if (list != null) {
            // Iterating over a copy lets a listener add or remove listeners while it runs; such
            // changes take effect from the next dispatch.
            for (listener in list.toList()) {
                listener.onEvent(event)
            }
        }

        return true
    }

    fun hasEventListener(type: String?): Boolean {
        val list = listenersByType[type]

        return list != null && list.isNotEmpty()
    }

    fun removeEventListener(type: String?, eventListener: ObjectEventListener<Event>) {
        val list = listenersByType[type]

        if (list != null) {
            list.remove(eventListener)
        }
    }
}
