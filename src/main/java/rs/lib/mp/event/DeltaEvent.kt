package rs.lib.mp.event

/**
 * The delta is untyped, so listeners must cast it to the type the sender used. It is also the
 * event's [DataEvent.data], for listeners that read a change's delta from there.
 */
class DeltaEvent(type: String?, delta: Any) : DataEvent(type, delta) {
    @JvmField
    var delta = delta
}
