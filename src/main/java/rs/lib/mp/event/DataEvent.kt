package rs.lib.mp.event

/**
 * An event that carries one value, most often the delta of a change; listeners cast [data] to the
 * type the sender used.
 */
open class DataEvent(type: String?, data: Any?) : Event(type) {
    @JvmField
    var data: Any? = data
}
