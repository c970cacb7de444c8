package rs.lib.mp.event

/**
 * The delta is untyped, so listeners must cast it to the type the sender used.
 */
class DeltaEvent(type: String?, delta: Any) : Event(type) {
    @JvmField
    var delta = delta
}
